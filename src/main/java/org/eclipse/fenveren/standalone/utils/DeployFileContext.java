/*
 * Serializable holder for one file deployment. The constructor sets the endpoint, file and package
 * names, download URL and target, and the save path is filled in later through its setter.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

public class DeployFileContext implements Serializable{
	
	private String endpoint;
	
	private String filename;
	
	private String dpname;
	
	private String downloadurl;
	
	private String target;
	
	/**
	 * The constructor does not set this, so it stays null until setSavepath is called.
	 */
	private String savepath;
	
	public DeployFileContext(String endpoint, String filename, String dpname, String downloadurl, String target) {

		this.endpoint = endpoint;
		this.filename = filename;
		this.dpname = dpname;
		this.downloadurl = downloadurl;
		this.target = target;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDpname() {
		return dpname;
	}

	public void setDpname(String dpname) {
		this.dpname = dpname;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public String getSavepath() {
		return savepath;
	}

	public void setSavepath(String savepath) {
		this.savepath = savepath;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Prints every field, printing savepath as null when unset; the label reads DeployContext
	 * rather than the class name.
	 */
	@Override
	public String toString() {
		return String.format(
				"DeployContext [endpoint=%s, filename=%s, dpname=%s, downloadurl=%s, target=%s, savepath=%s]", endpoint,
				filename, dpname, downloadurl, target, savepath);
	}

}
