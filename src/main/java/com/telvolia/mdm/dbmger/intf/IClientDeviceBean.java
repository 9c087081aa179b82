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
    public boolean insertClientDevice(ClientDevice cd);
    
    public boolean isOnlineClientDeviceByEp(String epname);
    
    /*check the exstence of the device by Epname*/
    public boolean isExistClientDeviceByEp(String epname);
    
    public boolean setOnlineClientDeviceByEp(String epname);
    
    /*DML：DELETE*/
    public boolean deleteClientDeviceByEp(String epname);
    
    public boolean deleteClientDeviceByReqID(String requestID);
    
    public boolean deleteClientDeviceAll();
    
    /*DML：UPDATE*/
    public boolean updateClientDevice(ClientDevice cd);
    
    /**
     * Returns DeviceGroup entities for an endpoint name, while the other endpoint lookups return
     * ClientDevice.
     */
    public List<DeviceGroup> getGroupsByEndpoint(String ep);
    
    /*DML：SELECT*/
    public ClientDevice[] getClientDeviceAll();
    
    /**
     * Rows come back as Object[] rather than entities, so callers rely on the column order the
     * implementation selects.
     */
    public List<Object[]> getClientDeviceFieldAll();
    
    public List<Object[]> getClientDeviceFieldAllByGroup(String gpname);
    
    public List<Object[]> getClientDeviceFieldAllByGroupAndOs(String gpname, String devOs);
    
    public ClientDevice[] getClientDeviceAliveAll();
    
    public ClientDevice[] getClientDeviceAliveAllByGroup(String DeviceGroup);
    
    public ClientDevice[] getClientDeviceAliveAllByGroupAndOs(String DeviceGroup, String fmStr);
    
    public long getClientDeviceAliveAllCountByGroup(String DeviceGroup);
    
    public List<ClientDevice> getClientDeviceAllByGroup(String DeviceGroup);
    
    public long getClientDeviceAllCountByGroup(String DeviceGroup);
    
    /**
     * Status is a long here, while the paged status filters take Boolean or Long lists.
     */
    public long getDeviceStatusCountByGroup(String gpname, long status);
    
    public ClientDevice getClientDeviceByEp(String epname);
    
    public ClientDevice getClientDeviceByRegID(String registerID);
    
    public ClientDevice getClientDeviceByDevname(String devname);
    
    public ClientDevice[] getClientDeviceLikeName(String keyword);
    
    /**
     * The group is identified by numeric id (dgid) here, while the other group filters take the
     * group name as a String.
     */
    public ClientDevice[] getClientDeviceLikeNameInGroup(long dgid, String keyword);
    
    public ClientDevice[] getClientDeviceByStatus(boolean status);
    
    /**
     * Shares its name with the no-argument getClientDeviceAll. This overload adds sn and username
     * filters and paging arguments.
     */
    public ClientDevice[] getClientDeviceAll(String sn, String username, int maxResults, int page);
    
    public long getOnlineClientDeviceCount();
    
    /**
     * Paged queries take maxResults before page. Each has a count method with the same filters, so
     * give both identical arguments to get totals that match the pages.
     */
    public ClientDevice[] getClientDeviceByPageInGroup(long dgid, int maxResults, int page);
    
    public long getClientDeviceCountInGroup(long dgid);
    
    public long getOnlineClientDeviceCountInGroup(long dgid);
    
    public ClientDevice[] getClientDeviceByPageAndStatusInGroup(long dgid, int maxResults, int page, List<Boolean> status);
    
    public long getClientDeviceCountByStatusInGroup(long dgid, List<Boolean> status);
    
    /*get deivce page*/
    public ClientDevice[] getClientDeviceByPage(int maxResults, int page);
    
    public long getClientDeviceCount();
    
    public ClientDevice[] getClientDeviceByPageAndStatus(int maxResults, int page, List<Boolean> status);
    
    public long getClientDeviceCountByStatus(List<Boolean> status);
    
    public ClientDevice[] getClientDeviceByPageAndKeywords(String keyword1, int maxResults, int page);
    
    public long getClientDeviceCountByKeywords(String keyword1);
    
    public ClientDevice[] getClientDeviceByPageAndKeywordsInGroup(long groupid, String keyword1, int maxResults, int page);
    
    public long getClientDeviceCountByKeywordsInGroup(long groupid, String keyword1);
    
    /**
     * The parameter is named hwId while the method name says DevId. It returns a device name
     * string.
     */
    public String getDevnameByDevId(String hwId);
    
    public ClientDevice[] getClientDeviceByPageAndOsInGroup(long dgid, String devOs, int maxResults, int page);
    
    public long getClientDeviceCountByOsInGroup(long dgid, String devOs);
    
    /**
     * Here status comes before maxResults and page. In the in-group Boolean status variant it
     * comes after them.
     */
    public ClientDevice[] getClientDeviceByPageAndOsAndStatusInGroup(long dgid, String devOs, List<Boolean> status, int maxResults, int page);
    
    public long getClientDeviceCountByOsAndStatusInGroup(long dgid, String devOs, List<Boolean> status);
    
    public ClientDevice[] getClientDeviceByPageAndOs(String devOs, int maxResults, int page);
    
    public long getClientDeviceCountByOs(String devOs);
    
    public ClientDevice[] getClientDeviceByPageAndOsAndStatus(String devOs, List<Boolean> status, int maxResults, int page);
    
    public long getClientDeviceCountByOsAndStatus(String devOs, List<Boolean> status);        
    
    public long getOnlineClientDeviceAbnormalStatusCount(long dgid);
    
    public long getClientDevicesOsCount(String devOs);
    
    /**
     * Hardware and software status filters take Long lists, while the online status filters take
     * Boolean lists.
     */
    public ClientDevice[] getClientDeviceByPageAndHardwareStatusInGroup(long dgid, int maxResults, int page, List<Long> status);
    
    public long getClientDeviceCountByHardwareStatusInGroup(long dgid, List<Long> status);
    
    public ClientDevice[] getClientDeviceByPageAndSoftwareStatusInGroup(long dgid, int maxResults, int page, List<Long> status);
    
    public long getClientDeviceCountBySoftwareStatusInGroup(long dgid, List<Long> status);
}
