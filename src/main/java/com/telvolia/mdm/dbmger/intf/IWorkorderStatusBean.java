/*
 * Declares storage operations for WorkorderStatus records, keyed by wsid and grouped under a
 * workorder id. Deletes work by wsid, by wid, by wid with one device or a list of devices, or on
 * all records. Paged lookups take currentPage and limit and pair with count methods that take the
 * same filters minus paging, so a caller can fetch one page and the total for one query. Filters
 * narrow by device id, group name or a list of status values.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.util.List;

public interface IWorkorderStatusBean {
	
	public boolean insertStatus(WorkorderStatus stat);
	public boolean deleteStatusByWsid(long wsid);
	public boolean deleteStatusByWid(long wid);
	public boolean deleteStatusByWidAndDevId(long wid, String devId);
	public boolean deleteStatusByWidAndDevIdArray(long wid, List<String> devIdList);
	public boolean deleteStatusAll();
	public boolean updateStatus(WorkorderStatus stat);
	/**
	 * The two overloads differ only in whether pkgname and version are passed alongside devID,
	 * taskname and target.
	 */
	public boolean updateBeginTs(String devID, final String taskname, String pkgname, String version, String target);
	public boolean updateBeginTs(String devID, String taskname, String target);
	public WorkorderStatus[] getStatus();
	public WorkorderStatus getStatusByWsid(long wsid);
	public List<WorkorderStatus> getStatusByWid(long wid);
	public List<WorkorderStatus> getStatusByWdname(String wdname);
	public List<WorkorderStatus> getStatusByWidAndPage(long wid, int currentPage, int limit);	
	/**
	 * The statusList overloads take an extra Integer list, and each paired count method takes the
	 * same list.
	 */
	public List<WorkorderStatus> getStatusByWidAndPage(long wid, int currentPage, int limit, List<Integer> statusList);
	public List<WorkorderStatus> getStatusByPageInWidAndDevId(long wid, String devId, int currentPage, int limit);	
	public List<WorkorderStatus> getStatusByStatusAndPageInWidAndDevId(long wid, String devId, int currentPage, int limit, List<Integer> statusList);
	public List<WorkorderStatus> getStatusByPageInWidAndGroup(long wid, String groupname, int currentPage, int limit);	
	public List<WorkorderStatus> getStatusByStatusAndPageInWidAndGroup(long wid, String groupname, int currentPage, int limit, List<Integer> statusList);
	public WorkorderStatus[] getRunningStatus();
	public boolean isDeployDevExist(String devID);
	public boolean isTasknameExist(String taskname);
	/**
	 * The five-argument overload also matches on pkgName and version.
	 */
	public WorkorderStatus getStatus(String devID, String taskname, String pkgName, String version, String target);
	public WorkorderStatus getStatus(String devID, String taskname, String target);
	/**
	 * Count companions of the paged lookups above, each taking the same wid and filter arguments
	 * without currentPage and limit.
	 */
	public long getStatusCountByStatusInWd(long wid, List<Integer> statusList);
	public long getStatusCountInWd(long wid);
	public long getStatusCountByPageInWidAndDevId(long wid, String devId);
	public long getStatusCountByStatusAndPageInWidAndDevId(long wid, String devId, List<Integer> statusList);
	public long getStatusCountByPageInWidAndGroup(long wid, String groupname);
	public long getStatusCountByStatusAndPageInWidAndGroup(long wid, String groupname, List<Integer> statusList);
	/**
	 * Takes the device endpoint plus a status and an error code; it carries no public modifier,
	 * though interface methods are public anyway.
	 */
	List<WorkorderStatus> getStatusByDevIdAndIsSupOffline(String clientEndpoint, int status, int errorcode);
	
	
}
