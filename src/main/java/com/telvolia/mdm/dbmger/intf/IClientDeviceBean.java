package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;

import java.util.List;

/**
 * Data-access contract for ClientDevice records. Mutators return a boolean outcome, which callers
 * should check.
 */
public interface IClientDeviceBean
{
    /*DML：INSERT*/
    public boolean insertClientDevice(ClientDevice dev);
    
    public boolean isOnlineClientDeviceByEp(String endpoint);
    
    /*check the exstence of the device by Epname*/
    public boolean isExistClientDeviceByEp(String endpoint);
    
    public boolean setOnlineClientDeviceByEp(String endpoint);
    
    /*DML：DELETE*/
    public boolean deleteClientDeviceByEp(String endpoint);
    
    public boolean deleteClientDeviceByReqID(String registrationId);
    
    public boolean deleteClientDeviceAll();
    
    /*DML：UPDATE*/
    public boolean updateClientDevice(ClientDevice dev);
    
    /**
     * Returns DeviceGroup entities for an endpoint name, while the other endpoint lookups return
     * ClientDevice.
     */
    public List<DeviceGroup> getGroupsByEndpoint(String endpoint);
    
    /*DML：SELECT*/
    public ClientDevice[] getClientDeviceAll();
    
    /**
     * Rows come back as Object[] rather than entities, so callers rely on the column order the
     * implementation selects.
     */
    public List<Object[]> getClientDeviceFieldAll();
    
    public List<Object[]> getClientDeviceFieldAllByGroup(String groupname);
    
    public List<Object[]> getClientDeviceFieldAllByGroupAndOs(String gname, String os);
    
    public ClientDevice[] getClientDeviceAliveAll();
    
    public ClientDevice[] getClientDeviceAliveAllByGroup(String gname);
    
    public ClientDevice[] getClientDeviceAliveAllByGroupAndOs(String gname, String os);
    
    public long getClientDeviceAliveAllCountByGroup(String gname);
    
    public List<ClientDevice> getClientDeviceAllByGroup(String gname);
    
    public long getClientDeviceAllCountByGroup(String gname);
    
    /**
     * Status is a long here, while the paged status filters take Boolean or Long lists.
     */
    public long getDeviceStatusCountByGroup(String gname, long devicestatus);
    
    public ClientDevice getClientDeviceByEp(String endpoint);
    
    public ClientDevice getClientDeviceByRegID(String registrationId);
    
    public ClientDevice getClientDeviceByDevname(String devname);
    
    public ClientDevice[] getClientDeviceLikeName(String devname);
    
    /**
     * The group is identified by numeric id (gid) here, while the other group filters take the
     * group name as a String.
     */
    public ClientDevice[] getClientDeviceLikeNameInGroup(long gid, String devname);
    
    public ClientDevice[] getClientDeviceByStatus(boolean status);
    
    /**
     * Shares its name with the no-argument getClientDeviceAll. This overload adds orderBy and orderDir
     * ordering and paging arguments.
     */
    public ClientDevice[] getClientDeviceAll(String orderBy, String orderDir, int firstRes, int maxCnt);
    
    public long getOnlineClientDeviceCount();
    
    /**
     * Paged queries take currentPage before limit. Each has a count method with the same filters, so
     * give both identical arguments to get totals that match the pages.
     */
    public ClientDevice[] getClientDeviceByPageInGroup(long gid, int currentPage, int limit);
    
    public long getClientDeviceCountInGroup(long gid);
    
    public long getOnlineClientDeviceCountInGroup(long gid);
    
    public ClientDevice[] getClientDeviceByPageAndStatusInGroup(long gid, int currentPage, int limit, List<Boolean> statusList);
    
    public long getClientDeviceCountByStatusInGroup(long gid, List<Boolean> statusList);
    
    /*get deivce page*/
    public ClientDevice[] getClientDeviceByPage(int currentPage, int limit);
    
    public long getClientDeviceCount();
    
    public ClientDevice[] getClientDeviceByPageAndStatus(int currentPage, int limit, List<Boolean> statusList);
    
    public long getClientDeviceCountByStatus(List<Boolean> statusList);
    
    public ClientDevice[] getClientDeviceByPageAndKeywords(String keywords, int currentPage, int limit);
    
    public long getClientDeviceCountByKeywords(String keywords);
    
    public ClientDevice[] getClientDeviceByPageAndKeywordsInGroup(long gid, String keywords, int currentPage, int limit);
    
    public long getClientDeviceCountByKeywordsInGroup(long gid, String keywords);
    
    /**
     * The parameter is named endpointId while the method name says DevId. It returns a device name
     * string.
     */
    public String getDevnameByDevId(String endpointId);
    
    public ClientDevice[] getClientDeviceByPageAndOsInGroup(long gid, String os, int currentPage, int limit);
    
    public long getClientDeviceCountByOsInGroup(long gid, String os);
    
    /**
     * Here statusList comes before currentPage and limit. In the in-group Boolean status variant it
     * comes after them.
     */
    public ClientDevice[] getClientDeviceByPageAndOsAndStatusInGroup(long gid, String os, List<Boolean> statusList, int currentPage, int limit);
    
    public long getClientDeviceCountByOsAndStatusInGroup(long gid, String os, List<Boolean> statusList);
    
    public ClientDevice[] getClientDeviceByPageAndOs(String os, int currentPage, int limit);
    
    public long getClientDeviceCountByOs(String os);
    
    public ClientDevice[] getClientDeviceByPageAndOsAndStatus(String os, List<Boolean> statusList, int currentPage, int limit);
    
    public long getClientDeviceCountByOsAndStatus(String os, List<Boolean> statusList);        
    
    public long getOnlineClientDeviceAbnormalStatusCount(long devicestatus);
    
    public long getClientDevicesOsCount(String deviceos);
    
    /**
     * Hardware and software status filters take Long lists, while the online status filters take
     * Boolean lists.
     */
    public ClientDevice[] getClientDeviceByPageAndHardwareStatusInGroup(long gid, int currentPage, int limit, List<Long> statusList);
    
    public long getClientDeviceCountByHardwareStatusInGroup(long gid, List<Long> statusList);
    
    public ClientDevice[] getClientDeviceByPageAndSoftwareStatusInGroup(long gid, int currentPage, int limit, List<Long> statusList);
    
    public long getClientDeviceCountBySoftwareStatusInGroup(long gid, List<Long> statusList);
}
