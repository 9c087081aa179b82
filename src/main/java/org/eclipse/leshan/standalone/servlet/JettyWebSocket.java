/*
 * A Jetty WebSocket endpoint. It registers each open connection with the WebsocketRegistry
 * obtained from AutoReportResource, triggers a report on connect and whenever the client sends
 * overview, and unregisters the connection on close.
 */
package org.eclipse.leshan.standalone.servlet;

import fenveren.server.mqtt.impl.AutoReportResource;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.fenveren.standalone.utils.WebsocketRegistry;

public class JettyWebSocket extends WebSocketAdapter {
 
	private WebsocketRegistry websocketRegistry = AutoReportResource.getWebsocketRegistry();
	
	/**
	 * Set in onWebSocketConnect, and null until a connection opens.
	 */
	public Session session;

	@Override
	public void onWebSocketConnect(Session session) {
			this.session = session;
			websocketRegistry.addListener(this);
			System.out.println("connect count:"+ websocketRegistry.getListenerCount());
			websocketRegistry.reportData("", "", "", "", "", 0);

	}
	
	@Override
	public void onWebSocketText(String message) {
		// Only the exact, case-sensitive text overview triggers a report, and any other message is
		// ignored.
		if(message.equals("overview")) {
			websocketRegistry.reportData("", "", "", "", "", 0);
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		websocketRegistry.removeListener(this);
		System.out.println("connect count:"+ websocketRegistry.getListenerCount());
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		System.out.println(cause.getMessage());
	}
}
