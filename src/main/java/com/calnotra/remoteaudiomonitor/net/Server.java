/*
 * Runs a TCP listener on an OS-chosen port, advertises that port over DNS-SD, and hands each
 * accepted client socket to the ConnectionListener. open() binds the socket, starts a background
 * accept loop and then registers the service. close() withdraws the registration, closes the
 * socket and waits for the loop to end. The loop is gated by a shared CountDownLatch: after each
 * connection it waits until acceptConnections() is called before accepting the next client.
 */
package com.calnotra.remoteaudiomonitor.net;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.RegisterListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Server {

    private static final String SERVICE_TYPE = "_calnotra-audio._tcp";
    
    private final Logger logger;
    private final RegisterListener registerListener;
    private final ConnectionListener connectionListener;
    private ServerSocket serverSocket;
    private ConnectionListenerThread connectionListenerThread;
    private CountDownLatch acceptConnectionsSignal;
    private DNSSDRegistration registration;
    
    public Server(RegisterListener registerListener, ConnectionListener connectionListener, Logger logger) {
        this.registerListener = registerListener;
        this.connectionListener = connectionListener;
        this.logger = logger;
        // Starts at count zero so the thread's first await returns at once and the first client is
        // accepted without calling acceptConnections().
        acceptConnectionsSignal = new CountDownLatch(0);
    }
    
    public void open() throws IOException, DNSSDException {
        // Port 0 lets the OS pick a free port; getLocalPort reads the real number back for the log
        // and the DNS-SD registration.
        serverSocket = new ServerSocket(0);
        connectionListenerThread = new ConnectionListenerThread();
        connectionListenerThread.start();
        registration = DNSSD.register(
                null, SERVICE_TYPE, serverSocket.getLocalPort(), registerListener);
    }
    
    public void close() {
        if (registration != null) {
            registration.stop();
        }
        if (serverSocket != null) {
            try {
                // Released before closing so a thread parked on the latch moves on; accept then
                // fails on the closed socket, the isClosed check ends the loop, and join can
                // return.
                acceptConnectionsSignal.countDown();
                serverSocket.close();
                connectionListenerThread.join();
            } catch (IOException ex) {
                logger.log(
                        Level.WARNING,
                        "An I/O error occurred while trying to close the server socket.",
                        ex);
            } catch (InterruptedException ex) {
                logger.log(
                        Level.WARNING,
                        "The server connection listener thread was interrupted.",
                        ex);
            }
        }        
    }
    
    /**
     * Counts down the latch the accept thread is waiting on, so it accepts one more client.
     */
    public void acceptConnections() {
        acceptConnectionsSignal.countDown();
    }
    
    private class ConnectionListenerThread extends Thread {
        
        @Override
        public void run() {
            // Each pass waits for the gate, accepts one client and re-closes the gate; a
            // SocketException, other IOException or interrupt is swallowed and the loop repeats
            // until the socket is closed.
            while (!serverSocket.isClosed()) {
                try {
                    acceptConnectionsSignal.await();
                    logger.info("Listening for incoming connections on port " + serverSocket.getLocalPort());
                    Socket clientSocket = serverSocket.accept();
                    logger.info("Client connected from address " 
                            + clientSocket.getInetAddress().getHostAddress());
                    connectionListener.connectionMade(clientSocket);
                    // A fresh one-count latch makes the next pass block until acceptConnections()
                    // or close() releases it.
                    acceptConnectionsSignal = new CountDownLatch(1);
                } catch (SocketException ex) {
                    // happens when the server is stopped, so just exit the thread
                } catch (IOException ex) {
                } catch (InterruptedException ex) {
                }
            }
        }
        
    }
    
}
