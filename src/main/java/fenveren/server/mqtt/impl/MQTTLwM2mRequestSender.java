/*
 * Sends each downlink request by publishing it over MQTT with a fresh numeric token. It also
 * registers a callback for that token with the message receiver and turns the device's text answer
 * into a Leshan response. The blocking send waits on a future for up to TIMEOUT and returns null
 * on timeout or error. The callback send returns at once, and one scheduler thread reports a
 * RequestTimeoutException if removeRequest still returns true for the token after TIMEOUT.
 * setMqttV3MessageReceiver and setMqttClient must both be called before the first send, because
 * every send uses both.
 */
package fenveren.server.mqtt.impl;

import com.ibm.mqttv3.binding.MQTTWrapper;
import com.ibm.mqttv3.binding.MqttV3MessageReceiver;
import com.ibm.mqttv3.binding.Request;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mNode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.request.DownlinkRequest;
import org.eclipse.leshan.core.request.ExecuteRequest;
import org.eclipse.leshan.core.request.ReadParamRequest;
import org.eclipse.leshan.core.request.ReadRequest;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.ExceptionConsumer;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ResponseConsumer;
import org.eclipse.leshan.core.response.ValueResponse;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.observation.ObservationRegistry;
import org.eclipse.leshan.server.request.LwM2mRequestSender;
import org.eclipse.leshan.server.request.RequestTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries write (PUT), execute (POST) and read (GET) requests to a device over MQTT, on
 * LWM/{method}/{endpointID}/{device}/{applicationID}/{token}/{object/instance/resource}, and turns
 * the device's answer "CODE [content]" on LWM/RESP/{device}/{endpointID}/{applicationID}/{token}
 * into the response.
 */
public class MQTTLwM2mRequestSender implements LwM2mRequestSender {
	private static final Logger LOG = LoggerFactory.getLogger(MQTTLwM2mRequestSender.class);
	/** How long a request waits for the device's answer, in ms. */
	private static final long TIMEOUT = 5000;

