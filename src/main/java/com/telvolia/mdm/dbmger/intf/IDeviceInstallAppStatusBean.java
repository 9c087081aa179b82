package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;

import java.util.List;

/**
 * App installation status per device. Rows are keyed by device id and task name, and type, deploy
 * name and package name narrow the single-row lookups.
 */
public interface IDeviceInstallAppStatusBean
{
    //新增App安裝狀態
    boolean insertStatus(DeviceInstallAppStatus status);

    boolean deleteStatusByAisid(long appInstallStatusId);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String type);
    
    /*deleteByDevId*/    
    boolean deleteStatusByDevId(String taskName,String devId);
    
    /**
     * deleteStatusByDevId above takes taskName first. This array form takes the device list first
     * and the task name last.
     */
    boolean deleteStatusByDevIdArray(List<String> devArray,String taskname);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName,String deviceType);
        
    //修改App安裝狀態
    boolean updateStatus(DeviceInstallAppStatus status);
    
    boolean updateStatus(String devId, String taskname,int status);
    
    public boolean updateBeginTs(String devId, String taskname);
    
    //查詢App安裝狀態
    DeviceInstallAppStatus[] getStatus();
    
    DeviceInstallAppStatus[] getStatus(String devId);
    
    /**
     * There is no two-argument getStatus(devId, taskname) here. A single-row lookup needs type and
     * deploy name, and optionally package name.
     */
    DeviceInstallAppStatus getStatus(String devId, String taskname,String type,String deployName);
    
    DeviceInstallAppStatus getStatus(String devId, String taskname,String type,String deployName,String packagename);
    
    List<DeviceInstallAppStatus> getStatusByTaskname(String taskname);
    
    boolean isInstallTaskExist(String devId, String taskname);
    
    boolean isInstallDevExist(String devId);
    
    /*check the device and related type job existence*/
    public boolean isInstallDevAndTypeExist(String devId, String deployType);

    boolean isInstallDevExistAndFail(String devId, String taskname);
    
    /**
     * Overload of the failure check narrowed by device type.
     */
    boolean isInstallDevExistAndFail(String devId, String taskname,String deviceType);
    
    List<DeviceInstallAppStatus> getStatusByDevid(String devId, String taskname);

    List<DeviceInstallAppStatus> getStatusByDevidAndPage(String devId, String deviceType, int maxResults, int page);

    List<DeviceInstallAppStatus> getStatusByDevidAndPage(String devId, String deviceType, int maxResults, int page, List<Integer> status);
    
    long getStatusCountByDevidAndStatus(String devId, List<Integer> status, String deviceType);
    
    long getStatusCountByDevid(String devId, String taskname);
    
    List<DeviceInstallAppStatus> getStatusInDevIDArray(List<String> devID, String taskname);

    /**
     * Group paging here puts deviceType before maxResults and page. The deploy-file and exec
     * contracts put it last.
     */
    List<DeviceInstallAppStatus> getStatusInGroupByPage(String gpname, String deviceType, int maxResults, int page);

    List<DeviceInstallAppStatus> getStatusInGroupByPage(String gpname, String deviceType, int maxResults, int page, List<Integer> status);
    
    long getStatusCountByStatusInGroup(String gpname, List<Integer> status, String deviceType);
    
    long getStatusCountInGroup(String gpname, String deviceType);
    
    long getStatusCountByTaskname(String taskName);
    
    long getStatusCountByTaskname(String taskName,int status);
    
    long getStatusCountByTasknameAndType(String taskName,int status,String deviceType);
    
    /**
     * There are four count variants by task name: alone, with int status, with status and type,
     * and with type only.
     */
    long getStatusCountByTasknameAndType(String taskName,String deviceType);
    
    /*check the existence of app name*/
    public boolean isDeployNameExist(String deployName);
    
    /*check the existence of app status*/
    public boolean isDeployNameAndTypeExist(String deployName, String deviceType);
}
