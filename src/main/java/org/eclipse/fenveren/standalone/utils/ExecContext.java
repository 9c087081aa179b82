/*
 * Serializable holder of four text fields for one exec job, set and read through getters and
 * setters that accept any value, null included, and printed on one line by toString for logs.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

/**
 * Parameters of one exec write to a device.
 */
public class ExecContext implements Serializable{

	private String endpoint;

	private String taskName;

	private String target;

	private String value;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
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
		// String.format prints an unset field as the word null, so a half-filled context still
		// formats, for example as endpoint=null.
		return String.format("ExecContext [endpoint=%s, taskName=%s, target=%s, value=%s]", endpoint, taskName, target, value);
	}

}
