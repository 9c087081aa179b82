/*
 * Stores and reads per-device deploy-file status rows through Hibernate. Inserts stamp a creation
 * time. Updates set the status or the begin and end times. Bulk HQL deletes clear rows by file id,
 * device, task or type, and queries return rows newest first together with counts and existence
 * checks. Group queries keep rows whose deviceId equals the endpoint of a ClientDevice in a named
 * group. Each paged query has a count method with the same filter, so a caller runs the count and
 * the page query with the same arguments to work out page totals. Calls share only the session
 * factory and the constant status codes.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceDeployFileStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Data access for DeviceDeployFileStatus rows. Every method opens its own session from the shared
 * factory and closes it before returning, so no entity stays attached after a call. Failures are
 * caught and turned into a return value (false, null, an empty array or -1) plus a console line,
 * so callers must check that value, not wait for an exception.
 */
public class DeviceDeployFileStatusBean implements IDeviceDeployFileStatusBean {

    /**
     * Status codes stored in the status column. The existence checks below count rows in the
     * running state, and isInstallDevExistAndFail counts rows in the fail state, so changing these
     * numbers changes which stored rows those checks see.
     */
    private final int UPGRADE_IS_RUNNING = 0;
    private final int UPGRADE_IS_FAIL = 1;
    private final int UPGRADE_IS_SUCCESS = 2;

