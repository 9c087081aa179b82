package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.PluginsStatus;

import java.util.List;

/**
 * Plugin deployment status keyed by device id and deploy package name.
 */
public interface IPluginsStatusBean
{
    boolean insertPluginsStatus(PluginsStatus status);
    
    //query the plugins status by devid and deploy name
    PluginsStatus getStatus(String devid, String deployPackName);
    
    boolean updateStatus(PluginsStatus status);
    
    List<PluginsStatus> getStatusInGroupByPage(String gpname, int maxResults, int page, String ttype);

    List<PluginsStatus> getStatusInGroupByPage(String gpname, int maxResults, int page, List<Integer> status, String ttype);
    
    long getStatusCountByStatusInGroup(String gpname, List<Integer> status, String ttype);
    
    long getStatusCountInGroup(String gpname, String ttype);
    
    boolean deleteStatusByDevIdArray(List<String> devid, String deployapk);        
    
    boolean deleteStatusByPsid(long dpsid);
    
    /**
     * The first parameter is named type while the method name says Taskname; ttype is the task's
     * type. The overload adds an int status.
     */
    long getStatusCountByTaskname(String type, String ttype);
    
    long getStatusCountByTaskname(String type, String ttype, int status);
    
    /**
     * Existence check on the same device id and package name pair that getStatus uses.
     */
    public boolean isExistByTaskname(String deviceID,String packageName);
    
}
