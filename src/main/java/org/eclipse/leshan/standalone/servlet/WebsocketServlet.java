/*
 * Registers JettyWebSocket as the endpoint for each upgraded connection here, and closes a
 * connection after 180 seconds without traffic.
 */
package org.eclipse.leshan.standalone.servlet;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class WebsocketServlet extends WebSocketServlet {

    public WebsocketServlet() {
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // The idle timeout is in milliseconds: 180 * 1000 = 180000 ms.
        factory.getPolicy().setIdleTimeout(180 * 1000);
        factory.register(JettyWebSocket.class);
    }
}
