/*
 * Stores and reads DeviceUpgradeStatus rows through Hibernate: it inserts, updates, deletes, lists
 * page by page, counts and checks whether matching rows exist, for per-device deployment records.
 * Each method gets the shared SessionFactory from the SessionFactoryUtil singleton, opens its own
 * Session and closes it before it returns, so no session or loaded entity carries over from one
 * call to the next. Writes run inside a Transaction that is committed on success and rolled back
 * when an exception is caught; reads and counts run without one. Exceptions caught inside the
 * query blocks are printed and turned into false, null, -1 or an empty array, depending on the
 * method. Every list query sorts newest first by ts, and the paged variants turn a 1-based page
 * number into a row offset.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Holds no mutable fields, only the fixed status codes below, so each call depends only on its
 * arguments and the database.
 */
public class DeviceUpgradeStatusBean implements IDeviceUpgradeStatusBean {
	
	/**
	 * The status (updstatus)
	 * 
	 * Indicate the deployment status of this task
	 */
	private final int UPGRADE_IS_RUNNING = 0;
	/**
	 * The updstatus code that isDpnameExistAndFail looks for; the running code above (0) is the
	 * one isDeployExist and isTypedDeployExist look for.
	 */
	private final int UPGRADE_IS_FAIL = 1;
	/**
	 * These codes are compared as plain ints against updstatus, so they must match whatever values
	 * callers write through insertStatus or the updstatus argument of updateStatus.
	 */
	private final int UPGRADE_IS_SUCCESS = 2;

	/**
	 * Stamps ts with the current epoch milliseconds and tsBegin with the caller's beginTs, then
	 * saves stat as a new row; it returns true only once the commit has gone through.
	 */
	@Override
	public boolean insertStatus(DeviceUpgradeStatus stat,long beginTs) {
						
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();		
		// The transaction is already open when stat is checked, so the null path must roll it back
		// and close the session before it returns false; otherwise the session would stay open.
		if(null == stat) {
			tx.rollback();
			session.close();
			return false;
		}
		try{				
			Date dt = new Date();		
			// ts is the field every list query in this class sorts on, descending, so it sets
			// where the new row appears in those results; tsBegin is kept apart so a caller can
			// pass an earlier start time, and updateBeginTs can overwrite it later.
			stat.setTs(dt.getTime());
			stat.setTsBegin(beginTs);
			session.save(stat);
			tx.commit();
			session.close();
			return true;			
		}	catch(Exception e){
			// On failure the session is closed and the caller sees only false; the exception is
			// not printed or passed on.
			if(tx != null){
				tx.rollback();
			}
			session.close();
        }
		return false;
	}
		
	////[START] *** Deletion API ***
	/**
	 * Delete the deviceupgradestatus record by the endpoint, deployment name, type and version
	 * 
	 * @param 	devID client endpoint
	 * 			dpName deployment name
	 * 			pkgType deploy type
	 * 			version The version number
	 * @return	true the specific record is deleted
	 * 			false some exceptions occur or wrong parameter
	 */
	@Override
	public boolean deleteStatus(String devID,String dpName, String pkgType, String version) {
		// All four keys must be non-null and non-empty; any blank key returns false before a
		// session is opened.
		boolean nRet = false;				
		if(null == devID || devID.equals("")) return nRet ;
		if(null == pkgType || pkgType.equals("")) return nRet ;
		if(null == version || version.equals("")) return nRet ;
		if(null == dpName || dpName.equals("")) return nRet ;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();	
    	try{    		
    	    	// Placeholders are bound in the same order as the method's parameters: deviceId,
    	    	// deployName, pkgType, version. Every row that matches all four is removed in one
    	    	// statement, so repeated records for the same deployment are deleted together.
    	    	String hql = "delete DeviceUpgradeStatus as dus where dus.deviceId=? and dus.deployName=? and dus.pkgType=? and dus.version=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,devID);
                query.setParameter(1,dpName);
                query.setParameter(2,pkgType);
                query.setParameter(3,version);
                // The affected-row count is only printed; true means the commit succeeded, even
                // when executeUpdate matched zero rows.
                int tmpValue = query.executeUpdate();   
                System.out.println("[DeviceUpgradeStatusBean]Result of query "+String.valueOf(tmpValue));                
                tx.commit();
                nRet = true;    			
    	 }
     	catch(Exception ex){            		
            System.out.println("[DeviceUpgradeStatusBean] test delete exception" + ex.toString()) ;  
            nRet = false;
            if(tx != null){
                tx.rollback();
            }
        }
    	// The close sits after both the try and the catch, so the session opened above is released
    	// on success and on a caught exception alike.
    	session.close();
    	return nRet ;
	}		
	
