/*
 * Stores, deletes and reads event records through Hibernate, and each call that reaches the
 * database opens its own session from the SessionFactoryUtil factory and closes it before
 * returning. Writes run inside one transaction and return a boolean for whether the commit
 * succeeded. Reads return events newest first by ts. They can be cut into pages and filtered by
 * type, type list, package name, device name text, time window or device group. Most paged list
 * reads have a count method with the same filter, so a caller can fetch one page plus the total.
 * Query failures are caught and printed rather than thrown: lists then come back null, counts as
 * -1 or 0, and writes as false.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.intf.IEventMsgBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Declares no fields, so instances share no state; every method fetches the factory from
 * SessionFactoryUtil and works on a session of its own, and no session or transaction outlives the
 * call that opened it.
 */
public class EventMsgBean implements IEventMsgBean {

	//Save the event, stamped with the current time
	@Override
	public boolean insertEvent(EventMsg eventMsg) {
		// The session and transaction are opened before the null check, so a null event still
		// costs a begin and a rollback before false is returned.
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		if(null == eventMsg) {
			tx.rollback();
			session.close();
			return false;
		}
		try {
			// ts is overwritten with the current time in milliseconds since the epoch, replacing
			// any value the caller set; every time window and every newest-first ordering in the
			// read methods compares against this number.
			Date dt = new Date();
			eventMsg.setTs(dt.getTime());
			session.save(eventMsg);
			// Commit comes before close, and on success the method returns true here, so it never
			// reaches the close and false at the bottom.
			tx.commit();
			session.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// tx cannot be null at this point because beginTransaction ran before the try; the
			// rollback discards the failed save, then the session is closed below and false is
			// returned.
			if(tx != null) tx.rollback();
		}
		session.close();
		return false;
	}

