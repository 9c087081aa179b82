package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;

import java.util.List;

/**
 * Upgrade status per device. Unlike the other status contracts, insert takes the device's numeric
 * id separately from the entity.
 */
public interface IDeviceUpgradeStatusBean
{    
    //新增App安裝狀態
    boolean insertStatus(DeviceUpgradeStatus status, long devid);
    
    /**
     * Arguments go type, taskname, devId, deployName. The getStatus overloads below use other
     * orders, so match each signature exactly.
     */
    boolean deleteStatus(String type,String taskname, String devId, String deployName);
    
    boolean deleteStatusAll();
    
    boolean deleteStatusByDusid(long appInstallStatusId);
    
    /**
     * Deletes by device id alone, with no task name, unlike the other status contracts.
     */
    boolean deleteStatusByDevId(String devId);
    
    boolean deleteStatusByDevIdArray(List<String> devArray);
    
    //修改App安裝狀態
    boolean updateStatus(DeviceUpgradeStatus status);

    //查詢App安裝狀態
    List<DeviceUpgradeStatus> getStatusByDevid(String devId);

    List<DeviceUpgradeStatus> getStatusByDevidAndPage(String devId, int maxResults, int page);

    List<DeviceUpgradeStatus> getStatusByDevidAndPage(String devId, int maxResults, int page, List<Integer> status);
    
    long getStatusCountByDevidAndStatus(String devId, List<Integer> status);
    
    long getStatusCountByDevid(String devId);
    
    List<DeviceUpgradeStatus> getStatusInGroup(String gpname);

    List<DeviceUpgradeStatus> getStatusInGroupByPage(String gpname, int maxResults, int page);

    List<DeviceUpgradeStatus> getStatusInGroupByPage(String gpname, int maxResults, int page, List<Integer> status);
    
    long getStatusCountByStatusInGroup(String gpname, List<Integer> status);
    
    long getStatusCountInGroup(String gpname);
    
    /**
     * returnType, returnMessage and version are adjacent ints, so the compiler cannot catch a
     * swapped argument.
     */
    boolean updateStatus(String type,String taskName,String devID,String deployName,int returnType,int returnMessage,int version);
    
    public boolean updateBeginTs(String type,String taskName,String devID,String deployName);
    
    //查詢App狀態
    public DeviceUpgradeStatus[] getStatus();
    
    //查詢App狀態
    public DeviceUpgradeStatus getStatus(String taskName,String type,String deviceID,String deployName);
    
    /**
     * Five-String overload that starts with type. The four-String overload above starts with
     * taskName.
     */
    public DeviceUpgradeStatus getStatus(String type,String deviceID,String deviceType,String deployName,String packagename);    
    
    //查詢App狀態
    public List<DeviceUpgradeStatus> getStatusByType(String type);
    
    //search deployName is existed with fail status
    public boolean isDpnameExistAndFail(String deployName,String devID);
    
    //search deployName is existed 
    public boolean isDpnameExist(String deployName);
    
    //check the deploy name and devid 
    public boolean isDeployExist(String deployName, String deviceType, String deviceID);
    
    //check the deploy name and track type
    public boolean isTypedDeployExist(String deployName, String deviceType);
    
    //get deploy status
    public long getStatusCountByDeployName(String deploy);
    
    //get deploy status
    public long getStatusCountByDeployName(String deploy,int status);
}
