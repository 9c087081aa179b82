/*
 * Owns one Paho asynchronous client, connected to the broker under the server's endpoint ID, and a
 * root resource whose direct children are the resources a device can address. start must run
 * before setCallBack, subscribe or publish, because it creates the client they all use. stop
 * disconnects; destroy also closes. publish builds the LWM topic from this server's ID, the
 * destination and the request's identifiers.
 */
package com.ibm.mqttv3.binding;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's MQTT connection (Paho), named by the server's endpoint ID, and the resources devices
 * address by name.
 */
public class MQTTWrapper {
	private static final Logger LOG = LoggerFactory.getLogger(MQTTWrapper.class);
	private static final int QOS = 1;

	private final String serverURI;
	private final String endpointId;
	/**
	 * MQTTResource is abstract, so the root is an anonymous subclass that keeps the default
	 * METHOD_NOT_ALLOWED handlers; only its children are ever looked up.
	 */
	private final Resource root = new MQTTResource("") {
	};
	private MqttAsyncClient client;

	public MQTTWrapper(InetSocketAddress broker, String serverEndpointId) {
		this.serverURI = "tcp://" + broker.getHostString() + ":" + broker.getPort();
		this.endpointId = serverEndpointId;
	}

	public void add(Resource resource) {
		root.add(resource);
	}

	public Resource getResource(String name) {
		return root.getChild(name);
	}

	public String getEndpointId() {
		return endpointId;
	}

	public boolean start() {
		try {
			client = new MqttAsyncClient(serverURI, endpointId, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			// A clean session starts without the broker's stored subscriptions, so subscribe has
			// to be called again after every start.
			options.setCleanSession(true);
			// publish does not wait for acknowledgements, so up to 1000 QoS 1 messages may be
			// outstanding before the client refuses more.
			options.setMaxInflight(1000);
			client.connect(options).waitForCompletion();
			LOG.info("connected to {} as {}", serverURI, endpointId);
			return true;
		} catch (MqttException e) {
			LOG.error("can't connect to " + serverURI, e);
			return false;
		}
	}

	public void setCallBack(MqttV3MessageReceiver callback) {
		client.setCallback(callback);
	}

	public void subscribe(String topic, int qos) {
		try {
			client.subscribe(topic, qos).waitForCompletion();
		} catch (MqttException e) {
			LOG.error("can't subscribe to " + topic, e);
		}
	}

	/**
	 * Publishes to LWM/{method}/{this server}/{destination}/{applicationID}/{token}[/{path}]
	 * without waiting for the broker's acknowledgement, so answering from the message callback
	 * cannot stall the connection.
	 */
	public void publish(String method, String destination, String applicationID, String token, String path, String payload) {
		// For GET to dev1 from server srv, with application app, token t1 and path 3/0, this gives
		// LWM/GET/srv/dev1/app/t1/3/0. A null or empty path leaves off the last level.
		String topic = "LWM/" + method + "/" + endpointId + "/" + destination + "/" + applicationID + "/" + token
				+ (path == null || path.isEmpty() ? "" : "/" + path);
		try {
			// payload must not be null, since only MqttException is caught here.
			MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
			message.setQos(QOS);
			client.publish(topic, message);
		} catch (MqttException e) {
			LOG.error("can't publish to " + topic, e);
		}
	}

	public void stop() {
		try {
			client.disconnect().waitForCompletion();
		} catch (MqttException e) {
			LOG.error("disconnect failed", e);
		}
	}

	public void destroy() {
		// Returns at once when start never created a client.
		if (client == null)
			return;
		try {
			if (client.isConnected())
				client.disconnect().waitForCompletion();
			client.close();
		} catch (MqttException e) {
			LOG.error("close failed", e);
		}
	}
}
