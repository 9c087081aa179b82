/*
 * JPA entity in table aimplugins_status, one row per device endpoint and plugin command or
 * schedule. It holds the task, function, actions, cycle, date and time, package name, status and
 * error code. The @Id is on a field, so the provider reads and writes fields directly, including
 * those that have only setters.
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
 * Progress record of one plugin command or schedule sent to one device.
 */
@Entity
@Table(name = "aimplugins_status", schema = "g_apphub")
public class PluginsStatus implements Serializable {

    /**
     * Generated key with neither getter nor setter; only the provider reads or assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long psid;
    /**
     * Declared NOT NULL, and the only constructor sets nothing, so setEndpoint is needed before
     * saving.
     */
    @Column(nullable = false)
    private String endpoint;
    private String taskname;
    private String type;
    private String devname;
    private String target;
    /**
     * function, actions, cycle and datetime have only setters, so application code writes them and
     * only the provider reads them back.
     */
    private String function;
    private String actions;
    private String cycle;
    private Long datetime;
    private String pkgname;
    /**
     * Primitive, so status and errorcode are 0 until set.
     */
    private int status;
    /**
     * Boxed, null until set.
     */
    private Long ts;
    /**
     * Written through setErrorcode, with a lower-case c, unlike errorCode in the other status
     * entities.
     */
    private int errorcode;

    public PluginsStatus() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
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

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }
}
