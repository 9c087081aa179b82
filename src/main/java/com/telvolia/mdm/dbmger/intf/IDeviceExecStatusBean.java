package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;

import java.util.List;

/**
 * Command execution status per device. updateStatus and updateBeginTs here take no type argument,
 * unlike the deploy-file contract.
 */
public interface IDeviceExecStatusBean
{
    //新增指令執行狀態
    boolean insertStatus(DeviceExecStatus execStatus);
    
    boolean deleteStatusByAeid(long applicationExecStatusID);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String deviceType);

    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName,String type);
    
    /**
     * taskName comes before devId here, the reverse of deleteStatusByDevIDAndTaskname, and a swap
     * still compiles.
     */
    boolean deleteStatusByDevId(String taskName,String devId);
    
    boolean deleteStatusByDevIdArray(List<String> devArray,String taskname);
    
    //修改指令執行狀態
    boolean updateStatus(DeviceExecStatus execStatus);
    
    boolean updateStatus(String devId, String taskname, int status);
    
    public boolean updateBeginTs(String devId, String taskname);
    
    DeviceExecStatus[] getStatus();
    
    DeviceExecStatus[] getStatus(String devId);
    
    DeviceExecStatus getStatus(String devId, String taskname);
    
    /*query by deviceType*/
    DeviceExecStatus getStatus(String devId, String taskname,String deviceType);
    
    List<DeviceExecStatus> getStatusByTaskname(String taskname);
    
    boolean isInstallTaskExist(String devId, String taskname);
    
    boolean isInstallDevExist(String devId);
    
    /*check the device and related type job existence*/
    public boolean isInstallDevAndTypeExist(String devId, String deployType);

    boolean isInstallDevExistAndFail(String devId, String taskname);
    
    List<DeviceExecStatus> getStatusByDevid(String devId, String taskname);
    /**
     * Fetches status rows for several device ids under one task name in a single call.
     */
    List<DeviceExecStatus> getStatusInDevIDArray(List<String> devID, String taskname);
    
    /**
     * Both two-argument count overloads start with taskName. The static type of the second
     * argument picks the overload: a String device type or an int status.
     */
    long getStatusCountByTaskname(String taskName,String deviceType);
    
    long getStatusCountByTaskname(String taskName,int status);
    
    long getStatusCountByTasknameAndType(String taskName,int status,String deviceType);
    
    /*check the existence of deployfile name*/
    public boolean isDeployNameExist(String deployFileName);
    
    /*check the existence of deployfile name and type*/
    public boolean isDeployNameAndTypeExist(String deployFileName, String deployFileType);
    
    List<DeviceExecStatus> getStatusByPageInGroup(String gpname, int maxResults, int page, String deviceType);

    List<DeviceExecStatus> getStatusByPageInGroup(String gpname, int maxResults, int page, List<Integer> status, String deviceType);
    
    long getStatusCountByStatusInGroup(String gpname, List<Integer> status, String deviceType);
    
    long getStatusCountInGroup(String gpname, String deviceType);
}
