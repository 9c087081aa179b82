/*
 * Declares storage operations for WorkorderItem records: single or list insert, delete by wiid or
 * all, update, and lookups by wdname or by target within a workorder id, optionally narrowed by
 * package name, plus boolean checks for whether a filename, target or package name already exists
 * under a wid.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.WorkorderItem;

import java.util.List;

public interface IWorkorderItemBean {
	
	public boolean insertStatus(WorkorderItem item);
	public boolean insertStatus(List<WorkorderItem> items);
	public boolean deleteStatusByWiid(long wiid);
	public boolean deleteStatusAll();
	public boolean updateStatus(WorkorderItem item);
	public WorkorderItem[] getStatus();
	public List<WorkorderItem> getStatusByWdname(String wdname);
	public WorkorderItem getStatus(String target, long wid);
	public WorkorderItem getStatus(String pkgname, String target, long wid);	
	/**
	 * The wid parameters on these three methods are longs.
	 */
	public boolean isFilenameExistInWd(String filename, String target, long wid);	
	public boolean isTargetExistInWd(String target, long wid);
	public boolean isPkgnameExistInWd(String pkgname, String target, long wid);
	
}
