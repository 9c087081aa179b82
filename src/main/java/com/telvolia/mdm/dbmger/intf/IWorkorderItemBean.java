package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.WorkorderItem;

import java.util.List;

public interface IWorkorderItemBean {
	
	public boolean insertStatus(WorkorderItem wi);
	/**
	 * This overload takes a whole list and returns one boolean for all of it.
	 */
	public boolean insertStatus(List<WorkorderItem> list);
	public boolean deleteStatusByWiid(long wiid);
	public boolean deleteStatusAll();
	public boolean updateStatus(WorkorderItem wi);
	public WorkorderItem[] getStatus();
	public List<WorkorderItem> getStatusByWdname(String deviceId);
	public WorkorderItem getStatus(String deviceId, long wdId);
	public WorkorderItem getStatus(String deviceId, String filename, long wdId);	
	/**
	 * The wdName parameters on these three methods are longs, typed like wdId above.
	 */
	public boolean isFilenameExistInWd(String deviceId, String filename, long wdName);	
	public boolean isTargetExistInWd(String apk, long wdName);
	public boolean isPkgnameExistInWd(String deviceId, String pkgname, long wdName);
	
}
