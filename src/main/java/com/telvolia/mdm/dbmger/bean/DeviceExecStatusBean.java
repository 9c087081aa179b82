/*
 * Stores, updates, deletes and queries per-device task execution records (DeviceExecStatus)
 * through Hibernate, including existence checks, counts and paged listings limited to a named
 * device group. Each method gets the shared SessionFactory from the SessionFactoryUtil singleton,
 * opens its own Session, runs one HQL statement or entity operation and closes the session before
 * returning, so no Hibernate state carries over between calls and no call order is required.
 * Writes run inside a transaction that is committed on success and rolled back when the try block
 * throws; reads run without a transaction. Exceptions caught in a try block are printed to
 * standard output and become return values: false, null, an empty array or -1, depending on the
 * method. Inserts stamp ts, and every listing sorts on ts with the newest record first.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceExecStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Has no mutable fields; each call works only on its own local session and transaction, and the
 * three int fields are fixed status codes.
 */
public class DeviceExecStatusBean implements IDeviceExecStatusBean {

    /**
     * Codes compared against DeviceExecStatus.status: the running-task checks match 0 and
     * isInstallDevExistAndFail matches 1.
     */
    private final int UPGRADE_IS_RUNNING = 0;
    private final int UPGRADE_IS_FAIL = 1;
    private final int UPGRADE_IS_SUCCESS = 2;

    @Override
    public boolean insertStatus(DeviceExecStatus stat) {
        // A null record returns false before any session is opened.
        if (null == stat) {
            return false;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        // Opening the session and beginning the transaction happen before the try, so an exception
        // from either reaches the caller instead of becoming false.
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();

        try {
            Date dt = new Date();
            // ts is set to the current epoch milliseconds just before saving; every listing orders
            // by this field descending, so the record inserted most recently comes first.
            stat.setTs(dt.getTime());
            session.save(stat);
            tx.commit();
            // The session is closed separately on the success and failure paths because each path
            // returns straight away.
            session.close();
            return true;
        } catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            session.close();
            return false;
        }
    }

