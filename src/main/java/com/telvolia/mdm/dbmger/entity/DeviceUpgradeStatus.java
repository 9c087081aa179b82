/*
 * JPA entity in table aimdevice_upgrade_status, one row per device and deployment. It holds
 * package type, version, target, package name, OS, architecture, extra version, comment, address,
 * device and board names, two status codes, an error code and three timestamps. Because @Id is on
 * a field, the provider fills every field directly, and that is how the fields without setters get
 * their values from the table.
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
 * Progress record of one BSP or package upgrade on one device.
 */
@Entity
@Table(name = "aimdevice_upgrade_status", schema = "g_apphub")
public class DeviceUpgradeStatus implements Serializable {

    /**
     * Generated key with no setter; 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long dusid;
    /**
     * Declared NOT NULL; the four-argument constructor sets it.
     */
    @Column(nullable = false)
    private String deviceId;
    /**
     * deployName, pkgType and version have only getters, so in application code they are set once,
     * by the four-argument constructor.
     */
    private String deployName;
    private String pkgType;
    private String version;
    private String target;
    private String pkgName;
    private String os;
    /**
     * arch, extVersion, comment and boardname have only getters, so they get values only when a
     * row is loaded.
     */
    private String arch;
    private String extVersion;
    private String comment;
    private String address;
    private String devname;
    private String boardname;
    /**
     * status and updstatus are separate primitive codes, both 0 until set.
     */
    private int status;
    private int updstatus;
    private int errorCode;
    /**
     * Boxed timestamps, null until set.
     */
    private Long ts;
    private Long tsBegin;
    private Long tsEnd;

    /**
     * For the JPA provider; the fields without setters stay null until a row is loaded into the
     * object.
     */
    public DeviceUpgradeStatus() {
    }

    /**
     * Besides loading a row, this is the only way to give deployName, pkgType and version a value;
     * all other fields keep their defaults.
     */
    public DeviceUpgradeStatus(String deviceId, String deployName, String pkgType, String version) {
        this.deviceId = deviceId;
        this.deployName = deployName;
        this.pkgType = pkgType;
        this.version = version;
    }

    public long getDusid() {
        return dusid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeployName() {
        return deployName;
    }

    public String getPkgType() {
        return pkgType;
    }

    public String getVersion() {
        return version;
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

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getArch() {
        return arch;
    }

    public String getExtVersion() {
        return extVersion;
    }

    public String getComment() {
        return comment;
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

    public String getBoardname() {
        return boardname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUpdstatus() {
        return updstatus;
    }

    public void setUpdstatus(int updstatus) {
        this.updstatus = updstatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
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
}
