/*
 * Callbacks for an accepted client socket and for its stream ending.
 */
package com.calnotra.remoteaudiomonitor.net;

import java.net.Socket;

public interface ConnectionListener {

    public void connectionMade(Socket clientSocket);
    public void connectionDropped();
    
}
