package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;

import java.util.List;

/**
 * App installation status per device. Rows are keyed by device id and task name, and pkgName,
 * version and target narrow the single-row lookups.
 */
public interface IDeviceInstallAppStatusBean
{
    //新增App安裝狀態
    boolean insertStatus(DeviceInstallAppStatus stat);

    boolean deleteStatusByAisid(long aisid);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String type);
    
    /*deleteByDevId*/    
    boolean deleteStatusByDevId(String devId,String type);
    
    /**
     * deleteStatusByDevId above takes devId first. This array form takes the device list first
     * and type last.
     */
    boolean deleteStatusByDevIdArray(List<String> devIDArray,String type);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname,String type);
        
    //修改App安裝狀態
    boolean updateStatus(DeviceInstallAppStatus stat);
    
    boolean updateStatus(String devID, String taskname,int status);
    
    public boolean updateBeginTs(String devID, String taskname);
    
    //查詢App安裝狀態
    DeviceInstallAppStatus[] getStatus();
    
    DeviceInstallAppStatus[] getStatus(String type);
    
    /**
     * There is no two-argument getStatus(devId, taskname) here. A single-row lookup needs pkgName and
     * version, and optionally target.
     */
    DeviceInstallAppStatus getStatus(String devID, String taskname,String pkgName,String version);
    
    DeviceInstallAppStatus getStatus(String devID, String taskname,String pkgName,String version,String target);
    
    List<DeviceInstallAppStatus> getStatusByTaskname(String taskname);
    
    boolean isInstallTaskExist(String devID, String taskname);
    
    boolean isInstallDevExist(String devID);
    
    /*check the device and related type job existence*/
    public boolean isInstallDevAndTypeExist(String devID, String type);

    boolean isInstallDevExistAndFail(String devID, String taskname);
    
    /**
     * Overload of the failure check narrowed by target.
     */
    boolean isInstallDevExistAndFail(String devID, String taskname,String target);
    
    List<DeviceInstallAppStatus> getStatusByDevid(String devid, String type);

    List<DeviceInstallAppStatus> getStatusByDevidAndPage(String devid, String type, int currentPage, int limit);

    List<DeviceInstallAppStatus> getStatusByDevidAndPage(String devid, String type, int currentPage, int limit, List<Integer> statusList);
    
    long getStatusCountByDevidAndStatus(String devid, List<Integer> statusList, String type);
    
    long getStatusCountByDevid(String devid, String type);
    
    List<DeviceInstallAppStatus> getStatusInDevIDArray(List<String> devIDArray, String type);

    /**
     * Group paging here puts type before currentPage and limit. The deploy-file and exec
     * contracts put it last.
     */
    List<DeviceInstallAppStatus> getStatusInGroupByPage(String groupname, String type, int currentPage, int limit);

    List<DeviceInstallAppStatus> getStatusInGroupByPage(String groupname, String type, int currentPage, int limit, List<Integer> statusList);
    
    long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type);
    
    long getStatusCountInGroup(String groupname, String type);
    
    long getStatusCountByTaskname(String taskname);
    
    long getStatusCountByTaskname(String taskname,int status);
    
    long getStatusCountByTasknameAndType(String taskname,int status,String type);
    
    /**
     * There are four count variants by task name: alone, with int status, with status and type,
     * and with type only.
     */
    long getStatusCountByTasknameAndType(String taskname,String type);
    
    /*check the existence of app name*/
    public boolean isDeployNameExist(String taskname);
    
    /*check the existence of app status*/
    public boolean isDeployNameAndTypeExist(String taskname, String type);
}
