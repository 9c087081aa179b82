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
    boolean insertStatus(DeviceExecStatus stat);
    
    boolean deleteStatusByAeid(long aeid);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String type);

    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname,String type);
    
    /**
     * devid comes before type here, unlike deleteStatusByDevIDAndTaskname, and a swap
     * still compiles.
     */
    boolean deleteStatusByDevId(String devid,String type);
    
    boolean deleteStatusByDevIdArray(List<String> devArray,String type);
    
    //修改指令執行狀態
    boolean updateStatus(DeviceExecStatus stat);
    
    boolean updateStatus(String devID, String taskname, int status);
    
    public boolean updateBeginTs(String devID, String taskname);
    
    DeviceExecStatus[] getStatus();
    
    DeviceExecStatus[] getStatus(String type);
    
    DeviceExecStatus getStatus(String devID, String taskname);
    
    /*query by target*/
    DeviceExecStatus getStatus(String devID, String taskname,String target);
    
    List<DeviceExecStatus> getStatusByTaskname(String taskname);
    
    boolean isInstallTaskExist(String devID, String taskname);
    
    boolean isInstallDevExist(String devID);
    
    /*check the device and related type job existence*/
    public boolean isInstallDevAndTypeExist(String devID, String type);

    boolean isInstallDevExistAndFail(String devID, String taskname);
    
    List<DeviceExecStatus> getStatusByDevid(String devid, String type);
    /**
     * Fetches status rows for several device ids under one type in a single call.
     */
    List<DeviceExecStatus> getStatusInDevIDArray(List<String> devIDArray, String type);
    
    /**
     * Both two-argument count overloads start with taskname. The static type of the second
     * argument picks the overload: a String device type or an int status.
     */
    long getStatusCountByTaskname(String taskname,String type);
    
    long getStatusCountByTaskname(String taskname,int status);
    
    long getStatusCountByTasknameAndType(String taskname,int status,String type);
    
    /*check the existence of deployfile name*/
    public boolean isDeployNameExist(String taskname);
    
    /*check the existence of deployfile name and type*/
    public boolean isDeployNameAndTypeExist(String taskname, String type);
    
    List<DeviceExecStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, String type);

    List<DeviceExecStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, List<Integer> statusList, String type);
    
    long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type);
    
    long getStatusCountInGroup(String groupname, String type);
}
