package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;

import java.util.List;

public interface ISolutionAppStatusBean
{
    boolean insertStatus(SolutionAppStatus status);

    boolean deleteStatusBySasid(long sasid);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String deviceType);    
    
    /**
     * Takes five Strings in a row (devID, taskName, type, devName, appName), so a swapped pair
     * still compiles.
     */
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskName,String type,String devName,String appName);    
    
    /**
     * The device-level delete takes devId then devType, with no task name.
     */
    boolean deleteStatusByDevId(String devId,String devType);      
    
    boolean deleteStatusByDevIdArray(List<String> devArray,String taskname);
    
    boolean updateStatus(SolutionAppStatus status);
    
    SolutionAppStatus[] getStatus();
    
    SolutionAppStatus[] getStatus(String devId);
        
    /**
     * A single-row lookup needs five keys, the last being a draft name.
     */
    SolutionAppStatus getStatus(String devId, String taskname,String type,String deployName,String draftName);
    
    List<SolutionAppStatus> getStatusByTaskname(String taskname);

    //check the device and related deploy job existing
    boolean isDevAndTypeExistAndRunning(String devId, String deviceType);
        
    /**
     * Failure check keyed by device, task, type, package name and deploy name.
     */
    boolean isInstallDevExistAndFail(String devId, String taskname,String deviceType,String packageName,String deployName);
    
    List<SolutionAppStatus> getStatusByDevid(String devId, String taskname);
    
    List<SolutionAppStatus> getStatusInDevIDArray(List<String> devID, String taskname);
    
    long getStatusCountByTaskname(String taskName);

    long getStatusCountByTasknameAndType(String taskName,int status,String deviceType);
    
    /*check the existence of appname name and type*/
    public boolean isDeployNameAndTypeExist(String deployName, String eventType);
    
    
    
    /**
     * deviceType comes last in the group paging calls, after the optional status list.
     */
    List<SolutionAppStatus> getStatusByPageInGroup(String gpname, int maxResults, int page, String deviceType);

    List<SolutionAppStatus> getStatusByPageInGroup(String gpname, int maxResults, int page, List<Integer> status, String deviceType);
    
    long getStatusCountByStatusInGroup(String gpname, List<Integer> status, String deviceType);
    
    long getStatusCountInGroup(String gpname, String deviceType);
}
