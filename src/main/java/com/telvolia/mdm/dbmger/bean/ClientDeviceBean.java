/*
 * Stores, changes, removes and queries ClientDevice records through Hibernate, giving a
 * device-management layer lookups by endpoint, registration id or name, online and status counts,
 * and paged listings filtered by group, operating system, online flag and hardware or software
 * status codes. Every method that reaches the database opens a new session from the factory held
 * by SessionFactoryUtil and closes it before it returns, so no entity or session state carries
 * from one call to the next. The write methods and a few lookups wrap their statement in a
 * transaction that is committed or rolled back; most read methods run without one. Most failures
 * are caught and printed, and callers get false, 0, null, an empty array or an empty list instead
 * of an exception. Group filters join through the deviceGroups collection and match either the
 * group name or its gid, and each paged listing has a count method with the same filter.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ClientDeviceBean implements IClientDeviceBean {

    /**
     * Persists a new device in its own session and transaction. A null device returns false before
     * any session is opened. The success path commits, then closes the session inside the try; the
     * catch closes it again on its own path. Any exception from save or commit, such as a
     * constraint violation, is printed, the transaction is rolled back, and the caller sees false.
     */
    @Override
    public boolean insertClientDevice(ClientDevice dev) {
        if(null== dev) return false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try{
            // session.save only schedules the insert. The row is written no later than the flush
            // that commit performs, so database errors can surface at commit rather than here.
            session.save(dev);
            tx.commit();
            session.close();
            return true;
        }catch(Exception e){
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
     * Reports whether at least one device with this endpoint has its online flag set. A null or
     * empty endpoint returns false without touching the database. The device is counted rather
     * than loaded, so two online rows sharing an endpoint give a count of 2 and still return true.
     * A failed query also yields false, so false can mean either offline or not checked.
     */
    @Override
    public boolean isOnlineClientDeviceByEp(String endpoint) {
        boolean nRet = false;
        if(endpoint==null || endpoint.equals("")) return nRet;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "select count(*) from ClientDevice as d where d.endpoint=? and d.isOnline=?";
            Query query = session.createQuery(hql).setParameter(0, endpoint).setParameter(1, true);//IS_ONLINE
            // An HQL count(*) comes back as a Long, and this cast unboxes it. A null result would
            // throw, and the catch would turn that into false.
            long ret = (long) query.uniqueResult();
            if(ret > 0) nRet = true;
            tx.commit();
        } catch (Exception ex) {
            nRet = false;
            System.out.println("[ClientDeviceBean] test delete exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        // The session is closed after the try/catch, so both the success path and the failure path
        // release it before the result is returned.
        session.close();
        return nRet;
    }

    /**
     * Uses the same count-based check as isOnlineClientDeviceByEp but ignores the online flag, so
     * an offline device with this endpoint still gives true. Null or empty input and any query
     * error give false.
     */
    @Override
    public boolean isExistClientDeviceByEp(String endpoint) {
        boolean nRet = false;
        if(endpoint==null || endpoint.equals("")) return nRet;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "select count(*) from ClientDevice as d where d.endpoint=?";
            Query query = session.createQuery(hql).setParameter(0, endpoint);
            long ret = (long) query.uniqueResult();
            if(ret > 0) nRet = true;
            tx.commit();
        } catch (Exception ex) {
            nRet = false;
            System.out.println("[ClientDeviceBean][isExistClientDeviceByEp] exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Sets the online flag on every device with this endpoint through one bulk HQL update, without
     * loading the entities. It returns true only when executeUpdate reports at least one changed
     * row. An unknown endpoint still commits an empty transaction and returns false.
     */
    @Override
    public boolean setOnlineClientDeviceByEp(String endpoint) {
        boolean nRet = false;
        if(endpoint==null || endpoint.equals("")) return nRet;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "update ClientDevice d set d.isOnline=? where d.endpoint=?";
            Query query = session.createQuery(hql).setParameter(0, true).setParameter(1, endpoint);
            // executeUpdate works on the database directly and bypasses any session cache.
            // ClientDevice objects already loaded by another session keep their old isOnline value
            // until they are read again.
            int ret = query.executeUpdate();
            tx.commit();
            if(ret > 0) nRet = true;
        } catch (Exception ex) {
            nRet = false;
            System.out.println("[ClientDeviceBean][setOnlineClientDeviceByEp] exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Deletes every device with this endpoint in one bulk statement. Unlike
     * setOnlineClientDeviceByEp, the result ignores the row count: deleting zero rows still
     * commits and returns true. True therefore means the statement ran, not that a device existed.
     * The count is only printed.
     */
    @Override
    public boolean deleteClientDeviceByEp(String endpoint) {
        boolean nRet = false;
        if(null == endpoint || endpoint.equals("") ) return nRet;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            // A bulk HQL delete issues the statement directly and does not load the entities
            // first, so cascade settings on the entity mapping are not applied to the rows it
            // removes.
            String hql = "delete ClientDevice as d where d.endpoint=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, endpoint);
            int tmpValue = query.executeUpdate();
            System.out.println("[ClientDeviceBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet=true;
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean] test delete exception" + ex.toString());
            nRet= false;
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Works like deleteClientDeviceByEp but matches on registrationId. It returns true whenever
     * the delete commits, even when no device had that id, and false only for null or empty input
     * or after a rollback.
     */
    @Override
    public boolean deleteClientDeviceByReqID(String registrationId) {
        boolean nRet = false;
        if(null == registrationId || registrationId.equals("") ) return nRet;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete ClientDevice as d where d.registrationId=?";
            Query query = session.createQuery(hql);
            query.setParameter(0, registrationId);//USE REG_ID
            int tmpValue = query.executeUpdate();
            System.out.println("[ClientDeviceBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet=true;
        } catch (Exception ex) {
            nRet= false;
            System.out.println("[ClientDeviceBean] test delete exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Removes every ClientDevice row in a single bulk statement with no filter. It returns true
     * once the delete commits, whatever the number of rows, and false after a failure and
     * rollback.
     */
    @Override
    public boolean deleteClientDeviceAll() {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "delete from ClientDevice";
            Query query = session.createQuery(hql);
            int tmpValue = query.executeUpdate();
            System.out.println("[ClientDeviceBean]Result of query " + String.valueOf(tmpValue));
            tx.commit();
            nRet=true;
        } catch (Exception ex) {
            nRet= false;
            System.out.println("[ClientDeviceBean] test delete exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Updates an existing device but never inserts one. It first counts rows whose cdid equals
     * dev's cdid, and only when one exists passes dev to session.update. For example, a dev with
     * cdid 42 and no row 42 gives a count of 0, the transaction is rolled back, and false is
     * returned. A null dev returns false before any session opens.
     */
    @Override
    public boolean updateClientDevice(ClientDevice dev) {
        boolean nRet = false;
        if(null == dev) return nRet;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "select count(*) from ClientDevice as d where d.cdid=?";
            Query query = session.createQuery(hql).setParameter(0, dev.getCdid());//CDID
            long ret = (long) query.uniqueResult();
            if(ret > 0){
                // session.update attaches the passed object to this new session. The UPDATE is
                // written at commit, which writes every mapped field of dev, so the caller must
                // supply a fully populated object, not only the changed fields.
                session.update(dev);
                tx.commit();
                nRet=true;
            }
            else {
                nRet = false;
                tx.rollback();
            }
        } catch (Exception ex) {
            nRet= false;
            System.out.println("[ClientDeviceBean] test delete exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return nRet;
    }

    /**
     * Returns the groups of the devices whose endpoint matches, by selecting the deviceGroups
     * collection path, which Hibernate resolves into a join with one result row per group
     * membership. A matching device with no groups gives an empty list. A null or empty endpoint,
     * or any failure, gives null, since list is only assigned on success.
     */
    @Override
    public List<DeviceGroup> getGroupsByEndpoint(String endpoint) {
        List<DeviceGroup> list = null;
        if(null == endpoint || endpoint.equals("") ) return null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        try {
            String hql = "select d.deviceGroups from ClientDevice as d where d.endpoint=?";
            Query query = session.createQuery(hql).setParameter(0, endpoint);
            // The DeviceGroup entities are read while the session is open. Any lazy associations
            // they hold cannot be loaded once the session is closed below.
            list = (List<DeviceGroup>) query.list();
            tx.commit();
        } catch (Exception ex) {
            System.out.println("[getGnameByEndpoint] test delete exception" + ex.toString());
            if (tx != null) {
                tx.rollback();
            }
        }
        session.close();
        return list;
    }

    /**
     * Loads every device, newest registrationDate first, in a session without a transaction. On
     * failure, list is still the empty ArrayList created above, so the caller gets a zero-length
     * array rather than null.
     */
    @Override
    public ClientDevice[] getClientDeviceAll() {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d order by d.registrationDate desc").list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            // list is only reassigned when the query succeeds, so on this path it normally holds
            // the initial empty list, and toArray gives a zero-length array.
            devArray = list.toArray(new ClientDevice[0]);
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }
    
    /**
     * Runs a projection query: each Object[] holds endpoint, devName and isOnline at indexes 0, 1
     * and 2, in the order of the select clause. No ordering is requested. A failure returns the
     * empty list created at the start.
     */
    @Override
    public List<Object[]> getClientDeviceFieldAll() {
        List<Object[]> list = new ArrayList();
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d.endpoint, d.devName, d.isOnline from ClientDevice d ").list();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceFieldAll] exception" + ex.toString());
        }
        session.close();
        return list;
    }
    
    /**
     * Like getClientDeviceFieldAll, but limited to devices joined to a group with this name, and
     * it adds os at index 3. Because of the join, a device in two groups that share the name
     * appears twice. A failure returns an empty list.
     */
    @Override
    public List<Object[]> getClientDeviceFieldAllByGroup(String groupname) {
        List<Object[]> list = new ArrayList();
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d.endpoint, d.devName, d.isOnline, d.os from ClientDevice d "+
                    "JOIN d.deviceGroups g where g.name=?").setParameter(0, groupname).list();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceFieldAllByGroup] exception" + ex.toString());
        }
        session.close();
        return list;
    }
    
    /**
     * Narrows getClientDeviceFieldAllByGroup further with an exact os match. Each row has the same
     * four-element layout of endpoint, devName, isOnline and os. A failure returns an empty list.
     */
    @Override
    public List<Object[]> getClientDeviceFieldAllByGroupAndOs(String gname,String os) {
        List<Object[]> list = new ArrayList();
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d.endpoint, d.devName, d.isOnline, d.os from ClientDevice d "+
                    "JOIN d.deviceGroups g where g.name=? and d.os=?").setParameter(0, gname).setParameter(1, os).list();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceFieldAllByGroupAndOs] exception" + ex.toString());
        }
        session.close();
        return list;
    }

    /**
     * Lists only devices whose online flag is true, newest registration first. setBoolean binds
     * parameter 0 as a boolean. Like getClientDeviceAll, a failure returns a zero-length array
     * rather than null.
     */
    @Override
    public ClientDevice[] getClientDeviceAliveAll() {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d where d.isOnline=? order by d.registrationDate desc").setBoolean(0, true).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            devArray = list.toArray(new ClientDevice[0]);
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Lists the online devices that belong to the named group, newest registration first. A null
     * gname returns null, not an empty array, before any session is opened. A query failure
     * returns a zero-length array built from the initial empty list.
     */
    @Override
    public ClientDevice[] getClientDeviceAliveAllByGroup(String gname) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        if(null==gname || ""==gname) return devArray;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where d.isOnline=? and g.name=? order by d.registrationDate desc")
                    .setBoolean(0, true).setParameter(1, gname).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            devArray = list.toArray(new ClientDevice[0]);
            System.out.println("[ClientDeviceBean][getClientDeviceAliveAllByGroup] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }
    
    /**
     * Adds an exact os match to getClientDeviceAliveAllByGroup. A null gname returns null without
     * a session, and a failure returns a zero-length array.
     */
    @Override
    public ClientDevice[] getClientDeviceAliveAllByGroupAndOs(String gname,String os) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        if(null==gname || ""==gname) return devArray;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where d.isOnline=? and g.name=? and d.os=? order by d.registrationDate desc")
                    .setBoolean(0, true).setParameter(1, gname).setParameter(2, os).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            devArray = list.toArray(new ClientDevice[0]);
            System.out.println("[ClientDeviceBean][getClientDeviceAliveAllByGroupAndOs] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts online devices joined to a group with this name. There is no input check. Errors
     * print a stack trace and leave the count at 0, so 0 can mean no devices or a failed query.
     * Because the count runs over the join, a device in two groups with the same name is counted
     * twice.
     */
    @Override
    public long getClientDeviceAliveAllCountByGroup(String gname) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice d JOIN d.deviceGroups g where d.isOnline=? and g.name=?";
            Query query = session.createQuery(hql).setParameter(0, true).setParameter(1, gname);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Adds a deviceStatus match to getClientDeviceAliveAllCountByGroup. For example, devicestatus
     * 2 counts the online devices in the named group whose deviceStatus is 2. The value is bound
     * as a long, and a failure returns 0.
     */
    @Override
    public long getDeviceStatusCountByGroup(String gname, long devicestatus) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice d JOIN d.deviceGroups g where d.isOnline=? and g.name=? and d.deviceStatus=?";
            Query query = session.createQuery(hql).setParameter(0, true).setParameter(1, gname).setParameter(2, devicestatus);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Lists all devices in the named group, online or not, in no set order. A null gname gives
     * null, a failure gives the initial empty list, and a success gives the query result. Callers
     * must therefore handle both null and empty.
     */
    @Override
    public List<ClientDevice> getClientDeviceAllByGroup(String gname) {
        List<ClientDevice> list = new ArrayList();
        if(null==gname || ""==gname) return null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.name=?")
                    .setParameter(0, gname).list();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceAllByGroup] exception" + ex.toString());
        }
        session.close();
        return list;
    }
    
    /**
     * Counts the same join and name filter as getClientDeviceAllByGroup, ignoring the online flag.
     * A failure prints a stack trace and returns 0.
     */
    @Override
    public long getClientDeviceAllCountByGroup(String gname) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.name=?";
            Query query = session.createQuery(hql).setParameter(0, gname);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        session.close();
        return resCnt;
    }

    /**
     * Looks up a device by endpoint and returns the first element of the result. The query has no
     * order by, so when several rows share an endpoint, which one comes back is not fixed. The
     * result is null for null input, no match or a failure.
     */
    @Override
    public ClientDevice getClientDeviceByEp(String endpoint) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice dev = null;
        if(null==endpoint || ""==endpoint) return dev;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d where d.endpoint=?").setString(0, endpoint).list();
            if(list.size()>0) dev=list.get(0);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception" + ex.toString());
        }
        session.close();
        return dev;
    }

    /**
     * Works the same way as getClientDeviceByEp but matches registrationId. It returns the first
     * row found, or null when the input is null, nothing matches or the query fails.
     */
    @Override
    public ClientDevice getClientDeviceByRegID(String registrationId) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice dev = null;
        if(null==registrationId || ""==registrationId) return dev;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d where d.registrationId=?").setString(0, registrationId).list();
            if(list.size()>0) dev=list.get(0);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception" + ex.toString());
        }
        session.close();
        return dev;
    }
    
    /**
     * Performs an exact, not pattern, match on devName and returns the first row, or null for null
     * input, no match or a failure.
     */
    @Override
    public ClientDevice getClientDeviceByDevname(String devname) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice dev = null;
        if(null==devname || ""==devname) return dev;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d where d.devName=?").setString(0, devname).list();
            if(list.size()>0) dev=list.get(0);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceByDevname] exception" + ex.toString());
        }
        session.close();
        return dev;
    }

    /**
     * Runs a substring search on devName, newest registration first. Null or empty input returns
     * null. A query failure also returns null, because devArray is only set on success. For
     * example, "tab_01" becomes the pattern "%tab\_01%".
     */
    @Override
    public ClientDevice[] getClientDeviceLikeName(String devname) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray=null;
        if(null==devname || devname.equals("")) return devArray;
        // escape '_' so LIKE matches it literally
        devname = devname.replaceAll("_", "\\\\_");
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d where d.devName like ? order by d.registrationDate desc").
                    setString(0, "%"+devname+"%").list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Runs the same substring search as getClientDeviceLikeName, limited to devices joined to the
     * group with this gid, which is bound as a long. Null or empty devname returns null, and so
     * does a failure.
     */
    @Override
    public ClientDevice[] getClientDeviceLikeNameInGroup(long gid, String devname) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray=null;
        if(null==devname || devname.equals("")) return devArray;
        // The replacement string "\\\\_" in source is backslash plus underscore, so each "_" in
        // the name gains one backslash in front of it before the % wildcards are added.
        devname = devname.replaceAll("_", "\\\\_");
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid=? and d.devName like ? "+
                    "order by d.registrationDate desc").setParameter(0, gid).setString(1, "%"+devname+"%").list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Lists the devices whose online flag equals status, newest registration first; false lists
     * the offline devices. Unlike getClientDeviceAliveAll, a failure returns null, because
     * devArray is only assigned on success.
     */
    @Override
    public ClientDevice[] getClientDeviceByStatus(boolean status) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            list = session.createQuery("select d from ClientDevice d where d.isOnline=? order by d.registrationDate desc").setBoolean(0, status).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceByStatus] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Returns a sortable, optionally paged listing. firstRes is a row offset, not a page number.
     * For example, orderBy "registrationDate", orderDir "DESC", firstRes 20 and maxCnt 10 give
     * rows 21 to 30, newest first. Any exception, including a rejected ordering, returns a
     * zero-length array.
     */
    @Override
    public ClientDevice[] getClientDeviceAll(String orderBy, String orderDir, int firstRes, int maxCnt) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try{
            // Null orderBy or orderDir throws here and lands in the catch. The property name keeps
            // its case, since properties such as registrationDate are camel-case; device_id, in
            // any case, is mapped to deviceId.
            orderDir = orderDir.toLowerCase();
            if(orderBy.toLowerCase().equals("device_id")) orderBy = "deviceId";
            // ordering is concatenated into the query, so only plain names and asc/desc are accepted
            if(!orderBy.matches("\\w+") || !orderDir.matches("asc|desc"))
                throw new IllegalArgumentException("invalid order: " + orderBy + " " + orderDir);
            String hql = "select d from ClientDevice d order by d."+orderBy+" "+orderDir;
            Query query = session.createQuery(hql);
            // Paging is applied only when maxCnt is positive. With maxCnt of 0 or less, firstRes
            // is ignored as well and every row is returned.
            if(maxCnt>0){
                query.setFirstResult(firstRes);
                query.setMaxResults(maxCnt);
            }
            list = query.list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            // On a rejected ordering or a null argument, list is still the initial empty
            // ArrayList, so the result is an empty array rather than null.
            devArray = list.toArray(new ClientDevice[0]);
            System.out.println("[ClientDeviceBean][getClientDeviceAll] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }
    
    /**
     * Counts online devices across all groups. The empty catch drops exceptions without printing
     * them, so a failure shows up only as a count of 0.
     */
    @Override
    public long getOnlineClientDeviceCount(){
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.isOnline=?";
            Query query = session.createQuery(hql).setParameter(0, true);
            resCnt = (long) query.uniqueResult();
        } catch (Exception e) {}
        session.close();
        return resCnt;
    }

    /**
     * Returns one page of the devices in group gid, newest registration first. Pages are numbered
     * from 1: offset = limit * (currentPage - 1), so page 3 with limit 20 skips 40 rows and
     * returns rows 41 to 60. A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageInGroup(long gid, int currentPage, int limit) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try{
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid = ? order by d.registrationDate desc").
                    setParameter(0, gid).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageInGroup] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the same join and gid filter as getClientDeviceByPageInGroup, so the two agree
     * on page totals. For example, 45 devices with limit 20 fill pages 1 to 3, the last holding 5.
     * A failure returns 0.
     */
    @Override
    public long getClientDeviceCountInGroup(long gid) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.gid = ?";
            Query query = session.createQuery(hql).setParameter(0, gid);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Returns one page of the devices in group gid whose online flag appears in statusList. [true]
     * gives online devices only, [false] offline only, and [true, false] both. gid is bound by
     * position and the list by the name statusList. A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndStatusInGroup(long gid, int currentPage, int limit, List<Boolean> statusList) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try{
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid = ? and d.isOnline in (:statusList) order by d.registrationDate desc").
                    setParameter(0, gid).setParameterList("statusList", statusList).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndKeywordsInGroup] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the same gid and online-flag filter as getClientDeviceByPageAndStatusInGroup, so
     * it gives the total that page numbers are derived from. A failure returns 0.
     */
    @Override
    public long getClientDeviceCountByStatusInGroup(long gid, List<Boolean> statusList) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.gid = ? and d.isOnline in (:statusList)";
            Query query = session.createQuery(hql).setParameter(0, gid).setParameterList("statusList", statusList);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }

    /**
     * Returns one page of all devices, newest registration first, using the same 1-based offset
     * rule as the group pages. Here the offset is computed inside the try. A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPage(int currentPage, int limit) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try{
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select d from ClientDevice d order by d.registrationDate desc").
                    setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPage] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts every ClientDevice row without a filter. It is the total that goes with
     * getClientDeviceByPage, and a failure returns 0.
     */
    @Override
    public long getClientDeviceCount() {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d";
            Query query = session.createQuery(hql);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCount] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }

    /**
     * Counts the online devices in group gid using named parameters. The filter is the same as
     * getClientDeviceCountByStatusInGroup with a statusList of [true]. A failure returns 0.
     */
    @Override
    public long getOnlineClientDeviceCountInGroup(long gid) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where d.isOnline=:isOnline and g.gid =:gid";
            Query query = session.createQuery(hql).setBoolean("isOnline", true).setParameter("gid", gid);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getOnlineClientDeviceCountInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Counts online devices across all groups whose deviceStatus equals the given value. For
     * example, 3 counts the online devices with deviceStatus 3. Offline devices are never counted,
     * whatever their status. A failure returns 0.
     */
    @Override
    public long getOnlineClientDeviceAbnormalStatusCount(long devicestatus){
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.deviceStatus = ? and d.isOnline = ?" ;
            Query query = session.createQuery(hql).setParameter(0, devicestatus).setParameter(1, true);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceAbnormalCount] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }

    /**
     * Counts all devices, online or not, whose os equals deviceos exactly. A null deviceos
     * compares with NULL, which SQL never treats as true, so the count is 0. A failure also
     * returns 0.
     */
    @Override
    public long getClientDevicesOsCount(String deviceos) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.os = ? " ;
            Query query = session.createQuery(hql).setParameter(0, deviceos);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDevicesOsCount] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Returns one page across all groups, filtered by the online flags in statusList, newest
     * registration first, with offset = limit * (currentPage - 1). A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndStatus(int currentPage, int limit, List<Boolean> statusList) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select d from ClientDevice d where d.isOnline in (:statusList) order by d.registrationDate desc").
                    setParameterList("statusList", statusList).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndStatus] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the same online-flag filter as getClientDeviceByPageAndStatus. It is the total
     * for that listing, and a failure returns 0.
     */
    @Override
    public long getClientDeviceCountByStatus(List<Boolean> statusList) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.isOnline in (:statusList)";
            Query query = session.createQuery(hql).setParameterList("statusList", statusList);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByStatus] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }

    /**
     * Runs a paged substring search on devName. The escaping runs before the try, so a null
     * keywords throws NullPointerException straight to the caller before a session is opened. A
     * query failure, by contrast, returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndKeywords(String keywords, int currentPage, int limit) {
        keywords = keywords.replaceAll("_", "\\\\_");
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try{
            list = session.createQuery("select d from ClientDevice d where d.devName like ? order by d.registrationDate desc").
                    setParameter(0, "%"+keywords+"%").setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndKeywords] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts the pattern that getClientDeviceByPageAndKeywords builds, with the same escaping, so
     * totals match its pages. A null keywords throws before a session is opened.
     */
    @Override
    public long getClientDeviceCountByKeywords(String keywords) {
        keywords = keywords.replaceAll("_", "\\\\_");
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.devName like ?";
            Query query = session.createQuery(hql).setParameter(0, "%"+keywords+"%");
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByKeywords] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }

    /**
     * Runs the keyword page search limited to group gid. The name pattern is bound as parameter 0
     * and gid as parameter 1. Null keywords throws before a session is opened, and a query failure
     * returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndKeywordsInGroup(long gid, String keywords, int currentPage, int limit) {
        keywords = keywords.replaceAll("_", "\\\\_");
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try{
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where d.devName like ? and g.gid = ? order by d.registrationDate desc").
                    setParameter(0, "%"+keywords+"%").setParameter(1, gid).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndKeywordsInGroup] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts the pattern and gid filter of getClientDeviceByPageAndKeywordsInGroup. As in the
     * other keyword methods, null keywords throws before the try.
     */
    @Override
    public long getClientDeviceCountByKeywordsInGroup(long gid, String keywords) {
        long resCnt = 0;
        keywords = keywords.replaceAll("_", "\\\\_");
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where d.devName like ? and g.gid = ?";
            Query query = session.createQuery(hql).setParameter(0, "%"+keywords+"%").setParameter(1, gid);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByKeywordsInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }

    /**
     * Returns the devName of the first device with this endpoint. When nothing matches,
     * list.get(0) throws IndexOutOfBoundsException, which the catch absorbs, so an unknown
     * endpoint and a failed query both return null. A null endpointId returns null without a
     * session.
     */
    @Override
    public String getDevnameByDevId(String endpointId) {
        String devname = null;
        List<String> list = null;
        if(null==endpointId || ""==endpointId)  return devname;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try{
            list = session.createQuery("select d.devName from ClientDevice d where d.endpoint=?").
                    setString(0, endpointId).list();
            devname = list.get(0);
        }catch(Exception ex){
            System.out.println("[DeviceGroupBean][getDevnameByDevId] exception"+ex.toString());
        }
        session.close();
        return devname;
    }
    
    /**
     * Returns one page of the devices in group gid whose os equals the given value exactly, newest
     * registration first, with a 1-based page number. A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndOsInGroup(long gid, String os, int currentPage, int limit) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try{
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid = ? and d.os=? order by d.registrationDate desc").
                    setParameter(0, gid).setParameter(1, os).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndOsInGroup] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the gid and os filter of getClientDeviceByPageAndOsInGroup, giving its page
     * total. A failure returns 0.
     */
    @Override
    public long getClientDeviceCountByOsInGroup(long gid, String os) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.gid = ? and d.os=?";
            Query query = session.createQuery(hql).setParameter(0, gid).setParameter(1, os);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByOsInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Combines the group, online-flag and os filters, binding all parameters by name, so their
     * order in the query text does not matter. It returns one page, newest registration first, or
     * null on failure.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndOsAndStatusInGroup(long gid, String os, List<Boolean> statusList, int currentPage, int limit) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try{
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid =:gid and d.isOnline in (:statusList) and d.os=:os order by d.registrationDate desc").
                    setParameter("gid", gid).setParameterList("statusList", statusList).setParameter("os", os).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndOsAndStatusInGroup] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }
    
    /**
     * Counts with the same three named filters as getClientDeviceByPageAndOsAndStatusInGroup. A
     * failure returns 0.
     */
    @Override
    public long getClientDeviceCountByOsAndStatusInGroup(long gid, String os, List<Boolean> statusList) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.gid =:gid and d.isOnline in (:statusList) and d.os=:os";
            Query query = session.createQuery(hql).setParameter("gid", gid).setParameterList("statusList", statusList).setParameter("os", os);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByOsAndStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Returns one page of devices from every group whose os matches exactly, newest registration
     * first. The offset is computed inside the try, and a failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndOs(String os, int currentPage, int limit) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try{
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select d from ClientDevice d where d.os=? order by d.registrationDate desc").
                    setParameter(0, os).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndOs] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the same exact os filter as getClientDevicesOsCount and gives the total for
     * getClientDeviceByPageAndOs. A failure returns 0.
     */
    @Override
    public long getClientDeviceCountByOs(String os) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.os=?";
            Query query = session.createQuery(hql).setParameter(0, os);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByOs] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Returns one page across all groups, filtered by both the online flags in statusList and an
     * exact os match, with named parameters. A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndOsAndStatus(String os, List<Boolean> statusList, int currentPage, int limit) {
        List<ClientDevice> list=new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try{
            int offset = limit * (currentPage - 1);
            list = session.createQuery("select d from ClientDevice d where d.isOnline in (:statusList) and d.os=:os order by d.registrationDate desc").
                    setParameterList("statusList", statusList).setParameter("os", os).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        }catch(Exception ex){
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndOsAndStatus] exception"+ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the online-flag and os filter of getClientDeviceByPageAndOsAndStatus. A failure
     * returns 0.
     */
    @Override
    public long getClientDeviceCountByOsAndStatus(String os, List<Boolean> statusList) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d where d.isOnline in (:statusList) and d.os=:os ";
            Query query = session.createQuery(hql).setParameterList("statusList", statusList).setParameter("os", os);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByOsAndStatus] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Returns one page of the online devices in group gid whose hardwarestatus code is one of
     * statusList. For example, [1, 2] matches codes 1 or 2. The codes are Long values to match the
     * property. Offline devices are always excluded here, even though statusList holds no online
     * flag. A failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndHardwareStatusInGroup(long gid, int currentPage, int limit, List<Long> statusList) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try {
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid = ? and d.hardwarestatus in (:statusList) and d.isOnline=:isOnline order by d.registrationDate desc").
                    setParameter(0, gid).setParameterList("statusList", statusList).setParameter("isOnline", true).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndHardwareStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the same gid, online and hardwarestatus conditions as
     * getClientDeviceByPageAndHardwareStatusInGroup. Only their order in the WHERE clause differs,
     * which does not change the result. A failure returns 0.
     */
    @Override
    public long getClientDeviceCountByHardwareStatusInGroup(long gid, List<Long> statusList) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.gid = ? and d.isOnline=:isOnline and d.hardwarestatus in (:statusList)";
            Query query = session.createQuery(hql).setParameter(0, gid).setParameter("isOnline", true).setParameterList("statusList", statusList);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountByHardwareStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
    
    /**
     * Mirrors getClientDeviceByPageAndHardwareStatusInGroup, but matches softwarestatus codes. The
     * devices must be online and in group gid, are returned newest registration first, and a
     * failure returns null.
     */
    @Override
    public ClientDevice[] getClientDeviceByPageAndSoftwareStatusInGroup(long gid, int currentPage, int limit, List<Long> statusList) {
        List<ClientDevice> list = new ArrayList();
        ClientDevice[] devArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        int offset = limit * (currentPage - 1);
        try {
            list = session.createQuery("select d from ClientDevice d JOIN d.deviceGroups g where g.gid = ? and d.softwarestatus in (:statusList) and d.isOnline=:isOnline order by d.registrationDate desc").
                    setParameter(0, gid).setParameterList("statusList", statusList).setParameter("isOnline", true).setFirstResult(offset).setMaxResults(limit).list();
            devArray = list.toArray(new ClientDevice[0]);
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceByPageAndSoftwareStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return devArray;
    }

    /**
     * Counts with the conditions of getClientDeviceByPageAndSoftwareStatusInGroup (group gid,
     * online, softwarestatus in statusList) and gives that listing's total. A failure returns 0.
     */
    @Override
    public long getClientDeviceCountBySoftwareStatusInGroup(long gid, List<Long> statusList) {
        long resCnt = 0;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        try {
            String hql = "select count(*) from ClientDevice as d JOIN d.deviceGroups g where g.gid = ? and d.isOnline=:isOnline and d.softwarestatus in (:statusList)";
            Query query = session.createQuery(hql).setParameter(0, gid).setParameter("isOnline", true).setParameterList("statusList", statusList);
            resCnt = (long) query.uniqueResult();
        } catch (Exception ex) {
            System.out.println("[ClientDeviceBean][getClientDeviceCountBySoftwareStatusInGroup] exception" + ex.toString());
        }
        session.close();
        return resCnt;
    }
}
