/*
 * Stand-in for Bonjour's DNS-SD library on a machine without it (see DNSSD); not part of the program.
 */
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