	private final String endpointID;
	private final String applicationID;
	private final ObservationRegistry observationRegistry;
	/**
	 * Source of request tokens: incrementAndGet yields "1", "2" and so on, unique within this
	 * sender even when sends run on several threads.
	 */
	private final AtomicLong tokens = new AtomicLong();
	/**
	 * A single thread runs every pending timeout check of the callback send, so the checks run one
	 * after another.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private MqttV3MessageReceiver receiver;
	private MQTTWrapper mqttClient;

	public MQTTLwM2mRequestSender(String endpointID, String applicationID, ObservationRegistry observationRegistry) {
		this.endpointID = endpointID;
		this.applicationID = applicationID;
		this.observationRegistry = observationRegistry;
	}

	public void setMqttV3MessageReceiver(MqttV3MessageReceiver receiver) {
		this.receiver = receiver;
	}

	public void setMqttClient(MQTTWrapper mqttClient) {
		this.mqttClient = mqttClient;
	}

	@Override
	public <T extends LwM2mResponse> T send(Client destination, DownlinkRequest<T> request) {
		// The private send completes this future from the receiver's callback. If toResponse
		// throws for an answer, complete is never called and get waits out the full TIMEOUT.
		CompletableFuture<T> answer = new CompletableFuture<T>();
		String token = send(destination, request, answer::complete);
		try {
			return answer.get(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			LOG.warn("no answer from {} to {} within {} ms", destination.getEndpoint(), request, TIMEOUT);
			return null;
		} catch (Exception e) {
			LOG.error("request " + request + " failed", e);
			return null;
		} finally {
			// Runs on every exit path, whether answered, timed out or failed, so each token this
			// call registered is handed back to removeRequest once the caller stops waiting.
			receiver.removeRequest(token);
		}
	}

	@Override
	public <T extends LwM2mResponse> void send(Client destination, DownlinkRequest<T> request,
			ResponseConsumer<T> responseCallback, ExceptionConsumer errorCallback) {
		String token = send(destination, request, responseCallback::accept);
		// After TIMEOUT ms the token is removed; errorCallback runs only if removeRequest returns
		// true, and nothing is reported otherwise.
		timer.schedule(() -> {
			if (receiver.removeRequest(token))
				errorCallback.accept(new RequestTimeoutException(request.getPath().toString(), TIMEOUT));
		}, TIMEOUT, TimeUnit.MILLISECONDS);
	}

	private <T extends LwM2mResponse> String send(Client destination, DownlinkRequest<T> request, Consumer<T> onResponse) {
		String method;
		String payload;
		// Maps the request type to the verb in the topic and builds the payload text.
		// ReadParamRequest is tested before ReadRequest, and any other type throws before a token
		// is taken or a callback is registered.
		if (request instanceof WriteRequest) {
			method = "PUT";
			LwM2mNode node = ((WriteRequest) request).getNode();
			// A single-value resource sends just its value, so a resource holding 42 sends "42". A
			// multi-instance resource, an object or an instance sends the node's toString.
			payload = node instanceof LwM2mResource && !((LwM2mResource) node).isMultiInstances()
					? String.valueOf(((LwM2mResource) node).getValue().value) : String.valueOf(node);
		} else if (request instanceof ExecuteRequest) {
			method = "POST";
			byte[] parameters = ((ExecuteRequest) request).getParameters();
			payload = parameters == null ? "" : new String(parameters, StandardCharsets.UTF_8);
		} else if (request instanceof ReadParamRequest) {
			method = "GET";
			payload = ((ReadParamRequest) request).getParam();
		} else if (request instanceof ReadRequest) {
			method = "GET";
			payload = "";
		} else {
			throw new IllegalArgumentException(request + " is not supported over MQTT");
		}
		String token = Long.toString(tokens.incrementAndGet());
		// The callback is registered before publishing, so an answer that arrives at once already
		// finds its token.
		receiver.addRequest(token, answer -> onResponse.accept(toResponse(request, answer.getPayloadText())));
		LOG.info("send {} to {}", request, destination.getEndpoint());
		// The first character of the path, the leading slash of a path such as /3/0/1, is dropped
		// so the topic ends in 3/0/1. A null payload, which getParam can return, goes out as an
		// empty string.
		mqttClient.publish(method, destination.getEndpoint(), applicationID, token, request.getPath().toString().substring(1),
				payload == null ? "" : payload);
		return token;
	}

	@SuppressWarnings("unchecked")
	private <T extends LwM2mResponse> T toResponse(DownlinkRequest<T> request, String answer) {
		// Splits the answer at its first space: "CONTENT 42" gives code CONTENT and content "42",
		// while "CHANGED" alone gives null content. The code must be the name of a ResponseCode
		// constant, or valueOf throws IllegalArgumentException.
		String[] parts = answer.split(" ", 2);
		ResponseCode code = ResponseCode.valueOf(parts[0].trim());
		String content = parts.length > 1 ? parts[1] : null;
		// Every read yields a ValueResponse, whatever the code. The content becomes a string
		// resource whose id is the path's resource id, or 0 for a path such as /3/0 that has none.
		// For example, a read of /3/0/9 answered "CONTENT 42" gives resource 9 with value "42".
		if (request instanceof ReadParamRequest || request instanceof ReadRequest) {
			Integer resourceId = request.getPath().getResourceId();
			return (T) new ValueResponse(code, content == null ? null
					: new LwM2mResource(resourceId == null ? 0 : resourceId, Value.newStringValue(content)));
		}
		// For writes and executes, only these four codes give a plain response. Any other code,
		// such as "NOT_FOUND no such resource", becomes an ErrorResponse carrying the content, or
		// an empty string when there is none.
		if (code == ResponseCode.CREATED || code == ResponseCode.DELETED || code == ResponseCode.CHANGED
				|| code == ResponseCode.CONTENT)
			return (T) new LwM2mResponse(code);
		return (T) new ErrorResponse(code, content == null ? "" : content);
	}
}
