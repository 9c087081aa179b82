package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.Workorder;

/**
 * Despite the Status method names, these take and return Workorder records.
 */
public interface IWorkorderBean {
	
	public boolean insertStatus(Workorder ws);
	public boolean deleteStatusByWid(long WoId);
	public boolean deleteStatusAll();
	public boolean updateStatus(Workorder ws);
	
	public Workorder[] getStatus();
	public Workorder getStatusByName(String name);

}
