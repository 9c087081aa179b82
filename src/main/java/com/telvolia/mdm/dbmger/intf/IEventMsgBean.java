/*
 * Declares the storage contract for EventMsg records: one insert, deletes by id, type, type list,
 * group or package name, and reads that filter by type, type list, group, time range, keywords and
 * package name. Most filtered reads come in pairs: a paged list taking currentPage then limit, and
 * a long count taking the same filters without them, so a caller can show one page and the total.
 * Time ranges are two long values, beginTime then endTime.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.EventMsg;

import java.util.List;

public interface IEventMsgBean
{
    //DML：INSERT    
    boolean insertEvent(EventMsg eventMsg);
    
    boolean deleteEventByEid(long eid);
    
    boolean deleteEventAll();
    
    /**
     * A single int type and a List<Integer> of types each get their own method name rather than an
     * overload, and the same split runs through the reads and counts below.
     */
    boolean deleteEventByType(int type);
    
    boolean deleteEventByTypeList(List<Integer> typeList);
    
    /**
     * Group-scoped deletes take the group name as a String first, then the optional type or type
     * list.
     */
    boolean deleteEventAllInGroup(String groupname);
    
    boolean deleteEventAllInGroupAndType(String groupname, int type);
    
    boolean deleteEventAllInGroupAndTypeList(String groupname, List<Integer> typeList);
    
    List<EventMsg> getEvent();
    
    List<EventMsg> getEventByType(int type);
        
    List<EventMsg> getEventByPage(int currentPage, int limit);
    
    /**
     * Unfiltered total to pair with getEventByPage; it takes no arguments.
     */
    long getEventCount();
    
    /**
     * The date range is given as two long values, beginTime then endTime, before the paging arguments.
     */
    List<EventMsg> getEventByPageFromDate(long beginTime, long endTime, int currentPage, int limit);
    
    long getEventCountFromDate(long beginTime, long endTime);
    
    List<EventMsg> getEventByTypeAndPage(int type,int currentPage,int limit);
    
    List<EventMsg> getEventByTypeListAndPage(List<Integer> typeList,int currentPage,int limit);
    
    long getEventCountByType(int type);
    
    long getEventCountByTypeList(List<Integer> typeList);    
    
    /**
     * Here the time range comes before the type list, and the count below takes the same three
     * filters in the same order.
     */
    List<EventMsg> getEventByTypeListAndPageFromDate(long beginTime, long endTime, List<Integer> typeList, int currentPage, int limit);
    
    long getEventCountByTypeListFromDate(long beginTime, long endTime, List<Integer> typeList);    
    
    /**
     * The int after groupname is named type here. The matching count method names the same filter
     * type.
     */
    List<EventMsg> getEventInGroupByAllAndPage(String groupname,int type,int currentPage,int limit);
    
    long getEventCountInGroupByAll(String groupname,int type);
    
    List<EventMsg> getEventInGroupByTypeAndPage(String groupname,int type,int currentPage,int limit);
    
    List<EventMsg> getEventInGroupByTypeListAndPage(String groupname, List<Integer> typeList, int currentPage, int limit);
    
    long getEventCountInGroupByType(String groupname, int type);
    
    long getEventCountInGroupByTypeList(String groupname, List<Integer> typeList);
    
    /**
     * In the dated group variants, beginTime and endTime come before groupname, whereas the
     * undated group calls start with groupname.
     */
    List<EventMsg> getEventInGroupByTypeListAndPageFromDate(long beginTime, long endTime, String groupname,List<Integer> typeList,int currentPage,int limit);
    
    long getEventCountInGroupByTypeListFromDate(long beginTime, long endTime, String groupname,List<Integer> typeList);         
    
    
    
    List<EventMsg> getEventInGroupByPage(String groupname,int currentPage,int limit);
    
    long getEventCountInGroup(String groupname);
    
    List<EventMsg> getEventInGroupByPageFromDate(long beginTime, long endTime, String groupname,int currentPage,int limit);
    
    long getEventCountInGroupFromDate(long beginTime, long endTime, String groupname);
    
    /**
     * Keyword searches take the type list before the keyword string, and the in-group form puts
     * groupname first.
     */
    List<EventMsg> getEventByPageAndKeywords(List<Integer> typeList, String keywords, int currentPage, int limit);
    
    long getEventCountByKeywords(List<Integer> typeList, String keywords);
    
    List<EventMsg> getEventByPageAndKeywordsInGroup(String groupname, List<Integer> typeList, String keywords, int currentPage, int limit);
    
    long getEventCountByKeywordsInGroup(String groupname, List<Integer> typeList, String keywords);
    
    /*get events by type and package*/
    List<EventMsg> getEventByPageAndTypeAndPkgname(int type,String pkgname,int currentPage,int limit);
    
    /**
     * Same filters as the paged call above but with no paging arguments.
     */
    List<EventMsg> getEventTypeAndPkgname(int type,String pkgname);
    
    long getEventCountByTypeAndPkgname(int type,String pkgname);    
    
    List<EventMsg> getEventByPageAndTypeAndPkgnameAndKeywords(int type,String pkgname,String keywords,int currentPage,int limit);
    
    List<EventMsg> getEventByTypeAndPkgnameAndKeywords(int type,String pkgname,String keywords);
    
    long getEventCountByTypeAndPkgnameAndKeywords(int type, String pkgname, String keywords);
    
    /**
     * Unlike the package-first type-list queries below, this delete takes the int type before
     * pkgname.
     */
    public boolean deleteEventAllByPkgnameAndType(int type,String pkgname);
    
    
    
    /*query from package name*/
    List<EventMsg> getEventByTypeListAndPageAndPkgname(String pkgname,List<Integer> typeList,int currentPage,int limit);
    
    /**
     * Despite AndPage in its name, this count takes no paging arguments, only the package name and
     * type list of the paged query above.
     */
    long getEventCountByTypeListAndPageAndPkgname(String pkgname,List<Integer> typeList);
    
    List<EventMsg> getEventByTypeListAndPageAndPkgnameFromDate(String pkgname,long beginTime, long endTime, List<Integer> typeList,int currentPage,int limit);
    
    long getEventCountByTypeListAndPageAndPkgnameFromDate(String pkgname,long beginTime, long endTime,List<Integer> typeList);
    
    /**
     * Arguments go group name, package name, beginTime, endTime, type list, then paging.
     */
    List<EventMsg> getEventByTypeListAndPageAndPkgnameInGroupFromDate(String groupname,String pkgname,long beginTime, long endTime, List<Integer> typeList,int currentPage,int limit);
    
    /**
     * Takes the same filters in the same order as the query above, minus currentPage and limit.
     */
    long getEventCountByTypeListAndPageAndPkgnameInGroupFromDate(String groupname,String pkgname,long beginTime, long endTime,List<Integer> typeList);
    
    List<EventMsg> getEventByTypeListAndPageAndPkgnameInGroup(String groupname,String pkgname,List<Integer> typeList,int currentPage,int limit);
    
    long getEventCountByTypeListAndPageAndPkgnameInGroup(String groupname,String pkgname,List<Integer> typeList);
    
}
