package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;

import java.util.List;

public interface ISolutionAppStatusBean
{
    boolean insertStatus(SolutionAppStatus stat);

    boolean deleteStatusBySasid(long sasid);
    
    boolean deleteStatusAll();
    
    /*檔案uninstall method*/
    public boolean deleteStatusAllByType(String type);    
    
    /**
     * Takes five Strings in a row (devID, taskname, type, funcId, target), so a swapped pair
     * still compiles.
     */
    boolean deleteStatusByDevIDAndTaskname(String devID,String taskname,String type,String funcId,String target);    
    
    /**
     * The device-level delete takes devid then type, with no task name.
     */
    boolean deleteStatusByDevId(String devid,String type);      
    
    boolean deleteStatusByDevIdArray(List<String> devIdList,String type);
    
    boolean updateStatus(SolutionAppStatus stat);
    
    SolutionAppStatus[] getStatus();
    
    SolutionAppStatus[] getStatus(String type);
        
    /**
     * A single-row lookup needs five keys, the last being funcId.
     */
    SolutionAppStatus getStatus(String devID, String taskname,String target,String type,String funcId);
    
    List<SolutionAppStatus> getStatusByTaskname(String taskname);

    //check the device and related deploy job existing
    boolean isDevAndTypeExistAndRunning(String devID, String type);
        
    /**
     * Failure check keyed by device, task, type, funcId and target.
     */
    boolean isInstallDevExistAndFail(String devID, String taskname,String type,String funcId,String target);
    
    List<SolutionAppStatus> getStatusByDevid(String devid, String type);
    
    List<SolutionAppStatus> getStatusInDevIDArray(List<String> devIdList, String type);
    
    long getStatusCountByTaskname(String taskname);

    long getStatusCountByTasknameAndType(String taskname,int status,String type);
    
    /*check the existence of appname name and type*/
    public boolean isDeployNameAndTypeExist(String taskname, String type);
    
    
    
    /**
     * type comes last in the group paging calls, after the optional status list.
     */
    List<SolutionAppStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, String type);

    List<SolutionAppStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, List<Integer> statusList, String type);
    
    long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type);
    
    long getStatusCountInGroup(String groupname, String type);
}
