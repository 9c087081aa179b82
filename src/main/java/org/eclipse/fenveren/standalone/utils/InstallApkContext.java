/*
 * Serializable holder of seven text fields describing one app install job, filled and read through
 * getters and setters that do no checks. It has only the implicit no-argument constructor, so
 * every field starts null.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

/**
 * Parameters of one app install on a device.
 */
public class InstallApkContext implements Serializable{

	private String endpoint;

	private String taskName;

	private String target;

	private String pkgName;

	private String versionName;

	/**
	 * Held as text rather than a number; nothing in this class checks that it is numeric, so any
	 * parsing happens in the caller.
	 */
	private String versionCode;

	private String downloadUrl;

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

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	@Override
	public String toString() {
		// All seven fields are printed in declaration order, and unset ones show as null.
		return String.format("InstallApkContext [endpoint=%s, taskName=%s, target=%s, pkgName=%s, versionName=%s, versionCode=%s, downloadUrl=%s]", endpoint, taskName, target, pkgName, versionName, versionCode, downloadUrl);
	}

}
