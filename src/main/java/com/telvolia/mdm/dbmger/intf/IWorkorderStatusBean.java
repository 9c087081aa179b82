package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.util.List;

public interface IWorkorderStatusBean {
	
	public boolean insertStatus(WorkorderStatus ws);
	public boolean deleteStatusByWsid(long WoId);
	public boolean deleteStatusByWid(long wid);
	public boolean deleteStatusByWidAndDevId(long wid, String deviceId);
	public boolean deleteStatusByWidAndDevIdArray(long wid, List<String> deviceIdList);
	public boolean deleteStatusAll();
	public boolean updateStatus(WorkorderStatus ws);
	public boolean updateBeginTs(String beginTs, final String endTs, String devId, String wdname, String taskname);
	public boolean updateBeginTs(String beginTs, String deviceId, String wdname);
	public WorkorderStatus[] getStatus();
	public WorkorderStatus getStatusByWsid(long wsid);
	public List<WorkorderStatus> getStatusByWid(long wid);
	public List<WorkorderStatus> getStatusByWdname(String deviceId);
	/**
	 * Paged queries take a page number and a per-page size. Each has a count method below with the
	 * same filter but without those two arguments.
	 */
	public List<WorkorderStatus> getStatusByWidAndPage(long wid, int page, int perpage);	
	/**
	 * The extList overloads take an extra Integer list, and each paired count method takes the
	 * same list.
	 */
	public List<WorkorderStatus> getStatusByWidAndPage(long wid, int page, int perpage, List<Integer> extList);
	public List<WorkorderStatus> getStatusByPageInWidAndDevId(long wid, String deviceId, int page, int perpage);	
	public List<WorkorderStatus> getStatusByStatusAndPageInWidAndDevId(long wid, String deviceId, int page, int perpage, List<Integer> extList);
	public List<WorkorderStatus> getStatusByPageInWidAndGroup(long wid, String groupname, int page, int perpage);	
	public List<WorkorderStatus> getStatusByStatusAndPageInWidAndGroup(long wid, String groupname, int page, int perpage, List<Integer> extList);
	public WorkorderStatus[] getRunningStatus();
	public boolean isDeployDevExist(String devname);
	public boolean isTasknameExist(String taskname);
	/**
	 * The five-argument overload also matches on filename and pkgname.
	 */
	public WorkorderStatus getStatus(String name, String taskname, String deviceId, String filename, String pkgname);
	public WorkorderStatus getStatus(String name, String taskname, String deviceId);
	public long getStatusCountByStatusInWd(long wd, List<Integer> extList);
	public long getStatusCountInWd(long wd);
	public long getStatusCountByPageInWidAndDevId(long wid, String deviceId);
	public long getStatusCountByStatusAndPageInWidAndDevId(long wid, String deviceId, List<Integer> extList);
	public long getStatusCountByPageInWidAndGroup(long wid, String groupname);
	public long getStatusCountByStatusAndPageInWidAndGroup(long wid, String groupname, List<Integer> extList);
	/**
	 * This is declared without public, but interface methods are public anyway.
	 */
	List<WorkorderStatus> getStatusByDevIdAndIsSupOffline(String deviceId, int page, int perpage);
	
	
}
