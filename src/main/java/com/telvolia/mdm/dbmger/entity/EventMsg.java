/*
 * JPA entity in table aimevent_msg, one event per row. It holds an optional numeric type, device
 * ID and name, package name, timestamp, free-text content and a function ID. The provider accesses
 * fields directly because @Id is on a field.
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
 * One entry of the event log written for a device.
 */
@Entity
@Table(name = "aimevent_msg", schema = "g_apphub")
public class EventMsg implements Serializable {

    /**
     * Generated key with no setter; 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long eid;
    /**
     * Boxed Integer, so a row may have no type.
     */
    private Integer type;
    /**
     * Not declared NOT NULL here, unlike the deviceId of the status entities.
     */
    private String deviceId;
    private String devname;
    private String pkgname;
    private Long ts;
    /**
     * Stored as a text column, so long content is not held to the default string column length.
     */
    @Column(columnDefinition = "text")
    private String content;
    private String funcId;

    public EventMsg() {
    }

    public long getEid() {
        return eid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }
}
