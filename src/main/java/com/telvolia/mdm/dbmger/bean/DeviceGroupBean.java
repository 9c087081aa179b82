/*
 * Provides create, read, update and delete operations on DeviceGroup rows through the shared
 * Hibernate SessionFactory from SessionFactoryUtil. Each method opens its own session, runs one
 * HQL query or a save/update, and closes the session before returning. Writes run in a transaction
 * that is committed on success and rolled back on an exception. Failures are printed and turned
 * into false, null or an empty result instead of being thrown, but getting the factory and opening
 * the session happen outside the try blocks, so a null factory still throws to the caller.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.intf.IDeviceGroupBean;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DeviceGroupBean implements IDeviceGroupBean
{

    /**
     * Returns false without touching the database for a null group; save and the flush done by
     * commit both sit inside the try, so a failure from either rolls back and returns false.
     */
    @Override
    public boolean insertDeviceGroup(DeviceGroup group)
    {
        if(null == group)
        {
           return false;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx  = session.beginTransaction();        
        try
        {
            session.save(group);
            tx.commit();
            session.close();
            return true;
        }
        catch(Exception e )
        {
           // beginTransaction ran before the try, so tx is set whenever this block is reached; the
           // check only guards the rollback call.
           if (tx!=null) 
           {
               tx.rollback();
           }
           session.close();
           return false;
        }
    }

    /**
     * Updates only a group whose gid already has a row: the count query runs in the same
     * transaction. A count of 0, as for a group with gid 7 when no row has gid 7, rolls back and
     * returns false instead of issuing the update.
     */
    @Override
    public boolean updateDeviceGroup(DeviceGroup deviceGroup)
    {                    
        boolean nRet = false;
        if(deviceGroup == null)
        {
            return nRet;
        }
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx  = session.beginTransaction();        
        try
        {   
            String hql = "select count(*) from DeviceGroup as g where g.gid=?";
            Query query = session.createQuery(hql).setParameter(0, deviceGroup.getGid());
            // HQL returns count(*) as a Long, so the cast holds and the result is never negative.
            long ret  = (Long)query.uniqueResult();   
            if(ret > 0)
            {
                session.update(deviceGroup);   
                tx.commit(); 
                nRet = true;
            }
            else
            {
                nRet = false;
                tx.rollback();
            }
        }        
        catch(Exception ex)
        {
            System.out.println("[DeviceGroupBean][updateDeviceGroup] test update exception" + ex.toString());
            nRet = false;
           if (tx!=null) 
           {
               tx.rollback();
           }
           session.close();
           return nRet;
        } 
        session.close();
        return nRet;             
    }

    /**
     * A null or empty type returns null without a query, while a query failure returns an empty
     * list, so callers must handle both.
     */
    @Override
     public List<DeviceGroup> getDeviceGroupByType(String type)
    {       
        List<DeviceGroup> list = new ArrayList<DeviceGroup>(); 
        if(null != type && !type.equals("") )
        {
            SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
            Session session = sessionFactory.openSession();                     
            try
            {
                list = session.createQuery("select d from DeviceGroup d where d.type=?")
                   .setString(0, type)
                   .list();
            } 
            catch(Exception ex)
            {
                System.out.println("[DeviceGroupBean][getDeviceGroupByType] exception" + ex.toString());
            }   
            session.close();
            return list;
        }
        else
        {
            return null;
        }              
    }
    
    /**
     * Binds the whole list to the named parameter so the IN clause gets one placeholder per
     * element; types is not checked, and any exception from binding or running the query yields an
     * empty list.
     */
    @Override
     public List<DeviceGroup> getDeviceGroupByTypeList(List<String> types)
    {       
        List<DeviceGroup> list = new ArrayList<DeviceGroup>(); 
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();                     
        try
        {
            list = session.createQuery("select d from DeviceGroup d where d.type in (:types)")
               .setParameterList("types", types)
               .list();
        } 
        catch(Exception ex)
        {
            System.out.println("[getDeviceGroup][getDeviceGroupByTypeList] exception" + ex.toString());
        }   
        session.close();
        return list;        
    }
    
    /**
     * Returns false only for a null or empty name or an exception. The bulk delete runs straight
     * against the table and its row count is only printed, so a name that matches nothing still
     * commits and returns true.
     */
    @Override
    public boolean deleteDeviceGroupByName(String name)
    {
        boolean nRet = false;
        if(null != name && !name.equals(""))
        {
            SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
            Session session = sessionFactory.openSession();
            Transaction tx  = session.beginTransaction();        
            try
            {
                String hql = "delete DeviceGroup as d where d.name=?";
                Query query = session.createQuery(hql);
                query.setParameter(0, name);
                int tmpValue = query.executeUpdate();
                System.out.println("[DeviceGroupBean][deleteDeviceGroupByName]Result of query "+String.valueOf(tmpValue)); 
                tx.commit();
                nRet = true;
            }
            catch(Exception ex)
            {
                System.out.println("[DeviceGroupBean][deleteDeviceGroupByName] test delete exception" + ex.toString());
                nRet = false;

               if (tx!=null) 
               {
                   tx.rollback();
               }
               session.close();
               return nRet;
            } 
            session.close();
            return nRet;            
        }
        else
        {
            return nRet;
        }        
    }
    
    /**
     * Removes every DeviceGroup row in one bulk statement; like the delete by name, it returns
     * true even when the table was already empty.
     */
    @Override
    public boolean deleteDeviceGroupAll() 
    {
        boolean nRet = false;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx  = session.beginTransaction();
        try
        {
            String hql = "delete from DeviceGroup";
            Query query = session.createQuery(hql);
            int tmpValue = query.executeUpdate();
            System.out.println("[DeviceGroupBean][deleteDeviceGroupAll]Result of query "+String.valueOf(tmpValue)); 
            tx.commit();              
            nRet = true;
        }
        catch(Exception ex)
        {
            System.out.println("[DeviceGroupBean][deleteDeviceGroupAll] test delete exception" + ex.toString());
            nRet = false;

           if (tx!=null) 
           {
               tx.rollback();
           }
           session.close();
           return nRet;
        } 
        session.close(); 
        return nRet;   
    }

    /**
     * When the query throws, list is still the empty ArrayList created above, so the result is an
     * empty array rather than null.
     */
    @Override
    public DeviceGroup[] getDeviceGroupAll() 
    {
        List<DeviceGroup> list = new ArrayList<DeviceGroup>(); 
        DeviceGroup[] groupArray = null;
        SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();                        
        try
        {
            list = session.createQuery("select d from DeviceGroup d").list();   
            groupArray = list.toArray(new DeviceGroup[0]);
        }
        catch(Exception ex)
        {
            groupArray = list.toArray(new DeviceGroup[0]);
            System.out.println("[DeviceGroupBean][getDeviceGroupAll] exception" + ex.toString());
        }   
        session.close();
        return groupArray;
    }

    @Override
    public DeviceGroup getDeviceGroupByName(String name) 
    {
        List<DeviceGroup> list = new ArrayList<DeviceGroup>(); 
        DeviceGroup group = null;  
        // A null name skips the query and returns null.
        if(null != name && "" != name)
        {
            SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
            Session session = sessionFactory.openSession();                        
            try
            {
                list = session.createQuery("select d from DeviceGroup d where d.name=?")
                      .setString(0, name)
                      .list(); 
                // When several groups share a name only the first row returned is used; no match
                // leaves group null.
                if(list.size() > 0)
                {
                    group = list.get(0);
                }                
            }
            catch(Exception ex)
            {
                System.out.println("[DeviceGroupBean][getDeviceGroupByName] exception" + ex.toString());
            }   
            session.close();
            return group;  
        }
        return group;        
    }    
        
    /**
     * Loads only gid, name and description as an Object[] row and builds a new DeviceGroup from
     * them, rather than returning an entity loaded by the session.
     */
    @Override
    public DeviceGroup getDeviceGroupFieldsByName(String name) 
    {
        List<Object[]> list = null; 
        DeviceGroup group = null;  
        if(null != name && "" != name)
        {
            SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
            Session session = sessionFactory.openSession();                        
            try
            {
                list = session.createQuery("select d.gid, d.name, d.description from DeviceGroup d where d.name=?")
                      .setString(0, name)
                      .list();
                // With no matching row get(0) throws; the exception is printed and the method
                // returns the still-null group.
                Object[] groupInfo = list.get(0);
                if(groupInfo.length == 0)
                    return null; 
                // gid is converted through its text form, so any numeric type the query returns,
                // such as an Integer 12, becomes the Long 12.
                group = new DeviceGroup(Long.valueOf(String.valueOf(groupInfo[0])), String.valueOf(groupInfo[1]));
                group.setDescription(String.valueOf(groupInfo[2]));
            }
            catch(Exception ex)
            {
                System.out.println("[DeviceGroupBean][getDeviceGroupFieldsByName] exception" + ex.toString());
            }   
            session.close();
            return group;  
        }
        return null;        
    }
}
