/*
 * Declares user storage operations: insert, update, deletes by name, by id together with
 * dependents, or of all users, and lookups for every user, one page, totals, keyword matches or a
 * role.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.User;

import java.util.List;

public interface IUserBean {
	public boolean insertUser(User user);
	public boolean deleteUserByUserName(String name);
	public boolean deleteUserAndDepend(long uid);
	public boolean deleteUserAll();
	public boolean updateUser(User user);
	public User[] getUserAll();
	public User[] getUserAllByPage(int currentPage, int limit);
	public long getUserCount();
	public User getUserByUserName(String name);
	public User[] getUserByPageAndKeywords(String keywords, int currentPage, int limit);
	public long getUserCountByKeywords(String keywords);
	public List<User> getUserByRole(int role);
}
