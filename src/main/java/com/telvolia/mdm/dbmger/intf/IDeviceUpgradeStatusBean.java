package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;

import java.util.List;

/**
 * Upgrade status per device. Unlike the other status contracts, insert takes the begin time
 * (beginTs) separately from the entity.
 */
public interface IDeviceUpgradeStatusBean
{    
    //新增App安裝狀態
    boolean insertStatus(DeviceUpgradeStatus stat, long beginTs);
    
    /**
     * Arguments go devID, dpName, pkgType, version, as in the getStatus overloads below.
     */
    boolean deleteStatus(String devID,String dpName, String pkgType, String version);
    
    boolean deleteStatusAll();
    
    boolean deleteStatusByDusid(long dusid);
    
    /**
     * Deletes by device id alone, with no task name, unlike the other status contracts.
     */
    boolean deleteStatusByDevId(String devid);
    
    boolean deleteStatusByDevIdArray(List<String> devIDArray);
    
    //修改App安裝狀態
    boolean updateStatus(DeviceUpgradeStatus stat);

    //查詢App安裝狀態
    List<DeviceUpgradeStatus> getStatusByDevid(String devid);

    List<DeviceUpgradeStatus> getStatusByDevidAndPage(String devid, int currentPage, int limit);

    List<DeviceUpgradeStatus> getStatusByDevidAndPage(String devid, int currentPage, int limit, List<Integer> statusList);
    
    long getStatusCountByDevidAndStatus(String devid, List<Integer> statusList);
    
    long getStatusCountByDevid(String devid);
    
    List<DeviceUpgradeStatus> getStatusInGroup(String groupname);

    List<DeviceUpgradeStatus> getStatusInGroupByPage(String groupname, int currentPage, int limit);

    List<DeviceUpgradeStatus> getStatusInGroupByPage(String groupname, int currentPage, int limit, List<Integer> statusList);
    
    long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList);
    
    long getStatusCountInGroup(String groupname);
    
    /**
     * status, updstatus and errorcode are adjacent ints, so the compiler cannot catch a
     * swapped argument.
     */
    boolean updateStatus(String devID,String dpName,String type,String version,int status,int updstatus,int errorcode);
    
    public boolean updateBeginTs(String devID,String dpName,String type,String version);
    
    //查詢App狀態
    public DeviceUpgradeStatus[] getStatus();
    
    //查詢App狀態
    public DeviceUpgradeStatus getStatus(String devID,String dpName,String pkgType,String version);
    
    /**
     * Five-String overload: the four-String overload above, narrowed by target.
     */
    public DeviceUpgradeStatus getStatus(String devID,String dpName,String pkgType,String version,String target);    
    
    //查詢App狀態
    public List<DeviceUpgradeStatus> getStatusByType(String pkgType);
    
    //search deployName is existed with fail status
    public boolean isDpnameExistAndFail(String clientEndpoint,String dpName);
    
    //search deployName is existed 
    public boolean isDpnameExist(String dpName);
    
    //check the deploy name and devid 
    public boolean isDeployExist(String devID, String pkgType, String version);
    
    //check the deploy name and track type
    public boolean isTypedDeployExist(String devID, String pkgType);
    
    //get deploy status
    public long getStatusCountByDeployName(String dpName);
    
    //get deploy status
    public long getStatusCountByDeployName(String dpName,int status);
}
