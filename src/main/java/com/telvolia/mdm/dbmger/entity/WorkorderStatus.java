/*
 * Maps one row of g_apphub.aimworkorder_status, which records how one workorder entry is
 * progressing on one device. It holds the file and package being deployed, the target and address,
 * a status code, an error code, a send count and timestamps. Each row links back to its Workorder
 * through the wid foreign key, which is fetched lazily. The constructors fill different subsets of
 * the task and file fields, and callers set the device, target and other non-null columns through
 * setters before the row is saved; status, count and timestamps are then updated as deployment
 * proceeds.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/* status:
 *  0 : Failure.
 *  1 : Requested.
 *  2 : Received.
 *  3 : Running.
 *  5 : Successfull.
 *  7 : Removed.
 */
@Entity
@Table(name = "aimworkorder_status", schema = "g_apphub")
public class WorkorderStatus implements Serializable {

    /**
     * The column name wsid is set explicitly. The value is generated on persist, and the setter is
     * private, so only the provider assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "wsid", unique = true, nullable = false)
    private long wsid;
    @Column(nullable = false)
    private String deviceId; //MacAddress
    @Column(nullable = false)
    private String devname;
    private String taskname;
    @Column(nullable = false)
    private String filename;
    private String pkgname;     //package name, it is used for apk file. 
    private String versionname; //It is used for checking for installation.
    private String versioncode; //It is recommended to check for installation.
    @Column(nullable = false)
    private String target; //MAC address or Resource ID.
    @Column(nullable = false)
    private String address; //ip address or full resource path.
    private String stime;
    /**
     * This defaults to 0, which the status table above lists as Failure, so a new record should
     * have its status set explicitly before it is saved.
     */
    private int status;
    /**
     * ts, tsBegin and tsEnd are boxed, so an unset value reads as null.
     */
    private Long ts;
    private Long tsBegin;   // Begin timestamp
    private Long tsEnd;     // End timestamp
    private int errorCode; //Error Code for Status Fail
    /**
     * Starts at 0 and changes only through setDpCount, so a caller counts a send by reading the
     * value and writing back the new one.
     */
    private int dpCount; //Deployment Count. Sending Count.

    //linked to workorder
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "wid")
    private Workorder workorder;

    /**
     * JPA uses this no-argument constructor when it loads rows.
     */
    public WorkorderStatus() {
    }

    private WorkorderStatus(long wsid) {
        this.wsid = wsid;
    }

    /**
     * Sets only taskname; deviceId, devname, filename, target and address are non-nullable, so a
     * caller must set them before persisting.
     */
    public WorkorderStatus(String taskname) {
        this.taskname = taskname;
    }

    /**
     * Fills the task, address, package, file and version name; deviceId, devname and target are
     * still null and must be set before persisting.
     */
    public WorkorderStatus(String taskname, String address, String pkgname, String filename, String versionname) {
        this.address = address;
        this.taskname = taskname;
        this.pkgname = pkgname;
        this.filename = filename;
        this.versionname = versionname;
    }

    /**
     * Same as the five-argument constructor but without filename, which is a non-nullable column
     * and must be set separately before saving.
     */
    public WorkorderStatus(String taskname, String address, String pkgname, String versionname) {
        this.address = address;
        this.taskname = taskname;
        this.pkgname = pkgname;
        this.versionname = versionname;
    }

    public long getWsid() {
        return wsid;
    }

    private void setWsid(long wsid) {
        this.wsid = wsid;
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

    public String getTaskname() {
        return taskname;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getTs() {
        return ts;
    }

    /**
     * The setter takes a primitive long, so ts cannot be reset to null through it; only setTsBegin
     * accepts null.
     */
    public void setTs(long ts) {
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

    /**
     * Like setTs, this takes a primitive, so tsEnd can be set here but not cleared.
     */
    public void setTsEnd(long tsEnd) {
        this.tsEnd = tsEnd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The workorder is fetched lazily, so this may return a proxy that loads on first access and
     * needs an open persistence context then.
     */
    public Workorder getWorkorder() {
        return workorder;
    }

    public void setWorkorder(Workorder workorder) {
        this.workorder = workorder;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getDpCount() {
        return dpCount;
    }

    public void setDpCount(int dpCount) {
        this.dpCount = dpCount;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }
}
