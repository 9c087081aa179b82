/*
 * Stores, updates, deletes, looks up and counts WorkorderStatus rows through Hibernate. Each
 * method gets the shared SessionFactory from SessionFactoryUtil, opens its own Session, runs one
 * save, update or HQL statement, and closes the Session before returning, so nothing is held
 * between calls. Writes run in a transaction that is committed on success and rolled back when an
 * exception is caught, while reads use no transaction. Errors are printed to standard output and
 * returned as false, null, an empty array or -1, depending on the return type. Paged reads turn a
 * 1-based page number and a page size into a row offset, and the count methods apply the same
 * filters so callers can size the pages.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IWorkorderStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Keeps no mutable fields, only constant status codes, so every call works only on the Session it
 * opens itself.
 */
public class WorkorderStatusBean implements IWorkorderStatusBean {

    /**
     * These are the codes compared with the status column. getRunningStatus and isDeployDevExist
     * match on UPGRADE_IS_RUNNING.
     */
    private final int UPGRADE_IS_RUNNING = 0;
    private final int UPGRADE_IS_FAIL = 1;
    private final int UPGRADE_IS_SUCCESS = 2;
    private final int UPGRADE_IS_WAITING = 3;
    
    public WorkorderStatusBean(){
        
    }
    /**
     * Stamps ts with the current time in epoch milliseconds, saves the object and commits. It
     * returns false for null input, or after a rollback when save or commit throws. The stamp is
     * written into the caller's own instance, and ts is the column most list queries sort by in
     * descending order, so a fresh insert comes first in getStatus().
     */
    @Override
    public boolean insertStatus(WorkorderStatus stat){
        // Null is rejected before a Session is opened, so nothing needs closing on this path.
        if(null == stat)
        {
            return false;
        }
        
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        
        try {
            Date dt = new Date();            
            stat.setTs(dt.getTime());
            session.save(stat);
            tx.commit();
            // Each branch closes the Session itself because both branches return from inside the
            // try/catch.
            session.close();
            return true;
        }catch(Exception e){
            if (tx != null) {
                tx.rollback();
            }
            session.close();
            return false;
        } 
           
    }
    
    /**
     * Runs a bulk HQL delete on wsid. The row count from executeUpdate is not checked, so a wsid
     * that matches no row still returns true once the commit succeeds.
     */
    @Override
    public boolean deleteStatusByWsid(long wsid) {

        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete WorkorderStatus as dus where dus.wsid=? ";
            Query query = session.createQuery(hql);
            // Hibernate numbers positional parameters from 0, so index 0 binds the single ? in the
            // HQL.
            query.setParameter(0, wsid);
            query.executeUpdate();
            tx.commit();

            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        // Placed after the try/catch so the Session is closed on both the success path and the
        // rollback path.
        session.close();

        return nRet;
    }
    
