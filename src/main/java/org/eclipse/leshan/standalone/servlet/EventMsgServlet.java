/*
 * Exposes event message records over HTTP: GET runs paged, filtered queries, POST runs filtered
 * deletions and a batch delete, and DELETE removes records named in the URL path. Each verb splits
 * the path info into segments, picks a handler by segment count and name, and reads the other
 * inputs by key through ParseRequestBody. A handler checks its required keys, turns numeric
 * strings into numbers, parses any JSON type list with the shared Gson, and builds a fresh
 * EventMsgBean for its queries. Paged reads return a JSON object holding the serialized page and a
 * total count from a second query with the same filters. Failures are answered with a
 * ResponseError body and a 400 or 500 status.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.intf.IEventMsgBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.json.EventMsgSerializer;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the logger, gson is the only instance field; every handler keeps its inputs, bean and
 * results in locals, so requests share nothing but that converter.
 */
public class EventMsgServlet extends CommonServlet {
private final static Logger LOG = LoggerFactory.getLogger(EventMsgServlet.class);
	
	/**
	 * Built once in the constructor and used both to serialize result lists and to parse the
	 * typeList and eids arrays sent by clients.
	 */
	private final Gson gson;
	public EventMsgServlet() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// A hierarchy adapter sends EventMsg and any subclass of it through EventMsgSerializer
		// instead of Gson's reflective field mapping.
		gsonBuilder.registerTypeHierarchyAdapter(EventMsg.class, new EventMsgSerializer());
		// Dates that Gson formats itself get second precision and an ISO offset such as +08:00, or
		// Z for UTC.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		gson = gsonBuilder.create();
	}
	
	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // StringUtils.split returns null for a null path info and collapses repeated separators,
        // so "/byPage", "/byPage/" and "//byPage" all yield ["byPage"], while "/" yields an empty
        // array.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // Parsed once before dispatch, so every handler reads its inputs from the same
        // ParseRequestBody instance.
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        int length = 0;
        // A missing path info is treated like "/", so both reach the no-segment case.
        if (path == null) {
            length = 0;
        }else {
            length = path.length;
        }

        // The segment count selects the handler family: 0 returns the whole table, 1 names a query
        // variant, and anything else reaches the 400 at the end.
        switch (length){
	        case 0: // no path: all event msgs
	        {
	        	get_0_getAllEventMsgs(req, resp, parseRequestBody);
	        	return;
	        }
	        case 1:
	        {
	        	// Names are compared exactly and case-sensitively; an unmatched single segment
	        	// gets sendError with 400.
	        	if(path[0].equals("byType")) {
	        		get_1_eventMsgByType(req, resp, parseRequestBody);
	        	}else if(path[0].equals("byPage")) {
	    			get_1_eventMsgByPage(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndType")) {
	    			get_1_eventMsgByPageAndType(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageInGroup")) {
	    			get_1_eventMsgByPageInGroup(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndKeywords")) {
	    			get_1_eventMsgByPageAndKeywordsAndTypelist(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndKeywordsInGroup")) {
	    			get_1_eventMsgByPageAndKeywordsAndTypelistInGroup(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndTypeListInGroup")) {
	    			get_1_eventMsgByPageAndTypeListInGroup(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndTypeList")) {
	    			get_1_eventMsgByPageAndTypeList(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndTypeListInGroupFromDate")) {
	    			get_1_eventMsgByPageAndTypeListInGroupFromDate(req, resp, parseRequestBody);
	    		}else if(path[0].equals("byPageAndTypeListFromDate")) {
					get_1_eventMsgByPageAndTypeListFromDate(req, resp, parseRequestBody);
				}else if(path[0].equals("byPageAndTypeListAndPkgname")) {
					get_1_eventMsgByPageAndTypeListAndPkgname(req, resp, parseRequestBody);
				}else if(path[0].equals("byPageAndTypeListAndPkgnameFromDate")) {
					get_1_eventMsgByPageAndTypeListAndPkgnameFromDate(req, resp, parseRequestBody);
				}else if(path[0].equals("byPageAndTypeListAndPkgnameInGroupFromDate")) {
		    		get_1_eventMsgByPageAndTypeListAndPkgnameInGroupFromDate(req, resp, parseRequestBody);
		    	}else if(path[0].equals("byPageAndTypeListAndPkgnameInGroup")) {
		    		get_1_eventMsgByPageAndTypeListAndPkgnameInGroup(req, resp, parseRequestBody);
		    	}else if(path[0].equals("byPageAndTypeAngPkgname")) {
		    		get_1_eventMsgByPageAndTypeAndPkgname(req, resp, parseRequestBody);
		    	}else if(path[0].equals("byPageAndTypeAndPkgnameAndKeywords")) {
		    		get_1_eventMsgByPageAndTypeAndPkgnameAndKeywords(req, resp, parseRequestBody);
		    	}else {
	        		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	        	}
	        	// Returning here keeps the trailing sendError from running after a handler has
	        	// already written and committed its response.
	        	return;
	        }
	        case 2:
	        {
	        	if(path[0].equals("solutionApp")) {
	        		if(path[1].equals("byPageAndType")) {
		        		
		        	}else if(path[1].equals("byPageAndTypeAndPkgname")) {
		        		
		        	}
	        	}
	        	
	        	break;
	        }
	        default:
	        {
	        	break;
	        }
        }

        // Reached by every path with two or more segments, because both of those cases leave the
        // switch with break instead of return.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
    }
	
	/**
	 * Pages events of one type for one pkgname. With currentpage "2", limit "10", type "3", the
	 * bean receives (3, pkgname, 2, 10), and the count query receives the same type and pkgname
	 * without paging.
	 */
	private void get_1_eventMsgByPageAndTypeAndPkgname(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String stype = body.getReqBodyValue("type");
		String pkgname = body.getReqBodyValue("pkgname");
		
		// All four keys must be present and non-empty. A value made only of spaces still passes
		// this check and fails later, at number parsing.
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || stype == null || stype.equals("") || pkgname == null || pkgname.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
		
		// A non-numeric type makes Integer.valueOf throw NumberFormatException, which is not
		// caught here and leaves doGet. The same holds for currentpage and limit on the next call.
		int type = Integer.valueOf(stype);
		
		EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByPageAndTypeAndPkgname(type, pkgname, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	// Only null counts as failure. An empty list passes and is returned with status 200 and an
    	// empty data value.
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	// The count covers every matching row, not just this page. With 45 matches and limit 10,
    	// the response carries count 45, and a client can derive 5 pages.
    	long count = eventMsgBean.getEventCountByTypeAndPkgname(type, pkgname);
    	JSONObject result = new JSONObject();
    	// The response body has two keys: count holds the total, and data holds the Gson output
    	// for the current page.
    	result.put("count", count);
    	result.put("data", json);
    	
    	// The content type is set before the bytes are written, because headers cannot change once
    	// the stream commits the response. The body is encoded as UTF-8 explicitly.
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Same flow as the type-and-pkgname variant, but keywords is also required and is passed to
	 * both the page query and the count query.
	 */
	private void get_1_eventMsgByPageAndTypeAndPkgnameAndKeywords(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String stype = body.getReqBodyValue("type");
		String pkgname = body.getReqBodyValue("pkgname");
		String keywords = body.getReqBodyValue("keywords");
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || stype == null || stype.equals("") || pkgname == null || pkgname.equals("") || keywords == null || keywords.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
		
		int type = Integer.valueOf(stype);
		EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByPageAndTypeAndPkgnameAndKeywords(type, pkgname, keywords, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeAndPkgnameAndKeywords(type, pkgname, keywords);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Pages events of any type whose time falls in a window that ends at the moment of the request
	 * and reaches back interval milliseconds.
	 */
	private void get_1_eventMsgByPageFromDate(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String interval = body.getReqBodyValue("interval");
		long startTime = 0;
		long endtime =0;
    	if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || interval == null || interval.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	
    	// time window: the last "interval" milliseconds up to now
    	Date dt = new Date();
		endtime = dt.getTime();
		// Example: interval "3600000" sets startTime to endtime minus 3,600,000 ms, which is the
		// last hour. A negative interval puts startTime after endtime. A non-numeric interval
		// throws NumberFormatException.
		startTime = endtime - Long.valueOf(interval);
    	
		EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByPageFromDate(startTime, endtime,Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	// The count query reuses the same startTime and endtime as the page query. Because the
    	// clock is read only once, both queries cover the identical window.
    	long count = eventMsgBean.getEventCountFromDate(startTime, endtime);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Combines a JSON type list with the trailing time window. All four keys are required.
	 */
	private void get_1_eventMsgByPageAndTypeListFromDate(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String interval = body.getReqBodyValue("interval");
		long startTime = 0;
		long endtime =0;
    	if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || interval == null || interval.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	
    	// typeList must be a JSON array of integers. For example, "[1,3]" becomes [1, 3] and "[]"
    	// becomes an empty list, which is passed to the bean as is. Malformed JSON throws
    	// JsonSyntaxException, which is not caught in this method.
    	List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());

    	// The clock is read only after the type list has parsed, so a request that fails to parse
    	// never computes a window.
    	Date dt = new Date();
		endtime = dt.getTime();
		startTime = endtime - Long.valueOf(interval);
    	
		EventMsgBean eventMsgBean = new EventMsgBean();
    	// The bean takes the window bounds first, then the type list, then the page number and
    	// size.
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeListAndPageFromDate(startTime, endtime, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeListFromDate(startTime, endtime, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Pages events that match both a type list and a pkgname, with no time restriction.
	 */
	private void get_1_eventMsgByPageAndTypeListAndPkgname(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String pkgname = body.getReqBodyValue("pkgname");
		
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || pkgname == null || pkgname.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
		List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
		
		EventMsgBean eventMsgBean = new EventMsgBean();
    	// The argument order here is pkgname first, then the type list, then paging. The count
    	// call on 293 uses the same order without paging.
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeListAndPageAndPkgname(pkgname, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeListAndPageAndPkgname(pkgname, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Adds the trailing time window to the type-list-and-pkgname filter. All five keys are
	 * required.
	 */
	private void get_1_eventMsgByPageAndTypeListAndPkgnameFromDate(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String pkgname = body.getReqBodyValue("pkgname");
		String interval = body.getReqBodyValue("interval");
		long startTime = 0;
		long endtime =0;
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || pkgname == null || pkgname.equals("") || interval == null || interval.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
		List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
		
		Date dt = new Date();
		endtime = dt.getTime();
		startTime = endtime - Long.valueOf(interval);
		
		EventMsgBean eventMsgBean = new EventMsgBean();
    	// The bean receives pkgname, the window bounds, the type list, then paging. The count call
    	// on 335 passes the same filters in the same order.
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeListAndPageAndPkgnameFromDate(pkgname, startTime, endtime, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeListAndPageAndPkgnameFromDate(pkgname, startTime, endtime, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * The most restrictive variant: group, pkgname, type list and time window together. All six
	 * keys are required.
	 */
	private void get_1_eventMsgByPageAndTypeListAndPkgnameInGroupFromDate(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String pkgname = body.getReqBodyValue("pkgname");
		String groupname = body.getReqBodyValue("groupname");
		String interval = body.getReqBodyValue("interval");
		long startTime = 0;
		long endtime =0;
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || pkgname == null || pkgname.equals("") || interval == null || interval.equals("") || groupname == null || groupname.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
		List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
		
		Date dt = new Date();
		endtime = dt.getTime();
		startTime = endtime - Long.valueOf(interval);
		
		EventMsgBean eventMsgBean = new EventMsgBean();
    	// groupname comes before pkgname in both this call and the count call.
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeListAndPageAndPkgnameInGroupFromDate(groupname, pkgname, startTime, endtime, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeListAndPageAndPkgnameInGroupFromDate(groupname, pkgname, startTime, endtime, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Filters by group, pkgname and type list, without a time window.
	 */
	private void get_1_eventMsgByPageAndTypeListAndPkgnameInGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String pkgname = body.getReqBodyValue("pkgname");
		String groupname = body.getReqBodyValue("groupname");
		
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || pkgname == null || pkgname.equals("") || groupname == null || groupname.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
		List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
		
		EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeListAndPageAndPkgnameInGroup(groupname, pkgname, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeListAndPageAndPkgnameInGroup(groupname, pkgname, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Filters by group and type list inside the trailing time window.
	 */
	private void get_1_eventMsgByPageAndTypeListInGroupFromDate(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String groupname = body.getReqBodyValue("groupname");
		String interval = body.getReqBodyValue("interval");
		long startTime = 0;
		long endtime =0;
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || groupname == null || groupname.equals("") || interval == null || interval.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	
    	List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());

    	Date dt = new Date();
		endtime = dt.getTime();
		startTime = endtime - Long.valueOf(interval);
    	
		EventMsgBean eventMsgBean = new EventMsgBean();
    	// Unlike the pkgname variants, this bean method takes the window bounds before groupname.
    	List<EventMsg> eventMsgs = eventMsgBean.getEventInGroupByTypeListAndPageFromDate(startTime, endtime, groupname, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountInGroupByTypeListFromDate(startTime, endtime, groupname, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Filters by group and type list, with no window and no pkgname.
	 */
	private void get_1_eventMsgByPageAndTypeListInGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		String groupname = body.getReqBodyValue("groupname");
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("") || groupname == null || groupname.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());

    	EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventInGroupByTypeListAndPage(groupname, typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountInGroupByTypeList(groupname, typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Filters by type list only. The keyword handler on 572 falls back to these same two bean
	 * calls when no keywords are given.
	 */
	private void get_1_eventMsgByPageAndTypeList(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String typeListJson = body.getReqBodyValue("typeList");
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());

    	EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeListAndPage(typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByTypeList(typeList);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * keywords is optional here: when it is present, it narrows the results. Only currentpage,
	 * limit and typeList are required, and groupname is forwarded as read.
	 */
	private void get_1_eventMsgByPageAndKeywordsAndTypelistInGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String keywords = body.getReqBodyValue("keywords");
		String groupname = body.getReqBodyValue("groupname");
		String typeListJson = body.getReqBodyValue("typeList");
		// The bean is created before validation, so a rejected request still constructs one.
		EventMsgBean eventMsgBean = new EventMsgBean();
		// A failed check here answers with status 500 and the message "Parameter error".
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("")) {
    		resp.setStatus(500);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	List<EventMsg> eventMsgs = null;
    	List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
    	// The -1 initial value is always replaced, because exactly one of the two branches below
    	// assigns count.
    	long count = -1;
    	// With keywords, both the page query and the count filter by group, type list and
    	// keywords.
    	if(keywords != null && !keywords.equals("")) {
    		eventMsgs = eventMsgBean.getEventByPageAndKeywordsInGroup(groupname, typeList, keywords, Integer.valueOf(currentpage), Integer.valueOf(limit));
        	count = eventMsgBean.getEventCountByKeywordsInGroup(groupname, typeList, keywords);
    	}else {
    		// Without keywords, the query and count use the group alone. The parsed typeList is
    		// not passed to either call.
    		eventMsgs = eventMsgBean.getEventInGroupByPage(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit));
        	count = eventMsgBean.getEventCountInGroup(groupname);
    	}
    	// A null result is answered with the message "Get client device error", not "Event msg is
    	// empty".
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Get client device error")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Same keyword-or-fallback choice as the group variant, but the fallback keeps the type list
	 * filter.
	 */
	private void get_1_eventMsgByPageAndKeywordsAndTypelist(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String keywords = body.getReqBodyValue("keywords");
		String typeListJson = body.getReqBodyValue("typeList");
		EventMsgBean eventMsgBean = new EventMsgBean();
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || typeListJson == null || typeListJson.equals("")) {
    		resp.setStatus(500);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
    	List<EventMsg> eventMsgs = null;
    	long count = -1;
    	if(keywords != null && !keywords.equals("")) {
    		eventMsgs = eventMsgBean.getEventByPageAndKeywords(typeList, keywords, Integer.valueOf(currentpage), Integer.valueOf(limit));
        	count = eventMsgBean.getEventCountByKeywords(typeList, keywords);
    	}else {
    		// This fallback is the same pair of calls used by byPageAndTypeList, so an empty
    		// keywords value makes this route answer exactly like that one.
    		eventMsgs = eventMsgBean.getEventByTypeListAndPage(typeList, Integer.valueOf(currentpage), Integer.valueOf(limit));
        	count = eventMsgBean.getEventCountByTypeList(typeList);
    	}
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Get client device error")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Pages every event in one named group. groupname is required along with the paging values.
	 */
	private void get_1_eventMsgByPageInGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String groupname = body.getReqBodyValue("groupname");
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || groupname == null || groupname.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventInGroupByPage(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountInGroup(groupname);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Pages events of a single numeric type. The type string is parsed separately for the page
	 * query and for the count query.
	 */
	private void get_1_eventMsgByPageAndType(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String type = body.getReqBodyValue("type");
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || type == null || type.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByTypeAndPage(Integer.valueOf(type), Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCountByType(Integer.valueOf(type));
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}
	
	/**
	 * Pages over all events with no filter, and the count query returns the total size of the
	 * table.
	 */
	private void get_1_eventMsgByPage(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		if(currentpage == null || currentpage.equals("") || limit == null || limit.equals("")) {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
    	}
    	EventMsgBean eventMsgBean = new EventMsgBean();
    	List<EventMsg> eventMsgs = eventMsgBean.getEventByPage(Integer.valueOf(currentpage), Integer.valueOf(limit));
    	if(eventMsgs == null) {
    		resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Event msg is empty")).flush();
			return;
    	}
    	String json = gson.toJson(eventMsgs);
    	long count = eventMsgBean.getEventCount();
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
    	resp.setContentType("application/json");
        resp.getOutputStream().
        write(result.toString().getBytes("UTF-8"));
        //send response
        resp.setStatus(200);
        return;
	}

	/**
	 * Reached by a GET with no segments. It returns every event at once, with no paging, and
	 * writes the Gson array itself instead of a count/data object.
	 */
	private void get_0_getAllEventMsgs(HttpServletRequest req,
			HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException {
		IEventMsgBean eventMsgService = new EventMsgBean();
		List<EventMsg> eventMsgs = eventMsgService.getEvent();
		// A null result from the bean is the only failure case and gives status 500. An empty list
		// is returned as an empty JSON array.
		if(eventMsgs != null) {
			String json = gson.toJson(eventMsgs);
			resp.setContentType("application/json");
	        resp.getOutputStream().
	        write(json.getBytes("UTF-8"));
	        //send response
	        resp.setStatus(200);
            return;
		}
		resp.setStatus(500);
		resp.getWriter().format(ResponseError.genResponseError("Get event msgs fail")).flush();
	}
	
	/**
	 * Returns every event of one type as a bare JSON array. type is not checked first, so a
	 * missing or non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private void get_1_eventMsgByType(HttpServletRequest req,
			HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException {
		IEventMsgBean eventMsgService = new EventMsgBean();
		String type = parseRequestBody.getReqBodyValue("type");
		List<EventMsg> eventMsgs = eventMsgService.getEventByType(Integer.valueOf(type));
		if(eventMsgs != null) {
			String json = gson.toJson(eventMsgs);
			resp.setContentType("application/json");
	        resp.getOutputStream().
	        write(json.getBytes("UTF-8"));
	        //send response
	        resp.setStatus(200);
            return;
		}
		resp.setStatus(500);
		resp.getWriter().format(ResponseError.genResponseError("Get event msgs by type fail")).flush();
	}
	
	/**
	 * POST accepts only single-segment paths. Each name maps to a deletion handler that reads its
	 * filters from the request body.
	 */
	@Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        String func = null;
        int length = 0;
        if(path == null) {
            length = 0;
        }else {
            length = path.length;
        }
        switch (length){
	        case 1:
	        {
	        	
	        	func = path[0];
	        	// The comparison is exact and case-sensitive; an unknown name gets a 400 through
	        	// sendError.
	        	if(func.equals("batchdelete")) {
	        		post_1_batchDeleteEventMsg(req, resp, parseRequestBody);
	        	}else if(func.equals("deleteByTypeList")) {
	        		post_1_deleteEventMsgByTypeList(req, resp, parseRequestBody);
	        	}else if(func.equals("deleteByTypeListAndGroup")) {
	        		post_1_deleteEventMsgByTypeListAndGroup(req, resp, parseRequestBody);
	        	}else if(func.equals("deleteByType")) {
	        		post_1_deleteEventMsgByType(req, resp, parseRequestBody);
	        	}else if(func.equals("deleteByTypeAndGroup")) {
	        		post_1_deleteEventMsgByTypeAndGroup(req, resp, parseRequestBody);
	        	}else if(func.equals("deleteByTypeAndPkgname")) {
	        		post_1_deleteEventMsgByTypeAndPkgname(req, resp, parseRequestBody);
	        	}else {
	        		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");

	        	}
	        	break;
	        }
	        
	        // A POST with no segment, or with two or more, is rejected with 400.
	        default:
	        {
	        	resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	            break;
	        }
        }
        
    }
	
	/**
	 * Deletes the events that match both a type and a pkgname, and both keys are required. The
	 * bean takes the type first, then the pkgname.
	 */
	private void post_1_deleteEventMsgByTypeAndPkgname(HttpServletRequest req,
			HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String type = body.getReqBodyValue("type");
		String pkgname = body.getReqBodyValue("pkgname");
		if(type == null || type.equals("") || pkgname == null || pkgname.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		EventMsgBean eventMsgBean = new EventMsgBean();
		boolean isDelete = eventMsgBean.deleteEventAllByPkgnameAndType(Integer.valueOf(type), pkgname);
    	JSONObject result = new JSONObject();
    	// On success the reply is {"status": CHANGED} with 200, written with println, so the JSON
    	// is followed by a line break. A false result from the bean gives 400 with an error body.
    	if(isDelete) {
    		result.put("status", ResponseCode.CHANGED);
    		resp.setStatus(200);
    		resp.getWriter().println(result);
    	}else {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Batch delete event msg error")).flush();
    	}
	}
	
	/**
	 * Deletes every event of one numeric type. A non-numeric type throws NumberFormatException out
	 * of the handler.
	 */
	private void post_1_deleteEventMsgByType(HttpServletRequest req,
			HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String type = body.getReqBodyValue("type");
		if(type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		EventMsgBean eventMsgBean = new EventMsgBean();
		boolean isDelete = eventMsgBean.deleteEventByType(Integer.valueOf(type));
    	JSONObject result = new JSONObject();
    	if(isDelete) {
    		result.put("status", ResponseCode.CHANGED);
    		resp.setStatus(200);
    		resp.getWriter().println(result);
    	}else {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Batch delete event msg error")).flush();
    	}
	}
	
	/**
	 * Only type is required. groupname is passed to the bean as read, including null when the key
	 * is absent.
	 */
	private void post_1_deleteEventMsgByTypeAndGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String type = body.getReqBodyValue("type");
		String groupname = body.getReqBodyValue("groupname");
		if(type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		EventMsgBean eventMsgBean = new EventMsgBean();
		boolean isDelete = eventMsgBean.deleteEventAllInGroupAndType(groupname, Integer.valueOf(type));
    	JSONObject result = new JSONObject();
    	if(isDelete) {
    		result.put("status", ResponseCode.CHANGED);
    		resp.setStatus(200);
    		resp.getWriter().println(result);
    	}else {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Batch delete event msg error")).flush();
    	}
	}
	
	/**
	 * Deletes the events whose type is in a JSON integer array such as "[2,5]". Malformed JSON
	 * throws JsonSyntaxException, which is not caught here.
	 */
	private void post_1_deleteEventMsgByTypeList(HttpServletRequest req,
			HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String typeListJson = body.getReqBodyValue("typeList");
		if(typeListJson == null || typeListJson.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
		EventMsgBean eventMsgBean = new EventMsgBean();
		boolean isDelete = eventMsgBean.deleteEventByTypeList(typeList);
    	JSONObject result = new JSONObject();
    	if(isDelete) {
    		result.put("status", ResponseCode.CHANGED);
    		resp.setStatus(200);
    		resp.getWriter().println(result);
    	}else {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Batch delete event msg error")).flush();
    	}
	}
	
	/**
	 * Deletes the events that match both a group and a type list. Both keys must be present and
	 * non-empty.
	 */
	private void post_1_deleteEventMsgByTypeListAndGroup(HttpServletRequest req,
			HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String typeListJson = body.getReqBodyValue("typeList");
		if(typeListJson == null || typeListJson.equals("") || groupname == null || groupname.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		List<Integer> typeList = gson.fromJson(typeListJson, new TypeToken<List<Integer>>(){}.getType());
		
		EventMsgBean eventMsgBean = new EventMsgBean();
		boolean isDelete = eventMsgBean.deleteEventAllInGroupAndTypeList(groupname, typeList);
    	JSONObject result = new JSONObject();
    	if(isDelete) {
    		result.put("status", ResponseCode.CHANGED);
    		resp.setStatus(200);
    		resp.getWriter().println(result);
    	}else {
    		resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Batch delete event msg error")).flush();
    	}
	}
	
	/**
	 * Deletes events one by one from eids, a JSON array of id strings such as ["12","15"]. A
	 * missing or empty eids value is answered with 500 and "eids is null".
	 */
	private void post_1_batchDeleteEventMsg(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String eids = body.getReqBodyValue("eids");
		if(eids == null || eids.equals("")) {
			resp.setStatus(500);
    		resp.getWriter().format(ResponseError.genResponseError("eids is null")).flush();
    		return;
		}
		try {
			boolean isDelete = false;
			// Parsing happens inside the try block, so malformed JSON lands in the
			// JsonSyntaxException handler instead of escaping the method.
			List<String> eidlist = gson.fromJson(eids, new TypeToken<List<String>>(){}.getType());
			// the first failed deletion ends the loop and is reported
			for(String eidString : eidlist) {
				// Each id gets its own bean instance.
				IEventMsgBean embean = new EventMsgBean();
				// A non-numeric id throws NumberFormatException here, which the generic catch
				// turns into a 400 "Server error". For ["12","x"], id 12 has already been deleted
				// when "x" fails, and nothing in this method undoes that deletion.
				long eid = Long.valueOf(eidString);
				isDelete = embean.deleteEventByEid(eid);
				if(!isDelete) {
					break;
				}
			}
			JSONObject repResult = new JSONObject();
	    	// isDelete reflects only the last attempt. An empty array "[]" never enters the loop,
	    	// so isDelete stays false and the reply is a 400 error.
	    	if(isDelete) {
	    	  	repResult.put("status", ResponseCode.CHANGED);
	    		resp.setStatus(200);
	    		resp.getWriter().println(repResult);
	          }else {
	    		resp.setStatus(400);
	    		resp.getWriter().format(ResponseError.genResponseError("Batch delete event msg error")).flush();
	    	}
		}catch(JsonSyntaxException e){
			e.printStackTrace();
			resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
    		return;
		} catch (Exception e) {
			resp.setStatus(400);
    		resp.getWriter().format(ResponseError.genResponseError("Server error")).flush();

    		return;
		}
	}
	
	/**
	 * DELETE takes everything from the path and never reads a body. The segment count chooses
	 * between deleting all events, one event by id, or events by type or group.
	 */
	@Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        String func = null;
        int length = 0;
        if(path == null) {
            length = 0;
        }else {
            length = path.length;
        }
        switch (length){
	        case 0:
	        {
	            // With no segments, or a bare "/", every event record is deleted.
	            delete_0_AllEventMsg(req, resp);
	            break;
	        }
	        case 1:
	        {
	        	// The single segment must be a numeric id, as in "/42". Text such as "/abc" makes
	        	// Long.valueOf throw NumberFormatException, which this method does not catch.
	        	long eid = Long.valueOf(path[0]);
	    		delete_1_byEid(req, resp, eid);
	    		break;
	        }
	        case 2:
	        {
	        	// Two-segment forms are "byType/{number}" and "byGroup/{name}". For example,
	        	// "/byType/3" calls delete_2_byType with 3.
	        	func = path[0];
	        	if(func.equals("byType")) {
	        		String type = path[1];
		    		// A non-numeric type segment throws NumberFormatException before any deletion
		    		// runs.
		    		delete_2_byType(req, resp, Integer.valueOf(type));
	        	}else if(func.equals("byGroup")) {
	        		String groupname = path[1];
		    		delete_2_byGroup(req, resp, groupname);
	        	}else {
	        		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	        	}
	        	break;
	        }
	        default:
	        {
	        	resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
	            break;
	        }
        }
    }

	/**
	 * Deletes all events. The status value is stored as the string form of CHANGED, whereas the
	 * POST handlers put the value itself.
	 */
	private void delete_0_AllEventMsg(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		IEventMsgBean eventMsgService = new EventMsgBean();
		JSONObject result = new JSONObject();
		if(eventMsgService.deleteEventAll()) {
			result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
		}
		// A failed deletion is reported with 500 here, while the POST deletion handlers report
		// failure with 400.
		resp.setStatus(500);
		resp.getWriter().format(ResponseError.genResponseError("Delete all event msg error")).flush();
	}
	
	/**
	 * Deletes the single event with the given id, answering 200 with a CHANGED status or 500 with
	 * an error body.
	 */
	private void delete_1_byEid(HttpServletRequest req,
			HttpServletResponse resp, long eid) throws ServletException, IOException {
		IEventMsgBean eventMsgService = new EventMsgBean();
		JSONObject result = new JSONObject();
		if(eventMsgService.deleteEventByEid(eid)) {
			result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
		}
		resp.setStatus(500);
		resp.getWriter().format(ResponseError.genResponseError("Delete event msg by eid error")).flush();
	}
	
	/**
	 * Deletes every event of the given type. The reply follows the same 200-or-500 pattern as the
	 * other DELETE handlers.
	 */
	private void delete_2_byType(HttpServletRequest req,
			HttpServletResponse resp, int type) throws ServletException, IOException {
		IEventMsgBean eventMsgService = new EventMsgBean();
		JSONObject result = new JSONObject();
		if(eventMsgService.deleteEventByType(type)) {
			result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
		}
		resp.setStatus(500);
		resp.getWriter().format(ResponseError.genResponseError("Delete event msg by type error")).flush();
	}
	
	/**
	 * Deletes every event in the named group. The name comes straight from the second path
	 * segment.
	 */
	private void delete_2_byGroup(HttpServletRequest req,
			HttpServletResponse resp, String groupname) throws ServletException, IOException {
		IEventMsgBean eventMsgService = new EventMsgBean();
		JSONObject result = new JSONObject();
		if(eventMsgService.deleteEventAllInGroup(groupname)) {
			result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
		}
		resp.setStatus(500);
		resp.getWriter().format(ResponseError.genResponseError("Delete event msg by groupname error")).flush();
	}
}
