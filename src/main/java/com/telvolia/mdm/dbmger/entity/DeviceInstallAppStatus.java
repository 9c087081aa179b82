/*
 * JPA entity in table aimdevice_installapp_status, one row per device and app install within a
 * task. It holds the package name, version name and code, file name and address, device name,
 * status, error code and three timestamps. The @Id is on a field, so the provider reads and writes
 * fields directly.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Progress record of installing one app on one device, grouped by taskname.
 */
@Entity
@Table(name = "aimdevice_installapp_status", schema = "g_apphub")
public class DeviceInstallAppStatus implements Serializable {

    /**
     * Generated key with no setter, read through getaisid; 0 until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long aisid;
    /**
     * Declared NOT NULL. The four-argument constructor sets it; the no-argument one leaves it for
     * setDeviceId.
     */
    @Column(nullable = false)
    private String deviceId;
    private String taskname;
    private String type;
    private String target;
    private String pkgname;
    private String versionname;
    /**
     * Kept as a String, like versionname, so no numeric check is applied to it here.
     */
    private String versioncode;
    private String filename;
    /**
     * A plain String, unlike the InetAddress fields of ClientDevice.
     */
    private String address;
    private String devname;
    /**
     * Primitive, so status and errorCode read 0 until set.
     */
    private int status;
    /**
     * Boxed, so each timestamp is null until set.
     */
    private Long ts;
    private Long tsBegin;
    private Long tsEnd;
    private int errorCode;

    /**
     * For the JPA provider; every field starts at its default.
     */
    public DeviceInstallAppStatus() {
    }

    /**
     * Sets device, task, package name and version name. Type, target, versioncode, file name,
     * address, device name, timestamps, status and errorCode stay at their defaults.
     */
    public DeviceInstallAppStatus(String deviceId, String taskname, String pkgname, String versionname) {
        this.deviceId = deviceId;
        this.taskname = taskname;
        this.pkgname = pkgname;
        this.versionname = versionname;
    }

    /**
     * The lower-case getter name follows the field name.
     */
    public long getaisid() {
        return aisid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTaskname() {
        return taskname;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public Long getTsBegin() {
        return tsBegin;
    }

    public void setTsBegin(Long tsBegin) {
        this.tsBegin = tsBegin;
    }

    public Long getTsEnd() {
        return tsEnd;
    }

    public void setTsEnd(Long tsEnd) {
        this.tsEnd = tsEnd;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
