/*
 * Stand-in for Bonjour's DNS Service Discovery library on a machine without it: registers the
 * service with JmDNS on this machine's loopback address. Not part of the program.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class DNSSD {

    private static final String DOMAIN = "local.";

    private DNSSD() {
    }

    /**
     * Registers the service in domain "local."; a null name stands for this machine's host name.
     * The listener hears the outcome from another thread.
     */
    public static DNSSDRegistration register(String serviceName, String regType, int port,
            final RegisterListener listener) throws DNSSDException {
        final JmDNS jmdns;
        final ServiceInfo info;
        try {
            String name = serviceName != null ? serviceName : InetAddress.getLocalHost().getHostName();
            info = ServiceInfo.create(regType + "." + DOMAIN, name, port, "");
            jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new DNSSDException("DNS-SD could not be started: " + e.getMessage(), e);
        }
        final DNSSDRegistration registration = new DNSSDRegistration() {
            @Override
            public void stop() {
                jmdns.unregisterService(info);
                try {
                    jmdns.close();
                } catch (IOException ignore) { }
            }
        };
        new Thread(() -> {
            try {
                jmdns.registerService(info);
                String type = info.getType();
                listener.serviceRegistered(registration, 0, info.getName(),
                        type.substring(0, type.length() - DOMAIN.length()), DOMAIN);
            } catch (IOException e) {
                listener.operationFailed(registration, -1);
            }
        }, "DNS-SD registration").start();
        return registration;
    }

}