    /**
     * Stores a new row, stamping ts with the current time in milliseconds. The getters sort newest
     * first by that value. A null argument returns false without opening a session.
     */
    @Override
    public boolean insertStatus(DeviceDeployFileStatus stat) {
        if (null == stat) {
            return false;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        // The transaction is begun before the try so that the catch can still reach tx and roll
        // back whatever the save started.
        Transaction tx = session.beginTransaction();
        boolean nRet = false;
        try {
            Date dt = new Date();
            // ts has to be set before save so that the row is written with it.
            stat.setTs(dt.getTime());
            // save makes the new object persistent in this session, and the insert is flushed when
            // the commit below runs. A failure at either point lands in the catch with nRet still
            // false.
            session.save(stat);
            tx.commit();
            // nRet becomes true only after commit returns, so true means the row is stored, not
            // merely queued in the session.
            nRet = true;
            // The close is written in both branches rather than once after the try. Because both
            // paths reach a close, the session ends on success and on failure alike.
            session.close();
        } catch (Exception e) {
            // After a failed save the rollback undoes the insert. The session is still closed, so
            // no connection stays open.
            if (tx != null) {
                tx.rollback();
            }
            nRet = false;
            session.close();
        }
        return nRet;
    }

    /**
     * Bulk-deletes every row with this dfid. It returns true once the commit succeeds, even when
     * no row matched.
     */
    @Override
    public boolean deleteStatusByDfid(long dfid) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete DeviceDeployFileStatus as dus where dus.dfid=? ";
            Query query = session.createQuery(hql);
            // Positional index 0 is the single placeholder in the statement. The long dfid is
            // bound as is, so a dfid with no rows simply deletes nothing.
            query.setParameter(0, dfid);
            // A bulk HQL delete goes straight to the database and skips any copies loaded in a
            // session. This session is new, so it holds none.
            int tmpValue = query.executeUpdate();
            // The printed number is the row count that executeUpdate reported, which is 0 when
            // nothing matched. That case still counts as success.
            System.out.println("[DeviceDeployFileStatusBean]Result of query " + String.valueOf(tmpValue));
            // The delete is only made permanent here. An exception before this point skips the
            // commit and reaches the rollback in the catch.
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean] test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        // The close comes after the try and catch, so a successful delete and a delete whose
        // exception was caught both end the session here.
        session.close();
        return nRet;
    }

    /**
     * Deletes every row of every type. It returns true once the commit succeeds, and that includes
     * an empty table.
     */
    @Override
    public boolean deleteStatusAll() {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // With no where clause every status row goes, whatever its type, device or task. The
            // count printed below is the number of rows removed.
            String hql = "delete DeviceDeployFileStatus as dus ";
            Query query = session.createQuery(hql);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusAll]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusAll] test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Deletes all rows of one type. The type is bound as given, with no check for null or empty.
     */
    @Override
    public boolean deleteStatusAllByType(String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete DeviceDeployFileStatus as dus where dus.type=?";
            Query query = session.createQuery(hql);
            // type is bound to the only placeholder, so exactly the rows whose type column equals
            // this value are removed, and rows of other types stay.
            query.setParameter(0, type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusAllByType]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusAllByType] test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Deletes all rows for a device and task, whatever their type and file.
     */
    @Override
    public boolean deleteStatusByDevIDAndTaskname(String devID, String taskname) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete DeviceDeployFileStatus as dus where dus.deviceId=? and dus.taskname=? ";
            Query query = session.createQuery(hql);
            // The bind order has to follow the placeholder order, deviceId first and taskname
            // second. Swapping the two would compare each value against the other column and
            // quietly delete nothing, or the wrong rows.
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceDeployFileStatusBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean] test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Same as the two-key delete, but only rows of the given type are removed.
     */
    @Override
    public boolean deleteStatusByDevIDAndTaskname(String devID, String taskname, String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete DeviceDeployFileStatus as dus where dus.deviceId=? and dus.taskname=? and dus.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            // Index 2 is the type placeholder added to the two-key filter. Rows of the same device
            // and task but another type are kept.
            query.setParameter(2, type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceDeployFileStatusBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean] test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Deletes every row of one type for a device, across all tasks.
     */
    @Override
    public boolean deleteStatusByDevId(String devid, String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete DeviceDeployFileStatus as dus where dus.deviceId=? and dus.type=?";
            Query query = session.createQuery(hql);
            // Unlike the task-based deletes, taskname plays no part here. For example, a device
            // with rows in tasks A and B of this type loses both, while its rows of any other type
            // stay.
            query.setParameter(0, devid);
            query.setParameter(1, type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusByDevId]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusByDevId] test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Deletes the rows of one type for many devices in a single statement.
     */
    @Override
    public boolean deleteStatusByDevIdArray(List<String> devArray, String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Named parameters are used here because a list bound to an IN clause has to be given
            // by name with setParameterList.
            String hql = "delete DeviceDeployFileStatus as dus where dus.deviceId in (:devIDs) and dus.type=:type";
            Query query = session.createQuery(hql);
            // setParameterList puts one bind value per list element into the IN clause.
            query.setParameterList("devIDs", devArray);
            // Only rows that match both a listed device and this type are deleted. Rows of listed
            // devices with another type are kept.
            query.setParameter("type", type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusByDevIdArray]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][deleteStatusByDevIdArray]test delete exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Writes the whole object back and sets tsEnd to the current time. The row must already exist,
     * since update does not insert.
     */
    @Override
    public boolean updateStatus(DeviceDeployFileStatus stat) {
        boolean nRet = false;
        if (stat == null) {
            return nRet;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            Date dt = new Date();
            // tsEnd is set on the caller's object before update, so the caller sees the new end
            // time after this returns.
            stat.setTsEnd(dt.getTime());
            // update attaches the caller's detached object to this new session, and at commit its
            // whole state is written. Every field the caller holds overwrites the stored row, not
            // just tsEnd.
            session.update(stat);
            tx.commit();

            // True is set only after the commit has returned. An update that fails, for instance
            // because no row has the object's identifier, leaves it false.
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean] test update exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }

    /**
     * Sets the status column on every row that matches device, task and filename in a single bulk
     * update. The result is true only when at least one row changed. For example, two matching
     * rows make executeUpdate return 2, so the result is true. A key with no rows gives 0, so the
     * result is false even though nothing failed. status is stored as given. The codes the
     * existence checks use are the running, fail and success constants above.
     */
    @Override
    public boolean updateStatus(String devID, String taskname, String filename, int status) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "update DeviceDeployFileStatus dus set dus.status=?where dus.deviceId=? and dus.taskname=? and dus.filename=?";
            Query query = session.createQuery(hql);
            // The new status value goes first because its placeholder comes first, in the set
            // clause. The three key values then follow in the order of the where clause.
            query.setParameter(0, status);
            query.setParameter(1, devID);
            query.setParameter(2, taskname);
            query.setParameter(3, filename);
            int ret = query.executeUpdate();
            // The return value tells "a row was changed" apart from "no row matched". Callers
            // cannot use it to tell a non-matching key from a failed query, since both give false.
            if (ret > 0) {
                nRet = true;
            } else {
                nRet = false;
            }
            // The commit runs whatever count came back, so a zero-row update still ends its
            // transaction normally.
            tx.commit();
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus] test update exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }

    /**
     * Stamps tsBegin with the current time in milliseconds on every row matching device, task and
     * filename. The result follows the same rule as the key-based updateStatus: true only if at
     * least one row changed. Together with updateStatus on an object, which stamps tsEnd, this
     * brackets a file's deploy time. For example, tsBegin 1000 and tsEnd 4000 mean 3000 ms.
     */
    @Override
    public boolean updateBeginTs(String devID, String taskname, String filename) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            Date dt = new Date();
            // The time is taken once and bound as a single value, so every matching row gets the
            // same tsBegin.
            Long ts = dt.getTime();
            String hql = "update DeviceDeployFileStatus dus set dus.tsBegin=?where dus.deviceId=? and dus.taskname=? and dus.filename=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, ts);
            query.setParameter(1, devID);
            query.setParameter(2, taskname);
            query.setParameter(3, filename);
            int ret = query.executeUpdate();
            if (ret > 0) {
                nRet = true;
            } else {
                nRet = false;
            }
            tx.commit();
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][updateBeginTs] test update exception" + ex
                    .toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }

    /**
     * Returns every row of every type, newest first by ts. An empty table gives an empty array. A
     * failed query also gives an empty array, because of the catch below, so the result is not
     * null in either case.
     */
    @Override
    public DeviceDeployFileStatus[] getStatus() {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        DeviceDeployFileStatus[] statusArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Newest first, because ts is set to the insert time.
            list = session.createQuery("select dus from DeviceDeployFileStatus dus order by dus.ts desc").list();
            // The zero-length array only tells toArray the element type. toArray allocates a new
            // array sized to the list, so the result length equals the row count.
            statusArray = list.toArray(new DeviceDeployFileStatus[0]);
        } catch (Exception ex) {
            // If the query throws, list is still the empty list created above, so the caller gets
            // an empty array rather than null.
            statusArray = list.toArray(new DeviceDeployFileStatus[0]);
            System.out.println("[DeviceDeployFileStatusAll] exception" + ex
                    .toString());

        }

        // The rows are detached once the session closes. Changes the caller makes to them are only
        // stored by a later update call.
        session.close();
        return statusArray;

    }

    /**
     * Returns the rows of one type, newest first, as an array. type is bound without a null or
     * empty check. No matching rows and a failed query both give an empty array.
     */
    @Override
    public DeviceDeployFileStatus[] getStatus(String type) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        DeviceDeployFileStatus[] statusArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceDeployFileStatus dus "
                    + " where dus.type=?"
                    + " order by dus.ts desc").setParameter(0, type).list();
            statusArray = list.toArray(new DeviceDeployFileStatus[0]);
        } catch (Exception ex) {
            // If the query fails, the caller gets an empty array, not null, just as in the
            // overload without a type.
            statusArray = list.toArray(new DeviceDeployFileStatus[0]);

            System.out.println("[DeviceDeployFileStatus][getDeviceDeployFileStatusByType] exception" + ex
                    .toString());
        }
        session.close();

        return statusArray;

    }

    /**
     * Returns only the newest row for the device and task, or null. A null devID or taskname
     * returns null at once without a session. Empty strings are not rejected here and go to the
     * query. For example, rows with ts 1000 and 2000 for the same pair come back as [2000, 1000],
     * so the ts 2000 row is returned.
     */
    @Override
    public DeviceDeployFileStatus getStatus(String devID, String taskname) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        DeviceDeployFileStatus status = null;
        if (null == devID) {
            return status;
        } else if (null == taskname) {
            return status;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceDeployFileStatus dus"
                    + " where dus.deviceId=? and dus.taskname=?"
                    + " order by dus.ts desc").setParameter(0, devID).setParameter(1, taskname).list();
            // Rows are sorted by ts descending, so index 0 is the latest insert.
            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            // A failed query also returns null, so callers cannot tell a failure from "no row for
            // this pair".
            System.out.println("[DeviceDeployFileStatus][getStatusByDevIDAndTaskname] exception" + ex
                    .toString());
        }

        session.close();
        return status;
    }

    /**
     * Returns the newest row matching device, task, target and filename, or null. devID, taskname
     * and target are checked for null before a session opens. filename is bound as given, with no
     * check.
     */
    @Override
    public DeviceDeployFileStatus getStatus(String devID, String taskname, String target, String filename) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        DeviceDeployFileStatus status = null;
        if (null == devID) {
            return status;
        } else if (null == taskname) {
            return status;
        } else if (null == target) {
            return status;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceDeployFileStatus dus"
                    + " where dus.deviceId=? and dus.taskname=? and dus.target=? and dus.filename=?" 
                    + " order by dus.ts desc")
                    .setParameter(0, devID)
                    .setParameter(1, taskname)
                    .setParameter(2, target)
                    .setParameter(3, filename)
                    .list();
            // The list is sorted by ts descending, so when several rows share all four keys, only
            // the one inserted last is returned.
            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusByDevIDAndTasknameAndTarget] exception" + ex
                    .toString());
        }

        session.close();
        return status;
    }

    /**
     * Returns every row of the task, newest first, as a list. A null or empty taskname returns
     * null, and so does a failed query. A valid name with no rows returns an empty list, so
     * callers have to handle null and empty as separate cases.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusByTaskname(String taskname) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == taskname || taskname.equals("")) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceDeployFileStatus dus where dus.taskname=? order by dus.ts desc").setParameter(0, taskname).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getDeviceDeployFileStatusById] exception" + ex
                    .toString());
            // The session is closed here because this path returns before the close below.
            session.close();
            return null;
        }
        session.close();
        return list;
    }

    /**
     * True when the device has at least one row for this task in the running state. Null or empty
     * devID or taskname returns false without a query. Rows of the task in any other state, such
     * as failed, do not count, so a task that has only failed rows gives false.
     */
    @Override
    public boolean isInstallTaskExist(String devID, String taskname) {
        boolean nRet = false;
        if (null == devID || devID.equals("")) {
            return nRet;
        } else if (null == taskname || taskname.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=? and d.taskname=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            query.setParameter(2, this.UPGRADE_IS_RUNNING);
            // count(*) comes back as a Long and is unboxed here. Any failure leaves the result
            // false.
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            // The printed value is the raw count, which shows how many running rows matched and
            // not just whether any did.
            System.out.println("[DeviceDeployFileStatusBean][isInstallTaskExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isInstallTaskExist] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * True when the device has any running row in any task, type or file. Only devID is checked:
     * null or empty gives false without opening a session.
     */
    @Override
    public boolean isInstallDevExist(String devID) {
        boolean nRet = false;
        if (null == devID || devID.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, this.UPGRADE_IS_RUNNING);
            // For example, a device with one running row and three failed rows gives a count of 1,
            // so the result is true.
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceDeployFileStatusBean][isInstallDevExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isInstallDevExist] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * True when the device has a running row of the given type. Only devID is checked. type is
     * bound as given, so a type with no rows just counts 0 and gives false.
     */
    @Override
    public boolean isInstallDevAndTypeExist(String devID, String type) {
        boolean nRet = false;
        if (null == devID || devID.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=? and d.type=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, type);
            query.setParameter(2, this.UPGRADE_IS_RUNNING);
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceDeployFileStatusBean][isInstallDevAndTypeExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isInstallDevAndTypeExist] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * True when the device has a running row for the given target, counted across all tasks and
     * types. Only devID is checked before the query. target is bound as given.
     */
    @Override
    public boolean isDeployDevAndTargetExist(String devID, String target) {
        
        boolean nRet = false;
        if (null == devID || devID.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=? and d.target=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, target);
            query.setParameter(2, this.UPGRADE_IS_RUNNING);
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceDeployFileStatusBean][isDeployDevAndTargetExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isDeployDevAndTargetExist] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * True when the device has a row for this task and file in the fail state. This is the only
     * check in the class that counts the fail code rather than the running code. filename is not
     * checked and is bound as given.
     */
    @Override
    public boolean isInstallDevExistAndFail(String devID, String taskname, String filename) {
        boolean nRet = false;
        if (null == devID || devID.equals("")) {
            return nRet;
        } else if (null == taskname || taskname.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=? and d.taskname=? and d.status=? and d.filename=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            // The third placeholder takes the status code, so the fail constant goes at index 2,
            // between taskname and filename, to match the order in the statement.
            query.setParameter(2, this.UPGRADE_IS_FAIL);
            query.setParameter(3, filename);
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceDeployFileStatusBean][isInstallDevExistAndFail] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isInstallDevExistAndFail] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * Returns the device's rows of one type, newest first. Null or empty devid or type returns
     * null without a session, and so does a failed query. No matching rows gives an empty list.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusByDevid(String devid, String type) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == devid || devid.equals("")) {
            return null;
        } else if (null == type || type.equals("")) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceDeployFileStatus dus"
                    + " where dus.deviceId=? and dus.type=?" + " order by dus.ts desc").setParameter(0, devid).setParameter(1, type).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusByDevid] exception" + ex
                    .toString());
            session.close();
            return null;
        }
        session.close();
        return list;

    }

    /**
     * Returns every row of the type that belongs to any device in the named group, newest first
     * and without paging. Blank arguments and a failed query return null. A group with no members
     * or no matching rows gives an empty list.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusInGroup(String groupname, String type) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == groupname || groupname.equals("")) {
            return null;
        } else if (null == type || type.equals("")) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // The subquery gathers the endpoint of every ClientDevice in the named group. A status
            // row is kept when its deviceId equals one of those endpoints.
            list = session.createQuery("select dus from DeviceDeployFileStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type"
                    + " order by dus.ts desc").setParameter("gname", groupname).setParameter("type", type).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusInGroup] exception" + ex
                    .toString());
            session.close();
            return null;
        }
        session.close();
        return list;
    }

    /**
     * Counts all rows of a task in any status and type. The result is -1 for a null or empty name
     * and also when the query fails, because ret starts at -1 and is only replaced by a successful
     * count. A valid name with no rows gives 0.
     */
    @Override
    public long getStatusCountByTaskname(String taskname) {
        long ret = -1;
        if (null == taskname || taskname.equals("")) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.taskname=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            // count(*) comes back as a Long. It is unboxed into the long ret, which overwrites the
            // -1 sentinel only when the query succeeded.
            ret = (Long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountByTaskname] exception" + ex
                    .toString());
        }

        session.close();

        return ret;
    }

    /**
     * Counts the task's rows in one status. For example, passing the fail code counts the task's
     * failed rows. The -1 rules match the overload without a status. status is not range-checked,
     * so a code no row uses gives 0.
     */
    @Override
    public long getStatusCountByTaskname(String taskname, int status) {
        long ret = -1;
        if (null == taskname || taskname.equals("")) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.taskname=? and d.status=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, status);
            ret = (Long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountByTaskname] exception" + status + ":" + ex
                    .toString());
        }

        session.close();

        return ret;
    }

    /**
     * Adds a type filter to the status count. type is bound as given, so only taskname can produce
     * the -1 early return. A failed query also leaves -1.
     */
    @Override
    public long getStatusCountByTasknameAndType(String taskname, int status, String type) {
        long ret = -1;
        if (null == taskname || taskname.equals("")) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.taskname=? and d.status=? and d.type=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, status);
            query.setParameter(2, type);
            ret = (Long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountByTasknameAndType] exception" + status + ":" + ex
                    .toString());
        }

        session.close();

        return ret;
    }

    /**
     * True when the task has any row at all, whatever its status or type. This differs from
     * isInstallTaskExist, which needs a device and counts running rows only. Null or empty
     * taskname gives false.
     */
    @Override
    public boolean isDeployNameExist(String taskname) {
        boolean nRet = false;
        if (null == taskname || taskname.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.taskname=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceDeployFileStatusBean][isDeployNameExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isDeployNameExist] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * Same as isDeployNameExist, but only rows of the given type count. type itself is not checked
     * before it is bound.
     */
    @Override
    public boolean isDeployNameAndTypeExist(String taskname, String type) {
        boolean nRet = false;
        if (null == taskname || taskname.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.taskname=? and d.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, type);
            long ret = (Long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceDeployFileStatusBean][isDeployNameAndTypeExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][isDeployNameAndTypeExist] exception" + ex
                    .toString());
        }

        session.close();

        return nRet;
    }

    /**
     * Returns one page of the group's rows of one type, newest first. Callers pass currentPage
     * from 1 upward so that the offset is not negative. Blank groupname or type returns null, and
     * so does a failed query. A page past the last row gives an empty list.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, String type) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == groupname || groupname.equals("")) {
            return null;
        } else if (null == type || type.equals("")) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // currentPage counts from 1: page 3 with limit 20 gives offset 40, so rows 41 to 60
            // come back, newest first by ts.
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select dus from DeviceDeployFileStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type"
                    + " order by dus.ts desc").setParameter("gname", groupname).setParameter("type", type)
                    .setFirstResult(offset).setMaxResults(limit).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusByPageInGroup] exception" + ex
                    .toString());
            session.close();
            return null;
        }
        session.close();
        return list;
    }

    /**
     * Like the other group page query, but it also keeps only rows whose status is in statusList.
     * A null statusList returns null before a session opens. For example, a list holding the
     * running and fail codes pages through all rows that are not in the success state.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusByPageInGroup(String groupname, int currentPage, int limit, List<Integer> statusList, String type) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == groupname || groupname.equals("")) {
            return null;
        } else if (null == type || type.equals("")) {
            return null;
        } else if (statusList == null) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Same 1-based paging as the other overload: page 2 with limit 10 skips the first 10
            // matching rows.
            int offset = limit * (currentPage - 1);
            // The parameter names in the statement, gname, statusList and type, must match the
            // names bound here. A renamed placeholder makes the query throw, and the catch then
            // returns null.
            list = session.createQuery("select dus from DeviceDeployFileStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.status in (:statusList) and dus.type=:type"
                    + " order by dus.ts desc").setParameter("gname", groupname).setParameterList("statusList", statusList).setParameter("type", type)
                    .setFirstResult(offset).setMaxResults(limit).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusByPageInGroup] exception" + ex
                    .toString());
            session.close();
            return null;
        }
        session.close();
        return list;
    }

    /**
     * Counts the rows that getStatusByPageInGroup with a status list can page through. Blank
     * groupname or type, a null statusList and a failed query all give -1. A group with no
     * matching rows gives 0.
     */
    @Override
    public long getStatusCountByStatusInGroup(String groupname, List<Integer> statusList, String type) {
        long ret = -1;
        if (null == groupname || groupname.equals("")) {
            return -1;
        } else if (null == type || type.equals("")) {
            return -1;
        } else if (statusList == null) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Same filter as getStatusByPageInGroup with a status list, so this total fits that
            // paging: 45 rows at limit 20 make 3 pages, the last one holding 5.
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and d.status in (:statusList) and d.type=(:type) ";
            Query query = session.createQuery(hql);
            query.setParameter("gname", groupname);
            query.setParameterList("statusList", statusList);
            query.setParameter("type", type);
            // Dividing this total by the page limit and rounding up gives the number of pages, as
            // in the 45-row example above.
            ret = (Long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountByStatusInGroup] exception"
                    + ex.toString());
        }

        session.close();

        return ret;
    }

    /**
     * Counts the group's rows of one type with no status filter, the total for the paging overload
     * without a status list. The -1 rules match the other count methods: blank arguments or a
     * failed query.
     */
    @Override
    public long getStatusCountInGroup(String groupname, String type) {
        long ret = -1;
        if (null == groupname || groupname.equals("")) {
            return -1;
        } else if (null == type || type.equals("")) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Same filter as the paging overload without a status list, so it gives the total that
            // paging needs.
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and d.type=(:type)";
            Query query = session.createQuery(hql);
            query.setParameter("gname", groupname);
            query.setParameter("type", type);
            ret = (Long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountInGroup] exception" + ex
                    .toString());
        }

        session.close();

        return ret;
    }

    /**
     * Returns one page of a single device's rows of one type, newest first. Null or empty devid or
     * type and a failed query give null. A page beyond the last row gives an empty list.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusByDevidAndPage(String devid, String type, int currentPage, int limit) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == devid || devid.equals("")) {
            return null;
        } else if (null == type || type.equals("")) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Paging counts from 1 here as well: page 1 with limit 25 gives offset 0 and at most
            // 25 rows.
            int offset = limit * (currentPage - 1);
            // The brackets around the devid placeholder do not change the comparison. The
            // statement still matches one device by equality, unlike the IN filter the group
            // queries use.
            list = session.createQuery("select dus from DeviceDeployFileStatus dus where dus.deviceId=(:devid) and dus.type=:type"
                    + " order by dus.ts desc").setParameter("devid", devid).setParameter("type", type)
                    .setFirstResult(offset).setMaxResults(limit).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusByDevidAndPage] exception" + ex
                    .toString());
            session.close();
            return null;
        }
        session.close();
        return list;
    }

    /**
     * Adds a status filter to the device page query. A null statusList returns null before a
     * session opens. The matching count method is getStatusCountByDevidAndStatus, which takes the
     * same devid, type and statusList.
     */
    @Override
    public List<DeviceDeployFileStatus> getStatusByDevidAndPage(String devid, String type, int currentPage, int limit, List<Integer> statusList) {
        List<DeviceDeployFileStatus> list = new ArrayList<DeviceDeployFileStatus>();
        if (null == devid || devid.equals("")) {
            return null;
        } else if (null == type || type.equals("")) {
            return null;
        } else if (statusList == null) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Paging counts from 1 as well: page 4 with limit 5 skips 15 rows and returns at most
            // 5.
            int offset = limit * (currentPage - 1);
            // The three named parameters can be bound in any order because they are matched by
            // name. Here statusList is bound before type, unlike the order in the statement.
            list = session.createQuery("select dus from DeviceDeployFileStatus dus where dus.deviceId=(:devid) and dus.type=:type "
                    + " and dus.status in (:statusList) order by dus.ts desc").setParameter("devid", devid).setParameterList("statusList", statusList).setParameter("type", type)
                    .setFirstResult(offset).setMaxResults(limit).list();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatus][getStatusByDevidAndPage] exception" + ex
                    .toString());
            session.close();
            return null;
        }
        session.close();
        return list;
    }

    /**
     * Counts the device's rows of one type whose status is in the list. Blank devid or type, a
     * null statusList and a failed query each give -1.
     */
    @Override
    public long getStatusCountByDevidAndStatus(String devid, List<Integer> statusList, String type) {
        long ret = -1;
        if (null == devid || devid.equals("")) {
            return -1;
        } else if (null == type || type.equals("")) {
            return -1;
        } else if (statusList == null) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Total for getStatusByDevidAndPage with a status list. The filter is the same, so the
            // count and the pages agree.
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=(:devid) and d.status in (:statusList) and d.type=(:type) ";
            Query query = session.createQuery(hql);
            query.setParameter("devid", devid);
            query.setParameterList("statusList", statusList);
            query.setParameter("type", type);
            ret = (Long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountByDevidAndStatus] exception"
                    + ex.toString());
        }

        session.close();

        return ret;
    }

    /**
     * Counts all of the device's rows of one type in any status. The result is -1 for blank
     * arguments or a failed query, and 0 when the device has no rows of that type.
     */
    @Override
    public long getStatusCountByDevid(String devid, String type) {
        long ret = -1;
        if (null == devid || devid.equals("")) {
            return -1;
        } else if (null == type || type.equals("")) {
            return -1;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Total for getStatusByDevidAndPage without a status list.
            String hql = "select count(*) from DeviceDeployFileStatus as d where d.deviceId=(:devid) and d.type=(:type)";
            Query query = session.createQuery(hql);
            query.setParameter("devid", devid);
            query.setParameter("type", type);
            // The Long count replaces the -1 sentinel only when the query succeeds. An exception
            // leaves -1 for the caller.
            ret = (Long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[DeviceDeployFileStatusBean][getStatusCountByDevid] exception" + ex
                    .toString());
        }

        session.close();

        return ret;
    }
    
}
