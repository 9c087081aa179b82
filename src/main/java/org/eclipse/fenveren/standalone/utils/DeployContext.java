/*
 * Serializable holder of one deployment's parameters: eight strings set and read through plain
 * accessors, with toString as the only other method.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

/**
 * Parameters of one BSP image deployment to a device.
 */
public class DeployContext implements Serializable{

	/**
	 * No field is checked or defaulted, so any of them may be null when the object is passed on.
	 */
	private String endpoint;

	private String name;

	private String type;

	private String version;

	private String comment;

	private String bspUrl;

	private String target;

	private String boardname;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getBspUrl() {
		return bspUrl;
	}

	public void setBspUrl(String bspUrl) {
		this.bspUrl = bspUrl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getBoardname() {
		return boardname;
	}

	public void setBoardname(String boardname) {
		this.boardname = boardname;
	}

	@Override
	public String toString() {
		// All eight fields appear in declaration order, and an unset one prints as null through
		// %s, for example DeployContext [endpoint=dev1, name=null, ...].
		return String.format("DeployContext [endpoint=%s, name=%s, type=%s, version=%s, comment=%s, bspUrl=%s, target=%s, boardname=%s]", endpoint, name, type, version, comment, bspUrl, target, boardname);
	}

}