	//Delete the event by its id
	@Override
	public boolean deleteEventByEid(long eid) {
		// nRet starts false and becomes true only after commit, so an exception while building,
		// binding or running the delete leaves it false and triggers a rollback.
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try{
			// executeUpdate deletes straight in the database and its row count is ignored, so an
			// eid that matches nothing still returns true once the commit succeeds.
			String hql = "delete EventMsg as dus " + "where dus.eid=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, eid);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventByEid] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}
		session.close();
		return nRet;
	}

	/**
	 * Bulk-deletes every EventMsg row in one statement and one transaction; true means the commit
	 * succeeded, not that any rows existed.
	 */
	@Override
	public boolean deleteEventAll() {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			String hql = "delete EventMsg as dus";
			Query query = session.createQuery(hql);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventAll] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}
		session.close();
		return nRet;
	}

	/**
	 * Follows the same transaction pattern as deleteEventByEid, with type bound at position 0, and
	 * removes every event of that type at once.
	 */
	@Override
	public boolean deleteEventByType(int type) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			String hql = "delete EventMsg as dus "+ "where dus.type=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, type);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventByType] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}
		session.close();
		return nRet;
	}
	
	@Override
	public boolean deleteEventByTypeList(List<Integer> typeList) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// The named list parameter expands into one placeholder per element, so typeList [1,
			// 4] removes the events whose type is 1 or 4.
			String hql = "delete EventMsg as dus "+ "where dus.type in (:typeList)";
			Query query = session.createQuery(hql);
			query.setParameterList("typeList", typeList);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventByTypeList] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}
		session.close();
		return nRet;
	}

	/**
	 * Unlike the group reads further down, this method does no null or empty check on groupname
	 * before it queries.
	 */
	@Override
	public boolean deleteEventAllInGroup(String groupname) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			// The subquery collects the endpoint of every ClientDevice joined through deviceGroups
			// to a group with this name, and each event whose deviceId is among those endpoints is
			// deleted.
			String hql = "delete EventMsg as dus " + "where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventAllInGroup] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}

		session.close();
		return nRet;
	}
	@Override
	public boolean deleteEventAllInGroupAndType(String groupname, int type) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// Both the group condition and equality on type must hold, so events of other types
			// from the same group's devices stay in place.
			String hql = "delete EventMsg as dus " + "where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=(:type)";
			Query query = session.createQuery(hql);
			query.setParameter("gname", groupname).setParameter("type", type);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventAllInGroupAndType] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}

		session.close();
		return nRet;
	}
	
	@Override
	public boolean deleteEventAllInGroupAndTypeList(String groupname, List<Integer> typeList) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			String hql = "delete EventMsg as dus " + "where dus.type in (:typeList) and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
			Query query = session.createQuery(hql);
			// typeList is bound as an expanded list and gname as a single value; because both are
			// named, the order of the two set calls does not matter.
			query.setParameterList("typeList", typeList).setParameter("gname", groupname);
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventAllInGroupAndTypeList] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}

		session.close();
		return nRet;
	}

	// Get all events, ordered by TS in descending order (newest first)
	@Override
	public List<EventMsg> getEvent() {
		// The empty list is only a placeholder that the query result replaces; that result is
		// itself empty when no events exist, so a caller can tell no rows (empty) from a failure
		// (null).
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Loads every row at once with no page limit, sorted so the largest ts comes first.
			list = session.createQuery("select dus from EventMsg dus order by dus.ts desc").list();
		} catch (Exception ex) {
			System.out.println("[getEvent] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	// Get all events of the given type, newest first
	@Override
	public List<EventMsg> getEventByType(int type) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Positional parameter 0 carries type, so rows of other types are filtered out in the
			// database rather than in memory.
			list = session.createQuery("select dus from EventMsg dus where dus.type=? order by dus.ts desc")
					.setParameter(0, type).list();
		} catch (Exception ex) {
			System.out.println("[getEventByType] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Pages are numbered from 1: setFirstResult skips offset rows and setMaxResults caps the page
	 * at limit rows. With 45 events and limit 20, page 3 gives offset 40 and returns the last 5
	 * events.
	 */
	@Override
	public List<EventMsg> getEventByPage(int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			// Sorting by ts descending before the page is cut means one new insert shifts every
			// later row down by one, so consecutive page requests can repeat a row while events
			// keep arriving.
			list = session.createQuery("select dus from EventMsg dus order by dus.ts desc").setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[getEventByPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Counts every event; this is the total that goes with getEventByPage, e.g. 45 events at limit
	 * 20 make 3 pages.
	 */
	@Override
	public long getEventCount() {
	    // ret starts at -1 and keeps it if the query throws, so a failure cannot be mistaken for
	    // an empty table, which counts 0.
	    long ret = -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus";
	        Query query = session.createQuery(hql);
	        // count(*) comes back from uniqueResult as a boxed Long; the cast unboxes it into ret.
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCount] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Paged the same way as getEventByPage but limited to ts between beginTime and endTime.
	 * between includes both ends, so an event stamped exactly at endTime is returned; both bounds
	 * use the millisecond unit that insertEvent writes.
	 */
	@Override
	public List<EventMsg> getEventByPageFromDate(long beginTime, long endTime, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			list = session.createQuery("select dus from EventMsg dus where dus.ts between :startTime and :endTime order by dus.ts desc")
					.setParameter("startTime", beginTime)
					.setParameter("endTime", endTime)
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();
		} catch (Exception ex) {
			System.out.println("[getEventByPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Counts with the same inclusive time window as getEventByPageFromDate and returns -1 on
	 * failure.
	 */
	@Override
	public long getEventCountFromDate(long beginTime, long endTime) {
	    long ret = -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.ts between :startTime and :endTime";
	        Query query = session.createQuery(hql)
	        		.setParameter("startTime", beginTime)
	        		.setParameter("endTime", endTime);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCount] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Combines the expanded type list with paging: typeList [2, 3], page 2 and limit 10 give
	 * offset 10 and return rows 11 to 20 of the newest events whose type is 2 or 3.
	 */
	@Override
	public List<EventMsg> getEventByTypeListAndPage(List<Integer> typeList, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) order by dus.ts desc")
					.setParameterList("typeList", typeList)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeListAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Total for getEventByTypeListAndPage, using the same type list filter; -1 on failure.
	 */
	@Override
	public long getEventCountByTypeList(List<Integer> typeList) {
	    long ret = -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList)";
	        Query query = session.createQuery(hql)
	        		.setParameterList("typeList", typeList);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountByTypeList] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Type list and inclusive time window are applied together, and only rows passing both take
	 * part in the offset and limit.
	 */
	@Override
	public List<EventMsg> getEventByTypeListAndPageFromDate(long beginTime, long endTime, List<Integer> typeList, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) and dus.ts between :startTime and :endTime order by dus.ts desc")
					.setParameterList("typeList", typeList)
			        .setParameter("startTime", beginTime)
			        .setParameter("endTime", endTime)
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeListAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Count companion of getEventByTypeListAndPageFromDate with the same where clause.
	 */
	@Override
	public long getEventCountByTypeListFromDate(long beginTime, long endTime, List<Integer> typeList) {
	    long ret = -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList) and dus.ts between :startTime and :endTime";
	        Query query = session.createQuery(hql)
	        		.setParameterList("typeList", typeList)
	        		.setParameter("startTime", beginTime)
	        		.setParameter("endTime", endTime);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountByTypeList] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Single-type paging: type binds at position 0, and page 1 with limit 25 returns the 25 newest
	 * events of that type.
	 */
	@Override
	public List<EventMsg> getEventByTypeAndPage(int type, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			list = session.createQuery("select dus from EventMsg dus where dus.type=? order by dus.ts desc")
					.setParameter(0,type)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Counts events of one type, the total behind getEventByTypeAndPage; -1 on failure.
	 */
	@Override
	public long getEventCountByType(int type) {
	    long ret = -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.type=?";
	        Query query = session.createQuery(hql)
                    .setParameter(0, type);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountByType] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	@Override
	public List<EventMsg> getEventInGroupByAllAndPage(String groupname, int type, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		// A null or empty group name returns null before any session is opened, the same value a
		// query failure returns.
		if(null==groupname || groupname.equals(""))
			return null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			// Filters by group membership through the ClientDevice subquery and by one type; the
			// HQL is the same text as in getEventInGroupByTypeAndPage, so both give the same page
			// for the same arguments.
			list = session.createQuery("select dus from EventMsg dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameter("type", type)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventInGroupByAllAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountInGroupByAll(String groupname, int type) {
	    // Counts events of the given type whose deviceId belongs to a device in the named group; a
	    // null or empty name gives -1 without touching the database.
	    long ret = -1;
	    if(groupname==null || groupname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	    	String hql = "select count(*) from EventMsg as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type and dus.type=:type";
	        Query query = session.createQuery(hql);
	        query.setParameter("gname", groupname);
	        query.setParameter("type", type);
	        query.setParameter("type", type);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroupByAll] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	@Override
	public List<EventMsg> getEventInGroupByTypeAndPage(String groupname, int type, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		// Returns null for a null or empty group name before a session is opened; the offset is
		// worked out before the try here.
		if(null==groupname || groupname.equals(""))
			return null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			// Membership is tested with in rather than a join on event rows, so an event from a
			// device that sits in the group appears once in the page, not once per matching group
			// row.
			list = session.createQuery("select dus from EventMsg dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameter("type", type)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventInGroupByTypeAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public List<EventMsg> getEventInGroupByTypeListAndPage(String groupname, List<Integer> typeList, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		if(null==groupname || groupname.equals(""))
			return null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			// The group subquery and the type list must both match: typeList [1, 2] returns the
			// newest events of type 1 or 2 from devices in the named group.
			list = session.createQuery("select dus from EventMsg dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type in (:typeList) order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameterList("typeList", typeList)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventInGroupByTypeAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}

	
	
	/**
	 * Total for getEventInGroupByTypeAndPage with the same group and type filter; -1 for a null or
	 * empty name or a failed query.
	 */
	@Override
	public long getEventCountInGroupByType(String groupname, int type) {
	    long ret = -1;
	    if(groupname==null || groupname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type=:type";
	        Query query = session.createQuery(hql);
	        query.setParameter("gname", groupname);
	        query.setParameter("type", type);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroupByType] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Count companion of getEventInGroupByTypeListAndPage, combining group membership with the
	 * expanded type list.
	 */
	@Override
	public long getEventCountInGroupByTypeList(String groupname, List<Integer> typeList) {
	    long ret = -1;
	    if(groupname==null || groupname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type in (:typeList)";
	        Query query = session.createQuery(hql);
	        query.setParameter("gname", groupname);
	        query.setParameterList("typeList", typeList);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroupByTypeList] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	@Override
	public List<EventMsg> getEventInGroupByTypeListAndPageFromDate(long beginTime, long endTime, String groupname, List<Integer> typeList, int currentPage, int limit) {
	    List<EventMsg> list = new ArrayList<EventMsg>();
	    if (null == groupname || groupname.equals(""))
	        return null;
	    
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    
	    // Calculate the zero-based index of the first result to display
	    int offset = limit * (currentPage - 1);
	    
	    try {
	        // Group membership, type list and the inclusive ts window must all hold before the
	        // page is cut, which makes this the narrowest of the group reads.
	        list = session.createQuery("select dus from EventMsg dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type in (:typeList) and dus.ts between :startTime and :endTime order by dus.ts desc")
	                      .setParameter("gname", groupname)
	                      .setParameterList("typeList", typeList)
	                      .setParameter("startTime", beginTime)
	                      .setParameter("endTime", endTime)
	                      .setFirstResult(offset)
	                      .setMaxResults(limit)
	                      .list();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventInGroupByTypeAndPage] exception" + ex.toString());
	        session.close();
	        return null;
	    }
	    
	    session.close();
	    return list;
	}

	
	/**
	 * Totals the same group, type list and time window filter as
	 * getEventInGroupByTypeListAndPageFromDate; -1 for a missing name or a failure.
	 */
	@Override
	public long getEventCountInGroupByTypeListFromDate(long beginTime, long endTime, String groupname, List<Integer> typeList) {
	    long ret = -1;
	    if(groupname==null || groupname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.type in (:typeList) and dus.ts between :startTime and :endTime";
	        Query query = session.createQuery(hql);
	        query.setParameter("gname", groupname);
			query.setParameterList("typeList", typeList);
			query.setParameter("startTime", beginTime);
			query.setParameter("endTime", endTime);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroupByTypeList] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Group filter only, so events of every type from the group's devices are paged newest first.
	 */
	@Override
	public List<EventMsg> getEventInGroupByPage(String groupname, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		if(null==groupname || groupname.equals(""))
			return null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			list = session.createQuery("select dus from EventMsg dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")
					.setParameter("gname", groupname)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventInGroupByPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Counts every event from devices in the named group, the total for getEventInGroupByPage.
	 */
	@Override
	public long getEventCountInGroup(String groupname) {
	    long ret = -1;
	    if(groupname==null || groupname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
	        Query query = session.createQuery(hql);
	        query.setParameter("gname", groupname);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroup] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	/**
	 * Adds the inclusive ts window to the group filter of getEventInGroupByPage.
	 */
	@Override
	public List<EventMsg> getEventInGroupByPageFromDate(long beginTime, long endTime, String groupname, int currentPage,int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		if(null==groupname || groupname.equals(""))
			return null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			list = session.createQuery("select dus from EventMsg dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.ts between :startTime and :endTime order by dus.ts desc")
					.setParameter("gname", groupname)
					.setParameter("startTime", beginTime)
					.setParameter("endTime", endTime)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventInGroupByPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Count companion of getEventInGroupByPageFromDate; every named parameter is bound through one
	 * chained call on the query.
	 */
	@Override
	public long getEventCountInGroupFromDate(long beginTime, long endTime, String groupname) {
	    long ret = -1;
	    if(groupname==null || groupname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.ts between :startTime and :endTime";
	        Query query = session.createQuery(hql);
	        query.setParameter("gname", groupname)
	        	.setParameter("startTime", beginTime)
	        	.setParameter("endTime", endTime);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroup] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
	
	@Override
	public List<EventMsg> getEventByPageAndKeywords(List<Integer> typeList, String keywords, int currentPage, int limit) {
		// Null or empty keywords return null before any session opens, so this method never
		// returns an unfiltered page.
		if(null==keywords || keywords.equals(""))
			return null;
		// Each underscore gets a backslash in front, so "dev_1" becomes "dev\_1" and the pattern
		// built below is "%dev\_1%", a contains match on devname. The replacement needs four
		// backslashes in source because both Java string literals and replaceAll treat backslash
		// as an escape.
		keywords = keywords.replaceAll("_", "\\\\_");
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			// The type must be in the list and devname must contain the text; the LIKE value goes
			// in as a bound parameter rather than being spliced into the HQL.
			list = session.createQuery("select d from EventMsg d where d.type in (:typeList) and d.devname like (:devname) order by d.ts desc")
					.setParameterList("typeList", typeList)
					.setParameter("devname", "%" + keywords + "%")
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventByPageAndKeywords] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByKeywords(List<Integer> typeList, String keywords) {
		// Null or empty keywords give -1, but resCnt starts at 0, so a failed query returns 0
		// rather than -1.
		if(null==keywords || keywords.equals(""))
			return -1;
		keywords = keywords.replaceAll("_", "\\\\_");
		long resCnt = 0;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from EventMsg as d where d.type in (:typeList) and d.devname like (:devname)";
			Query query = session.createQuery(hql)
					.setParameterList("typeList", typeList)
					.setParameter("devname", "%"+keywords+"%");
			resCnt = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventCountByKeywords] exception" + ex.toString());
		}
		session.close();
		return resCnt;
	}
	
	@Override
	public List<EventMsg> getEventByPageAndKeywordsInGroup(String groupname, List<Integer> typeList, String keywords, int currentPage, int limit) {
		// Keywords and group name must both be non-empty; if either is missing the method returns
		// null without a session.
		if(null==keywords || keywords.equals("") || null==groupname || groupname.equals(""))
			return null;
		keywords = keywords.replaceAll("_", "\\\\_");
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		// Calculate the zero-based index of the first result to display
		int offset = limit * (currentPage - 1);
		try {
			// Type list, devname contains match and group membership must all hold; page 1 with
			// limit 10 returns the ten newest such events.
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) and dus.devname like (:devname) and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")
					.setParameterList("typeList", typeList)
					.setParameter("devname", "%"+keywords+"%")
					.setParameter("gname", groupname)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventByPageAndKeywordsInGroup] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByKeywordsInGroup(String groupname, List<Integer> typeList, String keywords) {
		// Count companion of getEventByPageAndKeywordsInGroup; -1 for missing input and 0 when the
		// query fails, as resCnt starts at 0.
		if(null==keywords || keywords.equals("") || null==groupname || groupname.equals(""))
			return -1;
		keywords = keywords.replaceAll("_", "\\\\_");
		long resCnt = 0;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList) and dus.devname like (:devname) and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
			Query query = session.createQuery(hql)
					.setParameterList("typeList", typeList)
					.setParameter("devname", "%"+keywords+"%")
					.setParameter("gname", groupname);
			resCnt = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventCountByKeywordsInGroup] exception" + ex.toString());
		}
		session.close();
		return resCnt;
	}
	
	// Get one page of events for the given type and package name
	@Override
	public List<EventMsg> getEventByPageAndTypeAndPkgname(int type, String pkgname, int currentPage, int limit) {
		// A null or empty pkgname returns null before any session opens.
		if(null==pkgname || pkgname.equals(""))
			return null;
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			// Positional parameters follow the ? marks: 0 is type and 1 is pkgname, so changing
			// the order of the conditions in the HQL means changing the indexes too.
			list = session.createQuery("select dus from EventMsg dus where dus.type=? and dus.pkgname=? order by dus.ts desc")
					.setParameter(0, type)
					.setParameter(1, pkgname)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[getEventByPageAndTypeAndPkgname] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	// Get all events for the given type and package name
	@Override
	public List<EventMsg> getEventTypeAndPkgname(int type, String pkgname) {
		if(null==pkgname || pkgname.equals(""))
			return null;
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Unpaged form of the previous query, loading every matching row for the type and
			// package name.
			list = session.createQuery("select dus from EventMsg dus where dus.type=? and dus.pkgname=? order by dus.ts desc")
					.setParameter(0, type)
					.setParameter(1, pkgname).list();
		} catch (Exception ex) {
			System.out.println("[getEventTypeAndPkgname] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByTypeAndPkgname(int type, String pkgname) {
		// -1L is returned for a missing pkgname, and ret also starts at -1, so a failed query
		// gives the same value.
		if(null==pkgname || pkgname.equals(""))
			return -1L;
		long ret = -1;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from EventMsg as dus where dus.type=? and dus.pkgname=?";
			Query query = session.createQuery(hql)
					.setParameter(0, type)
					.setParameter(1, pkgname);
			ret = (long)query.uniqueResult();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventByTypeAndPkgname] exception" + ex.toString());
		}
		session.close();
		return ret;
	}

	@Override
	public List<EventMsg> getEventByPageAndTypeAndPkgnameAndKeywords(int type, String pkgname, String keywords, int currentPage,int limit) {
		// pkgname and keywords must both be non-empty; otherwise null is returned.
		if (null == pkgname || pkgname.equals("") || keywords == null || keywords.equals(""))
			return null;
		keywords = keywords.replaceAll("_", "\\\\_");
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		// The offset is computed outside the try here: page 2 with limit 15 skips the 15 newest
		// matches.
		int offset = limit * (currentPage - 1);
		try {
			// Positional order is pattern, pkgname, type, following the ? marks for devname like,
			// pkgname equal and type equal.
			list = session.createQuery("select d from EventMsg d where d.devname like ? and d.pkgname=? and d.type=? order by d.ts desc")
					.setParameter(0, "%" + keywords + "%")
					.setParameter(1, pkgname)
					.setParameter(2, type)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventByPageAndTypeAndPkgnameAndKeywords] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}

	@Override
	public List<EventMsg> getEventByTypeAndPkgnameAndKeywords(int type, String pkgname, String keywords) {
		if (null == pkgname || pkgname.equals("") || keywords == null || keywords.equals(""))
			return null;
		keywords = keywords.replaceAll("_", "\\\\_");
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Unpaged form of getEventByPageAndTypeAndPkgnameAndKeywords with the same positional
			// order and the same escaped pattern.
			list = session.createQuery("select d from EventMsg d where d.devname like ? and d.pkgname=? and d.type=? order by d.ts desc")
					.setParameter(0, "%" + keywords + "%")
					.setParameter(1, pkgname)
					.setParameter(2,type).list();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventByTypeAndPkgnameAndKeywords] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByTypeAndPkgnameAndKeywords(int type, String pkgname, String keywords) {
		// Only pkgname is checked; keywords must be non-null, because replaceAll is called on it
		// before the try.
		if(null==pkgname || pkgname.equals(""))
			return -1;
		keywords = keywords.replaceAll("_", "\\\\_");
		// resCnt starts at 0, so a failed query returns 0 while a missing pkgname returns -1.
		long resCnt = 0;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Positional order differs from the matching list queries: 0 is the pattern, 1 is type
			// and 2 is pkgname, following the ? marks in this HQL.
			String hql = "select count(*) from EventMsg as d where d.devname like ? and d.type=? and d.pkgname=?";
			Query query = session.createQuery(hql).setParameter(0, "%" + keywords + "%").setParameter(1, type)
					.setParameter(2, pkgname);
			resCnt = (long) query.uniqueResult();
		} catch (Exception ex) {
			System.out.println("[EventMsgBean][getEventCountByTypeAndPkgnameAndKeywords] exception" + ex.toString());
		}
		session.close();
		return resCnt;
	}

	@Override
	public boolean deleteEventAllByPkgnameAndType(int type, String pkgname) {
		boolean nRet = false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			// Deletes every event with this type and package name in one transaction, with type
			// bound at 0 and pkgname at 1; true means the commit succeeded.
			String hql = "delete EventMsg as dus "+ "where dus.type=? and pkgname=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, type)
					.setParameter(1, pkgname);
			
			query.executeUpdate();

			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[deleteEventAllByPkgnameAndType] test delete exception" + ex.toString());
			nRet = false;
			if(tx!=null) tx.rollback();
		}
		session.close();
		return nRet;
	}
	
	@Override
	public List<EventMsg> getEventByTypeListAndPageAndPkgname(String pkgname, List<Integer> typeList, int currentPage, int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();

		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			// pkgname must match exactly and type must be in the list; paging uses the same offset
			// rule as the other list reads.
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) and dus.pkgname = :pkgname order by dus.ts desc")
					.setParameterList("typeList", typeList)
					.setParameter("pkgname", pkgname)
					.setFirstResult(offset)
					.setMaxResults(limit).list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeListAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByTypeListAndPageAndPkgname(String pkgname, List<Integer> typeList) {
	    long ret = -1;
	    // A null or empty pkgname gives -1 before any session opens; otherwise this is the total
	    // for getEventByTypeListAndPageAndPkgname.
	    if(pkgname==null || pkgname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList) and dus.pkgname = :pkgname";
	        Query query = session.createQuery(hql);
	        // The parameters are bound in a different order from the HQL text, which works because
	        // every binding here is by name.
	        query.setParameter("pkgname", pkgname)
	        	.setParameterList("typeList", typeList);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroup] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}

	@Override
	public List<EventMsg> getEventByTypeListAndPageAndPkgnameFromDate(String pkgname, long beginTime, long endTime, List<Integer> typeList, int currentPage, int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			// Adds the inclusive ts window to the exact pkgname and type list filter before
			// paging.
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) and dus.pkgname = :pkgname and dus.ts between :startTime and :endTime order by dus.ts desc")
					.setParameterList("typeList", typeList)
					.setParameter("pkgname", pkgname)
					.setParameter("startTime", beginTime)
			        .setParameter("endTime", endTime)
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeListAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	/**
	 * Count companion of getEventByTypeListAndPageAndPkgnameFromDate; -1 for a missing pkgname or
	 * a failed query.
	 */
	@Override
	public long getEventCountByTypeListAndPageAndPkgnameFromDate(String pkgname, long beginTime, long endTime,
			List<Integer> typeList) {
	    long ret = -1;
	    if(pkgname==null || pkgname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList) and dus.pkgname = :pkgname and dus.ts between :startTime and :endTime";
	        Query query = session.createQuery(hql);
	        query.setParameter("pkgname", pkgname)
	        	.setParameterList("typeList", typeList)
	        	.setParameter("startTime", beginTime)
	        	.setParameter("endTime", endTime);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroup] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}

	@Override
	public List<EventMsg> getEventByTypeListAndPageAndPkgnameInGroupFromDate(String groupname, String pkgname,
			long beginTime, long endTime, List<Integer> typeList, int currentPage, int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			// Four conditions must all hold: type in the list, exact pkgname, deviceId among the
			// group's device endpoints, and ts inside the inclusive window.
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) and dus.pkgname = :pkgname and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.ts between :startTime and :endTime order by dus.ts desc")
					.setParameterList("typeList", typeList)
					.setParameter("pkgname", pkgname)
					.setParameter("gname", groupname)
					.setParameter("startTime", beginTime)
			        .setParameter("endTime", endTime)
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeListAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByTypeListAndPageAndPkgnameInGroupFromDate(String groupname, String pkgname, long beginTime,
			long endTime, List<Integer> typeList) {
	    long ret = -1;
	    // Only pkgname is checked before the query; groupname goes straight into the gname
	    // binding.
	    if(pkgname==null || pkgname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        // Uses the same four conditions as getEventByTypeListAndPageAndPkgnameInGroupFromDate,
	        // so the two together give one page and its total.
	        String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList) and dus.pkgname = :pkgname and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) and dus.ts between :startTime and :endTime";
	        Query query = session.createQuery(hql);
	        query.setParameter("pkgname", pkgname)
	        	.setParameterList("typeList", typeList)
	        	.setParameter("gname", groupname)
	        	.setParameter("startTime", beginTime)
	        	.setParameter("endTime", endTime);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroup] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}

	@Override
	public List<EventMsg> getEventByTypeListAndPageAndPkgnameInGroup(String groupname, String pkgname,
			List<Integer> typeList, int currentPage, int limit) {
		List<EventMsg> list = new ArrayList<EventMsg>();
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			// Calculate the zero-based index of the first result to display
			int offset = limit * (currentPage - 1);
			// Same as the FromDate variant above without the time window: type list, exact pkgname
			// and group membership, newest first.
			list = session.createQuery("select dus from EventMsg dus where dus.type in (:typeList) and dus.pkgname = :pkgname and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname) order by dus.ts desc")
					.setParameterList("typeList", typeList)
					.setParameter("pkgname", pkgname)
					.setParameter("gname", groupname)
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();
		} catch (Exception ex) {
			System.out.println("[getEventByTypeListAndPage] exception" + ex.toString());
			session.close();
			return null;
		}
		session.close();
		return list;
	}
	
	@Override
	public long getEventCountByTypeListAndPageAndPkgnameInGroup(String groupname, String pkgname,
			List<Integer> typeList) {
	    long ret = -1;
	    // A null or empty pkgname gives -1 without a session; otherwise this totals the filter of
	    // getEventByTypeListAndPageAndPkgnameInGroup.
	    if(pkgname==null || pkgname.equals(""))
	    	return -1;
	    SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
	    Session session = sessionFactory.openSession();
	    try {
	        String hql = "select count(*) from EventMsg as dus where dus.type in (:typeList) and dus.pkgname = :pkgname and dus.deviceId in (select d.endpoint from ClientDevice as d JOIN d.deviceGroups g where g.name=:gname)";
	        Query query = session.createQuery(hql);
	        query.setParameter("pkgname", pkgname)
	        	.setParameterList("typeList", typeList)
	        	.setParameter("gname", groupname);
	        ret = (long)query.uniqueResult();
	    } catch (Exception ex) {
	        System.out.println("[EventMsgBean][getEventCountInGroup] exception" + ex.toString());
	    }
	    session.close();
	    return ret;
	}
}
