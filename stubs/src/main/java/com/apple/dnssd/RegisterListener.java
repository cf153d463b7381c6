/*
 * Stand-in for Bonjour's DNS-SD library on a machine without it (see DNSSD); not part of the program.
 */
package com.apple.dnssd;

public interface RegisterListener {

    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType,
            String domain);

    void operationFailed(DNSSDService service, int errorCode);

}
