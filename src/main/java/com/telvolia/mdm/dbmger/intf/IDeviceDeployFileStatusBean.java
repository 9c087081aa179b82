package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;

import java.util.List;

/**
 * Deployment status of files per device. Lookups key on device id and task name, and some
 * overloads add type and deploy name.
 */
public interface IDeviceDeployFileStatusBean
{
    //新增檔案部署狀態
    boolean insertStatus(DeviceDeployFileStatus status);
    
    boolean deleteStatusByDfid(long deviceDeployFileStatusId);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String deviceType);

    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName);
    
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName,String type);
    
    /**
     * Takes taskName before devId, the reverse of deleteStatusByDevIDAndTaskname. Both are
     * Strings, so swapping them still compiles.
     */
    boolean deleteStatusByDevId(String taskName,String devId);
    
    boolean deleteStatusByDevIdArray(List<String> devArray,String taskname);
     
    //修改檔案部署狀態
    boolean updateStatus(DeviceDeployFileStatus status);
    
    /**
     * Status is an int here, and the paged and count filters below take List<Integer>.
     */
    boolean updateStatus(String devid, String taskname,String type, int status);

    public boolean updateBeginTs(String devId, String taskname,String type);
    
    DeviceDeployFileStatus[] getStatus();
    
    DeviceDeployFileStatus[] getStatus(String devId);
    
    DeviceDeployFileStatus getStatus(String devId, String taskname);
    
    DeviceDeployFileStatus getStatus(String devId, String taskname,String type,String deployName);
    
    List<DeviceDeployFileStatus> getStatusByTaskname(String taskname);
    
    boolean isInstallTaskExist(String devId, String taskname);
    
    boolean isInstallDevExist(String devId);
    
    /*check the device and related type job existence*/
    public boolean isInstallDevAndTypeExist(String devId, String deployType);

    boolean isDeployDevAndTargetExist(String devID, String versionNo);
    
    boolean isInstallDevExistAndFail(String devId, String taskname, String deployType);
    
    List<DeviceDeployFileStatus> getStatusByDevid(String devId, String taskname);

    List<DeviceDeployFileStatus> getStatusInGroup(String gpname, String deviceType);    
    
    /**
     * There are three count variants: task name alone, task name plus an int status, and task name
     * plus status and device type.
     */
    long getStatusCountByTaskname(String taskName);
    
    long getStatusCountByTaskname(String taskName,int status);
    
    long getStatusCountByTasknameAndType(String taskName,int status,String deviceType);
    
    /*check the existence of deployfile name*/
    public boolean isDeployNameExist(String deployFileName);
    
    /*check the existence of deployfile name and type*/
    public boolean isDeployNameAndTypeExist(String deployFileName, String deployFileType);
    
    List<DeviceDeployFileStatus> getStatusByPageInGroup(String gpname, int maxResults, int page, String deviceType);

    List<DeviceDeployFileStatus> getStatusByPageInGroup(String gpname, int maxResults, int page, List<Integer> status, String deviceType);
    
    long getStatusCountByStatusInGroup(String gpname, List<Integer> status, String deviceType);
    
    long getStatusCountInGroup(String gpname, String deviceType);
    
    /**
     * Paged overloads take maxResults before page. getStatusCountByDevidAndStatus gives the total
     * for the status-filtered variant.
     */
    List<DeviceDeployFileStatus> getStatusByDevidAndPage(String devId, String deviceType, int maxResults, int page);

    List<DeviceDeployFileStatus> getStatusByDevidAndPage(String devId, String deviceType, int maxResults, int page, List<Integer> status);
    
    long getStatusCountByDevidAndStatus(String devId, List<Integer> status, String deviceType);
    
    long getStatusCountByDevid(String devId, String taskname);
}
