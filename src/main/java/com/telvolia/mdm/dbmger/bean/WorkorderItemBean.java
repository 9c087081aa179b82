/*
 * Stores, updates, deletes and looks up WorkorderItem rows through Hibernate, keeping no state of
 * its own between calls. Each method that reaches the database takes the shared SessionFactory
 * from SessionFactoryUtil and closes its session before returning. Write and delete methods run
 * inside a transaction and report the outcome as a boolean. Any exception is caught, rolled back
 * where a transaction exists, and printed rather than thrown. Lookups are tied to one workorder by
 * going through the item's workorder link, by wid or by name, with positional parameters bound
 * from index 0.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.intf.IWorkorderItemBean;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Data access for WorkorderItem rows. Each call opens its own session. Items returned by the read
 * methods come from a session that is already closed, so reading fields through their lazy
 * workorder link can fail unless it was loaded first.
 */
public class WorkorderItemBean implements IWorkorderItemBean {

    public WorkorderItemBean() {
    }

    @Override
    public boolean insertStatus(WorkorderItem item) {
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        // The session and transaction are opened before this check, so a null item still opens
        // both and must roll back and close them before returning false.
        if (null == item) {
            tx.rollback();
            session.close();
            return false;
        }
        try {
            session.save(item);
            // Commit is the point where the insert is flushed, so a constraint failure usually
            // surfaces here and lands in the catch, not at save.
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

    @Override
    public boolean insertStatus(List<WorkorderItem> items) {
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        if (null == items) {
            tx.rollback();
            session.close();
            return false;
        }
        try {
            // all items are saved in one transaction
            for (WorkorderItem item : items) {
                session.save(item);
            }
            // If any item fails to save, the whole batch rolls back and none of it is kept. An
            // empty list commits nothing and still returns true.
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

    @Override
    public boolean deleteStatusByWiid(long wiid) {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // wiid is the primary key, so at most one row is removed. The positional "?" is bound
            // at index 0 below.
            String hql = "delete WorkorderItem as dus where dus.wiid=? ";
            Query query = session.createQuery(hql);
            query.setParameter(0, wiid);
            // tmpValue is the number of rows removed, 0 or 1 here. The method returns true even
            // when it is 0, so true does not prove that a row existed.
            int tmpValue = query.executeUpdate();
            System.out.println("[WorkorderItemBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderItemBean] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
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
            String hql = "delete WorkorderItem as dus ";
            Query query = session.createQuery(hql);
            // Removes every WorkorderItem row in one bulk statement. It returns true with a count
            // of 0 when the table is already empty.
            int tmpValue = query.executeUpdate();
            System.out.println("[WorkorderItemBean][deleteStatusAll]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderItemBean][deleteStatusAll] test delete exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean updateStatus(WorkorderItem item) {
        boolean nRet = false;
        // A null item returns false before any session is opened.
        if (item == null) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // update attaches the item, usually one read earlier from a closed session, to this
            // new session. The commit then writes its state to the row with the same id.
            session.update(item);
            tx.commit();
            nRet = true;
        } catch (Exception ex) {
            System.out.println("[WorkorderItemBean] test update exception" + ex.toString());
            nRet = false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    @Override
    public WorkorderItem[] getStatus() {
        List<WorkorderItem> list = new ArrayList<>();
        WorkorderItem[] itemArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select dus from WorkorderItem dus").list();
            // The result is never null. If the query throws, the catch converts the still-empty
            // starting list, so callers get an empty array.
            itemArray = list.toArray(new WorkorderItem[0]);
        } catch (Exception ex) {
            itemArray = list.toArray(new WorkorderItem[0]);
            System.out.println("[WorkorderItemAll] exception" + ex.toString());
        }
        session.close();
        return itemArray;
    }

    @Override
    public List<WorkorderItem> getStatusByWdname(String wdname) {
        List<WorkorderItem> list = new ArrayList<>();
        WorkorderItem item = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Matches on the name of the linked workorder and returns every match, not only the
            // first. If the query fails, the empty starting list is returned.
            list = session.createQuery("select dus from WorkorderItem dus where dus.workorder.name=?").setParameter(0, wdname).list();
            if (list.size() > 0) {
                item = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[getStatusByWdname] exception" + ex.toString());
        }
        session.close();
        return list;
    }

    @Override
    public WorkorderItem getStatus(String target, long wid) {
        List<WorkorderItem> list = new ArrayList<>();
        WorkorderItem item = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // Target is bound first and wid second, in the order they appear in the HQL. Without
            // an order by, the first of several matches is not fixed.
            list = session.createQuery("select dus from WorkorderItem dus where dus.target=? and dus.workorder.wid=?").setParameter(0, target).setParameter(1, wid).list();
            if (list.size() > 0) {
                item = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[WorkorderItemByTargetAndWid] exception" + ex.toString());
        }
        session.close();
        // Null means either no match or a failed query, because the exception is only printed.
        return item;
    }

    @Override
    public WorkorderItem getStatus(String pkgname, String target, long wid) {
        List<WorkorderItem> list = new ArrayList<>();
        WorkorderItem item = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            // The binding order follows the HQL, not the method signature: target goes to index 0
            // and pkgname to index 1, although pkgname is the first parameter.
            list = session.createQuery("select dus from WorkorderItem dus where dus.target=? and dus.pkgname=? and dus.workorder.wid=?")
                    .setParameter(0, target).setParameter(1, pkgname).setParameter(2, wid).list();
            if (list.size() > 0) {
                item = list.get(0);
            }
        } catch (Exception ex) {
            System.out.println("[WorkorderItemByTargetAndWid] exception" + ex.toString());
        }
        session.close();
        return item;
    }

    @Override
    public boolean isFilenameExistInWd(String filename, String target, long wid) {
        boolean nRet = false;
        // A null or empty filename or target returns false without touching the database.
        if (null == filename || filename.equals("") || null == target || target.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderItem as d where d.filename=? and d.target=? and d.workorder.wid=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, filename);
            query.setParameter(1, target);
            query.setParameter(2, wid);
            // Hibernate returns count(*) as a Long, which is unboxed here.
            long ret = (long) query.uniqueResult();
            // Any positive count is true. For example, two rows with the same filename, target and
            // wid give a count of 2 and return true.
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[WorkorderItemBean][isFilenameExistAndFail] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[WorkorderItemBean][isFilenameExistAndFail] exception" + ex.toString());
        }
        session.close();
        // False covers both no match and a query failure, so callers cannot tell the two apart.
        return nRet;
    }

    @Override
    public boolean isTargetExistInWd(String target, long wid) {
        boolean nRet = false;
        // An empty or null target never matches and skips the query. The wid value itself is not
        // checked.
        if (null == target || target.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderItem as d where d.target=? and d.workorder.wid=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, target);
            query.setParameter(1, wid);
            // Counts items whose target matches within the workorder with this wid. A count of 0
            // leaves nRet false.
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[WorkorderItemBean][isResourceExistAndFail] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[WorkorderItemBean][isResourceExistAndFail] exception" + ex.toString());
        }
        session.close();
        return nRet;
    }

    @Override
    public boolean isPkgnameExistInWd(String pkgname, String target, long wid) {
        boolean nRet = false;
        // Both pkgname and target must be non-empty, so a pkgname-only check is not possible
        // through this method.
        if (null == pkgname || pkgname.equals("") || null == target || target.equals("")) {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from WorkorderItem as d where d.pkgname=? and d.target=?and d.workorder.wid=?";
            Query query = session.createQuery(hql);
            // The indices follow the HQL order: pkgname at 0, target at 1 and wid at 2.
            query.setParameter(0, pkgname);
            query.setParameter(1, target);
            query.setParameter(2, wid);
            long ret = (long) query.uniqueResult();
            if (ret > 0) {
                nRet = true;
            }
            System.out.println("[WorkorderItemBean][isPkgnameExistAndFail] " + String.valueOf(ret));
        } catch (Exception ex) {
            System.out.println("[WorkorderItemBean][isPkgnameExistAndFail] exception" + ex.toString());
        }
        session.close();
        // As with the other exists checks, an exception during the count is printed and the method
        // returns false.
        return nRet;
    }
}
