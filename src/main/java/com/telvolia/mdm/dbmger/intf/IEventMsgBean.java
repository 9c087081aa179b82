package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.EventMsg;

import java.util.List;

/**
 * Event message storage. Most reads come as a paged query plus a count query with the same
 * filters, used to compute page totals.
 */
public interface IEventMsgBean
{
    //DML：INSERT    
    boolean insertEvent(EventMsg eventMsg);
    
    boolean deleteEventByEid(long eventMsgId);
    
    boolean deleteEventAll();
    
    boolean deleteEventByType(int type);
    
    /**
     * Batch forms take a List<Integer> of event types, while the single-type forms take an int.
     */
    boolean deleteEventByTypeList(List<Integer> type);
    
    boolean deleteEventAllInGroup(String gpname);
    
    boolean deleteEventAllInGroupAndType(String gpname, int eventType);
    
    boolean deleteEventAllInGroupAndTypeList(String gpname, List<Integer> Type);
    
    List<EventMsg> getEvent();
    
    List<EventMsg> getEventByType(int type);
        
    List<EventMsg> getEventByPage(int maxResults, int page);
    
    long getEventCount();
    
    /**
     * The date range is given as two long values, startAt then endAt, before the paging arguments.
     */
    List<EventMsg> getEventByPageFromDate(long startAt, long endAt, int maxRestlts, int page);
    
    long getEventCountFromDate(long startAt, long endAt);
    
    List<EventMsg> getEventByTypeAndPage(int type,int maxResults,int page);
    
    List<EventMsg> getEventByTypeListAndPage(List<Integer> types,int maxResults,int page);
    
    long getEventCountByType(int type);
    
    long getEventCountByTypeList(List<Integer> types);    
    
    List<EventMsg> getEventByTypeListAndPageFromDate(long startAt, long endAt, List<Integer> types, int maxResults, int page);
    
    long getEventCountByTypeListFromDate(long startAt, long endAt, List<Integer> types);    
    
    /**
     * The trailing int is named status here. The matching count method names the same filter
     * eventType.
     */
    List<EventMsg> getEventInGroupByAllAndPage(String gpname,int maxResults,int page,int status);
    
    long getEventCountInGroupByAll(String gpname,int eventType);
    
    List<EventMsg> getEventInGroupByTypeAndPage(String gpname,int maxResults,int page,int status);
    
    List<EventMsg> getEventInGroupByTypeListAndPage(String gpname, List<Integer> Types, int maxResults, int page);
    
    long getEventCountInGroupByType(String gpname, int status);
    
    long getEventCountInGroupByTypeList(String gpname, List<Integer> status);
    
    /**
     * Date bounds come first, before the group name and type list. Paging arguments stay last.
     */
    List<EventMsg> getEventInGroupByTypeListAndPageFromDate(long startAt, long endAt, String gpname,List<Integer> status,int maxRestlts,int page);
    
    long getEventCountInGroupByTypeListFromDate(long startAt, long endAt, String gpname,List<Integer> status);         
    
    
    
    List<EventMsg> getEventInGroupByPage(String gpname,int maxResults,int page);
    
    long getEventCountInGroup(String gpname);
    
    List<EventMsg> getEventInGroupByPageFromDate(long startAt, long endAt, String gpname,int maxRestlts,int page);
    
    long getEventCountInGroupFromDate(long startAt, long endAt, String gpname);
    
    /**
     * Keyword searches take the type list before the keyword string.
     */
    List<EventMsg> getEventByPageAndKeywords(List<Integer> eventTypes, String keywords, int maxResults, int page);
    
    long getEventCountByKeywords(List<Integer> eventTypes, String keywords);
    
    List<EventMsg> getEventByPageAndKeywordsInGroup(String gpname, List<Integer> eventTypes, String keywords, int maxResults, int page);
    
    long getEventCountByKeywordsInGroup(String gpname, List<Integer> eventTypes, String keywords);
    
    /*get events by type and package*/
    List<EventMsg> getEventByPageAndTypeAndPkgname(int type,String pkginfo,int maxResults,int page);
    
    /**
     * Unpaged form of getEventByPageAndTypeAndPkgname. It returns every match for the type and
     * package info.
     */
    List<EventMsg> getEventTypeAndPkgname(int type,String pkginfo);
    
    long getEventCountByTypeAndPkgname(int type,String pkginfo);    
    
    List<EventMsg> getEventByPageAndTypeAndPkgnameAndKeywords(int type,String pkginfo,String keywords,int maxResults,int page);
    
    List<EventMsg> getEventByTypeAndPkgnameAndKeywords(int type,String pkginfo,String keywords);
    
    long getEventCountByTypeAndPkgnameAndKeywords(int type, String pkginfo, String keywords);
    
    public boolean deleteEventAllByPkgnameAndType(int type,String pkginfo);
    
    
    
    /*query from package name*/
    List<EventMsg> getEventByTypeListAndPageAndPkgname(String packagename,List<Integer> types,int maxResults,int page);
    
    /**
     * Count methods in this block keep "AndPage" in their names but take no paging arguments.
     */
    long getEventCountByTypeListAndPageAndPkgname(String packagename,List<Integer> types);
    
    List<EventMsg> getEventByTypeListAndPageAndPkgnameFromDate(String packagename,long startAt, long endAt, List<Integer> types,int maxResults,int page);
    
    long getEventCountByTypeListAndPageAndPkgnameFromDate(String packagename,long startAt, long endAt,List<Integer> types);
    
    /**
     * Arguments go package name, group name, startAt, endAt, type list, then paging.
     */
    List<EventMsg> getEventByTypeListAndPageAndPkgnameInGroupFromDate(String packagename,String gpname,long startAt, long endAt, List<Integer> types,int maxResults,int page);
    
    long getEventCountByTypeListAndPageAndPkgnameInGroupFromDate(String packagename,String gpname,long startAt, long endAt,List<Integer> types);
    
    List<EventMsg> getEventByTypeListAndPageAndPkgnameInGroup(String packagename,String gpname,List<Integer> types,int maxResults,int page);
    
    long getEventCountByTypeListAndPageAndPkgnameInGroup(String packagename,String gpname,List<Integer> types);
    
}
