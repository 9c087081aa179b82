package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.PluginsStatus;

import java.util.List;

/**
 * Plugin deployment status keyed by endpoint and task name.
 */
public interface IPluginsStatusBean
{
    boolean insertPluginsStatus(PluginsStatus stat);
    
    //query the plugins status by endpoint and deploy name
    PluginsStatus getStatus(String endpoint, String taskname);
    
    boolean updateStatus(PluginsStatus stat);
    
    List<PluginsStatus> getStatusInGroupByPage(String groupname, int currentPage, int limit, String type);

    List<PluginsStatus> getStatusInGroupByPage(String groupname, int currentPage, int limit, List<Integer> statusList, String type);
    
    long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type);
    
    long getStatusCountInGroup(String groupname, String type);
    
    boolean deleteStatusByDevIdArray(List<String> devIdList, String type);        
    
    boolean deleteStatusByPsid(long psid);
    
    /**
     * The first parameter is named taskname, as the method name says; type is the task's
     * type. The overload adds an int status.
     */
    long getStatusCountByTaskname(String taskname, String type);
    
    long getStatusCountByTaskname(String taskname, String type, int status);
    
    /**
     * Existence check on a taskname and type pair.
     */
    public boolean isExistByTaskname(String taskname,String type);
    
}
