/*
 * Checks the Server alone: its two listeners push registration outcomes and accepted sockets into
 * queues, which the test polls with timeouts. open is called first, then the test waits for the
 * registration. It reads the port from the private serverSocket and connects two clients. The
 * second client must not be handed on until acceptConnections is called, and close runs even when
 * an assertion fails.
 */
package com.calnotra.remoteaudiomonitor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class ServerTest {

    /**
     * Blocking queues carry results from the listeners' threads to the test thread; poll returns
     * null on timeout.
     */
    private final BlockingQueue<String> registrations = new LinkedBlockingQueue<>();
    private final BlockingQueue<Socket> connections = new LinkedBlockingQueue<>();

    private final Server server = new Server(new RegisterListener() {
        public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName,
                String regType, String domain) {
            // Type and domain are joined with a space so one string can be compared; a failure
            // gives "failed" and the error code.
            registrations.add(regType + " " + domain);
        }
        public void operationFailed(DNSSDService service, int errorCode) {
            registrations.add("failed " + errorCode);
        }
    }, new ConnectionListener() {
        public void connectionMade(Socket clientSocket) {
            connections.add(clientSocket);
        }
        public void connectionDropped() {
        }
    }, Logger.getLogger(ServerTest.class.getName()));

    @Test
    void registersAndTakesOneClientAtATime() throws Exception {
        try {
            server.open();
            assertEquals("_calnotra-audio._tcp. local.", registrations.poll(10, TimeUnit.SECONDS));
            int port = localPort();

            Socket first = new Socket(InetAddress.getLoopbackAddress(), port);
            Socket accepted = connections.poll(5, TimeUnit.SECONDS);
            assertNotNull(accepted, "the first client was not handed on");
            // The accepted socket's remote port equals the client's local port, which shows that
            // this is the first client.
            assertEquals(first.getLocalPort(), accepted.getPort());

            // The next client waits until the server is told to accept connections again.
            Socket second = new Socket(InetAddress.getLoopbackAddress(), port);
            // Half a second with nothing handed on counts as the second client still waiting.
            assertNull(connections.poll(500, TimeUnit.MILLISECONDS), "a second client was taken too early");
            server.acceptConnections();
            accepted = connections.poll(5, TimeUnit.SECONDS);
            assertNotNull(accepted, "the second client was not handed on");
            assertEquals(second.getLocalPort(), accepted.getPort());
            first.close();
            second.close();
        } finally {
            server.close();
        }
    }

    /**
     * serverSocket is private, so its port is read by reflection.
     */
    private int localPort() throws ReflectiveOperationException {
        Field field = Server.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        return ((ServerSocket) field.get(server)).getLocalPort();
    }

}