	/**
	 * Delete all deviceupgradestatus records
	 * 
	 * @return	true all records in the table are removed
	 * 			false some exceptions occur
	 */
	@Override
	public boolean deleteStatusAll() {
		boolean nRet = false;				
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();	
    	try{    		
    	    	// With no where clause, this bulk HQL delete removes every DeviceUpgradeStatus row
    	    	// in one statement without loading the entities first.
    	    	String hql = "delete DeviceUpgradeStatus as dus ";    	    	
    	    	Query query = session.createQuery(hql);	            
                int tmpValue = query.executeUpdate();   
                System.out.println("[DeviceUpgradeStatusBean][deleteStatusAll]Result of query "+String.valueOf(tmpValue));                
                tx.commit();
                nRet = true;    			
    	 }
     	catch(Exception ex){            		
            System.out.println("[DeviceUpgradeStatusBean][deleteStatusAll]test delete exception" + ex.toString()) ;  
            nRet = false;
            if(tx != null){
                tx.rollback();
            }
        }
    	session.close();
    	return nRet ;
	}
	
	/**
	 * Delete the deviceupgradestatus record by the deployment unique id
	 * 
	 * @param 	dusid the pk for deviceupgradestatus
	 * @return	true the specific record is deleted
	 * 			false some exceptions occur
	 */
	@Override
	public boolean deleteStatusByDusid(long dusid) {
		boolean nRet = false;				
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();	
    	try{    		
    	    	// dusid is the primary key, so at most one row is removed; an id that doesn't
    	    	// exist still returns true, because the count is only printed.
    	    	String hql = "delete DeviceUpgradeStatus as dus where dus.dusid=? ";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,dusid);                
                int tmpValue = query.executeUpdate();   
                System.out.println("[DeviceUpgradeStatusBean]Result of query "+String.valueOf(tmpValue));                
                tx.commit();
                nRet = true;    			
    	 }
     	catch(Exception ex){            		
            System.out.println("[DeviceUpgradeStatusBean] test delete exception" + ex.toString()) ;  
            nRet = false;
            if(tx != null){
                tx.rollback();
            }
        }
    	session.close();
    	return nRet ;
	}
	
	/**
	 * Delete the deviceupgradestatus record by the client endpoint
	 * 
	 * @param 	devid the client endpoint
	 * @return	true the specific record is deleted
	 * 			false some exceptions occur
	 */
	@Override
	public boolean deleteStatusByDevId(String devid) {
		// Unlike deleteStatus, devid is not checked for null or empty here; it is bound as given.
		boolean nRet = false;				
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();	
    	try{    		
    	    	// Removes every status row of the device, across all deployments, types and
    	    	// versions, in one committed statement.
    	    	String hql = "delete DeviceUpgradeStatus as dus where dus.deviceId=? ";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,devid);                
                int tmpValue = query.executeUpdate();   
                System.out.println("[DeviceUpgradeStatusBean][deleteStatusByDevId]Result of query "+String.valueOf(tmpValue));                
                tx.commit();
                nRet = true;    			
    	 }
     	catch(Exception ex){            		
            System.out.println("[DeviceUpgradeStatusBean][deleteStatusByDevId]test delete exception" + ex.toString()) ;  
            nRet = false;
            if(tx != null){
                tx.rollback();
            }
        }
    	session.close();
    	return nRet ;
	}
	

	
	/**
	 * Delete the deviceupgradestatus record by the client endpoint list
	 * 
	 * @param 	devIDArray list of dev id
	 * @return	true the delete is committed
	 * 			false some exceptions occur
	 */
	@Override
	public boolean deleteStatusByDevIdArray(List<String> devIDArray) {
		boolean nRet = false;				
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();	
    	try{    		
    	    	// The named list parameter expands into a single IN clause, so all listed devices
    	    	// are deleted in one statement and one transaction: on an exception the rollback
    	    	// undoes the whole batch, not just part of it.
    	    	String hql = "delete DeviceUpgradeStatus as dus where dus.deviceId in (:devIDs)";
    	    	Query query = session.createQuery(hql);	
                query.setParameterList("devIDs",devIDArray);              
                int tmpValue = query.executeUpdate();   
                System.out.println("[DeviceUpgradeStatusBean][deleteStatusByDevIdArray]Result of query "+String.valueOf(tmpValue));                
                tx.commit();
                nRet = true;    			
    	 }
     	catch(Exception ex){            		
            System.out.println("[DeviceUpgradeStatusBean][deleteStatusByDevIdArray]test delete exception" + ex.toString()) ;  
            nRet = false;
            if(tx != null){
                tx.rollback();
            }
        }
    	session.close();
    	return nRet ;
	}
	

	
	
	///// [END] *** Deletion API ***
	
	////[START] *** Update API ***

	@Override
	public boolean updateStatus(DeviceUpgradeStatus stat) {
		boolean nRet = false;
		// A null entity returns false before any session is opened.
		if(stat == null) return nRet;
			
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try{	
			Date dt = new Date();			
			// tsEnd is overwritten with the current time on every call, so it always records the
			// time of the most recent update.
			stat.setTsEnd(dt.getTime());
			// update() writes the state of the caller's detached instance to the row with the same
			// identifier, so stat must carry the id of an existing row, and its other fields
			// replace the stored values.
			session.update(stat);
			tx.commit();
			nRet = true;
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus] test update exception" + ex.toString()) ;  
			nRet = false;
			if(tx != null){
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}	
	
	/**
	 * Update the deviceupgradestatus begin time to the current time
	 * 
	 * @param 	devID clientid
	 * 			dpName The deployment name
	 * 			type deploy type
	 * 			version The version number
	 * @return	true the update is committed
	 * 			false some exceptions occur
	 */
	@Override
	public boolean updateBeginTs(String devID,String dpName, String type, String version) {
		// No argument is checked here; nulls and empty strings are bound as given.
		boolean nRet = false;		
			
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try{				
			Date dt = new Date();
			Long time = dt.getTime();
	        // The placeholder order differs from the method's parameter order: tsBegin, deviceId,
	        // pkgType, version, deployName. So type is bound at index 2 and dpName last; binding
	        // them in parameter order would compare each value with the wrong column and match
	        // nothing.
	        String hql = "update DeviceUpgradeStatus dus set dus.tsBegin=? where dus.deviceId=? and dus.pkgType=? and dus.version=? and dus.deployName=?";
	        Query query = session.createQuery(hql);    			               
            query.setParameter(0,time);
            query.setParameter(1,devID);
	        query.setParameter(2,type);
	        query.setParameter(3,version);
	        query.setParameter(4,dpName);
	        int ret = query.executeUpdate();
			if(ret > 0)nRet = true;
			else nRet = false;
			// After a successful commit, true is returned whatever ret was; false comes only from
			// the catch block.
			tx.commit();
			nRet = true;
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus] test update exception" + ex.toString()) ;  
			nRet = false;
			if(tx != null){
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}

	/**
	 * Records the outcome of a deployment. The caller supplies status, updstatus and errorCode,
	 * tsEnd is set to now, and the change applies to every row that matches device, type, version
	 * and deployment name.
	 */
	@Override
	public boolean updateStatus(String devID,String dpName, String type,String version, int status,
			int updstatus, int errorcode) {
		
		boolean nRet = false;			
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();	
		try{				
			Date dt = new Date();
			Long time = dt.getTime();
	        // There are eight placeholders: first the four values to set (status, updstatus,
	        // errorCode, tsEnd), then the keys in the order deviceId, pkgType, version,
	        // deployName. For example, with type "b" and dpName "a", index 5 gets "b" and index 7
	        // gets "a".
	        String hql = "update DeviceUpgradeStatus dus set dus.status=?,dus.updstatus=?, dus.errorCode=?, dus.tsEnd=? where dus.deviceId=? and dus.pkgType=? and dus.version=? and dus.deployName=?";
	        Query query = session.createQuery(hql);    	

            query.setParameter(0,status);
            query.setParameter(1,updstatus);
            query.setParameter(2,errorcode);
            query.setParameter(3,time);
            query.setParameter(4,devID);
	        query.setParameter(5,type);
	        query.setParameter(6,version);
	        query.setParameter(7,dpName);
	        int ret = query.executeUpdate();
			if(ret > 0)nRet = true;
			else nRet = false;
			// As in updateBeginTs, a committed update returns true even when ret is 0, so a key
			// that matches no row is not reported.
			tx.commit();
			nRet = true;
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus] test update exception" + ex.toString()) ;  
			nRet = false;
			if(tx != null){
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}

	
	///// [END] *** Update API ***
	
	
	////[START] *** Getting log Related API ***

	@Override
	public List<DeviceUpgradeStatus> getStatusByDevid(String devid) {
		
		// The list starts empty, so a successful query that finds nothing returns an empty list,
		// while a blank devid or an exception returns null; callers have to handle both.
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		if (null == devid || devid.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
		try{	
			// Newest first by ts, with no limit, so every row of the device is loaded at once.
			list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId=? order by dus.ts desc")
						.setParameter(0, devid)
						.list();
			
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getStatusByDevid] exception" + ex.toString()) ;  
			session.close();
			return null;
		}
		session.close();
		return list;
	}		
	
	
	/**
	 * Obtain the log by pagenumber
	 * 
	 * @param 	devID clientid
	 * 			currentPage The page number
	 * 			limit The amount for every page
	 * @return	the records of the page
	 * 			null wrong parameter or some exceptions occur
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<DeviceUpgradeStatus> getStatusByDevidAndPage(String devid,int currentPage,int limit){
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		if (devid == null || devid.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{	
    		// Pages are 1-based: currentPage 3 with limit 20 gives offset 20*(3-1) = 40, so rows
    		// 41 to 60 of the newest-first order come back.
    		int offset = limit*(currentPage-1);    		    		    		
    		list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId=? order by dus.ts desc")
					.setParameter(0, devid)
					.setFirstResult(offset)
	                .setMaxResults(limit)
					.list();
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getStatusByDevid] exception" + ex.toString()) ;  
			session.close();
			return null;
		}        	
    	session.close();
    	return list;
	}	
	
	
	/**
	 * Obtain the log by pagenumber
	 * 
	 * @param 	devID clientid
	 * 			currentPage The page number
	 * 			limit The amount for every page
	 * 			statusList Query condition
	 * @return	the records of the page
	 * 			null wrong parameter or some exceptions occur
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<DeviceUpgradeStatus> getStatusByDevidAndPage(String devid,int currentPage,int limit,List<Integer> statusList){
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		// Unlike the per-device count method, this overload rejects a null statusList and returns
		// null.
		if (devid == null || devid.equals("") || statusList == null) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{	
    		int offset = limit*(currentPage-1);    		    		    		
    		// updstatus in (:statusList) keeps only rows whose code is in the list; [1, 2] with
    		// the constants above selects failed and successful runs. Paging applies after this
    		// filter, so getStatusCountByDevidAndStatus gives the matching total.
    		list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId=? and dus.updstatus in (:statusList) order by dus.ts desc")
					.setParameter(0, devid)
					.setParameterList("statusList", statusList)
					.setFirstResult(offset)
	                .setMaxResults(limit)
					.list();
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getStatusByDevidAndPage] exception" + ex.toString()) ;  
			session.close();
			return null;
		}        	
    	session.close();
    	return list;
	}	
	
	
	/**
	 * Obtain the log amount by status
	 * 
	 * @param 	devID clientid
	 * 			statusList Query condition
	 * @return	amount number
	 * 			-1 wrong parameter or some exceptions occur
	 */
	@Override
	public long getStatusCountByDevidAndStatus(String devid,List<Integer> statusList){		
		// -1 means blank input or failure; 0 is a valid count, so callers must test for -1
		// separately.
		long ret = -1;		
		if (devid == null || devid.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{   		    		    		    		
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deviceId=? and d.updstatus in (:statusList)";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,devid);
                query.setParameterList("statusList",statusList);                
                // count(*) comes back as a Long object, which the cast unboxes; any exception
                // while binding or running leaves ret at -1. statusList is not null-checked in
                // this method.
                ret = (long)query.uniqueResult();                   
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatusBean][getStatusCountByDevidAndStatus] exception" + ex.toString()) ;			
		}        	
		session.close();		
    	return ret;
	}	
	
	/**
	 * Obtain the log amount of a device
	 * 
	 * @param 	devID clientid
	 * @return	amount number
	 * 			-1 wrong parameter or some exceptions occur
	 */
	@Override
	public long getStatusCountByDevid(String devid){		
		long ret = -1;		
		if (devid == null || devid.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{   		    		    		    		
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deviceId=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,devid);                
                // Counts all rows of the device regardless of updstatus, with the same filter as
                // the unfiltered getStatusByDevidAndPage; for example, 45 rows with limit 20 need
                // 3 pages.
                ret = (long)query.uniqueResult();                   
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatusBean][getStatusCountByDevid] exception" + ex.toString()) ;			
		}        	
		session.close();		
    	return ret;
	}	

	@Override
	public List<DeviceUpgradeStatus> getStatusInGroup(String groupname) {
		
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		if (null == groupname || groupname.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
		try{		
			// The subquery collects the endpoint of each ClientDevice in a group with this name,
			// and a status row is kept when its deviceId equals one of those endpoints. Because IN
			// only tests membership, a device returned twice by the join still yields each of its
			// status rows once.
			list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")
						.setParameter("gname", groupname)
						.list();
			
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getStatusInGroup] exception" + ex.toString()) ;  
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	

	/**
	 * Obtain devices' log by group and pagenumber
	 * 
	 * @param 	groupname The group name
	 * 			currentPage The page number
	 * 			limit The amount for every page
	 * 			
	 * @return	List<DeviceUpgradeStatus>
	 * 			null wrong parameter or some exceptions occur
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<DeviceUpgradeStatus> getStatusInGroupByPage(String groupname,int currentPage,int limit){
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		if (null == groupname || groupname.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{	
    		// Uses the same 1-based offset as the per-device pages: page 1 with limit 10 starts at
    		// offset 0, page 2 at offset 10.
    		int offset = limit*(currentPage-1);    		    		    		
    		list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")
					.setParameter("gname", groupname)
					.setFirstResult(offset)
	                .setMaxResults(limit)
					.list();
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getStatusInGroupByPage] exception" + ex.toString()) ;  
			session.close();
			return null;
		}        	
    	session.close();
    	return list;
	}	
	

	/**
	 * Obtain devices' log by group and pagenumber
	 * 
	 * @param 	groupname The group name
	 * 			currentPage The page number
	 * 			limit The amount for every page
	 * 			statusList Query condition
	 * @return	List<DeviceUpgradeStatus>
	 * 			null wrong parameter or some exceptions occur
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<DeviceUpgradeStatus> getStatusInGroupByPage(String groupname,int currentPage,int limit,List<Integer> statusList){
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		// A blank group name or a null statusList returns null without opening a session.
		if (null == groupname || groupname.equals("") || statusList == null) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{	
    		int offset = limit*(currentPage-1);    		    		    		
    		// Adds the updstatus filter to the group subquery; getStatusCountByStatusInGroup uses
    		// exactly the same where clause, so it gives the total behind these pages.
    		list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.updstatus in (:statusList) order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameterList("statusList", statusList)
					.setFirstResult(offset)
	                .setMaxResults(limit)
					.list();
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getStatusInGroupByPage] exception" + ex.toString()) ;  
			session.close();
			return null;
		}        	
    	session.close();
    	return list;
	}	
	

	/**
	 * Obtain devices' log amount by group and status
	 * 
	 * @param 	groupname The group name
	 * 			statusList Query condition
	 * @return	amount number
	 * 			-1 wrong parameter or some exceptions occur
	 */
	@Override
	public long getStatusCountByStatusInGroup(String groupname,List<Integer> statusList){		
		long ret = -1;		
		// A blank group name or a null statusList returns -1 before any session is opened.
		if (null == groupname || groupname.equals("") || statusList == null) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{   		    		    		    		
    	    	String hql = "select count(*) from DeviceUpgradeStatus as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.updstatus in (:statusList)";    	    	
    	    	Query query = session.createQuery(hql);	
                query.setParameter("gname",groupname);
                query.setParameterList("statusList",statusList);                
                // The cast assumes count(*) returns a Long; any exception while binding or running
                // leaves ret at -1.
                ret = (long)query.uniqueResult();                   
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatusBean][getStatusCountByStatusInGroup] exception" + ex.toString()) ;			
		}        	
		session.close();		
    	return ret;
	}
	

	/**
	 * Obtain devices' log amount by group
	 * 
	 * @param 	groupname The group name
	 * @return	amount number
	 * 			-1 wrong parameter or some exceptions occur
	 */
	@Override
	public long getStatusCountInGroup(String groupname){		
		long ret = -1;		
		if (null == groupname || groupname.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
    	try{   		    		    		    		
    	    	// Counts every status row whose device is in the named group, with the same filter
    	    	// as getStatusInGroup and the unfiltered getStatusInGroupByPage.
    	    	String hql = "select count(*) from DeviceUpgradeStatus as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";    	    	
    	    	Query query = session.createQuery(hql);	
                query.setParameter("gname",groupname);                
                ret = (long)query.uniqueResult();                   
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatusBean][getStatusCountInGroup] exception" + ex.toString()) ;			
		}        	
		session.close();		
    	return ret;
	}	

	
	/**
	 * Returns every row of the table as an array, newest first by ts.
	 */
	@Override
	public DeviceUpgradeStatus[] getStatus() {
		
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		DeviceUpgradeStatus[] dusArray = null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
		try{	
			list = session.createQuery("select dus from DeviceUpgradeStatus dus order by dus.ts desc")
						.list();
			dusArray = list.toArray(new DeviceUpgradeStatus[0]);
		}catch(Exception ex){
			// If the query throws, list still holds the empty ArrayList created above, so the
			// caller gets a zero-length array rather than null.
			dusArray = list.toArray(new DeviceUpgradeStatus[0]);
			System.out.println("[DeviceUpgradeStatus][getDeviceUpgradeStatusAll] exception" + ex.toString()) ;  
		}
		session.close();
		return dusArray;
	}
	
	/**
	 * Null keys return null, but empty strings are passed through to the query.
	 */
	@Override
	public DeviceUpgradeStatus getStatus(String devID,String dpName, String pkgType, String version) {
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		DeviceUpgradeStatus dus = null;
		if (null == devID || null == pkgType || null == version || null == dpName) {
			return dus;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
		try{				
			list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId=? and dus.deployName=? and dus.pkgType=? and dus.version=? order by dus.ts desc")
						.setParameter(0, devID)
						.setParameter(1,dpName)
						.setParameter(2, pkgType)
						.setParameter(3, version)
						.list();
			// Several rows can share these four keys; sorting by ts descending and taking index 0
			// picks the most recently inserted one. No match or an exception leaves dus null.
			if(list.size() > 0)dus = list.get(0);
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getDeviceUpgradeStatusById] exception" + ex.toString()) ;  
		}
		session.close();
		return dus;
	}
	
	/**
	 * Obtain the latest deploy record with the same values as requested
	 * 
	 * @param 	devID clientid
	 * 			dpName deployment name
	 * 			pkgType deploy type
	 * 			version The version number
	 * 			target Upgrade target
	 * @return	the latest matching record
	 * 			null no record, wrong parameter or some exceptions occur
	 */
	@Override
	public DeviceUpgradeStatus getStatus(String devID,String dpName, String pkgType, String version,String target) {		
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		DeviceUpgradeStatus dus = null;
		// target is not part of the null check; it is only bound as the fifth placeholder.
		if (null == devID || null == pkgType || null == version || null == dpName) {
			return dus;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
		try{				
			list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.deviceId=? and dus.deployName=? and dus.pkgType=? and dus.version=? and dus.target=? order by dus.ts desc")
						.setParameter(0, devID)
						.setParameter(1,dpName)
						.setParameter(2, pkgType)
						.setParameter(3, version)
						.setParameter(4,target)
						.list();
			// The same newest-first pick as the four-key overload, narrowed to rows whose target
			// also matches.
			if(list.size() > 0)dus = list.get(0);
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getDeviceUpgradeStatusById] exception" + ex.toString()) ;  
		}
		session.close();
		return dus;
	}
	
	@Override
	public List<DeviceUpgradeStatus> getStatusByType(String pkgType) {
		
		// Lists the rows of one package type across all devices, newest first. Blank input or an
		// exception gives null; no match gives an empty list.
		List<DeviceUpgradeStatus> list = new ArrayList<DeviceUpgradeStatus>();
		if (null == pkgType || pkgType.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();	
		try{				
			list = session.createQuery("select dus from DeviceUpgradeStatus dus where dus.pkgType=? order by dus.ts desc")
						.setParameter(0, pkgType)
						.list();
			
		}catch(Exception ex){
			System.out.println("[DeviceUpgradeStatus][getDeviceUpgradeStatusById] exception" + ex.toString()) ;  
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	///// [END] *** Getting log Related API ***
	
	@Override
	/**
	 * If exist a same dpname record and status is fail
	 * 
	 * @param 	clientEndpoint clientid
	 * 			dpName deployment name
	 * @return	true a failed record exists
	 * 			false no such record, wrong parameter or some exceptions occur
	 */
	public boolean isDpnameExistAndFail(String clientEndpoint, String dpName) {
		boolean nRet = false;		
		// Only dpName is checked; clientEndpoint is bound as given.
		if(null == dpName || dpName.equals("")) return nRet ;		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try{								
    	    	// Counts rows of this deployment on this device whose updstatus is UPGRADE_IS_FAIL
    	    	// (1). Any such row makes the result true, whether or not another row of the same
    	    	// deployment has a different code.
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deployName=? and d.deviceId=? and d.updstatus=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,dpName);
                query.setParameter(1,clientEndpoint);	    				
                query.setParameter(2,UPGRADE_IS_FAIL);
                long ret = (long)query.uniqueResult();    
                if(ret > 0)nRet = true;
                System.out.println("[DeviceUpgradeStatusBean][isDpnameExistAndFail] "+String.valueOf(ret));    			
		 }
 		catch(Exception ex){            		
		    System.out.println("[DeviceUpgradeStatusBean][isDpnameExistAndFail] exception" + ex.toString()) ;			        
		}
		session.close();
		return nRet ;
	}
	
	/**
	 * If exist a same dpname record 
	 * 
	 * @param 	dpName deployment name
	 * @return	true a record exists
	 * 			false no such record, wrong parameter or some exceptions occur
	 */
	@Override
	public boolean isDpnameExist(String dpName) {
		boolean nRet = false;		
		if(null == dpName || dpName.equals("")) return nRet ;		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try{								
    	    	// Checks the deployment name across all devices and every status code, so a single
    	    	// row anywhere makes the result true.
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deployName=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,dpName);	    				               	
                long ret = (long)query.uniqueResult();    
                if(ret > 0)nRet = true;
                System.out.println("[DeviceUpgradeStatusBean][isDpnameExist] "+String.valueOf(ret));    			
		 }
 		catch(Exception ex){            		
		    System.out.println("[DeviceUpgradeStatusBean][isDpnameExist] exception" + ex.toString()) ;			        
		}
		session.close();
		return nRet ;
	}
	
	/**
	 * If exist a running deploy with the same type and version
	 * 
	 * @param 	devID clientid
	 * 			pkgType deployment type
	 * 			version The version number
	 * @return	true a running deploy exists
	 * 			false no such deploy, wrong parameter or some exceptions occur
	 */
	@Override
	public boolean isDeployExist(String devID,String pkgType, String version) {
		boolean nRet = false;		
		if(null == devID || devID.equals("")) return nRet ;
		if(null == pkgType || pkgType.equals("")) return nRet ;		
		if(null == version || version.equals("")) return nRet ;	
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try{								
    	    	// Matches rows with updstatus UPGRADE_IS_RUNNING (0) for this device, type and
    	    	// version, and ignores the deployment name, so a running deployment of that
    	    	// package version under any name counts.
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deviceId=? and d.pkgType=? and d.version=? and d.updstatus=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,devID);
                query.setParameter(1,pkgType);
                query.setParameter(2,version);
                query.setParameter(3,UPGRADE_IS_RUNNING);
                long ret = (long)query.uniqueResult();    
                if(ret > 0)nRet = true;
                System.out.println("[DeviceUpgradeStatusBean][isDeployExist] "+String.valueOf(ret));    			
		 }
 		catch(Exception ex){            		
		    System.out.println("[DeviceUpgradeStatusBean][isDeployExist] exception" + ex.toString()) ;			        
		}
		session.close();
		return nRet ;
	}
	
	/**
	 * If exist a running deploy of the requested type
	 * 
	 * @param 	devID clientid
	 * 			pkgType deploy type
	 * @return	true a running deploy exists
	 * 			false no such deploy, wrong parameter or some exceptions occur
	 */
	@Override
	public boolean isTypedDeployExist(String devID,String pkgType) {		
		
		boolean nRet = false;		
		if(null == devID || devID.equals("")) return nRet ;
		if(null == pkgType || pkgType.equals("")) return nRet ;					
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try{								
    	    	// Works like isDeployExist without the version key: any running deployment of this
    	    	// package type on the device returns true.
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deviceId=? and d.pkgType=? and d.updstatus=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,devID);
                query.setParameter(1,pkgType);
                query.setParameter(2,UPGRADE_IS_RUNNING);
                long ret = (long)query.uniqueResult();    
                if(ret > 0)nRet = true;
                System.out.println("[DeviceUpgradeStatusBean][isTypedDeployExist] "+String.valueOf(ret));    			
		 }
 		catch(Exception ex){            		
		    System.out.println("[DeviceUpgradeStatusBean][isTypedDeployExist] exception" + ex.toString()) ;			        
		}
		session.close();
		return nRet ;	
	}

	@Override
	public long getStatusCountByDeployName(String dpName) {
		long ret = -1;		
		// Only null is rejected; an empty name is queried like any other and usually counts 0.
		if(null == dpName) return -1;		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try{								
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deployName=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,dpName);	    				               	
                // The total number of rows for the deployment across all devices and every status
                // code; an exception leaves the result at -1.
                ret = (long)query.uniqueResult();    
                
		 }
 		catch(Exception ex){            		
		    System.out.println("[DeviceUpgradeStatusBean][isTypedDeployExist] exception" + ex.toString()) ;			        
		}
		session.close();
		return ret ;	
	}

	@Override
	public long getStatusCountByDeployName(String dpName, int status) {
		long ret = -1;		
		if(null == dpName) return -1;		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try{								
    	    	// The status argument is compared with updstatus, not with the status column, so
    	    	// it takes the same codes as the constants above; passing 1, for example, counts
    	    	// the deployment's failed rows.
    	    	String hql = "select count(*) from DeviceUpgradeStatus as d where d.deployName=? and d.updstatus=?";
    	    	Query query = session.createQuery(hql);	
                query.setParameter(0,dpName);	    				               	
                query.setParameter(1,status); 
                ret = (long)query.uniqueResult();                 
		 }
 		catch(Exception ex){            		
		    System.out.println("[DeviceUpgradeStatusBean][isTypedDeployExist] exception" + ex.toString()) ;			        
		}
		session.close();
		return ret ;	
	}	
}
