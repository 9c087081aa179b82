package com.ibm.mqttv3.binding;

/**
 * A received request and the way back to its sender: the answer goes to
 * LWM/RESP/{server}/{sender}/{applicationID}/{token} as "CODE" or "CODE text".
 */
public class MQTTExchange {

	private final Request request;
	private final MQTTWrapper mqttClient;

	public MQTTExchange(Request request, MQTTWrapper mqttClient) {
		this.request = request;
		this.mqttClient = mqttClient;
	}

	public Request getRequest() {
		return request;
	}

	public void respond(ResponseCode code) {
		respond(code, null);
	}

	public void respond(ResponseCode code, String text) {
		mqttClient.publish(Request.RESPONSE, request.getEndpoint(), request.getApplicationID(), request.getToken(), null,
				text == null ? code.name() : code.name() + " " + text);
	}
}
