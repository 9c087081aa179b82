package com.ibm.mqttv3.binding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each received message: an answer (RESP) to the request waiting for its token, a request to
 * the resource named by the first segment of its path.
 */
public class MqttV3MessageReceiver implements MqttCallback {
	private static final Logger LOG = LoggerFactory.getLogger(MqttV3MessageReceiver.class);

	private final MQTTWrapper mqttClient;
	private final Map<String, Consumer<Request>> waiting = new ConcurrentHashMap<String, Consumer<Request>>();

	public MqttV3MessageReceiver(MQTTWrapper mqttClient) {
		this.mqttClient = mqttClient;
	}

	public void addRequest(String token, Consumer<Request> onResponse) {
		waiting.put(token, onResponse);
	}

	/** Returns false when no request waited for the token any more. */
	public boolean removeRequest(String token) {
		return waiting.remove(token) != null;
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// an exception leaving this method would make Paho drop the connection
		try {
			Request request = new Request(topic, message.getPayload());
			LOG.debug("received {}", request);
			if (Request.RESPONSE.equals(request.getMethod())) {
				Consumer<Request> onResponse = waiting.remove(request.getToken());
				if (onResponse != null)
					onResponse.accept(request);
				else
					LOG.warn("no request waits for {}", request);
				return;
			}
			MQTTExchange exchange = new MQTTExchange(request, mqttClient);
			Resource resource = mqttClient.getResource(request.getPath().split("/")[0]);
			if (resource == null) {
				exchange.respond(ResponseCode.NOT_FOUND);
				return;
			}
			switch (request.getMethod()) {
			case "POST":
				resource.handlePOST(exchange);
				break;
			case "PUT":
				resource.handlePUT(exchange);
				break;
			case "GET":
				resource.handleGET(exchange);
				break;
			case "DELETE":
				resource.handleDELETE(exchange);
				break;
			case "RESET":
				resource.handleRESET(exchange);
				break;
			default:
				exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
			}
		} catch (Exception e) {
			LOG.error("message on " + topic + " failed", e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		LOG.error("connection to the broker lost", cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
