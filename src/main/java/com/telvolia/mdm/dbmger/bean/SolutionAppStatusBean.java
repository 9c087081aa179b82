/*
 * Stores, updates, deletes and looks up SolutionAppStatus rows through Hibernate, one short-lived
 * session per call. Every method gets the shared SessionFactory from the SessionFactoryUtil
 * singleton, opens its own session and closes it before returning, so no session or entity stays
 * attached between calls. Writes run inside a transaction that is committed on success and rolled
 * back on any exception. Reads run without one. Failures are printed to standard output and turned
 * into a return value: false, null, -1 or an empty array, depending on the method. insertStatus
 * stamps ts and updateStatus stamps tsEnd, and the list queries sort by ts newest first. The group
 * queries link a status row to a device group by matching deviceId against the endpoint of
 * ClientDevice rows in that group.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.intf.ISolutionAppStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Its only fields are the constant status codes below, so the class keeps no state from one call
 * to the next.
 */
public class SolutionAppStatusBean implements ISolutionAppStatusBean {

	/**
	 * These values are stored in the status column. isDevAndTypeExistAndRunning matches rows with
	 * 0, and isInstallDevExistAndFail matches rows with 1.
	 */
	private final int UPGRADE_IS_RUNNING = 0;
	private final int UPGRADE_IS_FAIL = 1;
	/**
	 * Code 2 is the third value of the status column; the count and group-page methods further
	 * down take status codes from the caller rather than from these fields.
	 */
	private final int UPGRADE_IS_SUCCESS = 2;

	@Override
	public boolean insertStatus(SolutionAppStatus stat) {
		// A null entity is rejected before any session is opened.
		if (null == stat)
			return false;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		// The session and transaction are opened before the try in every method, so an exception
		// there reaches the caller instead of becoming a false or null result.
		Transaction tx = session.beginTransaction();

		try {
			Date dt = new Date();
			// ts gets the current time in epoch milliseconds before the save, so the stored row
			// carries its insert time; the list queries below sort on this value.
			stat.setTs(dt.getTime());
			session.save(stat);

			tx.commit();
			// On success the session is closed here, and the catch closes it on the failure path.
			session.close();

		} catch (Exception e) {
			if (tx != null)
				tx.rollback();

			session.close();
			// Any exception from save or commit rolls the work back and is reported only as false,
			// with nothing printed.
			return false;
		}

		return true;
	}

