/*
 * Maps one row of g_apphub.aimdevice_deployfile_status, which tracks one file deployed to one
 * device through a status code, an error code and begin, end and last-update timestamps. The
 * persistence annotations sit on the fields, so the JPA provider reads and writes the fields
 * directly and the accessors serve only application code. A record is created with device, file
 * and task, and its other non-null columns must be filled before it is saved. Status and
 * timestamps are then updated as the operation progresses.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "aimdevice_deployfile_status", schema = "g_apphub")
public class DeviceDeployFileStatus implements Serializable {

    /**
     * The provider assigns this on persist and it stays 0 on a new instance; the setter is
     * private, so application code cannot change the row identity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long dfid;
    @Column(nullable = false)
    private String deviceId; //MacAddress
    @Column(nullable = false)
    private String type;      //File type, apk, file, ini ....
    @Column(nullable = false)
    private String taskname; //task name for this task. used for group task operation.
    @Column(nullable = false)
    private String devname;
    @Column(nullable = false)
    private String filename;
    @Column(nullable = false)
    private String address;
    private String savepath;
    /**
     * A new instance starts at 0, the waiting state, until a caller sets it.
     */
    private int status; //0: waiting, 3: pass, -1: fail, 1 : download, 2: installing
    private Long ts;    // last update timestamp
    private Long tsBegin;   // Begin to operation timestamp
    private Long tsEnd;     // End to operation timestamp
    private int errorCode; //Error Code for Installation Fail
    private String target;

    /**
     * JPA needs this no-argument constructor to build instances for rows it loads from the table.
     */
    public DeviceDeployFileStatus() {
    }

    /**
     * Leaves type, devname and address null although their columns are non-nullable, so a caller
     * must set them before the entity is persisted or the insert is rejected.
     */
    public DeviceDeployFileStatus(
            String deviceId, String filename, String taskname) {
        this.deviceId = deviceId;
        this.filename = filename;
        this.taskname = taskname;
    }

    public long getdfid() {
        return dfid;
    }

    private void setdfid(long dfid) {
        this.dfid = dfid;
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

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getTaskname() {
        return taskname;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getTs() {
        return this.ts;
    }

    /**
     * The setter takes a primitive long, so it can set ts but cannot clear it back to null; only
     * setTsBegin accepts null.
     */
    public void setTs(long ts) {
        this.ts = ts;
    }

    public Long getTsBegin() {
        return this.tsBegin;
    }

    public void setTsBegin(Long tsBegin) {
        this.tsBegin = tsBegin;
    }

    public Long getTsEnd() {
        return this.tsEnd;
    }

    /**
     * Like setTs, this takes a primitive, so tsEnd can be set here but not reset to null.
     */
    public void setTsEnd(long tsEnd) {
        this.tsEnd = tsEnd;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getSavepath() {
        return savepath;
    }

    public void setSavepath(String savepath) {
        this.savepath = savepath;
    }
}
