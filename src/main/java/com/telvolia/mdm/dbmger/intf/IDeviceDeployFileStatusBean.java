package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;

import java.util.List;

/**
 * Deployment status of files per device. Lookups key on device id and task name, and some
 * overloads add target and filename.
 */
public interface IDeviceDeployFileStatusBean
{
    //新增檔案部署狀態
    boolean insertStatus(DeviceDeployFileStatus stat);
    
    boolean deleteStatusByDfid(long dfid);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String type);

    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname,String type);
    
    /**
     * Takes devid before type, unlike deleteStatusByDevIDAndTaskname. Both are
     * Strings, so swapping them still compiles.
     */
    boolean deleteStatusByDevId(String devid,String type);
    
    boolean deleteStatusByDevIdArray(List<String> devArray,String type);
     
    //修改檔案部署狀態
    boolean updateStatus(DeviceDeployFileStatus stat);
    
    /**
     * Status is an int here, and the paged and count filters below take List<Integer>.
     */
    boolean updateStatus(String devID, String taskname,String filename, int status);

    public boolean updateBeginTs(String devID, String taskname,String filename);
    
    DeviceDeployFileStatus[] getStatus();
    
    DeviceDeployFileStatus[] getStatus(String type);
    
    DeviceDeployFileStatus getStatus(String devID, String taskname);
    
    DeviceDeployFileStatus getStatus(String devID, String taskname,String target,String filename);
    
    List<DeviceDeployFileStatus> getStatusByTaskname(String taskname);
    
    boolean isInstallTaskExist(String devID, String taskname);
    
    boolean isInstallDevExist(String devID);
    
    /*check the device and related type job existence*/
    public boolean isInstallDevAndTypeExist(String devID, String type);

    boolean isDeployDevAndTargetExist(String devID, String target);
    
    boolean isInstallDevExistAndFail(String devID, String taskname, String filename);
    
    List<DeviceDeployFileStatus> getStatusByDevid(String devid, String type);

    List<DeviceDeployFileStatus> getStatusInGroup(String groupname, String type);    
    
    /**
     * There are three count variants: task name alone, task name plus an int status, and task name
     * plus status and device type.
     */
    long getStatusCountByTaskname(String taskname);
    
    long getStatusCountByTaskname(String taskname,int status);
    
    long getStatusCountByTasknameAndType(String taskname,int status,String type);
    
    /*check the existence of deployfile name*/
    public boolean isDeployNameExist(String taskname);
    
    /*check the existence of deployfile name and type*/
    public boolean isDeployNameAndTypeExist(String taskname, String type);
    
    List<DeviceDeployFileStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, String type);

    List<DeviceDeployFileStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, List<Integer> statusList, String type);
    
    long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type);
    
    long getStatusCountInGroup(String groupname, String type);
    
    /**
     * Paged overloads take currentPage before limit. getStatusCountByDevidAndStatus gives the total
     * for the status-filtered variant.
     */
    List<DeviceDeployFileStatus> getStatusByDevidAndPage(String devid, String type, int currentPage, int limit);

    List<DeviceDeployFileStatus> getStatusByDevidAndPage(String devid, String type, int currentPage, int limit, List<Integer> statusList);
    
    long getStatusCountByDevidAndStatus(String devid, List<Integer> statusList, String type);
    
    long getStatusCountByDevid(String devid, String type);
}