	@Override
	public boolean deleteStatusBySasid(long sasid) {
		boolean nRet = false;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// The positional ? placeholders in this class are bound by zero-based index, so index
			// 0 is the first placeholder.
			String hql = "delete SolutionAppStatus as dus where dus.sasid=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, sasid);
			// executeUpdate runs a bulk delete straight in the database and returns the number of
			// rows removed, for example 0 when no row has this sasid.
			int tmpValue = query.executeUpdate();
			System.out.println("[SolutionAppStatusBean]Result of query " + String.valueOf(tmpValue));

			tx.commit();
			// true means the transaction committed, not that any row was removed.
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean] test delete exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		// Closing after the try/catch covers both the commit path and the rollback path.
		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusAll() {
		boolean nRet = false;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// With no where clause, every row of the table is deleted in a single statement inside
			// one transaction.
			String hql = "delete SolutionAppStatus as dus ";
			Query query = session.createQuery(hql);
			int tmpValue = query.executeUpdate();
			System.out.println("[SolutionAppStatusBean][deleteStatusAll]Result of query " + String.valueOf(tmpValue));

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][deleteStatusAll] test delete exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusAllByType(String type) {
		boolean nRet = false;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// Removes every row of the given type, whatever its device or task.
			String hql = "delete SolutionAppStatus as dus where dus.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, type);
			int tmpValue = query.executeUpdate();
			System.out.println(
					"[SolutionAppStatusBean][deleteStatusAllByType]Result of query " + String.valueOf(tmpValue));

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][deleteStatusAllByType] test delete exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusByDevIDAndTaskname(String devID, String taskname, String type, String funcId,
			String target) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// A row is deleted only when all five fields match; the indexes below follow the
			// placeholder order deviceId, taskname, type, funcId, target.
			String hql = "delete SolutionAppStatus as dus where dus.deviceId=? and dus.taskname=? and dus.type=? and dus.funcId=? and dus.target=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			query.setParameter(2, type);
			query.setParameter(3, funcId);
			query.setParameter(4, target);
			int tmpValue = query.executeUpdate();
			System.out.println("[SolutionAppStatusBean]Result of query " + String.valueOf(tmpValue));

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean] test delete exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusByDevId(String devid, String type) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// Deletes all rows of one type for one device, across every task.
			String hql = "delete SolutionAppStatus as dus where dus.deviceId=? and dus.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devid);
			query.setParameter(1, type);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[SolutionAppStatusBean][deleteStatusByDevId]Result of query " + String.valueOf(tmpValue));

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][deleteStatusByDevId] test delete exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusByDevIdArray(List<String> devIdList, String type) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// Named parameters are used here because setParameterList expands the list into the IN
			// clause; for example ["a","b"] becomes deviceId in (?, ?).
			String hql = "delete SolutionAppStatus as dus where dus.deviceId in (:devIDs) and dus.type=:type";
			Query query = session.createQuery(hql);
			query.setParameterList("devIDs", devIdList);
			query.setParameter("type", type);
			int tmpValue = query.executeUpdate();
			System.out.println(
					"[SolutionAppStatusBean][deleteStatusByDevIdArray]Result of query " + String.valueOf(tmpValue));

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][deleteStatusByDevIdArray]test delete exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		session.close();
		return nRet;
	}

	@Override
	public boolean updateStatus(SolutionAppStatus stat) {
		boolean nRet = false;

		// A null entity returns false without opening a session.
		if (stat == null)
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			Date dt = new Date();
			// Only tsEnd is stamped here, so ts keeps the insert time set by insertStatus and the
			// newest-first ordering is unchanged.
			stat.setTsEnd(dt.getTime());
			// update writes stat to the row with the same identifier, so stat has to carry the id
			// of an existing row.
			session.update(stat);
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean] test update exception" + ex.toString());
			nRet = false;
			if (tx != null)
				tx.rollback();
		}

		session.close();
		return nRet;
	}

	@Override
	public SolutionAppStatus[] getStatus() {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();
		SolutionAppStatus[] statusArray = null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// This read runs without a transaction and returns all rows, newest ts first.
			list = session.createQuery("select dus from SolutionAppStatus dus order by dus.ts desc").list();
			statusArray = list.toArray(new SolutionAppStatus[0]);
		} catch (Exception ex) {
			// When the query throws, list is still the empty ArrayList created above, so the
			// caller gets an empty array and never null.
			statusArray = list.toArray(new SolutionAppStatus[0]);
			System.out.println("[SolutionAppStatusAll] exception" + ex.toString());
		}

		session.close();
		return statusArray;
	}

	@Override
	public SolutionAppStatus[] getStatus(String type) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();
		SolutionAppStatus[] statusArray = null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Same as the overload above but limited to one type; failure also yields an empty
			// array.
			list = session.createQuery("select dus from SolutionAppStatus dus  where dus.type=? order by dus.ts desc")
					.setParameter(0, type).list();
			statusArray = list.toArray(new SolutionAppStatus[0]);
		} catch (Exception ex) {
			statusArray = list.toArray(new SolutionAppStatus[0]);
			System.out.println("[SolutionAppStatus][getSolutionAppStatusByType] exception" + ex.toString());
		}

		session.close();
		return statusArray;
	}

	@Override
	public SolutionAppStatus getStatus(String devID, String taskname, String target, String type, String funcId) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();
		SolutionAppStatus status = null;

		// Only devID, taskname and target are checked for null; any of them being null returns
		// null without a query.
		if (null == devID || null == taskname || null == target) {
			return status;
		}

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			list = session
					.createQuery(
							"select dus from SolutionAppStatus dus where dus.deviceId=? and dus.taskname=? and dus.target=? and dus.type=? and dus.funcId=?")
					.setParameter(0, devID).setParameter(1, taskname).setParameter(2, target).setParameter(3, type)
					.setParameter(4, funcId).list();

			// The query has no order by, so which row comes first among several matches is not
			// fixed; with no match, status stays null.
			if (list.size() > 0)
				status = list.get(0);
		} catch (Exception ex) {
			System.out.println(
					"[SolutionAppStatus][getStatusByDevIDAndTasknameAndTarget] exception" + ex.toString());
		}

		session.close();
		return status;
	}

	@Override
	public List<SolutionAppStatus> getStatusByTaskname(String taskname) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();

		// Null or empty input returns null, while a query that matches nothing returns an empty
		// list, so callers can tell rejected input or failure apart from no rows.
		if (null == taskname)
			return null;

		if (taskname.equals(""))
			return null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			list = session
					.createQuery("select dus from SolutionAppStatus dus where dus.taskname=? order by dus.ts desc")
					.setParameter(0, taskname).list();
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatus][getSolutionAppStatusById] exception" + ex.toString());
			session.close();
			// The session is closed before the early return so the failure path does not leave it
			// open.
			return null;
		}

		session.close();
		return list;
	}

	@Override
	public boolean isDevAndTypeExistAndRunning(String devID, String type) {
		boolean nRet = false;

		// A null or empty device id answers false without a query.
		if (null == devID)
			return nRet;

		if (devID.equals(""))
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			String hql = "select count(*) from SolutionAppStatus as d where d.deviceId=? and d.type=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, type);
			query.setParameter(2, UPGRADE_IS_RUNNING);
			// count(*) comes back as a Long and is unboxed here; any count above zero, for example
			// 2 running rows, makes the answer true.
			long ret = (Long) query.uniqueResult();
			if (ret > 0)
				nRet = true;
		} catch (Exception ex) {
			// A failed query prints the error and answers false, the same as when no running row
			// exists.
			System.out.println("[SolutionAppStatusBean][isInstallDevAndTypeExist] exception" + ex.toString());
		}

		session.close();
		return nRet;
	}

	@Override
	public boolean isInstallDevExistAndFail(String devID, String taskname, String type, String funcId, String target) {
		boolean nRet = false;

		if (null == devID)
			return nRet;

		if (devID.equals(""))
			return nRet;

		if (null == taskname)
			return nRet;

		if (taskname.equals(""))
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Six placeholders: the five identifying fields in the order bound below, then the
			// status, which is fixed to the fail code.
			String hql = "select count(*) from SolutionAppStatus as d where d.deviceId=? and d.taskname=? and d.type=? and d.funcId=? and d.target=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			query.setParameter(2, type);
			query.setParameter(3, funcId);
			query.setParameter(4, target);
			query.setParameter(5, UPGRADE_IS_FAIL);
			// Any count above zero means at least one failed row exists for this exact device,
			// task, type, funcId and target.
			long ret = (Long) query.uniqueResult();
			if (ret > 0)
				nRet = true;

			System.out.println("[SolutionAppStatusBean][isInstallDevExistAndFail] " + String.valueOf(ret));

		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][isInstallDevExistAndFail] exception" + ex.toString());
		}

		session.close();
		return nRet;
	}

	@Override
	public List<SolutionAppStatus> getStatusByDevid(String devid, String type) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();

		if (null == devid)
			return null;

		if (devid.equals(""))
			return null;

		// Unlike isDevAndTypeExistAndRunning, this method also rejects a null or empty type,
		// returning null.
		if (type == null)
			return null;

		if (type.equals(""))
			return null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			list = session
					.createQuery(
							"select dus from SolutionAppStatus dus where dus.deviceId=? and dus.type=? order by dus.ts desc")
					.setParameter(0, devid).setParameter(1, type).list();
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatus][getStatusByDevid] exception" + ex.toString());
			session.close();
			return null;
		}

		session.close();
		return list;
	}

	@Override
	public List<SolutionAppStatus> getStatusInDevIDArray(List<String> devIdList, String type) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();

		// Only a null list is rejected here; the list's contents are passed to the IN clause as
		// they are.
		if (null == devIdList)
			return null;

		if (type == null)
			return null;

		if (type.equals(""))
			return null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			list = session.createQuery(
					"select dus from SolutionAppStatus dus where dus.deviceId in (:devIDs) and dus.type=:type order by dus.ts desc")
					.setParameterList("devIDs", devIdList).setParameter("type", type).list();
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatus][getStatusInDevIDArray] exception" + ex.toString());
			session.close();
			return null;
		}

		session.close();
		return list;
	}

	@Override
	public long getStatusCountByTaskname(String taskname) {
		// -1 is returned for rejected input and for a failed query, which a real count can never
		// be, so callers can tell these apart from 0.
		long ret = -1;

		if (null == taskname)
			return ret;

		if (taskname.equals(""))
			return ret;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			String hql = "select count(*) from SolutionAppStatus as d where d.taskname=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			// ret is overwritten only when the query succeeds; after an exception it keeps -1.
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][getStatusCountByTaskname] exception" + ex.toString());
		}

		session.close();
		return ret;
	}

	@Override
	public long getStatusCountByTasknameAndType(String taskname, int status, String type) {
		long ret = -1;

		if (null == taskname)
			return ret;

		if (taskname.equals(""))
			return ret;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// The status is compared with the caller's code, for example 1 counts failed rows
			// under the codes described at the top of the class.
			String hql = "select count(*) from SolutionAppStatus as d where d.taskname=? and d.status=? and d.type=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, status);
			query.setParameter(2, type);
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][getStatusCountByTasknameAndType] exception" + status + ":"
					+ ex.toString());
		}

		session.close();
		return ret;
	}

	@Override
	public boolean isDeployNameAndTypeExist(String taskname, String type) {
		boolean nRet = false;

		if (null == taskname)
			return nRet;

		if (taskname.equals(""))
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Matches rows with any status, so the answer is true once a single row has this task
			// name and type.
			String hql = "select count(*) from SolutionAppStatus as d where d.taskname=? and d.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, type);
			long ret = (Long) query.uniqueResult();
			if (ret > 0)
				nRet = true;

			System.out.println("[SolutionAppStatusBean][isDeployNameAndTypeExist] " + String.valueOf(ret));

		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][isDeployNameAndTypeExist] exception" + ex.toString());
		}

		session.close();
		return nRet;
	}

	@Override
	public List<SolutionAppStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, String type) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();

		if (null == groupname)
			return null;

		if (groupname.equals(""))
			return null;

		if (type == null)
			return null;

		if (type.equals(""))
			return null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Pages are counted from 1: currentPage 3 with limit 20 gives offset 40, so rows 41 to
			// 60 of the newest-first order are returned.
			int offset = limit * (currentPage - 1);
			// The subquery collects the endpoint of every ClientDevice that belongs to a group
			// with this name, and a status row is kept when its deviceId is among them.
			list = session
					.createQuery(
							"select dus from SolutionAppStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type order by dus.ts desc")
					.setParameter("gname", groupname).setParameter("type", type).setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatus][getStatusByPageInGroup] exception" + ex.toString());
			session.close();
			return null;
		}

		session.close();
		return list;
	}

	@Override
	public List<SolutionAppStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit,
			List<Integer> statusList, String type) {
		List<SolutionAppStatus> list = new ArrayList<SolutionAppStatus>();

		if (null == groupname)
			return null;

		if (groupname.equals(""))
			return null;

		if (type == null)
			return null;

		if (type.equals(""))
			return null;

		// A null status list returns null; the list is otherwise passed to the IN clause
		// unchanged.
		if (statusList == null)
			return null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Same paging as the overload above, with rows further limited to the given status
			// codes.
			int offset = limit * (currentPage - 1);
			list = session
					.createQuery(
							"select dus from SolutionAppStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.status in (:statusList) and dus.type=:type order by dus.ts desc")
					.setParameter("gname", groupname).setParameterList("statusList", statusList)
					.setParameter("type", type).setFirstResult(offset).setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[SolutionAppStatus][getStatusByPageInGroup] exception" + ex.toString());
			session.close();
			return null;
		}

		session.close();
		return list;
	}

	@Override
	public long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type) {
		long ret = -1;

		if (null == groupname)
			return ret;

		if (groupname.equals(""))
			return ret;

		if (type == null)
			return ret;

		if (type.equals(""))
			return ret;

		if (statusList == null)
			return ret;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Applies the same group, status and type filters as the status-filtered page query,
			// so a caller can compute the number of pages as ceil(count / limit), for example 45
			// rows with limit 20 gives 3 pages.
			String hql = "select count(*) from SolutionAppStatus as d where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and d.status in (:statusList) and d.type=(:type) ";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.setParameterList("statusList", statusList);
			query.setParameter("type", type);
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			System.out.println("[SolutionAppStatusBean][getStatusCountByStatusInGroup] exception" + ex.toString());
		}

		session.close();
		return ret;
	}

	@Override
	public long getStatusCountInGroup(String groupname, String type) {
		long ret = -1;

		if (null == groupname)
			return ret;

		if (groupname.equals(""))
			return ret;

		if (type == null)
			return ret;

		if (type.equals(""))
			return ret;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Counts the rows that the page query without a status filter walks through, for the
			// same group and type.
			String hql = "select count(*) from SolutionAppStatus as d where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and d.type=(:type)";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.setParameter("type", type);
			ret = (Long) query.uniqueResult();

		} catch (Exception ex) {
			// On failure the error is printed and -1 is returned, the same value as for rejected
			// input.
			System.out.println("[SolutionAppStatusBean][getStatusCountInGroup] exception" + ex.toString());
		}

		session.close();
		return ret;
	}

}