    //Interface for delete-----------------------------------------------------------------------------------
    @Override
    public boolean deleteStatusByAeid(final long aeid) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // A bulk HQL delete of every record with this aeid; positional ? parameters are bound
            // from index 0, and executeUpdate returns the number of rows removed, which is printed
            // before commit.
            String hql = "delete DeviceExecStatus as dus where dus.aeid=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, aeid);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            // true only means the commit went through; a delete that matched zero rows still
            // returns true.
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        // Reached on both the success and the rollback paths, so the session is closed once either
        // way.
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
            // With no where clause, this removes every DeviceExecStatus row of every type, device
            // and task.
            String hql = "delete DeviceExecStatus as dus ";
            Query query = session.createQuery(hql);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean][deleteStatusAll]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][deleteStatusAll] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean deleteStatusAllByType(final String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Removes all records of one type across all devices and task names.
            String hql = "delete DeviceExecStatus as dus where dus.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean][deleteStatusAllByType]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][deleteStatusAllByType] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean deleteStatusByDevIDAndTaskname(final String devID, final String taskname) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Matches on device id and task name only, so records of every type and target for
            // that pair are removed.
            String hql = "delete DeviceExecStatus as dus where dus.deviceId=? and dus.taskname=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean deleteStatusByDevIDAndTaskname(final String devID, final String taskname, final String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Same pair as the two-argument overload, narrowed further to a single type.
            String hql = "delete DeviceExecStatus as dus where dus.deviceId=? and dus.taskname=? and dus.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            query.setParameter(2, type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean deleteStatusByDevId(String devid, final String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Removes every record of one device within one type, whatever the task name.
            String hql = "delete DeviceExecStatus as dus where dus.deviceId=? and dus.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devid);
            query.setParameter(1, type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean][deleteStatusByDevId]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][deleteStatusByDevId] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean deleteStatusByDevIdArray(final List<String> devArray, final String type) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Named parameters are used because setParameterList expands the Java list into the IN
            // clause; for example ["a","b"] becomes two bound values inside the parentheses.
            String hql = "delete DeviceExecStatus as dus where dus.deviceId in (:devIDs) and dus.type=:type";
            Query query = session.createQuery(hql);
            query.setParameterList("devIDs", devArray);
            query.setParameter("type", type);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceExecStatusBean][deleteStatusByDevIdArray]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][deleteStatusByDevIdArray]test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    //Interface for update-----------------------------------------------------------------------------------
    @Override
    public boolean updateStatus(DeviceExecStatus stat) {
        boolean nRet = false;
        // A null record returns false without touching the database.
        if (stat == null) {
            return nRet;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            Date dt = new Date();
            // Only tsEnd is stamped here; ts keeps its insert-time value, so the record's place in
            // the ts-ordered listings does not change.
            stat.setTsEnd(dt.getTime());
            // session.update writes the state of the given object to the row with the same
            // identifier, so the object must already carry the id of an existing record.
            session.update(stat);
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean updateStatus(final String devID, final String taskname, final int status) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // Sets the status code on every record matching device id and task name, whatever its
            // type or target.
            String hql = "update DeviceExecStatus dus set dus.status=?where dus.deviceId=? and dus.taskname=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, status);
            query.setParameter(1, devID);
            query.setParameter(2, taskname);
            int ret = query.executeUpdate();
            // The row count picks a value here, but nRet is set to true again after the commit, so
            // a successful commit returns true even when no row matched and only an exception
            // yields false.
            if (ret > 0) {
                nRet = true;
            } else {
                nRet = false;
            }
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean updateBeginTs(final String devID, final String taskname) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            Date dt = new Date();
            // tsBegin gets epoch milliseconds from Date.getTime, the same clock used for ts and
            // tsEnd, so all three timestamps compare directly.
            Long time = dt.getTime();
            // Like the status update, this touches every record for the device and task pair, and
            // the result follows the commit rather than the number of rows changed.
            String hql = "update DeviceExecStatus dus set dus.tsBegin=?where dus.deviceId=? and dus.taskname=?";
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
            System.out.println("[DeviceExecStatus][updateBeginTs] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    //interface for select ----------------------------------------------------------------------------------
    @Override
    public DeviceExecStatus[] getStatus() {
        // The list starts empty, so if the query throws before assigning it, the catch turns the
        // empty list into a zero-length array; this overload never returns null.
        List<DeviceExecStatus> list = new ArrayList<>();
        DeviceExecStatus[] statusArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Returns every record of every type, newest ts first, with no paging.
            list = session.createQuery("select dus from DeviceExecStatus dus order by dus.ts desc").list();
            statusArray = list.toArray(new DeviceExecStatus[0]);
        } catch (Exception ex) {
            statusArray = list.toArray(new DeviceExecStatus[0]);
            System.out.println("[DeviceExecStatusAll] exception" + ex.toString());
        }
        session.close();
        return statusArray;
    }

    @Override
    public DeviceExecStatus[] getStatus(final String type) {
        List<DeviceExecStatus> list = new ArrayList<>();
        DeviceExecStatus[] statusArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Same as the no-argument overload but restricted to one type; it also returns an
            // empty array rather than null on failure.
            list = session.createQuery("select dus from DeviceExecStatus dus "
                    + " where dus.type=? order by dus.ts desc").setParameter(0, type).list();
            statusArray = list.toArray(new DeviceExecStatus[0]);
        } catch (Exception ex) {
            statusArray = list.toArray(new DeviceExecStatus[0]);
            System.out.println("[DeviceExecStatus][getDeviceExecStatusByType] exception" + ex.toString());
        }
        session.close();
        return statusArray;
    }

    @Override
    public DeviceExecStatus getStatus(final String devID, final String taskname) {
        List<DeviceExecStatus> list = new ArrayList<>();
        DeviceExecStatus status = null;
        // Either key being null returns null without querying.
        if (null == devID || null == taskname) {
            return status;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceExecStatus dus "
                    + "where dus.deviceId=? and dus.taskname=? order by dus.ts desc")
                    .setParameter(0, devID).setParameter(1, taskname).list();
            // Because rows are ordered by ts descending, index 0 is the most recently inserted
            // record; older records for the same pair are ignored, and null means no match or a
            // caught exception.
            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getStatusByDevIDAndTaskname] exception" + ex.toString());
        }
        session.close();
        return status;
    }

    @Override
    public DeviceExecStatus getStatus(final String devID, final String taskname, final String target) {
        List<DeviceExecStatus> list = new ArrayList<>();
        DeviceExecStatus status = null;
        if ((null == devID) || (null == taskname) || (target == null)) {
            return status;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceExecStatus dus "
                    + "where dus.deviceId=? and dus.taskname=? and dus.target=? order by dus.ts desc")
                    .setParameter(0, devID).setParameter(1, taskname).setParameter(2, target).list();
            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getStatusByDevIDAndTasknameAndTarget] exception" + ex.toString());
        }
        session.close();
        return status;
    }

    @Override
    public List<DeviceExecStatus> getStatusByTaskname(final String taskname) {
        List<DeviceExecStatus> list = new ArrayList<>();

        // Null or empty task names return null, which differs from the empty list returned when
        // the query succeeds but finds no rows.
        if (null == taskname || taskname.equals("")) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceExecStatus dus "
                    + "where dus.taskname=? order by dus.ts desc")
                    .setParameter(0, taskname).list();
            // The session is closed before returning on both paths, and a caught exception also
            // yields null.
            session.close();
            return list;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getDeviceExecStatusById] exception" + ex.toString());
            session.close();
            return null;
        }
    }

    @Override
    public boolean isInstallTaskExist(final String devID, final String taskname) {
        boolean nRet = false;

        // Empty strings are rejected as well as nulls, returning false with no query.
        if ((null == devID) || (devID.equals("")) || (null == taskname) || (taskname.equals(""))) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceExecStatus as d "
                    + "where d.deviceId=? and d.taskname=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            query.setParameter(2, UPGRADE_IS_RUNNING);
            // count(*) comes back as a Long object, and the cast unboxes it into a primitive long.
            long ret = (long) query.uniqueResult();
            // For example a count of 3 gives true and a count of 0 gives false; a caught exception
            // also leaves false, the same answer as no running record.
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceExecStatusBean][isInstallTaskExist] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][isInstallTaskExist] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean isInstallDevExist(final String devID) {
        boolean nRet = false;

        if ((null == devID) || (devID.equals(""))) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceExecStatus as d "
                    + "where d.deviceId=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, UPGRADE_IS_RUNNING);
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceExecStatusBean][isInstallDevExist] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][isInstallDevExist] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean isInstallDevAndTypeExist(final String devID, final String type) {
        boolean nRet = false;

        // Only devID is validated; type goes into the query as given.
        if ((null == devID) || (devID.equals(""))) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceExecStatus as d "
                    + "where d.deviceId=? and d.type=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, type);
            query.setParameter(2, UPGRADE_IS_RUNNING);
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceExecStatusBean][isInstallDevAndTypeExist] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][isInstallDevAndTypeExist] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean isInstallDevExistAndFail(final String devID, final String taskname) {
        boolean nRet = false;

        // Both keys must be non-null and non-empty, otherwise false is returned without a query.
        if ((null == devID) || (devID.equals(""))) {
            return nRet;
        }
        if ((null == taskname) || (taskname.equals(""))) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceExecStatus as d "
                    + "where d.deviceId=? and d.taskname=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, taskname);
            // Matches the failure code 1, so the result is true when this device and task pair has
            // at least one failed record.
            query.setParameter(2, UPGRADE_IS_FAIL);
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceExecStatusBean][isInstallDevExistAndFail] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][isInstallDevExistAndFail] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public List<DeviceExecStatus> getStatusByDevid(final String devid, final String type) {
        List<DeviceExecStatus> list = new ArrayList<>();

        // Any null or empty argument returns null, separate from the empty list returned when
        // nothing matches.
        if ((null == devid) || (devid.equals("")) || (type == null) || (type.equals(""))) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from DeviceExecStatus dus "
                    + "where dus.deviceId=? and dus.type=? order by dus.ts desc")
                    .setParameter(0, devid).setParameter(1, type).list();
            session.close();
            return list;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getStatusByDevid] exception" + ex.toString());
            session.close();
            return null;
        }
    }

    @Override
    public List<DeviceExecStatus> getStatusInDevIDArray(final List<String> devIDArray, final String type) {
        List<DeviceExecStatus> list = new ArrayList<>();

        // A null device list or a null or empty type returns null; the contents of the list are
        // not checked.
        if ((null == devIDArray) || (type == null) || (type.equals(""))) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Same filter as deleteStatusByDevIdArray, read instead of deleted, and sorted newest
            // first.
            list = session.createQuery("select dus from DeviceExecStatus dus where dus.deviceId in (:devIDs) and dus.type=:type order by dus.ts desc")
                    .setParameterList("devIDs", devIDArray).setParameter("type", type).list();
            session.close();
            return list;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getStatusInDevIDArray] exception" + ex.toString());
            session.close();
            return null;
        }
    }

    @Override
    public long getStatusCountByTaskname(final String taskname, final String type) {
        // -1 marks invalid input or a caught exception, so any real count, including 0, is
        // distinguishable from failure.
        long ret = -1;

        if ((null == taskname) || (taskname.equals(""))) {
            return ret;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Counts records sharing a task name within one type; type is not validated and is
            // bound as given.
            String hql = "select count(*) from DeviceExecStatus as d where d.taskname=? and d.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, type);
            ret = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][getStatusCountByTaskname] exception" + ex.toString());
        }
        session.close();
        return ret;
    }

    @Override
    public long getStatusCountByTaskname(final String taskname, final int status) {
        long ret = -1;

        if ((null == taskname) || (taskname.equals(""))) {
            return ret;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // For example, passing status 1 counts the failed records for the task, and passing 0
            // counts the running ones.
            String hql = "select count(*) from DeviceExecStatus as d where d.taskname=? and d.status=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, status);
            ret = (long) query.uniqueResult();
        } catch (Exception ex) {
            // The status code is included in the printed message so the failing variant can be
            // told apart in the output.
            System.out.println("[DeviceExecStatusBean][getStatusCountByTaskname] exception" + status + ":" + ex.toString());
        }
        session.close();
        return ret;
    }

    @Override
    public long getStatusCountByTasknameAndType(final String taskname, final int status, final String type) {
        long ret = -1;

        if ((null == taskname) || (taskname.equals(""))) {
            return ret;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Combines both count overloads: task name, status code and type must all match.
            String hql = "select count(*) from DeviceExecStatus as d where d.taskname=? and d.status=? and d.type=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, status);
            query.setParameter(2, type);
            ret = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][getStatusCountByTasknameAndType] exception" + status + ":" + ex.toString());
        }
        session.close();
        return ret;
    }

    @Override
    public boolean isDeployNameExist(final String taskname) {
        boolean nRet = false;

        // Null or empty task names return false, the same answer as a name that is not in use.
        if ((null == taskname) || (taskname.equals(""))) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceExecStatus as d "
                    + "where d.taskname=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceExecStatusBean][isDeployNameExist] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][isDeployNameExist] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean isDeployNameAndTypeExist(final String taskname, final String type) {
        boolean nRet = false;

        if ((null == taskname) || (taskname.equals(""))) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from DeviceExecStatus as d "
                    + "where d.taskname=? and d.type=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);
            query.setParameter(1, type);
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[DeviceExecStatusBean][isDeployNameAndTypeExist] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][isDeployNameAndTypeExist] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public List<DeviceExecStatus> getStatusByPageInGroup(final String groupname, final int currentPage, final int limit, final String type) {
        List<DeviceExecStatus> list = new ArrayList<>();

        // Null or empty group name or type returns null without querying.
        if ((null == groupname) || (groupname.equals("")) || (type == null) || (type.equals(""))) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Pages are numbered from 1: with limit 20, page 1 starts at offset 0 and page 3 at
            // offset 40, giving rows 41 to 60 of the newest-first ordering.
            int offset = limit * (currentPage - 1);
            // The subquery collects the endpoint of every ClientDevice joined to a device group
            // with this name, and records are kept when their deviceId is one of those endpoints;
            // setFirstResult and setMaxResults then select one page.
            list = session.createQuery("select dus from DeviceExecStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type order by dus.ts desc")
                    .setParameter("gname", groupname).setParameter("type", type)
                    .setFirstResult(offset).setMaxResults(limit).list();
            session.close();
            return list;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getStatusByPageInGroup] exception" + ex.toString());
            session.close();
            return null;
        }
    }

    @Override
    public List<DeviceExecStatus> getStatusByPageInGroup(final String groupname, final int currentPage, final int limit, final List<Integer> statusList, final String type) {
        List<DeviceExecStatus> list = new ArrayList<>();

        // Also returns null when statusList is null, on top of the group name and type checks.
        if ((null == groupname) || (groupname.equals("")) || (type == null) || (type.equals("")) || (statusList == null)) {
            return null;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);
            // Same paging as the other overload, with an added IN filter on status codes, for
            // example [0, 1] to list only running and failed records.
            list = session.createQuery("select dus from DeviceExecStatus dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.status in (:statusList) and dus.type=:type order by dus.ts desc")
                    .setParameter("gname", groupname).setParameterList("statusList", statusList).setParameter("type", type)
                    .setFirstResult(offset).setMaxResults(limit).list();
            session.close();
            return list;
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatus][getStatusByPageInGroup] exception" + ex.toString());
            session.close();
            return null;
        }
    }

    @Override
    public long getStatusCountByStatusInGroup(final String groupname, final List<Integer> statusList, final String type) {
        long ret = -1;

        // Invalid input gives -1, matching the sentinel used by the other count methods.
        if ((null == groupname) || (groupname.equals("")) || (type == null) || (type.equals("")) || (statusList == null)) {
            return ret;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Uses the same group, status and type filters as the paged listing, so it gives that
            // listing's total; for example a count of 45 with limit 20 fills pages 1 and 2 and
            // leaves 5 rows for page 3.
            String hql = "select count(*) from DeviceExecStatus as d where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and d.status in (:statusList) and d.type=(:type) ";
            Query query = session.createQuery(hql);
            query.setParameter("gname", groupname);
            query.setParameterList("statusList", statusList);
            query.setParameter("type", type);
            ret = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][getStatusCountByStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return ret;
    }

    @Override
    public long getStatusCountInGroup(final String groupname, final String type) {
        // -1 for missing group name or type or for a caught exception; a group with no matching
        // records gives 0.
        long ret = -1;

        if ((null == groupname) || (groupname.equals("")) || (type == null) || (type.equals(""))) {
            return ret;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {

            // Counts all records of one type for devices whose endpoint belongs to the named
            // group, the total for the paged listing without a status filter.
            String hql = "select count(*) from DeviceExecStatus as d where d.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and d.type=(:type)";
            Query query = session.createQuery(hql);
            query.setParameter("gname", groupname);
            query.setParameter("type", type);
            ret = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[DeviceExecStatusBean][getStatusCountInGroup] exception" + ex.toString());
        }
        session.close();
        return ret;
    }
}
