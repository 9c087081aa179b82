/*
 * Stores, updates, deletes, counts and looks up plugin status rows through Hibernate. Each call
 * opens its own session from the factory held by SessionFactoryUtil and closes it before
 * returning. Writes, and the existence check, run inside a transaction that is committed on
 * success and rolled back when the query block throws. The group queries keep rows whose endpoint
 * belongs to a device in the named device group, filtered by type and in some methods by a list of
 * status codes, newest ts first. Exceptions raised inside the query blocks are caught, printed and
 * turned into false, null or -1.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.PluginsStatus;
import com.telvolia.mdm.dbmger.intf.IPluginsStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PluginsStatusBean implements IPluginsStatusBean {
	private final int SETUP_IS_RUNNING = 0;
	private final int SETUP_IS_FAIL = 1;
	private final int SETUP_IS_SUCCESS = 2;

	/**
	 * Saves the row as a new record. Returns false for null input, or when save or commit throws,
	 * in which case the transaction is rolled back first.
	 */
	@Override
	public boolean insertPluginsStatus(PluginsStatus stat){
		boolean nRet = false;
		if( null == stat)
			return nRet;
		
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			session.save(stat);
			tx.commit();
			// The return sits inside the try, so the session is closed separately on the success
			// path and on the failure path.
			session.close();
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return false;
		}
		
	}
	/**
	 * Returns the most recent row for the endpoint and task pair: rows are ordered by ts
	 * descending and only the first is kept. Returns null when either argument is null, nothing
	 * matches, or the query throws.
	 */
	@Override
	public PluginsStatus getStatus(String endpoint, String taskname){
		List<PluginsStatus> list = new ArrayList<PluginsStatus>();
		PluginsStatus ps = null;
		if( null == endpoint || null == taskname)
			return ps;

		
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Positional parameters are bound in order: 0 is the endpoint and 1 is the task name.
			list = session.createQuery("select ps from PluginsStatus ps where ps.endpoint=? and ps.taskname=? order by ps.ts desc")
					.setParameter(0, endpoint).setParameter(1, taskname).list();
			if (list.size() > 0)
				ps = list.get(0);
		} catch (Exception ex) {
			System.out.println("[PluginsStatusBean][getStatusByEndpointAndTaskname] exception"
					+ ex.toString());
		}

		session.close();
		return ps;
	}
	
	/**
	 * Writes the changes of an already stored row and returns true once the commit succeeds.
	 * Returns false for null input or when the update fails, after rolling back.
	 */
	@Override
	public boolean updateStatus(PluginsStatus stat) {

		boolean nRet = false;
		if (stat == null)
			return nRet;

	

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			// ts is set to the current time in milliseconds before the update, so the updated row
			// becomes the newest one for getStatus and sorts first in the group pages.
			Date dt = new Date();
			stat.setTs(dt.getTime());
			
			session.update(stat);
			tx.commit();
			
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[PluginsStatusBean] test update exception"
					+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;

	}

	/**
	 * Returns one page of rows of the given type whose endpoint is in the named group. Returns
	 * null for a null or empty group name or a failed query; otherwise returns a list, possibly
	 * empty.
	 */
	@Override
	public List<PluginsStatus> getStatusInGroupByPage(String groupname,int currentPage, int limit,
			String type) {
		List<PluginsStatus> list = new ArrayList<PluginsStatus>();
		if(null == groupname || groupname.equals(""))
			return null;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		// Pages are 1-based: with currentPage 3 and limit 20, the offset is 20 * 2 = 40, so rows
		// 41 to 60 are returned. With currentPage 1 the offset is 0.
		int offset = (limit * (currentPage - 1));
		try {
			list = session
					.createQuery(
							"select dus from PluginsStatus dus where " +
							"dus.endpoint in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g " +
							"where g.name=:gname)and dus.type=:type order by dus.ts desc")
					.setParameter("gname", groupname).setParameter("type", type)
					.setFirstResult(offset).setMaxResults(limit).list();

		} catch (Exception ex) {
			System.out
					.println("[PluginsStatus][getStatusInGroupByPage] exception"
							+ ex.toString());
			session.close();
			return null;
		}

		session.close();
		return list;
	}
	/**
	 * Works like the overload above but also keeps only rows whose status is in statusList.
	 * Returns null when statusList is null.
	 */
	@Override
	public List<PluginsStatus> getStatusInGroupByPage(String groupname,int currentPage, int limit,List<Integer> statusList,
			String type) {
		List<PluginsStatus> list = new ArrayList<PluginsStatus>();
		if(null == groupname || groupname.equals("") || statusList == null)
			return null;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		int offset = (limit * (currentPage - 1));
		try {
			list = session
					.createQuery(
							"select dus from PluginsStatus dus where " +
							"dus.endpoint in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g " +
							"where g.name=:gname) and dus.type=:type and dus.status in (:statusList) order by dus.ts desc")
					.setParameter("gname", groupname).setParameterList("statusList", statusList).setParameter("type", type)
					.setFirstResult(offset).setMaxResults(limit).list();

		} catch (Exception ex) {
			System.out
					.println("[PluginsStatus][getStatusInGroupByPage] exception"
							+ ex.toString());
			session.close();
			return null;
		}

		session.close();
		return list;
	}

	/**
	 * Counts rows using the same group and type filter as the first paging method, so the result
	 * is the total spread across its pages. Returns -1 for a blank group name or when the query
	 * throws, because ret keeps its initial value.
	 */
	@Override
	public long getStatusCountInGroup(String groupname,String type){
		long ret = -1;
		if(groupname == null || groupname.equals(""))
			return -1;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			String hql = "select count(*) from PluginsStatus as d where d.endpoint in " +
				"(select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)" +
							"and d.type=:type";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.setParameter("type", type);
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out
					.println("[PluginsStatus][getStatusCountInGroup] exception"
							+ ex.toString());
		}

		session.close();
		return ret;
	}

	/**
	 * Bulk-deletes the rows of the given type whose endpoint is in devIdList. Returns true once
	 * the statement commits, even when no row matched; the affected count is only printed.
	 */
	@Override
	public boolean deleteStatusByDevIdArray(List<String> devIdList,String type) {
		boolean nRet = false;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			String hql = "delete PluginsStatus as dus where dus.endpoint in (:devIDs) and dus.type=:type";
			Query query = session.createQuery(hql);
			query.setParameterList("devIDs", devIdList);
			query.setParameter("type", type);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[PluginsStatusBean][deleteStatusByDevIdArray]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[PluginsStatusBean][deleteStatusByDevIdArray] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}
	/**
	 * Deletes the single row with this psid in a bulk statement. Returns true after the commit
	 * whether or not a row existed.
	 */
	@Override
	public boolean deleteStatusByPsid(long psid) {
		boolean nRet = false;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			String hql = "delete PluginsStatus as dus where dus.psid=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, psid);
			
			int tmpValue = query.executeUpdate();
			System.out
					.println("[PluginsStatusBean]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[PluginsStatusBean] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}
	/**
	 * Counts rows using the same filter as the paging overload that takes statusList, so the
	 * result is that overload's total. Returns -1 on blank input, a null list or a failed query.
	 */
	@Override
	public long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList,String type) {
		
		long ret = -1;

		if(groupname == null || groupname.equals("") || statusList == null)
			return -1;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			String hql = "select count(*) from PluginsStatus as dus where dus.endpoint in " +
				"(select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)" +
							" and dus.status in (:statusList) and dus.type=:type ";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.setParameterList("statusList", statusList);
			query.setParameter("type", type);
	
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out
					.println("[PluginsStatusBean][getStatusCountByStatusInGroup] exception"
							+ ex.toString());
		}

		session.close();
		return ret;
	}
	/**
	 * Counts rows for one task of the given type with the given status code. Returns -1 for a
	 * blank task name or a failed query.
	 */
	@Override
	public long getStatusCountByTaskname(String taskname, String type, int status) {
		long ret = -1;

		if( null == taskname || taskname.equals("") )
			return -1;
		
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			String hql = "select count(*) from PluginsStatus as d where d.taskname=? and d.type=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, type);
			query.setParameter(2, status);
			// count(*) comes back as a Long, which is unboxed into ret. If the query throws, ret
			// stays -1.
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out
					.println("PluginsStatusBean][getStatusCountByTaskname] exception"
							 + status +":"+ ex.toString());
		}

		session.close();
		return ret;
	
	}
	
	/**
	 * Returns true when at least one row has this task name and type. Returns false for a blank
	 * name, no match or an error. The read-only count still runs inside a transaction, which is
	 * committed after reading.
	 */
	@Override
	public boolean isExistByTaskname(String taskname,String type){
		boolean nRet = false;

		if( taskname == null || taskname.equals(""))
			return nRet;
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			String hql = "select count(*) from PluginsStatus as d where d.taskname=? and d.type=?";
			Query query = session.createQuery(hql).setParameter(0, taskname).setParameter(1, type);
			
			long ret = (Long)  query.uniqueResult();
			if(ret > 0)
				nRet = true;
			tx.commit();
		} catch (Exception ex) {
			nRet = false;
			System.out
					.println("[PluginsStatusBean][isExistByTaskname] exception"
							+ ex.toString());
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	
	}
	
	/**
	 * Counts every row for the task of the given type, whatever its status. Returns -1 for a blank
	 * name or a failed query.
	 */
	@Override
	public long getStatusCountByTaskname(String taskname, String type) {
		long ret = -1;

		if( null == taskname || taskname.equals("") )
			return -1;
		
		
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			String hql = "select count(*) from PluginsStatus as d where d.taskname=? and d.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, type);
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out
					.println("[PluginsStatusBean][getStatusCountByTaskname] exception"
							+ taskname +":"+ ex.toString());
		}

		session.close();
		return ret;
	
	}
}