    /**
     * Removes every status row whose associated workorder has this wid. This clears all devices'
     * rows for one workorder in a single statement.
     */
    @Override
    public boolean deleteStatusByWid(long wid) {

        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete WorkorderStatus as dus where dus.workorder.wid=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid);
            query.executeUpdate();
            tx.commit();

            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][deleteStatusByWdname] delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }
    
    /**
     * Narrows the workorder delete to one device by requiring an exact match on deviceId together
     * with wid.
     */
    @Override
    public boolean deleteStatusByWidAndDevId(long wid, String devId) {

        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete WorkorderStatus as dus where dus.workorder.wid=? and dus.deviceId=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid).setParameter(1, devId);
            query.executeUpdate();
            tx.commit();

            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][deleteStatusByWidAndDevId] delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }
    
    
    /**
     * Deletes the rows in one workorder whose deviceId is in the list. For example, wid 7 and
     * ["a","b"] deletes rows with workorder.wid 7 and deviceId 'a' or 'b', all in one transaction.
     */
    @Override
    public boolean deleteStatusByWidAndDevIdArray(long wid, List<String> devIdList) {

        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // devIdList is expanded into the IN list. The positional ? is bound at index 0 and
            // the named devIDs parameter by name.
            String hql = "delete WorkorderStatus as dus where dus.workorder.wid=? and dus.deviceId in (:devIDs)";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid).setParameterList("devIDs", devIdList);
            query.executeUpdate();
            tx.commit();

            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][deleteStatusByWidAndDevIdArray] delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }
    
    /**
     * Deletes every WorkorderStatus row in one bulk statement. Because it runs in a single
     * transaction, a failure rolls back the whole delete.
     */
    @Override
    public boolean deleteStatusAll() {

        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete WorkorderStatus as dus ";
            Query query = session.createQuery(hql);
            query.executeUpdate();
            tx.commit();

            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][deleteStatusAll] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }

    /**
     * Hibernate's update attaches the given object to this Session and writes its mapped fields
     * when the transaction commits. The object must therefore carry the identifier of a stored
     * row, or update throws and the method returns false. Unlike insertStatus, this method does
     * not touch ts.
     */
    @Override
    public boolean updateStatus(WorkorderStatus stat) {

        if(stat == null)
        {
            return false;
        }
        
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        
        try {
            session.update(stat);
            tx.commit();
            
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();

        return nRet;
    }

    /**
     * Sets tsBegin to the current time on each row that matches device, task, package, version and
     * target. Every matching row is stamped, not just the newest one.
     */
    @Override
    public boolean updateBeginTs(String devID, String taskname, String pkgname, String version, String target) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            Date dt = new Date();
            Long time = dt.getTime();
            
            String hql = "update WorkorderStatus dus set dus.tsBegin=?"
                    + "where dus.deviceId=? and dus.taskname=? and dus.pkgname=? and dus.versionname=? and dus.target=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, time); //tsBegin.
            // The indices follow the order of the ? marks in the HQL: 0 is the value being set,
            // and 1 to 5 are the where terms in the order they are written.
            query.setParameter(1, devID); 
            query.setParameter(2, taskname);
            query.setParameter(3, pkgname);
            query.setParameter(4, version);
            query.setParameter(5, target);            

            int ret = query.executeUpdate();
            if (ret > 0) {
                nRet = true;

            } else {
                nRet = false;
            }

            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][updateBeginTs] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }
    /**
     * Works like the five-key overload but matches only device, task and target. It can therefore
     * stamp rows for any package or version under that task.
     */
    @Override
    public boolean updateBeginTs(String devID, String taskname, String target) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            Date dt = new Date();
            Long time = dt.getTime();
            
            String hql = "update WorkorderStatus dus set dus.tsBegin=?"
                    + "where dus.deviceId=? and dus.taskname=? and  dus.target=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, time); //tsBegin.
            query.setParameter(1, devID); 
            query.setParameter(2, taskname);
            query.setParameter(3, target);            

            int ret = query.executeUpdate();
            if (ret > 0) {
                nRet = true;

            } else {
                nRet = false;
            }

            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][updateBeginTs] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }
    

    /**
     * Returns every status row, newest ts first, as an array.
     */
    @Override
    public WorkorderStatus[] getStatus() {
        // Starting with an empty list rather than null means the catch branch turns it into an
        // empty array, so this method does not return null when the query fails.
        List<WorkorderStatus> list = new ArrayList<>();
        WorkorderStatus[] statusArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from WorkorderStatus dus order by dus.ts desc").list();
            // Passing a zero-length typed array makes toArray allocate a WorkorderStatus[] of
            // exactly the list's size.
            statusArray = list.toArray(new WorkorderStatus[0]);

        } catch (Exception ex) {
            statusArray = list.toArray(new WorkorderStatus[0]);
            System.out.println("[WorkorderStatusAll] exception" + ex.toString());
        }
        session.close();

        return statusArray;
    }

    /**
     * Returns the first row of the ts-descending result, which is the newest if several rows share
     * the wsid. It returns null when nothing matches or the query throws.
     */
    @Override
    public WorkorderStatus getStatusByWsid(long wsid) {
        List<WorkorderStatus> list = new ArrayList<>();
        WorkorderStatus status = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.wsid=? order by dus.ts desc").setParameter(0, wsid).list();
            // An empty result leaves status null instead of calling get(0) on an empty list.
            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByWsid] exception" + ex.toString());
        }
        session.close();

        return status;
    }

    /**
     * Rows for the workorder, newest first. A workorder with no rows gives an empty list, but a
     * failed query gives null, because list starts as null and the catch does not reassign it.
     */
    @Override
    public List<WorkorderStatus> getStatusByWid(long wid) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? order by dus.ts desc").setParameter(0, wid).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByWid] exception" + ex.toString());
        }
        session.close();

        return list;
    }
    
    /**
     * Matches on the associated workorder's name instead of its wid. There is no order by, so row
     * order is whatever the database returns, and the result is null on failure.
     */
    @Override
    public List<WorkorderStatus> getStatusByWdname(String wdname) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.name=?").setParameter(0, wdname).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByWdname] exception" + ex.toString());
        }
        session.close();

        return list;
    }
    
    /**
     * One page of the workorder's rows, newest first. currentPage is 1-based: page 3 with limit 20
     * gives offset 20 * (3 - 1) = 40, which returns rows 41 to 60.
     */
    @Override
    public List<WorkorderStatus> getStatusByWidAndPage(long wid, int currentPage, int limit) {

        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? order by dus.ts desc").setParameter(0, wid).setFirstResult(offset).setMaxResults(limit).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByWid] exception" + ex.toString());
        }
        session.close();

        return list;
    }
    

    /**
     * Same paging, limited to rows whose status code is in statusList. Pair it with
     * getStatusCountByStatusInWd and the same list to get the matching total.
     */
    @Override
    public List<WorkorderStatus> getStatusByWidAndPage(long wid, int currentPage, int limit, List<Integer> statusList) {

        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? and dus.status in (:statusList) order by dus.ts desc")
                    .setParameter(0, wid)
                    .setParameterList("statusList", statusList)
                    .setFirstResult(offset).setMaxResults(limit).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByWid] exception" + ex.toString());
        }
        session.close();

        return list;
    }

    /**
     * One page of a single device's rows within the workorder, newest first. The offset is worked
     * out as in getStatusByWidAndPage.
     */
    @Override
    public List<WorkorderStatus> getStatusByPageInWidAndDevId(long wid, String devId, int currentPage, int limit) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);

            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? and dus.deviceId=? order by dus.ts desc")
                    .setParameter(0, wid)
                    .setParameter(1, devId)
                    .setFirstResult(offset).setMaxResults(limit).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByPageInWidAndDevId] exception" + ex.toString());
        }
        session.close();

        return list;
    }
    
    /**
     * Device-level page that also filters on statusList. Its matching total comes from
     * getStatusCountByStatusAndPageInWidAndDevId.
     */
    @Override
    public List<WorkorderStatus> getStatusByStatusAndPageInWidAndDevId(long wid, String devId, int currentPage, int limit, List<Integer> statusList) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);

            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? and dus.deviceId=? and dus.status in (:statusList) order by dus.ts desc")
                    .setParameter(0, wid)
                    .setParameter(1, devId)
                    .setParameterList("statusList", statusList)
                    .setFirstResult(offset).setMaxResults(limit).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByStatusAndPageInWidAndDevId] exception" + ex.toString());
        }
        session.close();

        return list;
    }

    /**
     * The subquery collects the endpoint of every ClientDevice joined to a device group with this
     * name. The outer query keeps the workorder's status rows whose deviceId equals one of those
     * endpoints, which ties status rows to devices by that endpoint string.
     */
    @Override
    public List<WorkorderStatus> getStatusByPageInWidAndGroup(long wid, String groupname, int currentPage, int limit) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);

            // Positional and named parameters are mixed here: the ? is bound by index 0, and the
            // group name by the name gname.
            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")                   
                    .setParameter(0, wid)
                    .setParameter("gname", groupname)    
                    .setFirstResult(offset).setMaxResults(limit).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByPageInWidAndDevIdArray] exception" + ex.toString());
        }
        session.close();

        return list;
    }
    
    /**
     * Group-level page that is also limited to statusList. Its total comes from
     * getStatusCountByStatusAndPageInWidAndGroup.
     */
    @Override
    public List<WorkorderStatus> getStatusByStatusAndPageInWidAndGroup(long wid, String groupname, int currentPage, int limit, List<Integer> statusList) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);

            list = session.createQuery("select dus from WorkorderStatus dus where dus.workorder.wid=? and dus.status in (:statusList) and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")
                    .setParameter(0, wid)
                    .setParameterList("statusList", statusList)
                    .setParameter("gname", groupname) 
                    .setFirstResult(offset).setMaxResults(limit).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByStatusAndPageInWidAndDevIdArray] exception" + ex.toString());
        }
        session.close();

        return list;
    }

    /**
     * Returns all rows in the running state, with no ordering. Unlike getStatus(), a failure
     * returns null, because statusArray is only assigned on success.
     */
    @Override
    public WorkorderStatus[] getRunningStatus() {
        List<WorkorderStatus> list = new ArrayList<>();
        WorkorderStatus[] statusArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();

        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.status=?").setParameter(0, UPGRADE_IS_RUNNING).list();
            statusArray = list.toArray(new WorkorderStatus[0]);
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getRunningStatus] exception" + ex.toString());
        }
        session.close();

        return statusArray;
    }

    /**
     * Reports whether the device has at least one row in the running state, across any workorder.
     * A null or empty devID returns false before any Session is opened.
     */
    @Override
    public boolean isDeployDevExist(String devID) {
        boolean nRet = false;
        if (null == devID || devID.equals("")) {
            return nRet;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();

        try {
            String hql = "select count(*) from WorkorderStatus as d where d.deviceId=? and d.status=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, devID);
            query.setParameter(1, UPGRADE_IS_RUNNING);

            // For count(*), Hibernate returns a Long, and the cast unboxes it. For example, a
            // count of 2 gives true.
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }

            System.out.println("[[WorkorderStatusBean][isInstallDevExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[[WorkorderStatusBean][isInstallDevExist] exception" + ex.toString());
        }
        session.close();

        return nRet;
    }

    /**
     * True when any row carries this taskname, whatever its device or status. A null or empty name
     * returns false at once.
     */
    @Override
    public boolean isTasknameExist(String taskname) {
        boolean nRet = false;
        if (null == taskname || taskname.equals("")) {
            return nRet;
        }

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();

        try {
            String hql = "select count(*) from WorkorderStatus as d where d.taskname=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, taskname);          

            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }

            System.out.println("[[WorkorderStatusBean][isTasknameExist] " + String.valueOf(ret));

        } catch (Exception ex) {
            System.out.println("[[WorkorderStatusBean][isTasknameExist] exception" + ex.toString());
        }
        session.close();

        return nRet;
    }

    /**
     * Returns the newest row matching all five keys, taken from the head of the ts-descending
     * list. Only devID and taskname are checked for null up front; the result is null when nothing
     * matches or the query throws.
     */
    @Override
    public WorkorderStatus getStatus(String devID, String taskname, String pkgName, String version, String target) {
        List<WorkorderStatus> list = new ArrayList<>();
        WorkorderStatus status = null;
        if (null == devID || null == taskname) {
            return status;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();

        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.deviceId=? and dus.taskname=? and dus.pkgname=? and dus.versionname=? and dus.target=? order by dus.ts desc")
                    .setParameter(0, devID)
                    .setParameter(1, taskname)
                    .setParameter(2, pkgName)
                    .setParameter(3, version)
                    .setParameter(4, target)
                    .list();

            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatus] exception" + ex.toString());
        }
        session.close();

        return status;
    }
    
    /**
     * Three-key form of the lookup above. It ignores package and version, so the newest row for
     * that device, task and target wins.
     */
    @Override
    public WorkorderStatus getStatus(String devID, String taskname, String target) {
        List<WorkorderStatus> list = new ArrayList<>();
        WorkorderStatus status = null;
        if (null == devID || null == taskname) {
            return status;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();

        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.deviceId=? and dus.taskname=? and dus.target=? order by dus.ts desc")
                    .setParameter(0, devID)
                    .setParameter(1, taskname)
                    .setParameter(2, target)
                    .list();

            if (list.size() > 0) {
                status = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatus] exception" + ex.toString());
        }
        session.close();

        return status;
    }
    
    /**
     * Counts the workorder's rows whose status is in statusList. Starting at -1 lets a failed
     * query be told apart from a real count of 0. For example, a count of 45 with limit 20 spans
     * pages 1 to 3 of the matching paged read.
     */
    @Override
    public long getStatusCountByStatusInWd(long wid, List<Integer> statusList){
        long ret = -1;

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderStatus as d where d.workorder.wid=? and d.status in (:statusList)";
            
            Query query = session.createQuery(hql);
            query.setParameter(0, wid);
            query.setParameterList("statusList", statusList);
            ret = (long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][getStatusCountByStatusInWD] exception" + ex.toString());
        }
        session.close();

        return ret;
    
    }
    
    /**
     * Total rows for the workorder with no status filter. This is the total for
     * getStatusByWidAndPage, and the result is -1 on failure.
     */
    @Override
    public long getStatusCountInWd(long wid) {
        long ret = -1;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderStatus as d where d.workorder.wid=? ";
            
            Query query = session.createQuery(hql);
            query.setParameter(0, wid);

            ret = (long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][getStatusCountInWd] exception" + ex.toString());
        }
        session.close();

        return ret;
    }
    
    
    /**
     * Counts all of the workorder's rows for one device, without any offset or limit. It uses the
     * same filter as getStatusByPageInWidAndDevId, so it gives that method's total.
     */
    @Override
    public long getStatusCountByPageInWidAndDevId(long wid, String devId) {

        long ret = -1;

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderStatus as d where d.workorder.wid=? and d.deviceId=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid).setParameter(1, devId);

            ret = (long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][getStatusCountByPageInWidAndDevId] exception" + ex.toString());
        }
        session.close();

        return ret;
    }

    /**
     * Count for the device-and-status page filter, or -1 on failure.
     */
    @Override
    public long getStatusCountByStatusAndPageInWidAndDevId(long wid, String devId, List<Integer> statusList) {

        long ret = -1;

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderStatus as d where d.workorder.wid=? and d.deviceId=? and d.status in (:statusList) ";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid).setParameter(1, devId).setParameterList("statusList", statusList);

            ret = (long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][getStatusCountByStatusAndPageInWidAndDevId] exception" + ex.toString());
        }
        session.close();

        return ret;
    }

    /**
     * Count for the group page filter. The subquery picks the endpoints of devices in the named
     * group, and the outer query counts the workorder's rows whose deviceId is one of them.
     */
    @Override
    public long getStatusCountByPageInWidAndGroup(long wid, String groupname) {

        long ret = -1;

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderStatus as d where d.workorder.wid=? and d.deviceId in(select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid).setParameter("gname", groupname);

            ret = (long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][getStatusCountByPageInWidAndGroup] exception" + ex.toString());
        }
        session.close();

        return ret;
    }
    

    /**
     * Count for the group page filter combined with statusList, or -1 on failure.
     */
    @Override
    public long getStatusCountByStatusAndPageInWidAndGroup(long wid, String groupname, List<Integer> statusList) {

        long ret = -1;

        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderStatus as d where d.workorder.wid=? and d.status in (:statusList) and d.deviceId in(select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
            Query query = session.createQuery(hql);
            query.setParameter(0, wid).setParameterList("statusList", statusList).setParameter("gname", groupname);

            ret = (long) query.uniqueResult();

        } catch (Exception ex) {
            System.out.println("[WorkorderStatusBean][getStatusCountByStatusAndPageInWidAndGroup] exception" + ex.toString());
        }
        session.close();

        return ret;
    }
    

    /**
     * Rows for one device that have a given status and error code, sorted oldest first (ts
     * ascending), unlike the other lists here. The result is null when the query throws.
     */
    @Override
    public List<WorkorderStatus> getStatusByDevIdAndIsSupOffline(String clientEndpoint, int status, int errorcode) {
        List<WorkorderStatus> list = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from WorkorderStatus dus where dus.deviceId=? and dus.status=? and dus.errorCode=? order by dus.ts asc")
                    .setParameter(0, clientEndpoint)
                    .setParameter(1, status)
                    .setParameter(2, errorcode).list();
        } catch (Exception ex) {
            System.out.println("[WorkorderStatus][getStatusByDevIdAndIsSupOffline] exception" + ex.toString());
        }
        session.close();

        return list;
    }

}
