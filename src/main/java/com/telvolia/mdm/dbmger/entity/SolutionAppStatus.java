/*
 * JPA entity for g_apphub.aimsolution_app_status, one row per device and task. Each row records
 * which function ran (type, funcId, target, devname), its result text, an integer status and error
 * code, and three optional timestamps. The three-argument constructor fills the device id, result
 * value and task name. Everything else is set afterwards through setters before the provider saves
 * the row.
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
 * Progress record of one solution-app function run on one device.
 */
@Entity
@Table(name = "aimsolution_app_status", schema = "g_apphub")
public class SolutionAppStatus implements Serializable {

    /**
     * Generated key; getsasid returns 0 until the row has been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long sasid;
    /**
     * The only column mapped as NOT NULL, so every row must name its device; the no-argument
     * constructor leaves it null.
     */
    @Column(nullable = false)
    private String deviceId;
    private String taskname;
    private String type;
    private String funcId;
    private String target;
    private String devname;
    /**
     * Stored as a text column rather than a string column of the default length of 255, so long
     * result texts fit.
     */
    @Column(columnDefinition = "text")
    private String value;
    /**
     * Primitive int, so a row whose status was never set reads 0, and errorCode behaves the same.
     * The timestamps below are boxed Longs and stay null when unset.
     */
    private int status;
    private Long ts;
    private Long tsBegin;
    private Long tsEnd;
    private int errorCode;

    public SolutionAppStatus() {
    }

    public SolutionAppStatus(String deviceId, String value, String taskname) {
        this.deviceId = deviceId;
        this.value = value;
        this.taskname = taskname;
    }

    public long getsasid() {
        return sasid;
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

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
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
