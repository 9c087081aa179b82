/*
 * Persists, updates, deletes and queries User rows through Hibernate. Each method opens its own
 * Session from the shared SessionFactoryUtil instance and closes it before returning. Writes run
 * in one transaction per call, committed on success and rolled back on an exception. Errors are
 * printed to standard output and come back as false, null, -1 or an empty result rather than being
 * thrown. The bean has no fields, so calls need no set order; the full and paged lists sort by ts,
 * newest first, which insertUser sets at insert time.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IUserBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class UserBean implements IUserBean {

	@Override
	public boolean insertUser(User user) {
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		
		// The null check runs only after the session and transaction are open, so this branch has
		// to roll back and close them itself before returning false.
		if (null == user)
		{
			tx.rollback();
			session.close();
			return false;
		}
		
		try
		{
			
			Date dt = new Date();
			// ts becomes the current time in milliseconds since the epoch on every insert,
			// overwriting whatever the caller set; the list and page queries order by it.
			user.setTs(dt.getTime());
			session.save(user);
			tx.commit();
			session.close();
			
			return true;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			System.out.printf("===========================\n");
			e.printStackTrace();
			if (tx != null) tx.rollback();
			session.close();
			return false;
		}
	}	

	@Override
	public boolean deleteUserByUserName(String name) {
		boolean nRet = false;
		
		// A null or empty name returns false without opening a session.
		if  (null == name || name.equals(""))
			return nRet;
		
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		

		int tmpValue ;
		try
		{
			
			  // Every User with this name is deleted, so duplicates all go. The row count is only
			  // printed: a name that matches nothing still commits and returns true.
			  String hql = "delete User as d where d.name=?";
		        Query query = session.createQuery(hql);
		        query.setParameter(0, name);
		        tmpValue=query.executeUpdate();
		        System.out.println("[deleteUserByUserName]Result of query "+String.valueOf(tmpValue));
		   		tx.commit();
					nRet =true;
		}
		catch(Exception ex){
			
			System.out.println("[UserBean] test delete exception"+ex.toString());
				nRet=false;
				 if (tx != null) tx.rollback();
		}
	
		// Reached after both the commit and the rollback path, so the session is closed either
		// way.
		session.close();
	
		return nRet;
	}
	
	@Override
	public boolean deleteUserAndDepend(long uid) {
		boolean nRet = false;
		
		
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		

		int tmpValue ;
		try
		{
			// Rows referencing the user go first (device memberships of its groups, items and
			// statuses of its workorders), the user itself last
			session.createNativeQuery("delete from g_apphub.aimclient_device_group where gid in (select gid from g_apphub.aimdevice_group where uid=?)")
					.setParameter(1, uid).executeUpdate();
			// The native query above binds uid at index 1, while these HQL queries bind it at
			// index 0.
			session.createQuery("delete WorkorderItem as i where i.workorder.wid in (select w.wid from Workorder w where w.user.uid=?)")
					.setParameter(0, uid).executeUpdate();
			session.createQuery("delete WorkorderStatus as s where s.workorder.wid in (select w.wid from Workorder w where w.user.uid=?)")
					.setParameter(0, uid).executeUpdate();
			// Device groups are removed only after the native query has cleared the device
			// memberships that point at them.
			String groupHql = "delete DeviceGroup as dus where dus.user.uid=?";
	        Query groupQuery = session.createQuery(groupHql);
	        groupQuery.setParameter(0, uid);
	        tmpValue=groupQuery.executeUpdate();
	        System.out.println("[deleteUserByUserName][group]Result of query "+String.valueOf(tmpValue));

			
			// Work orders go after their items and statuses, which were deleted through the
			// subqueries above.
			String workorderHql = "delete Workorder as w where w.user.uid=?";
	        Query workorderQuery = session.createQuery(workorderHql);
	        workorderQuery.setParameter(0, uid);
	        tmpValue=workorderQuery.executeUpdate();
	        System.out.println("[deleteUserByUserName][workorder]Result of query "+String.valueOf(tmpValue));
	
	        String solutionAppHql = "delete SolutionApp as s where s.user.uid=?";
	        Query solutionAppQuery = session.createQuery(solutionAppHql);
	        solutionAppQuery.setParameter(0, uid);
	        tmpValue=solutionAppQuery.executeUpdate();
	        System.out.println("[deleteUserByUserName][solutionapp]Result of query "+String.valueOf(tmpValue));

	        
	        
			  // A uid that matches no user still commits every step and returns true.
			  String userHql = "delete User as d where d.uid=?";
		        Query userQuery = session.createQuery(userHql);
		        userQuery.setParameter(0, uid);
		        tmpValue=userQuery.executeUpdate();
		        System.out.println("[deleteUserByUserName]Result of query "+String.valueOf(tmpValue));
		   		// One commit covers all the deletes. If any of them throws, the rollback undoes
		   		// the ones that already ran.
		   		tx.commit();
					nRet =true;
		}
		catch(Exception ex){
			
			System.out.println("[UserBean] test delete exception"+ex.toString());
				nRet=false;
				 if (tx != null) tx.rollback();
		}
	
		session.close();
	
		return nRet;
	}
	

	@Override
	public boolean deleteUserAll() {
		boolean nRet = false;		
		
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		int tmpValue ;
		try
		{
			  // A bulk delete of every User row, with no dependent rows cleared first as
			  // deleteUserAndDepend does; if it throws, it is rolled back and false is returned.
			  String hql = "delete from User";
		        Query query = session.createQuery(hql);
		        tmpValue=query.executeUpdate();
		        System.out.println("[UserBean]Result of query "+String.valueOf(tmpValue));
					tx.commit();
					nRet =true;
		}
		catch(Exception ex){
			System.out.println("[UserBean] test delete exception"+ex.toString());
				nRet=false;
				 if (tx != null) tx.rollback();
		}
	
		session.close();
	
		return nRet;
	}

	@Override
	public boolean updateUser(User user) {
		boolean nRet=false;
		if (user==null) return nRet;
		
        SessionFactory sessionFactory = SessionFactoryUtil
                .getInstance().getSessionFactory();
        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();
        
        try
        {
        	  // Counting first means an unknown uid gives a rollback and false instead of reaching
        	  // session.update.
        	  String hql = "select count(*) from User as d where d.uid=?";
              Query query = session.createQuery(hql).setParameter(0,user.getUid());
              // HQL count(*) comes back as a Long, unboxed by the cast; for example, one matching
              // row gives ret = 1 and takes the update branch.
              long ret  = (long) query.uniqueResult();
              
              
              if (ret>0)
              {
                  // ts is not refreshed here, so the stored value is whatever the passed object
                  // carries.
                  session.update(user);
                    tx.commit();
                    nRet=true;
              }
              else
              {
            	  nRet=false;
            	  tx.rollback();
              }
          
        
    	
        }
        catch(Exception ex){
            
            System.out.println("[UserBean] test delete exception"+ex.toString());
            nRet=false;
             if (tx != null) tx.rollback();
        }
        session.close();
        return nRet;
	}

	@SuppressWarnings("unchecked")
	@Override
	public User[] getUserAll() {
		List<User> list = new ArrayList<User>();
		User[] userArray=null;
			
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
				Session session = sessionFactory.openSession();
		
		try
		{	
			list=session.createQuery("select d from User d order by d.ts desc").list();
			userArray=list.toArray(new User[0]);
		}
		catch(Exception ex)
		{
			// After a failure the list is normally still the empty starting list, so callers get
			// an empty array rather than null.
			userArray=list.toArray(new User[0]);
			System.out.println("[UserBean][getUserAll] exception"+ex.toString());
		}
	
		session.close();
	
		return userArray;
	}

	@SuppressWarnings("unchecked")
	@Override
	public User[] getUserAllByPage(int currentPage, int limit) {
		List<User> list = new ArrayList<User>();
		User[] userArray = null;
		// Pages count from 1. Page 3 with limit 10 gives offset 10 * (3 - 1) = 20, returning rows
		// 21 to 30 of the newest-first order.
		int offset = limit * (currentPage - 1);
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
				Session session = sessionFactory.openSession();
		
		try
		{			
			list=session.createQuery("select d from User d order by d.ts desc").setFirstResult(offset).setMaxResults(limit).list();
			userArray=list.toArray(new User[0]);
		}
		catch(Exception ex)
		{
			// Unlike getUserAll, an exception here leaves userArray null.
			System.out.println("[UserBean][getUserAllByPage] exception"+ex.toString());
		}
		
		session.close();
		
		return userArray;
	}
	
	@Override
	public long getUserCount()
	{
		  // -1 is kept if the count query throws, which lets callers tell a failure from an empty
		  // table (0).
		  long res = -1 ;
		  SessionFactory sessionFactory = SessionFactoryUtil
		                .getInstance().getSessionFactory();
		        Session session = sessionFactory.openSession();
			
			try
			{			
				res=(long)session.createQuery("select count(*) from User d").uniqueResult();			
			}
			catch(Exception ex)
			{
				System.out.println("[UserBean][getUserAllByPage] exception"+ex.toString());
			}
		
		session.close();
		
		return res;
	}

	@Override
	public User getUserByUserName(String name) {
		List<User> list = new ArrayList<User>();
		User user =null;
		
        if  (null == name || ""==name)
            return user;
        
		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
				Session session = sessionFactory.openSession();
		
		try
		{
			// If several users share the name, only the first row is returned, and the query sets
			// no order for which one that is.
			list=session.createQuery("select d from User d where d.name=?").setString(0, name).list();
			if (list.size()>0)
            {
			  user = list.get(0);
			  
			}
		}
		catch(Exception ex)
		{
			System.out.println("[UserBean][getUserAll] exception"+ex.toString());
		}
	
		session.close();
	
		return user;
	}

	@SuppressWarnings("unchecked")
	@Override
	public User[] getUserByPageAndKeywords(String keywords, int currentPage,
			int limit) {     
        List<User> list = new ArrayList<User>();
        User[] userArray = null;
        
        // Null or empty keywords return null without opening a session.
        if (keywords!=null && !keywords.equals(""))
        {
            int offset = limit * (currentPage - 1);
            SessionFactory sessionFactory = SessionFactoryUtil
                    .getInstance().getSessionFactory();
                    Session session = sessionFactory.openSession();
            
            try
            {            
                // The keywords are wrapped in % for a substring match, so "ann" becomes "%ann%"
                // and matches "joanne". Paging works as in getUserAllByPage.
                list = session.createQuery("select d from User d where d.name like :name order by d.ts desc")
                		.setParameter("name", "%" + keywords + "%").setFirstResult(offset).setMaxResults(limit).list();
                userArray=list.toArray(new User[0]);
            }
            catch(Exception ex)
            {
                System.out.println("[UserBean][getUserByPageAndKeywords] exception"+ex.toString());
            }
            session.close();
            return userArray;
        }
        return userArray;
        
    }

	@Override
	public long getUserCountByKeywords(String keywords) {
		// -1 comes back both for null or empty keywords and for a failed count, so it cannot tell
		// them apart.
		long res = -1;
	    if (keywords!=null && !keywords.equals(""))
	    {
	        SessionFactory sessionFactory = SessionFactoryUtil
	                .getInstance().getSessionFactory();
	        Session session = sessionFactory.openSession();
	        
	        try
	        {
	            
	            // Uses the same LIKE pattern as getUserByPageAndKeywords, so the count matches the
	            // rows that method pages through.
	            res= (long)session.createQuery("select count(*) from User d where d.name like :name")
	            		.setParameter("name", "%" + keywords + "%").uniqueResult();    
	        }
	        catch(Exception ex)
	        {
	            System.out.println("[UserBean][getUserCountByKeywords] exception"+ex.toString());
	        }
	        
	        session.close();
	        return res;
	    }
	      
	    return res;
	}

	@Override
	public List<User> getUserByRole(int role) {
		List<User> list = new ArrayList<User>();

		SessionFactory sessionFactory = SessionFactoryUtil
				.getInstance().getSessionFactory();
				Session session = sessionFactory.openSession();
		
		try
		{
			// The results are unsorted; an exception leaves the list as the empty one created
			// above, so the caller never gets null.
			list=session.createQuery("select d from User d where d.role=?").setInteger(0,role).list();
		}
		catch(Exception ex)
		{
			System.out.println("[UserBean][getUserAll] exception"+ex.toString());
		}
	
		session.close();
	
		return list;
	}

}
