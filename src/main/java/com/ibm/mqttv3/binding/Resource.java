package com.ibm.mqttv3.binding;

import java.util.Collection;

/**
 * Resource represents an MQTTExchange endpoint for resources. The implementation of basic resources must
 * override the handle[METHOD] function depending on the method support by the resource.
 *
 */
public interface Resource {

	public String getName();

	/**
	 * Each handler gets the exchange holding the request and answers through it. A subclass
	 * overrides only the methods it supports.
	 */
	public void handlePOST(MQTTExchange exchange);

	public void handlePUT(MQTTExchange exchange);

	public void handleGET(MQTTExchange exchange);

	public void handleDELETE(MQTTExchange exchange);

	public void handleRESET(MQTTExchange exchange);

	/**
	 * Add a sub resource to resource tree
	 *
	 * @param resource child resource
	 */
	public void add(Resource resource);

	/**
	 * Return parent resource
	 *
	 * @return Resource parent resource
	 */
	public Resource getParent();

	/**
	 * remove a resource in tree
	 *
	 * @param resource child resource
	 */
	public boolean remove(Resource resource);

	/**
	 * set a parent for this resource
	 *
	 * @param parent parent resource
	 */
	public void setParent(Resource parent);

	/**
	 * get child resource by name
	 *
	 * @param name child resource name
	 * @return child resource
	 */
	public Resource getChild(String name);

	/**
	 * get child resource
	 *
	 * @return child resources
	 */
	public Collection<Resource> getChildren();

}
