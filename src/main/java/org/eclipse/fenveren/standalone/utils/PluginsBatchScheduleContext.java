/*
 * Serializable holder of four text fields for one plugin setup job. value is supplied to the
 * constructor, and the other three are set afterwards through setters that do no checks.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

/**
 * Parameters of one plugin setup write to a device; the constructor's value is the request body.
 */
public class PluginsBatchScheduleContext implements Serializable{

	private String endpoint;

	/**
	 * Spelled taskname, not taskName as in the other context classes, so its accessors are
	 * getTaskname and setTaskname.
	 */
	private String taskname;

	private String target;

	private String value;

	/**
	 * This is the only constructor, so there is no no-argument form; value can still be replaced
	 * later through setValue.
	 */
	public PluginsBatchScheduleContext(String value) {
		this.value = value;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getTaskname() {
		return taskname;
	}

	public void setTaskname(String taskname) {
		this.taskname = taskname;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.format("PluginsBatchScheduleContext [endpoint=%s, taskname=%s, target=%s, value=%s]", endpoint, taskname, target, value);
	}

}
