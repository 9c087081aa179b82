package org.eclipse.leshan.server.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.eclipse.leshan.LinkObject;
import org.eclipse.leshan.core.request.BindingMode;

/**
 * Replacement for Leshan 0.1.10's Client (the maker's changed library): its members plus the
 * device fields the server stores (device name, application and organization, online flag, board,
 * os and the hardware, software and overall status).
 */
public class Client {

    private static final long DEFAULT_LIFETIME_IN_SEC = 86400L;

    private static final String DEFAULT_LWM2M_VERSION = "1.0";

    private final Date registrationDate;
    private final InetAddress address;
    private final int port;
    private final InetSocketAddress registrationEndpointAddress;
    private final long lifeTimeInSec;
    private final String smsNumber;
    private final String lwM2mVersion;
    private final BindingMode bindingMode;
    private final String endpoint;
    private final String registrationId;
    private final LinkObject[] objectLinks;
    private final String rootPath;
    private final Date lastUpdate;

    private final String devName;
    private String applicationID;
    private String organizationID;
    private boolean isOnline;
    private String boardName;
    private String os;
    private int hardwarestatus;
    private int softwarestatus;
    private long devicestatus;

    public Client(String registrationId, String endpoint, InetAddress address, int port,
            InetSocketAddress registrationEndpointAddress) {
        this(registrationId, endpoint, address, port, null, null, null, null, null, registrationEndpointAddress);
    }

    public Client(String registrationId, String endpoint, InetAddress address, int port, String lwM2mVersion,
            Long lifetime, String smsNumber, BindingMode binding, LinkObject[] objectLinks,
            InetSocketAddress registrationEndpointAddress) {
        this(registrationId, endpoint, address, port, lwM2mVersion, lifetime, smsNumber, binding, objectLinks,
                registrationEndpointAddress, null, null);
    }

    public Client(String registrationId, String endpoint, InetAddress address, int port, String lwM2mVersion,
            Long lifetime, String smsNumber, BindingMode binding, LinkObject[] objectLinks,
            InetSocketAddress registrationEndpointAddress, Date registrationDate, Date lastUpdate) {
        this(registrationId, endpoint, address, port, lwM2mVersion, lifetime, smsNumber, binding, objectLinks,
                registrationEndpointAddress, registrationDate, lastUpdate, null);
    }

    public Client(String registrationId, String endpoint, InetAddress address, int port, String lwM2mVersion,
            Long lifetime, String smsNumber, BindingMode binding, LinkObject[] objectLinks,
            InetSocketAddress registrationEndpointAddress, Date registrationDate, Date lastUpdate, String devName) {
        // Unlike Leshan's Client, whose constructor rejects a null registration id, address or
        // registration endpoint address and a null or empty endpoint, this stub checks none of its
        // arguments and stores them as given.
        this.registrationId = registrationId;
        this.endpoint = endpoint;
        this.address = address;
        this.port = port;
        this.lwM2mVersion = lwM2mVersion == null ? DEFAULT_LWM2M_VERSION : lwM2mVersion;
        this.lifeTimeInSec = lifetime == null ? DEFAULT_LIFETIME_IN_SEC : lifetime;
        this.smsNumber = smsNumber;
        this.bindingMode = binding == null ? BindingMode.U : binding;
        this.objectLinks = objectLinks;
        this.registrationEndpointAddress = registrationEndpointAddress;
        this.registrationDate = registrationDate == null ? new Date() : registrationDate;
        this.lastUpdate = lastUpdate == null ? new Date() : lastUpdate;
        this.devName = devName;
        // the root path is the link typed "oma.lwm2m" (rt attribute), else "/"
        String root = "/";
        if (objectLinks != null) {
            for (LinkObject link : objectLinks) {
                if (link != null && link.getAttributes() != null && "oma.lwm2m".equals(link.getAttributes().get("rt")))
                    root = link.getUrl();
            }
        }
        this.rootPath = root;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public InetSocketAddress getRegistrationEndpointAddress() {
        return registrationEndpointAddress;
    }

    public LinkObject[] getObjectLinks() {
        return objectLinks;
    }

    public LinkObject[] getSortedObjectLinks() {
        if (objectLinks == null)
            return null;
        LinkObject[] sorted = Arrays.copyOf(objectLinks, objectLinks.length);
        Arrays.sort(sorted, Comparator.comparing(LinkObject::getUrl));
        return sorted;
    }

    public synchronized long getLifeTimeInSec() {
        return lifeTimeInSec;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public String getLwM2mVersion() {
        return lwM2mVersion;
    }

    public BindingMode getBindingMode() {
        return bindingMode;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public boolean isAlive() {
        return lastUpdate.getTime() + lifeTimeInSec * 1000 > System.currentTimeMillis();
    }

    public String getDevName() {
        return devName;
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

    public int getHardwarestatus() {
        return hardwarestatus;
    }

    public void setHardwarestatus(int hardwarestatus) {
        this.hardwarestatus = hardwarestatus;
    }

    public int getSoftwarestatus() {
        return softwarestatus;
    }

    public void setSoftwarestatus(int softwarestatus) {
        this.softwarestatus = softwarestatus;
    }

    public long getDevicestatus() {
        return devicestatus;
    }

    public void setDevicestatus(long devicestatus) {
        this.devicestatus = devicestatus;
    }

    @Override
    public String toString() {
        return String.format(
                "Client [registrationDate=%s, address=%s, port=%s, registrationEndpoint=%s, lifeTimeInSec=%s, smsNumber=%s, lwM2mVersion=%s, bindingMode=%s, endpoint=%s, registrationId=%s, objectLinks=%s, lastUpdate=%s, devName=%s, isOnline=%s]",
                registrationDate, address, port, registrationEndpointAddress, lifeTimeInSec, smsNumber, lwM2mVersion,
                bindingMode, endpoint, registrationId, Arrays.toString(objectLinks), lastUpdate, devName, isOnline);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registrationId, endpoint, address, port, lifeTimeInSec, lastUpdate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Client))
            return false;
        Client other = (Client) obj;
        return Objects.equals(registrationId, other.registrationId) && Objects.equals(endpoint, other.endpoint)
                && Objects.equals(address, other.address) && port == other.port
                && lifeTimeInSec == other.lifeTimeInSec && Objects.equals(lastUpdate, other.lastUpdate);
    }
}
