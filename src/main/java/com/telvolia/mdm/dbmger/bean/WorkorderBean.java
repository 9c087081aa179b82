/*
 * Saves, updates, deletes and reads Workorder rows through Hibernate, opening a new Session from
 * SessionFactoryUtil per call and closing it before returning. Write methods use one transaction
 * per call, committing on success and rolling back on an exception, and report the outcome as a
 * boolean. Deletes remove the WorkorderStatus and WorkorderItem rows of a work order before the
 * work order itself, all inside the same transaction. Reads return the newest rows first by ts; on
 * failure getStatus returns an empty array and getStatusByName returns null.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.intf.IWorkorderBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class WorkorderBean implements IWorkorderBean {

	@Override
	public boolean insertStatus(Workorder workorder) {
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
				Session session = sessionFactory.openSession();
				Transaction tx = session.beginTransaction();
		
		// As in UserBean.insertUser, the session and transaction are already open here, so the
		// null branch rolls them back and closes them itself.
		if (null == workorder)
		{
			tx.rollback();
			session.close();
			return false;
		}
		
		try
		{
			
			Date dt = new Date();
			// ts is set to the current time in milliseconds; getStatus and getStatusByName order
			// by it.
			workorder.setTs(dt.getTime());			
            
			session.save(workorder);
			tx.commit();
			session.close();
			return true;
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
			if (tx != null) tx.rollback();
			session.close();
			return false;
		}
	}

	@Override
	public boolean deleteStatusByWid(long wid) {
        boolean nRet = false;
        

        SessionFactory sessionFactory = SessionFactoryUtil
                .getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
                

        int tmpValue;
        try
        {
              // Child rows first, then the work order itself
              String statusHql = "delete WorkorderStatus as dus where dus.workorder.wid=?";
              Query statusQuery = session.createQuery(statusHql);
              statusQuery.setParameter(0, wid);
              // Counts are only printed: a wid with no rows of any kind still commits and returns
              // true.
              tmpValue=statusQuery.executeUpdate();
              System.out.println("[WorkorderBean][WorkorderStatus]Result of query "+String.valueOf(tmpValue));
              
              
              String itemHql = "delete WorkorderItem as dus where dus.workorder.wid=?";
              Query itemQuery = session.createQuery(itemHql);
              itemQuery.setParameter(0, wid);
              tmpValue=itemQuery.executeUpdate();
              System.out.println("[WorkorderBean][WorkorderItem]Result of query "+String.valueOf(tmpValue));   
              
              
              
              // Deleted last, once nothing in the two child tables refers to it any more.
              String workorderHql = "delete Workorder as dus where dus.wid=?";
              Query workorderQuery = session.createQuery(workorderHql);
              workorderQuery.setParameter(0, wid);
              tmpValue=workorderQuery.executeUpdate();
              System.out.println("[WorkorderBean][Workorder]Result of query "+String.valueOf(tmpValue));
              
              // One commit covers all three deletes, so an exception in any of them rolls back the
              // ones that already ran.
              tx.commit();
                  nRet =true;
        }
        catch(Exception ex){
            
            System.out.println("[WorkorderBean] test delete exception"+ex.toString());
                nRet=false;
                 if (tx != null) tx.rollback();
        }
    
        session.close();
    
        return nRet;
        
	}

	@Override
	public boolean deleteStatusAll() {
        boolean nRet = false;
        
        
        SessionFactory sessionFactory = SessionFactoryUtil
                .getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        int tmpValue ;
        try
        {
              // As in deleteStatusByWid, the status and item rows of the work orders go first.
              session.createQuery("delete WorkorderStatus as dus where dus.workorder is not null").executeUpdate();
              session.createQuery("delete WorkorderItem as dus where dus.workorder is not null").executeUpdate();
              // There is no where clause, so every work order is removed; status and item rows
              // whose workorder is null survive the two deletes above.
              String hql = "delete Workorder as dus ";
                Query query = session.createQuery(hql);
                tmpValue=query.executeUpdate();
                System.out.println("[WorkorderBean][deleteStatusAll]Result of query "+String.valueOf(tmpValue));
                    tx.commit();
                    nRet =true;
        }
        catch(Exception ex){
            System.out.println("[WorkorderBean][deleteStatusAll] test delete exception"+ex.toString());
                nRet=false;
                 if (tx != null) tx.rollback();
        }
    
        session.close();
    
        return nRet;
	}

	@Override
	public boolean updateStatus(Workorder workorder) {
		boolean nRet=false;
		if (workorder==null) return nRet;
		
        SessionFactory sessionFactory = SessionFactoryUtil
                .getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        
        try
        {
                  // Unlike UserBean.updateUser, nothing checks that the row exists first; an
                  // exception from update or commit rolls back and returns false.
                  session.update(workorder);
                    tx.commit();
                    nRet=true;
        }
        catch(Exception ex){
            
            System.out.println("[WorkorderBean] test update exception"+ex.toString());
            nRet=false;
             if (tx != null) tx.rollback();
        }
        session.close();
        return nRet;
	}

	@Override
	public Workorder[] getStatus() {
        List<Workorder> list = new ArrayList<Workorder>();
        Workorder[] workorderArray =null;
         
        SessionFactory sessionFactory = SessionFactoryUtil
                .getInstance().getSessionFactory();
                Session session = sessionFactory.openSession();
            
        try
        {
            // All work orders, newest ts first.
            list=session.createQuery("select dus from Workorder dus order by dus.ts desc").list();
            workorderArray=list.toArray(new Workorder[0]);
        }
        catch(Exception ex)
        {
            // After a failure the list is normally still empty, so the caller gets an empty array,
            // not null.
            workorderArray=list.toArray(new Workorder[0]);
            System.out.println("[WorkorderAll] exception"+ex.toString());
        }

        session.close();    
        return workorderArray;
		
	}

	@Override
	public Workorder getStatusByName(String name) {
	    

		List<Workorder> list = new ArrayList<Workorder>();
		Workorder workorder = null;
		// Only null is refused; an empty name still runs the query.
		if (null == name)
		{
            return workorder;
 		}
        SessionFactory sessionFactory = SessionFactoryUtil
                .getInstance().getSessionFactory();
                Session session = sessionFactory.openSession();
         
        try
            {
                // When several work orders share a name, the descending ts order makes the most
                // recently inserted one the result.
                list=session.createQuery("select dus from Workorder dus where dus.name=? order by dus.ts desc").setParameter(0,name).list();
                if (list.size()>0)
                {
                 workorder = list.get(0);
                }
            }
            catch(Exception ex){
            
            System.out.println("[Workorder][getWorkorderById] exception"+ex.toString());
            }
        session.close();
     return workorder;		
	}

}
