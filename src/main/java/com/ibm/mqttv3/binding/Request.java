package com.ibm.mqttv3.binding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One message received on a topic LWM/{method}/{sender}/{receiver}/{applicationID}/{token}[/{path}].
 * The method is POST, PUT, GET, DELETE or RESET for a request and RESP for an answer.
 */
public class Request {

	public static final String RESPONSE = "RESP";

	private final String method;
	private final String endpoint;
	private final String applicationID;
	private final String token;
	private final String path;
	private final byte[] payload;

	public Request(String topic, byte[] payload) {
		String[] levels = topic.split("/", 7);
		this.method = levels[1];
		this.endpoint = levels[2];
		this.applicationID = levels[4];
		this.token = levels.length > 5 ? levels[5] : "";
		this.path = levels.length > 6 ? levels[6] : "";
		this.payload = payload;
	}

	public String getMethod() {
		return method;
	}

	/** The sender's endpoint name. */
	public String getEndpoint() {
		return endpoint;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String getToken() {
		return token;
	}

	public String getPath() {
		return path;
	}

	public String getPayloadText() {
		return new String(payload, StandardCharsets.UTF_8);
	}

	/** Splits "k1=v1&k2=v2" into its "key=value" tokens. */
	public static List<String> getParameters(String content) {
		List<String> parameters = new ArrayList<String>();
		for (String param : content.split("&")) {
			if (!param.isEmpty())
				parameters.add(param);
		}
		return parameters;
	}

	@Override
	public String toString() {
		return String.format("Request [method=%s, endpoint=%s, applicationID=%s, token=%s, path=%s, payload=%s]", method,
				endpoint, applicationID, token, path, getPayloadText());
	}
}
