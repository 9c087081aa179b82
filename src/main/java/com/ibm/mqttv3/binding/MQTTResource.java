/*
 * Keeps a resource's name, its parent and its children keyed by name, and answers every request
 * method with METHOD_NOT_ALLOWED until a subclass overrides that handler. add links child and
 * parent both ways, so a tree is built by calling add on each node.
 */
package com.ibm.mqttv3.binding;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the resources a device addresses by name over MQTT. A method a subclass does not
 * override is answered METHOD_NOT_ALLOWED.
 */
public abstract class MQTTResource implements Resource {

	private final String name;
	private Resource parent;
	/**
	 * A concurrent map lets lookups run on one thread while resources are added or removed on
	 * another; adding a second child with the same name replaces the first.
	 */
	private final Map<String, Resource> children = new ConcurrentHashMap<String, Resource>();

	public MQTTResource(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void handlePOST(MQTTExchange exchange) {
		exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	@Override
	public void handlePUT(MQTTExchange exchange) {
		exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	@Override
	public void handleGET(MQTTExchange exchange) {
		exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	@Override
	public void handleDELETE(MQTTExchange exchange) {
		exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	@Override
	public void handleRESET(MQTTExchange exchange) {
		exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
	}

	@Override
	public void add(Resource resource) {
		children.put(resource.getName(), resource);
		resource.setParent(this);
	}

	@Override
	public Resource getParent() {
		return parent;
	}

	@Override
	public boolean remove(Resource resource) {
		// Removes whatever child is stored under the resource's name and reports whether one was
		// there.
		return children.remove(resource.getName()) != null;
	}

	@Override
	public void setParent(Resource parent) {
		this.parent = parent;
	}

	@Override
	public Resource getChild(String name) {
		return children.get(name);
	}

	@Override
	public Collection<Resource> getChildren() {
		return children.values();
	}
}
