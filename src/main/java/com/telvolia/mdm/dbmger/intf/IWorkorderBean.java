/*
 * Declares insert, update and delete of Workorder records, by wid or all at once, and lookups of
 * every record or one by name.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.Workorder;

public interface IWorkorderBean {
	
	public boolean insertStatus(Workorder workorder);
	public boolean deleteStatusByWid(long wid);
	public boolean deleteStatusAll();
	public boolean updateStatus(Workorder workorder);
	
	public Workorder[] getStatus();
	public Workorder getStatusByName(String name);

}
