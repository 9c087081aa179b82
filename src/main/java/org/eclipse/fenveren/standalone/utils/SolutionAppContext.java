/*
 * Serializable holder of six text fields for one solution-app call. value is required by the
 * single constructor, and the other five are set afterwards through setters that accept any value,
 * null included.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

/**
 * Parameters of one solution-app call on a device.
 */
public class SolutionAppContext implements Serializable{

	private String endpoint;

	private String taskName;

	private String target;

	private String type;

	private String funcId;

	private String value;

	/**
	 * Only value is set here; endpoint, taskName, target, type and funcId stay null until their
	 * setters run.
	 */
	public SolutionAppContext(String value) {
		this.value = value;
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// All six fields are printed in declaration order, and unset ones show as null.
		return String.format("SolutionAppContext [endpoint=%s, taskName=%s, target=%s, type=%s, funcId=%s, value=%s]", endpoint, taskName, target, type, funcId, value);
	}

}
