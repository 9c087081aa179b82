/*
 * JPA entity for one registered device in table aimclient_device. It holds the registration data
 * (endpoint, addresses, lifetime, binding, object links), the owning application and organization
 * IDs, the online flag and descriptive fields. It also has a lazily loaded many-to-many link to
 * DeviceGroup through the aimclient_device_group join table. The @Id sits on a field, so the
 * provider reads and writes fields directly; the accessors are only for application code.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A device known to the server, registered through the MQTT registry, in one or more groups.
 */
@Entity
@Table(name = "aimclient_device", schema = "g_apphub")
public class ClientDevice implements Serializable {

    /**
     * Key generated by the provider with its default strategy. There is no setter, so it stays 0
     * on a new object until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long cdid;
    private String registrationId;
    /**
     * Declared NOT NULL, so setEndpoint has to be called on an object built with the no-argument
     * constructor before it is saved.
     */
    @Column(nullable = false)
    private String endpoint;
    private Date registrationDate;
    private Date lastUpdate;
    private InetAddress address;
    private int port;
    private InetSocketAddress registrationEndpointAddress;
    private long lifeTimeInSec;
    private String smsNumber;
    private String lwM2mVersion;
    private int bindingMode;
    /**
     * Mapped to a text column, so a long list of links is not held to the default string column
     * length.
     */
    @Column(columnDefinition = "text")
    private String objectLinks;
    private String rootPath;
    private String applicationID;
    private String organizationID;
    /**
     * Primitive, so a new device starts offline (false). Its accessors are getIsOnline and
     * setIsOnline rather than isIsOnline.
     */
    private boolean isOnline;
    private String devName;
    private String boardName;
    private String os;
    private long deviceStatus;
    /**
     * Boxed, unlike deviceStatus, so null can stand for a status never stored; both status
     * Integers start null.
     */
    private Integer hardwarestatus;
    private Integer softwarestatus;
    /**
     * Lazy: the groups are read from the join table only when the set is first used, with column
     * cdid pointing to this device and gid to the group.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "aimclient_device_group", schema = "g_apphub", joinColumns = @JoinColumn(name = "cdid"), inverseJoinColumns = @JoinColumn(name = "gid"))
    private Set<DeviceGroup> deviceGroups = new HashSet<DeviceGroup>();

    /**
     * No-argument constructor that the JPA provider uses to build loaded instances.
     */
    public ClientDevice() {
    }

    /**
     * Sets only the registration ID and endpoint; every other field keeps its default.
     */
    public ClientDevice(String registrationId, String endpoint) {
        this.registrationId = registrationId;
        this.endpoint = endpoint;
    }

    public long getCdid() {
        return cdid;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public InetSocketAddress getRegistrationEndpointAddress() {
        return registrationEndpointAddress;
    }

    public void setRegistrationEndpointAddress(InetSocketAddress registrationEndpointAddress) {
        this.registrationEndpointAddress = registrationEndpointAddress;
    }

    public long getLifeTimeInSec() {
        return lifeTimeInSec;
    }

    public void setLifeTimeInSec(long lifeTimeInSec) {
        this.lifeTimeInSec = lifeTimeInSec;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getLwM2mVersion() {
        return lwM2mVersion;
    }

    public void setLwM2mVersion(String lwM2mVersion) {
        this.lwM2mVersion = lwM2mVersion;
    }

    public int getBindingMode() {
        return bindingMode;
    }

    public void setBindingMode(int bindingMode) {
        this.bindingMode = bindingMode;
    }

    public String getObjectLinks() {
        return objectLinks;
    }

    public void setObjectLinks(String objectLinks) {
        this.objectLinks = objectLinks;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getBoardName() {
        return boardName;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public long getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(long deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public Integer getHardwarestatus() {
        return hardwarestatus;
    }

    public void setHardwarestatus(Integer hardwarestatus) {
        this.hardwarestatus = hardwarestatus;
    }

    public Integer getSoftwarestatus() {
        return softwarestatus;
    }

    public void setSoftwarestatus(Integer softwarestatus) {
        this.softwarestatus = softwarestatus;
    }

    /**
     * Returns the set itself, not a copy, so changes to it are what the provider writes to the
     * join table. Because the set is lazily loaded, its first use may need an open persistence
     * context.
     */
    public Set<DeviceGroup> getDeviceGroups() {
        return deviceGroups;
    }

    /**
     * Replaces the whole set. Passing null leaves the device with no set, and later
     * getDeviceGroups calls return null.
     */
    public void setDeviceGroups(Set<DeviceGroup> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }
}
