/*
 * Contract for a web SSH bridge over Jetty WebSocket sessions: set up a connection, handle
 * incoming text, send output back, and close.
 */
package org.eclipse.fenveren.standalone.webssh.service;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;

public interface WebSSHService {



    void initConnection(Session session);

    void recvHandle(String buffer, Session session);

    void sendMessage(Session session, String message) throws IOException;

    void close(Session session);
}
