/*
 * Handles registration messages on the rd resource by turning the text payload into calls on the
 * ClientRegistry and answering each message with a response code. Every handler splits the payload
 * at its first space into a parameter string and an optional link list, then parses the parameters
 * into a map with getParameters and reads only the keys its operation needs. POST builds a new
 * online Client with a random registration id, PUT builds a ClientUpdate, and DELETE uses just the
 * id.
 */
package fenveren.server.mqtt.impl;

import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.leshan.LinkObject;
import org.eclipse.leshan.core.request.BindingMode;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.server.client.ClientUpdate;
import org.eclipse.leshan.util.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration interface "rd". The payload is "k1=v1&k2=v2[ objectLinks]".
 * POST registers (ep, lt, lwm2m, sms, b and the device fields dn, os, bn, org, hws, sws, dvs) and
 * answers "CREATED registrationId"; PUT updates (id, lt, sms, b); DELETE deregisters (id).
 */
public class RegisterResource extends MQTTResource {
	private static final Logger LOG = LoggerFactory.getLogger(RegisterResource.class);
	public static final String RESOURCE_NAME = "rd";

	private final ClientRegistry clientRegistry;

	public RegisterResource(ClientRegistry clientRegistry) {
		super(RESOURCE_NAME);
		this.clientRegistry = clientRegistry;
	}

	@Override
	public void handlePOST(MQTTExchange exchange) {
		Request request = exchange.getRequest();
		try {
			// For example, "ep=dev1&lt=300&b=U </1/0>,</3/0>" splits into the parameter string and
			// the link text "</1/0>,</3/0>".
			String[] content = request.getPayloadText().split(" ", 2);
			Map<String, String> p = getParameters(content[0]);
			// Only the endpoint name is mandatory; every other key may be absent and is then
			// passed on as null or given a default.
			if (p.get("ep") == null) {
				exchange.respond(ResponseCode.BAD_REQUEST, "ep is missing");
				return;
			}
			Date now = new Date();
			// The registration id is 10 random letters and digits. Lifetime and binding are parsed
			// only when present, so a missing lt or b stays null rather than failing.
			Client client = new Client(RandomStringUtils.random(10, true, true), p.get("ep"), null, 0, p.get("lwm2m"),
					p.get("lt") == null ? null : Long.valueOf(p.get("lt")), p.get("sms"),
					p.get("b") == null ? null : BindingMode.valueOf(p.get("b")), getLinks(content), null, now, now,
					p.get("dn"));
			client.setApplicationID(request.getApplicationID());
			client.setOrganizationID(p.get("org"));
			client.setIsOnline(true);
			client.setBoardName(p.get("bn"));
			client.setOs(p.get("os"));
			// Missing status keys default to "0". A present but non-numeric value throws
			// NumberFormatException, which the catch below also answers with BAD_REQUEST and the
			// same lifetime and binding message.
			client.setHardwarestatus(Integer.parseInt(p.getOrDefault("hws", "0")));
			client.setSoftwarestatus(Integer.parseInt(p.getOrDefault("sws", "0")));
			client.setDevicestatus(Long.parseLong(p.getOrDefault("dvs", "0")));
			if (clientRegistry.registerClient(client)) {
				exchange.respond(ResponseCode.CREATED, client.getRegistrationId());
			} else {
				LOG.warn("registration of {} refused", client.getEndpoint());
				exchange.respond(ResponseCode.FORBIDDEN, "registration refused");
			}
		} catch (IllegalArgumentException e) {
			exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime must be a valid number and binding mode a known one");
		}
	}

	@Override
	public void handlePUT(MQTTExchange exchange) {
		Request request = exchange.getRequest();
		try {
			String[] content = request.getPayloadText().split(" ", 2);
			Map<String, String> p = getParameters(content[0]);
			// Unlike POST, a PUT without a link list passes null links rather than an empty array;
			// a missing id is passed on as null.
			ClientUpdate update = new ClientUpdate(p.get("id"), null, null,
					p.get("lt") == null ? null : Long.valueOf(p.get("lt")), p.get("sms"),
					p.get("b") == null ? null : BindingMode.valueOf(p.get("b")), content.length > 1 ? getLinks(content) : null);
			// A null result from updateClient is answered NOT_FOUND; any other result is answered
			// CHANGED.
			exchange.respond(clientRegistry.updateClient(update) == null ? ResponseCode.NOT_FOUND : ResponseCode.CHANGED);
		} catch (IllegalArgumentException e) {
			exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime must be a valid number and binding mode a known one");
		}
	}

	@Override
	public void handleDELETE(MQTTExchange exchange) {
		// Reads only the id key. A missing id reaches deregisterClient as null, and a null result
		// is answered NOT_FOUND.
		Map<String, String> p = getParameters(exchange.getRequest().getPayloadText().split(" ", 2)[0]);
		exchange.respond(clientRegistry.deregisterClient(p.get("id")) == null ? ResponseCode.NOT_FOUND : ResponseCode.DELETED);
	}

	private Map<String, String> getParameters(String content) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String param : Request.getParameters(content)) {
			// Splits at the first '=', so "a=b=c" maps a to "b=c". An entry with no '=' or with an
			// empty key, such as "=x", is skipped, and a repeated key keeps its last value.
			int i = param.indexOf('=');
			if (i > 0)
				parameters.put(param.substring(0, i), param.substring(i + 1));
		}
		return parameters;
	}

	private LinkObject[] getLinks(String[] content) {
		// The link text is trimmed and parsed as UTF-8 bytes; without a second part the result is
		// an empty array.
		return content.length > 1 ? LinkObject.parse(content[1].trim().getBytes(StandardCharsets.UTF_8)) : new LinkObject[0];
	}
}
