/*
 * Creates, updates, deletes and looks up SolutionApp records through Hibernate, by name, appname
 * or said, or all at once. Each call opens its own session from SessionFactoryUtil and closes it
 * before returning. Writes run in a transaction that commits on success and rolls back when the
 * query block throws. Failures come back as false, null or an empty array instead of being
 * propagated.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.intf.ISolutionAppBean;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class SolutionAppBean implements ISolutionAppBean {

	/**
	 * Saves the record as new. Returns false for null input, or after rolling back when save or
	 * commit throws.
	 */
	@Override
	public boolean insertSolutionApp(SolutionApp solutionApp) {
		if (null == solutionApp)
			return false;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			session.save(solutionApp);
			tx.commit();
			session.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return false;
		}
	}

	/**
	 * Updates only a record that is already stored. Returns false without writing when no row has
	 * this said.
	 */
	@Override
	public boolean updateSolutionApp(SolutionApp solutionApp) {
		boolean nRet = false;
		if (solutionApp == null)
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			// The record's said is counted first, so that session.update runs only when a matching
			// row exists. With a count of 0, the transaction is rolled back and false is returned.
			String hql = "select count(*) from SolutionApp as s where s.said=?";
			Query query = session.createQuery(hql).setParameter(0,
					solutionApp.getSaid());
			long ret = (Long) query.uniqueResult();

			if (ret > 0) {
				session.update(solutionApp);
				tx.commit();
				nRet = true;
			} else {
				nRet = false;
				tx.rollback();
			}
		} catch (Exception ex) {
			System.out.println("[SolutionAppBean][updateSolutionApp] test update exception"
					+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return nRet;
		}
		session.close();
		return nRet;
	}

	/**
	 * Deletes every record with exactly this name. A blank name returns false without touching the
	 * database. Returns true once committed, even when no row matched.
	 */
	@Override
	public boolean deleteSolutionAppByName(String name) {
		boolean nRet = false;
		if (null == name || name.equals(""))
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			String hql = "delete SolutionApp as d where d.name=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, name);
			int tmpValue = query.executeUpdate();
			System.out.println("[SolutionAppBean][deleteSolutionAppByName]Result of query "
					+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppBean][deleteSolutionAppByName] test delete exception"
					+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return nRet;
		}
		session.close();
		return nRet;
	}

	/**
	 * Deletes the record with this said, bound as positional parameter 0. Returns true after the
	 * commit whether or not a row existed.
	 */
	@Override
	public boolean deleteSolutionAppBySaid(Long said) {
		boolean nRet = false;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			String hql = "delete SolutionApp as d where d.said=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, said);
			int tmpValue = query.executeUpdate();
			System.out.println("[SolutionAppBean][deleteSolutionAppBySaid]Result of query "
					+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppBean][deleteSolutionAppBySaid] test delete exception"
					+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return nRet;
		}
		session.close();
		return nRet;
	}

	/**
	 * Removes every SolutionApp row in one bulk statement and prints how many were deleted.
	 */
	@Override
	public boolean deleteSolutionAppAll() {
		boolean nRet = false;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		org.hibernate.Transaction tx = session.beginTransaction();
		try {
			String hql = "delete from SolutionApp";
			Query query = session.createQuery(hql);
			int tmpValue = query.executeUpdate();
			System.out.println("[SolutionAppBean][deleteSolutionAppAll]Result of query "
					+ String.valueOf(tmpValue));
			tx.commit();
			nRet = true;
		} catch (Exception ex) {
			System.out.println("[SolutionAppBean][deleteSolutionAppAll] test delete exception"
					+ ex.toString());
			nRet = false;
			if (tx != null) {
				tx.rollback();
			}
			session.close();
			return nRet;
		}
		session.close();
		return nRet;
	}

	/**
	 * The result is never null. If list() throws, the assignment never happens, list stays the
	 * empty ArrayList, and toArray in the catch block gives a zero-length array.
	 */
	@Override
	public SolutionApp[] getSolutionAppAll() {
		List<SolutionApp> list = new ArrayList<SolutionApp>();
		SolutionApp[] solutionAppArray = null;
		SessionFactory sessionFactory = SessionFactoryUtil.getInstance().getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session.createQuery("select d from SolutionApp d").list();
			solutionAppArray = list.toArray(new SolutionApp[0]);
		} catch (Exception ex) {
			solutionAppArray = list.toArray(new SolutionApp[0]);
			System.out.println("[SolutionAppBean][getSolutionAppAll] exception"+ ex.toString());
		}
		session.close();
		return solutionAppArray;
	}

	/**
	 * Returns the first record whose name matches exactly. Returns null for a blank name, no match
	 * or a failed query.
	 */
	@Override
	public SolutionApp getSolutionAppByName(String name) {
		List<SolutionApp> list = new ArrayList<SolutionApp>();
		SolutionApp solutionApp = null;
		if (null == name || name.equals(""))
			return solutionApp;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session
					.createQuery("select d from SolutionApp d where d.name=?")
					.setString(0, name).list();
			if(list.size() > 0)
				solutionApp = list.get(0);
		} catch (Exception ex) {
			System.out
					.println("[SolutionAppBean][getSolutionAppByName] exception"
							+ ex.toString());
		}
		session.close();
		return solutionApp;
	}
	/**
	 * Matches on the appname field rather than name. Returns true when the count is above zero,
	 * and prints the count. The read runs without a transaction.
	 */
	@Override
	public boolean isExistSolutionAppByAppname(String appname) {
		boolean nRet = false;
		if (null == appname || appname.equals(""))
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from SolutionApp as d where d.appname=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, appname);
			long ret = (Long) query.uniqueResult();
			if(ret > 0)
				nRet = true;
			System.out.println("[SolutionAppBean][isExistSolutionAppByAppname] " + String.valueOf(ret));
		} catch (Exception ex) {
			System.out.println("[SolutionAppBean][isExistSolutionAppByAppname] exception" + ex.toString());
		}
		session.close();
		return nRet;
	}
	/**
	 * Same check as the appname variant but on the name field. It returns false for a blank name
	 * or a failed query.
	 */
	@Override
	public boolean isExistSolutionAppByName(String name) {
		boolean nRet = false;
		if (null == name || name.equals(""))
			return nRet;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			String hql = "select count(*) from SolutionApp as d where d.name=?";
			Query query = session.createQuery(hql);
			query.setParameter(0, name);
			long ret = (Long) query.uniqueResult();
			if(ret > 0)
				nRet = true;
			System.out.println("[SolutionAppBean][isExistSolutionAppByName] " + String.valueOf(ret));
		} catch (Exception ex) {
			System.out.println("[SolutionAppBean][isExistSolutionAppByName] exception" + ex.toString());
		}
		session.close();
		return nRet;
	}
	/**
	 * Returns the first record whose said matches. Returns null when nothing matches or when the
	 * query throws.
	 */
	@Override
	public SolutionApp getSolutionAppBySaid(Long said) {
		List<SolutionApp> list = new ArrayList<SolutionApp>();
		SolutionApp solutionApp = null;

		SessionFactory sessionFactory = SessionFactoryUtil.getInstance()
				.getSessionFactory();
		Session session = sessionFactory.openSession();
		try {
			list = session
					.createQuery("select d from SolutionApp d where d.said=?")
					.setParameter(0, said).list();
			if(list.size() > 0){
				solutionApp = list.get(0);
			}
		} catch (Exception ex) {
			System.out
					.println("[SolutionAppBean][getSolutionAppBySaid] exception"
							+ ex.toString());
		}
		session.close();
		return solutionApp;
	}
}
