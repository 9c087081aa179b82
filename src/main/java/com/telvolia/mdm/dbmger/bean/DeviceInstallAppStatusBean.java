/*
 * Stores and queries install-status rows for app or file deployments to devices through Hibernate.
 * Each row is one DeviceInstallAppStatus entity for a device, task and package. Every method that
 * reaches the database opens a fresh Session from the shared SessionFactory held by
 * SessionFactoryUtil, runs one HQL statement or one save or update, and closes the Session before
 * it returns, so no Session or entity state carries over between calls. Writes run in a
 * transaction that is committed on success or rolled back when an exception is caught, and they
 * report the outcome as a boolean. List reads order rows by the insert timestamp, newest first,
 * and report bad input or a failed query as null, an empty result or -1 rather than throwing.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceInstallAppStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Holds no mutable fields: all state lives in the database and in the Session opened by each call.
 */
public class DeviceInstallAppStatusBean implements
		IDeviceInstallAppStatusBean {

	/**
	 * Codes kept in the status column, named running, fail and success, with the values 0, 1 and
	 * 2. The running and failed checks below bind these constants rather than literal numbers.
	 */
	private final int UPGRADE_IS_RUNNING = 0;
	private final int UPGRADE_IS_FAIL = 1;
	private final int UPGRADE_IS_SUCCESS = 2;

	/**
	 * add install application/files status when the task is performed 新增app/file佈署的狀態。
	 * 
	 * @param stat
	 *            the new object newInstance
	 */
	@Override
	public boolean insertStatus(DeviceInstallAppStatus stat) {
		// A null entity is turned away before any Session is opened, so nothing is written and
		// false is returned.
		if (null == stat) {
			return false;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			// Stamps ts with the current epoch milliseconds on the caller's own object before
			// saving. Every list query here orders by ts descending, so a row inserted at 2000 ms
			// is listed ahead of one inserted at 1000 ms.
			Date dt = new Date();
			stat.setTs(dt.getTime());
			session.save(stat);
			tx.commit();
			session.close();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return false;
		}
		return true;
	}

	/**
	 * delete install application/files status information by aisid
	 * 
	 * @param aisid
	 *            the aisid of the status records
	 */
	@Override
	public boolean deleteStatusByAisid(long aisid) {
		// Removes every row whose aisid matches in one bulk HQL delete, which runs in the database
		// without loading entities. The affected-row count is only logged, so true means the
		// statement committed, even when it matched zero rows.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus where dus.aisid=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, aisid);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		// Closing after the try/catch covers both the committed path and the rolled-back path.
		session.close();
		return nRet;
	}

	/**
	 * delete all device's status information
	 * 刪除所有application/file使用狀態。
	 */

	@Override
	public boolean deleteStatusAll() {
		// Unlike the other deletes there is no where clause, so every row of every type and device
		// is removed in one committed statement.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus ";
			Query query = session.createQuery(hql);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusAll]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusAll] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusAllByType(String type) {
		// Deletes all rows of the given type across every device and task. True reports that the
		// delete committed, not that any row existed.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus where dus.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, type);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusAllByType]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusAllByType] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;

	}

	@Override
	public boolean deleteStatusByDevId(String devId, String type) {
		// Both deviceId and type must match, so rows of other types for the same device are kept.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus where dus.deviceId=? and dus.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devId);
			query.setParameter(1, type);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevId]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevId] test delete exception"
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
	 * 刪除devIDArray（atag）的安裝的app狀態
	 * 
	 * @param devIDArray
	 *            裝置ID列表
	 */
	@Override
	public boolean deleteStatusByDevIdArray(List<String> devIDArray, String type) {
		// Binds the whole list into the IN clause with setParameterList, so one statement clears
		// the given type for many devices. With the list ["a","b"] and type T, it deletes the rows
		// of device a or device b whose type is T.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus where dus.deviceId in (:devIDs) and dus.type=:type";
			Query query = session.createQuery(hql);
			query.setParameterList("devIDs", devIDArray);
			query.setParameter("type", type);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevIdArray]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevIdArray] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusByDevIDAndTaskname(String devID, String taskname) {
		// Matches on device and task name only, so rows of every type under that task are removed.
		// The overload below narrows the same delete by type.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus where dus.deviceId=? and dus.taskname=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevIDAndTaskname]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevIDAndTaskname] test delete exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean deleteStatusByDevIDAndTaskname(String devID,
			String taskname, String type) {
		// Same delete as the two-argument form with type as a third condition. The parameters are
		// bound by position in the order device, task, type.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "delete DeviceInstallAppStatus as dus where dus.deviceId=? and dus.taskname=? and dus.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			query.setParameter(2, type);
			int tmpValue = query.executeUpdate();
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevIDAndTaskname]Result of query "
							+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][deleteStatusByDevIDAndTaskname] test delete exception"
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
	 * update install application/files status information 更新DeviceInstallAppStatus資訊
	 * 
	 * @param stat
	 *            the object to update
	 */
	@Override
	public boolean updateStatus(DeviceInstallAppStatus stat) {
		// Stamps the end time, writes the whole entity back and commits. True means the commit
		// succeeded.
		boolean nRet = false;
		// A null entity returns false without opening a Session.
		if (stat == null)
			return nRet;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			// tsEnd is set on the caller's object before the update runs, so that object keeps the
			// new end time even if the write fails and is rolled back.
			Date dt = new Date();
			stat.setTsEnd(dt.getTime());
			// update writes the object by its identifier, so stat is expected to be a row already
			// stored, for example one returned by getStatus. It rewrites every mapped column, not
			// only tsEnd.
			session.update(stat);
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean] test update exception"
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
	 * update status for devid and taskname 更新DeviceInstallAppStatus資訊中的狀態
	 * 
	 * @param String
	 *            devID
	 * @param String
	 *            taskname of deployment
	 * @param int
	 *            the status of setup result
	 */
	@Override
	public boolean updateStatus(String devID, String taskname, int status) {
		// Bulk HQL update of the status column for every row of the device and task, whatever its
		// type. status is expected to be one of the codes defined above.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			String hql = "update DeviceInstallAppStatus dus set dus.status=?"
					+ "where dus.deviceId=? and dus.taskname=?";
			Query query = session.createQuery(hql);
			// The positional parameters are bound in the order status, device, task, matching the
			// three placeholders.
			query.setParameter(0, status);
			query.setParameter(1, devID);
			query.setParameter(2, taskname);
			int ret = query.executeUpdate();
			if (ret > 0) {
				nRet = true;
			} else {
				nRet = false;
			}
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus] test update exception"
							+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean updateBeginTs(String devID, String taskname) {
		// Sets tsBegin on every row of the device and task, using the same bulk-update pattern as
		// the three-argument updateStatus.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			// The clock is read once, so all matched rows get the same begin time.
			Date dt = new Date();
			Long time = dt.getTime();
			String hql = "update DeviceInstallAppStatus dus set dus.tsBegin=?"
					+ "where dus.deviceId=? and dus.taskname=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, time);
			query.setParameter(1, devID);
			query.setParameter(2, taskname);
			int ret = query.executeUpdate();
			if (ret > 0) {
				nRet = true;
			} else {
				nRet = false;
			}
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][updateBeginTs] test update exception"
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
	 * get All application(s)/file(s) install status information 取得新增app/file佈署的狀態。
	 */
	@Override
	public DeviceInstallAppStatus[] getStatus() {
		// Starts from an empty list so that, if the query throws, the catch still turns it into a
		// zero-length array and callers get an empty array rather than null.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();
		DeviceInstallAppStatus[] statusArray = null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Loads every row in the table with no paging, newest ts first, and then copies them
			// into an array.
			list = session.createQuery(
					"select dus from DeviceInstallAppStatus dus "
							+ "order by dus.ts desc").list();
			statusArray = list.toArray(new DeviceInstallAppStatus[0]);
		} catch (Exception ex) {
			statusArray = list.toArray(new DeviceInstallAppStatus[0]);
			System.out
					.println("[DeviceInstallAppStatusAll] exception"
							+ ex.toString());
		}
		session.close();
		return statusArray;
	}

	@Override
	public DeviceInstallAppStatus[] getStatus(String type) {
		// Same as getStatus() but limited to one type. An unmatched type gives a zero-length
		// array.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();
		DeviceInstallAppStatus[] statusArray = null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus "
									+ " where dus.type=? order by dus.ts desc")
					.setParameter(0, type).list();
			statusArray = list.toArray(new DeviceInstallAppStatus[0]);
		} catch (Exception ex) {
			statusArray = list.toArray(new DeviceInstallAppStatus[0]);
			System.out
					.println("[DeviceInstallAppStatus][getDeviceUpgradeStatusByType] exception"
							+ ex.toString());
		}
		session.close();
		return statusArray;
	}

	/**
	 * get device id(s) install status information 取得新增app/file佈署的狀態。
	 * 
	 * @param String
	 *            devID the user defined device id
	 * @param String
	 *            deployment task name
	 * @param String
	 *            the user defined package name
	 * @param String
	 *            version the version of package name
	 * @return the object which record the deployment information
	 */
	@Override
	public DeviceInstallAppStatus getStatus(String devID, String taskname,
			String pkgName, String version) {
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();
		// A null device or task name returns null before a Session is opened. The guard does not
		// cover pkgName and version; they are bound as given.
		DeviceInstallAppStatus status = null;
		if (null == devID || null == taskname)
			return status;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus where dus.deviceId=? and dus.taskname=? "
									+ "and dus.pkgname=? and dus.versionname=? order by dus.ts desc")
					.setParameter(0, devID).setParameter(1, taskname)
					.setParameter(2, pkgName).setParameter(3, version).list();
			// When several rows match the same device, task, package and version, the one with the
			// largest ts (the latest inserted) is returned. No match, or a failed query, leaves
			// null.
			if (list.size() > 0) {
				status = list.get(0);
			}
		} catch (Exception ex) {
			System.out
					.println("[DeviceUpgradeStatus][getDeviceUpgradeStatusById] exception"
							+ ex.toString());
		}
		session.close();
		return status;
	}

	@Override
	public DeviceInstallAppStatus getStatus(String devID, String taskname,
			String pkgName, String version, String target) {
		// Same lookup as the four-argument getStatus, narrowed further by target, which is the
		// fifth positional parameter.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();
		DeviceInstallAppStatus status = null;
		if (null == devID || null == taskname)
			return status;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus where dus.deviceId=? and dus.taskname=? "
									+ "and dus.pkgname=? and dus.versionname=? and dus.target=? order by dus.ts desc")
					.setParameter(0, devID).setParameter(1, taskname)
					.setParameter(2, pkgName).setParameter(3, version)
					.setParameter(4, target).list();
			if (list.size() > 0) {
				status = list.get(0);
			}
		} catch (Exception ex) {
			System.out
					.println("[DeviceUpgradeStatus][getDeviceUpgradeStatusById] exception"
							+ ex.toString());
		}
		session.close();
		return status;
	}

	/**
	 * get application(s)/file(s) install status information by taskname
	 * 取得新增app/file佈署的狀態。
	 * 
	 * @param String
	 *            taskname
	 * @return List<DeviceInstallAppStatus> of status
	 */
	@Override
	public List<DeviceInstallAppStatus> getStatusByTaskname(String taskname) {

		// Returns null for a null or empty task name and for a failed query, but an empty list
		// when the task simply has no rows, so callers can tell these cases apart.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();
		if (null == taskname || taskname.equals(""))
			return null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Covers every device and type under the task, newest first.
			list = session.createQuery(
					"select dus from DeviceInstallAppStatus dus "
							+ "where dus.taskname=? order by dus.ts desc")
					.setParameter(0, taskname).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getDeviceInstallAppStatusById] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	@Override
	public boolean isInstallTaskExist(String devID, String taskname) {

		// Tells whether the device has at least one row under the task in the running state; a
		// count of 1 or more gives true. Null or empty arguments, or any exception, give false.
		boolean nRet = false;
		if (null == devID || devID.equals("") || null == taskname
				|| taskname.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.deviceId=?"
					+ " and d.taskname=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			// Only running rows are counted. A device with one failed row and one running row for
			// the task counts 1 and returns true; one with two failed rows counts 0 and returns
			// false.
			query.setParameter(2, UPGRADE_IS_RUNNING);
			// HQL count(*) comes back as a Long object, which this cast unboxes to a primitive.
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallTaskExist] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallTaskExist] exception"
							+ ex.toString());
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean isInstallDevExist(String devID) {

		// Like isInstallTaskExist but across all tasks: true when any install on the device is
		// still in the running state.
		boolean nRet = false;
		if (null == devID || devID.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.deviceId=?"
					+ " and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, UPGRADE_IS_RUNNING);
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevExist] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevExist] exception"
							+ ex.toString());
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean isInstallDevAndTypeExist(String devID, String type) {

		// Adds a type condition to isInstallDevExist. The guard covers devID only; type is bound
		// as given.
		boolean nRet = false;
		if (null == devID || devID.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.deviceId=?"
					+ " and d.type=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, type);
			query.setParameter(2, UPGRADE_IS_RUNNING);
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevAndTypeExist] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevAndTypeExist] exception"
							+ ex.toString());
		}
		session.close();
		return nRet;
	}

	@Override
	public boolean isInstallDevExistAndFail(String devID, String taskname) {

		// Mirrors isInstallTaskExist but counts rows in the failed state instead of the running
		// state.
		boolean nRet = false;
		if (null == devID || devID.equals("") || null == taskname
				|| taskname.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.deviceId=?"
					+ " and d.taskname=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			query.setParameter(2, UPGRADE_IS_FAIL);
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevExistAndFail] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevExistAndFail] exception"
							+ ex.toString());
		}
		session.close();

		return nRet;
	}

	@Override
	public boolean isInstallDevExistAndFail(String devID, String taskname,
			String target) {
		// Failed-state check narrowed by target. All three strings must be non-null and non-empty,
		// or false is returned without a query.
		boolean nRet = false;
		if (null == devID || devID.equals("") || null == taskname
				|| taskname.equals("") || target == null || target.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.deviceId=?"
					+ " and d.taskname=? and d.target=? and d.status=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, devID);
			query.setParameter(1, taskname);
			query.setParameter(2, target);
			query.setParameter(3, UPGRADE_IS_FAIL);
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevExistAndFail] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isInstallDevExistAndFail] exception"
							+ ex.toString());
		}
		session.close();

		return nRet;
	}

	@Override
	public List<DeviceInstallAppStatus> getStatusByDevid(String devid,
			String type) {

		// A null or empty device or type returns null, and so does a failed query. A device with
		// no rows of that type yields an empty list.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();

		if (null == devid || devid.equals("") || type == null
				|| type.equals("")) {
			return null;
		}

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session.createQuery(
					"select dus from DeviceInstallAppStatus dus "
							+ "where dus.deviceId=? and dus.type=? order by dus.ts desc")
					.setParameter(0, devid).setParameter(1, type).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getStatusByDevid] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	/**
	 * 以裝置atag查詢所有安裝過的app, order by time desc;
	 */
	@Override
	public List<DeviceInstallAppStatus> getStatusByDevidAndPage(String devid,
			String type, int currentPage, int limit) {
		// Paged form of getStatusByDevid, with the same null and empty rules.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();

		if (null == devid || devid.equals("") || type == null
				|| type.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		// Pages are numbered from 1. With limit 10, page 1 gives offset 0, and page 3 gives offset
		// 20, which returns the 21st to 30th rows in newest-first order.
		int offset = limit * (currentPage - 1);
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus "
									+ "where dus.deviceId=:devid and dus.type=:type "
									+ "order by dus.ts desc")
					.setParameter("devid", devid).setParameter("type", type)
					.setFirstResult(offset).setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getStatusByDevidAndPage] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	// 以裝置atag查詢所有安裝過的app, filtered by status list, order by time desc;
	@Override
	public List<DeviceInstallAppStatus> getStatusByDevidAndPage(String devid,
			String type, int currentPage, int limit, List<Integer> statusList) {

		// Same paging as the overload above, plus a filter that keeps only rows whose status is in
		// statusList. A null list returns null.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();

		if (null == devid || devid.equals("") || type == null
				|| type.equals("") || statusList == null) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		int offset = limit * (currentPage - 1);
		try {
			// For example, statusList [1, 2] keeps failed and successful rows and leaves out
			// running ones.
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus "
									+ "where dus.deviceId=(:devid) and dus.type=:type and dus.status in (:statusList) "
									+ "order by dus.ts desc")
					.setParameter("devid", devid).setParameter("type", type)
					.setParameterList("statusList", statusList)
					.setFirstResult(offset).setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getStatusByDevidAndPage] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	// count a device's install app statuses whose status is in the list
	@Override
	public long getStatusCountByDevidAndStatus(String devid,
			List<Integer> statusList, String type) {
		// The count starts at -1 and keeps that value on rejected input or a failed query, so -1
		// marks an error distinct from a real count of 0.
		long ret = -1;
		if (null == type || type.equals("") || devid == null
				|| devid.equals("") || statusList == null) {
			return -1;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Uses the same device, type and status filters as the filtered
			// getStatusByDevidAndPage. For example, a count of 45 with limit 10 means five pages,
			// the last holding 5 rows.
			String hql = "select count(*) "
					+ "from DeviceInstallAppStatus as dus where dus.deviceId=(:devid) "
					+ "and dus.type=:type and dus.status in (:statusList) ";
			Query query = session.createQuery(hql);
			query.setParameter("devid", devid);
			query.setParameter("type", type);
			query.setParameterList("statusList", statusList);
			ret = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByDevidAndStatus] exception"
							+ ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;
	}

	@Override
	public long getStatusCountByDevid(String devid, String type) {
		// Unfiltered counterpart: all rows of the type for the device, or -1 on bad input or
		// failure.
		long ret = -1;
		if (null == type || type.equals("") || devid == null
				|| devid.equals("")) {
			return -1;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) "
					+ "from DeviceInstallAppStatus as d where d.deviceId=(:devid) and d.type=:type";
			Query query = session.createQuery(hql);
			query.setParameter("devid", devid);
			query.setParameter("type", type);
			ret = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByDevid] exception"
							+ ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;
	}

	/**
	 * 取得安裝application的裝置狀態
	 */
	@Override
	public List<DeviceInstallAppStatus> getStatusInDevIDArray(
			List<String> devIDArray, String type) {

		// A null device list or an empty type returns null. The list is bound into the IN clause,
		// so rows for all listed devices come back together, newest first.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();
		if (null == devIDArray || type == null || type.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus "
									+ "where dus.deviceId in (:devIDs) and dus.type=:type "
									+ "order by dus.ts desc")
					.setParameterList("devIDs", devIDArray)
					.setParameter("type", type).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getStatusInDevIDArray] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	// get status from group
	@Override
	public List<DeviceInstallAppStatus> getStatusInGroupByPage(
			String groupname, String type, int currentPage, int limit) {
		// Group membership is resolved inside the query. The subquery collects the endpoint of
		// each ClientDevice joined to a device group with that name, and deviceId is matched
		// against those endpoints.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();

		if (null == groupname || type == null || groupname.equals("")
				|| type.equals("")) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		// Same 1-based page arithmetic as getStatusByDevidAndPage.
		int offset = limit * (currentPage - 1);
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus "
									+ "where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) "
									+ "and dus.type=:type order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameter("type", type).setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getStatusInGroupByPage] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	// 取得群組中的某個app佈署狀況
	@Override
	public List<DeviceInstallAppStatus> getStatusInGroupByPage(String groupname,
			String type, int currentPage, int limit, List<Integer> statusList) {

		// Group query from the overload above plus the status filter. A null statusList returns
		// null.
		List<DeviceInstallAppStatus> list = new ArrayList<DeviceInstallAppStatus>();

		if (null == groupname || groupname.equals("") || type == null
				|| type.equals("") || statusList == null) {
			return null;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		int offset = limit * (currentPage - 1);
		try {
			list = session
					.createQuery(
							"select dus from DeviceInstallAppStatus dus where dus.deviceId in "
									+ "(select d.endpoint from ClientDevice as d JOIN d.deviceGroups g "
									+ "where g.name=:gname) "
									+ "and dus.type=:type and dus.status in (:statusList) "
									+ "order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameter("type", type)
					.setParameterList("statusList", statusList)
					.setFirstResult(offset).setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatus][getStatusInGroupByPage] exception"
							+ ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;

	}

	// get some app in that groupname's success, failure, running status
	@Override
	public long getStatusCountByStatusInGroup(String groupname,
			List<Integer> statusList, String type) {

		// Uses the same group subquery and status filter as the filtered getStatusInGroupByPage,
		// so it gives the total row count behind that paged query. Returns -1 on bad input or
		// failure.
		long ret = -1;
		if (null == type || type.equals("") || groupname == null
				|| groupname.equals("") || statusList == null) {
			return -1;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as dus "
					+ "where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g "
					+ "where g.name=:gname) "
					+ "and dus.type=:type and dus.status in (:statusList) ";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.setParameter("type", type);
			query.setParameterList("statusList", statusList);
			ret = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByStatusInGroup] exception"
							+ ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;
	}

	// get all app in that groupname's success, failure, running status
	@Override
	public long getStatusCountInGroup(String groupname, String type) {

		// Counts rows of the type for all statuses within the group. Returns -1 on bad input or
		// failure.
		long ret = -1;
		if (null == type || type.equals("") || groupname == null
				|| groupname.equals("")) {
			return -1;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d "
					+ "where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g "
					+ "where g.name=:gname) and d.type=:type";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.setParameter("type", type);
			ret = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountInGroup] exception"
							+ ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;

	}

	@Override
	public long getStatusCountByTaskname(String taskname) {
		// Counts every row under the task, regardless of type or status. Returns -1 for a null or
		// empty name or a failed query.
		long ret = -1;
		if (null == taskname || taskname.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.taskname=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			ret = (long) query.uniqueResult();

		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByTaskname] exception"
							+ ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;

	}

	/*
	 * get pure the count of status for a taskname. No regard about app type.
	 */
	@Override
	public long getStatusCountByTaskname(String taskname, int status) {

		// Narrows the task count to one status code; for example, status 1 counts failed rows
		// only. The error log also prints the status that was asked for.
		long ret = -1;
		if (null == taskname || taskname.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.taskname=? "
					+ "and d.status=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, status);
			ret = (long) query.uniqueResult();

		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByTaskname] exception"
							+ status + ":" + ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;

	}

	// count the statuses of a taskname with the given status and app type
	@Override
	public long getStatusCountByTasknameAndType(String taskname, int status,
			String type) {
		// Counts rows where task, status and type all match. A null or empty task or type returns
		// -1 without a query.
		long ret = -1;
		if (null == taskname || taskname.equals("") || type == null
				|| type.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.taskname=? "
					+ "and d.status=? and d.type=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, status);
			query.setParameter(2, type);
			ret = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByTasknameAndType] exception"
							+ status + ":" + ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;

	}

	@Override
	public long getStatusCountByTasknameAndType(String taskname, String type) {
		// Counts rows by task and type for any status, with the same -1 rules.
		long ret = -1;
		if (null == taskname || taskname.equals("") || type == null
				|| type.equals("")) {
			return ret;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.taskname=? "
					+ "and d.type=? ";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, type);
			ret = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][getStatusCountByTasknameAndType] exception"
							+ taskname + ":" + ex.toString());
			session.close();
			return ret;
		}
		session.close();
		return ret;

	}

	/**
	 * see if the taskname in the database has been run 檢查佈署名
	 * 
	 * @param String
	 *            taskname the user defined deploy name
	 * @return true, if the taskname has been run
	 */

	@Override
	public boolean isDeployNameExist(String taskname) {
		// True once any row carries the task name, whatever its type or status; that is what "has
		// been run" means here. A null or empty name, or a failed query, gives false.
		boolean nRet = false;

		if (null == taskname || taskname.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.taskname=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isDeployNameExist] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isDeployNameExist] exception"
							+ ex.toString());
		}
		session.close();
		return nRet;

	}

	/**
	 * see if the taskname with the given type in the database has been run 檢查佈署名
	 * 
	 * @param String
	 *            taskname the user defined deploy name
	 * @param String
	 *            type the app type
	 * @return true, if the taskname has been run
	 */
	@Override
	public boolean isDeployNameAndTypeExist(String taskname, String type) {
		// Like isDeployNameExist, but only rows of the given type count. The guard covers taskname
		// only; type is bound as given.
		boolean nRet = false;

		if (null == taskname || taskname.equals("")) {
			return nRet;
		}
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from DeviceInstallAppStatus as d where d.taskname=? and d.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, taskname);
			query.setParameter(1, type);
			long ret = (long) query.uniqueResult();
			if (ret > 0) {
				nRet = true;
			}
			System.out
					.println("[DeviceInstallAppStatusBean][isDeployNameAndTypeExist] "
							+ String.valueOf(ret));
		} catch (Exception ex) {
			System.out
					.println("[DeviceInstallAppStatusBean][isDeployNameAndTypeExist] exception"
							+ ex.toString());
		}
		session.close();
		return nRet;

	}

}
