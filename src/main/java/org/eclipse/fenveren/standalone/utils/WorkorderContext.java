/*
 * Serializable holder of eight text fields for one workorder job on a device. The download URL is
 * given at construction, and the other seven start null and are filled through setters that do no
 * validation. toString lists all eight fields for logs.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.Serializable;

/**
 * Parameters of one workorder write to a device.
 */
public class WorkorderContext implements Serializable{

	private String downloadUrl;

	private String endpoint;

	private String taskName;

	private String target;

	private String pkgName;

	private String versionName;

	/**
	 * Held as text rather than a number, as in InstallApkContext.
	 */
	private String versionCode;

	/**
	 * Plain text; nothing here parses it or checks its format.
	 */
	private String scheduleTime;

	/**
	 * This is the only constructor, so unlike InstallApkContext, which has the same package and
	 * version fields, this class has no no-argument form.
	 */
	public WorkorderContext(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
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

	public String getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	@Override
	public String toString() {
		// downloadUrl is printed first, matching its place as the constructor argument; unset
		// fields show as null.
		return String.format("WorkorderContext [downloadUrl=%s, endpoint=%s, taskName=%s, target=%s, pkgName=%s, versionName=%s, versionCode=%s, scheduleTime=%s]", downloadUrl, endpoint, taskName, target, pkgName, versionName, versionCode, scheduleTime);
	}

}
