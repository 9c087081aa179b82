/*
 * Serves HTTP endpoints over deploy file status records: GET path names pick a query by type,
 * device, group, task or page. POST names pick batch or scoped deletes, and DELETE takes a record
 * id or 'bytype/<type>'. Most handlers read their parameters through ParseRequestBody, answer
 * missing or empty ones with 400, and create a fresh DeviceDeployFileStatusBean for data access.
 * The list queries first sweep the records they fetched, turning installs still pending after
 * INSTALL_TIMEOUT into failures and writing them back, so the JSON they return already shows the
 * swept values. All JSON goes through the one Gson built in the constructor, and paged queries
 * wrap the list together with a total count.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceDeployFileStatusBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.json.DeployFileStatusSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet use to query and delete device deploy file status
 *
 */
public class FileStatusServlet extends CommonServlet{

    private static final Logger LOG = LoggerFactory.getLogger(FileStatusServlet.class);

    /**
     * One hour in milliseconds (60*60*1000 = 3,600,000). The GET sweeps treat an install record
     * whose timestamp is older than this, measured from the current time, as abandoned.
     */
    public static final int INSTALL_TIMEOUT                     = 60*60*1000;
    
    /**
     * Status codes compared with getStatus() and passed to the count queries: 0 while installing,
     * 1 on failure, 2 on success. The sweeps only ever move a record from 0 to 1.
     */
    final int UPDATE_STATUS_INSTALL = 0;
    final int UPDATE_STATUS_FAIL    = 1;
    final int UPDATE_STATUS_SUCCESS = 2;
    
    
    /**
     * Used both to serialize responses and to parse JSON arrays taken from body fields. It is
     * built once in the constructor and never reassigned, and a Gson instance can serve concurrent
     * requests.
     */
    private final Gson       gson;
    
    /**
     * Building the Gson here, before any request is handled, lets every handler share the same
     * serializer registration and date format.
     */
    public FileStatusServlet() {
    
        GsonBuilder gsonBuilder = new GsonBuilder();

            // A type hierarchy adapter also covers subclasses of DeviceDeployFileStatus, so every
            // record, whether it sits in an array or in a list, is written by
            // DeployFileStatusSerializer.
            gsonBuilder.registerTypeHierarchyAdapter(DeviceDeployFileStatus.class, new DeployFileStatusSerializer());
            // Applies to Date values that Gson writes itself: second precision with a zone offset
            // such as +02:00, or Z for UTC.
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            
            gson = gsonBuilder.create();
    }
    
    //--------------------------------------------GET Function------------------------------------------
    
    private void get_1_alldeployst(final HttpServletRequest req, 
                                           final HttpServletResponse resp) throws ServletException, IOException {
        
        // Handles GET status: it loads every record with no filter and reads no body parameters.
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
            
        // A null array is reported as 500 with "Deploy status is empty". An empty but non-null
        // array passes through and produces a 200 with [].
        DeviceDeployFileStatus[] deviceDeployFileStatus = deploybean.getStatus();
            
        if (deviceDeployFileStatus==null) {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Deploy status is empty")).flush();
            return;
        
        }

        // The current time is read once, so every record in the sweep is compared against the same
        // instant.
        Date dt = new Date();
        Long timeStamp = dt.getTime();

        for (int i=0 ; i<deviceDeployFileStatus.length ; i++) {

            // A record still in install state (0) whose ts is more than an hour old is marked
            // failed with ERROR_DISCARD and persisted. For example, a ts 90 minutes old gives
            // 5,400,000 > 3,600,000 and becomes status 1, while one 30 minutes old (1,800,000)
            // stays 0. The null check stops the subtraction from unboxing a missing timestamp.
            if (deviceDeployFileStatus[i].getStatus()==UPDATE_STATUS_INSTALL && deviceDeployFileStatus[i].getTs()!=null 
                    && (timeStamp-deviceDeployFileStatus[i].getTs())> INSTALL_TIMEOUT) {

                deviceDeployFileStatus[i].setStatus(UPDATE_STATUS_FAIL);
                deviceDeployFileStatus[i].setErrorCode(OtaCode.ERROR_DISCARD);
                deploybean.updateStatus(deviceDeployFileStatus[i]);
            
            }

        }

        // Serialization comes after the sweep, so the response carries the new status and error
        // code rather than the values first read from storage.
        String json = gson.toJson(deviceDeployFileStatus);

        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));

        resp.setStatus(200);

    }
    
    private void get_1_getdeploystbydevid(final HttpServletRequest req, 
                                      final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
        //get request body
        String devID = body.getReqBodyValue("endpoint");
        // Both the device endpoint and the type are required; an empty string is rejected the same
        // way as an absent value.
        String type = body.getReqBodyValue("type");
        //verify body
        if (type == null || type.equals("") || devID == null || devID.equals("")) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        
        }
    
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
        
        // Fetches this device's records of the given type. It then follows the same rules as the
        // full listing: a null result gives 500, and the ts-based sweep runs before serializing.
        List<DeviceDeployFileStatus> deviceDeployFileStatus = deploybean.getStatusByDevid(devID, type);
            
        if (deviceDeployFileStatus==null) {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Deploy status is empty")).flush();
            return;
        
        }
    
        Date dt = new Date();
        Long timeStamp = dt.getTime();

        // The list elements are changed in place, so the list serialized below already holds the
        // swept values.
        for (DeviceDeployFileStatus status : deviceDeployFileStatus) {

            if (status.getStatus()==UPDATE_STATUS_INSTALL && status.getTs()!=null 
                    && (timeStamp-status.getTs())> INSTALL_TIMEOUT) {

                status.setStatus(UPDATE_STATUS_FAIL);
                status.setErrorCode(OtaCode.ERROR_DISCARD);
                deploybean.updateStatus(status);
            
            }

        }

        String json = gson.toJson(deviceDeployFileStatus);

        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));

        resp.setStatus(200);

    }
    
    private void get_1_getdeploystbygroupname(final HttpServletRequest req, 
                                      final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    
        //get request body
        String groupname = body.getReqBodyValue("groupname");
        // groupname selects which devices' records are returned, and type narrows them as in the
        // device query.
        String type = body.getReqBodyValue("type");
        //verify body
        if (type == null || type.equals("") || groupname == null || groupname.equals("")) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        
        }
    
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
        
        // A null list from the group query is answered with 500. An empty group returns 200 with
        // [].
        List<DeviceDeployFileStatus> deviceDeployFileStatus = deploybean.getStatusInGroup(groupname, type);
            
        if (deviceDeployFileStatus==null) {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Deploy status is empty")).flush();
            return;
        
        }
    
        Date dt = new Date();
        Long timeStamp = dt.getTime();

        for (DeviceDeployFileStatus status : deviceDeployFileStatus) {

            // Same one-hour rule on ts as the other listings; each expired record is written back
            // one at a time through updateStatus.
            if (status.getStatus()==UPDATE_STATUS_INSTALL && status.getTs()!=null 
                    && (timeStamp-status.getTs())> INSTALL_TIMEOUT) {

                status.setStatus(UPDATE_STATUS_FAIL);
                status.setErrorCode(OtaCode.ERROR_DISCARD);
                deploybean.updateStatus(status);
            
            }

        }

        String json = gson.toJson(deviceDeployFileStatus);

        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));

        resp.setStatus(200);

    }
    
    private void get_1_getdeploystbypageingroup(final HttpServletRequest req, 
                                      final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    
        //get request body
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        // currentpage and limit arrive as strings and are converted with Integer.valueOf below.
        // Only emptiness is checked here, so a non-numeric value throws NumberFormatException out
        // of this method.
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        //verify body
        if (type == null || type.equals("") || groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") 
            || limit == null || limit.equals("")) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        
        }
    
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
        
        // Page numbering and ordering are left to the bean; the two numbers are passed through
        // unchanged, with type last.
        List<DeviceDeployFileStatus> deviceDeployFileStatus = deploybean.getStatusByPageInGroup(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), type);
            
        if (deviceDeployFileStatus==null) {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Deploy status is empty")).flush();
            return;
        
        }
    
        Date dt = new Date();
        Long timeStamp = dt.getTime();

        for (DeviceDeployFileStatus deployStatus : deviceDeployFileStatus) {

            if (deployStatus.getStatus()==UPDATE_STATUS_INSTALL && deployStatus.getTs()!=null 
                    && (timeStamp-deployStatus.getTs())> INSTALL_TIMEOUT) {

                deployStatus.setStatus(UPDATE_STATUS_FAIL);
                deployStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                deploybean.updateStatus(deployStatus);
            
            }

        }

        String json = gson.toJson(deviceDeployFileStatus);
        // The count covers the whole group and type, not just this page, so a client can work out
        // the page total. For example, count 45 with limit 20 gives 3 pages.
        long count = deploybean.getStatusCountInGroup(groupname, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        // data receives the gson output string rather than the list itself, so each record is
        // still rendered by the registered serializer before being placed beside count.
        result.put("data", json);

        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));

        resp.setStatus(200);

    }
    
    private void get_1_getdeploystbypageandstatusingroup(final HttpServletRequest req, 
                                      final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    
        //get request body
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        // status must be a JSON array of integer codes, for example [1,2] to ask for failed and
        // successful records only.
        String status = body.getReqBodyValue("status");
        //verify body
        if (type == null || type.equals("") || groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") 
            || limit == null || limit.equals("") || status == null || status.equals("")) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        
        }
    
        // The anonymous TypeToken subclass keeps List<Integer> at runtime, so Gson builds Integers
        // instead of Doubles. Malformed JSON raises JsonSyntaxException, which this method does
        // not catch.
        final Type listOfStatusObject = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> statusList = gson.fromJson(status, listOfStatusObject);

        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
        
        // Same paging call as the group query, but with the parsed status list inserted before
        // type.
        List<DeviceDeployFileStatus> deviceDeployFileStatus = deploybean.getStatusByPageInGroup(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), statusList, type);
            
        if (deviceDeployFileStatus==null) {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Deploy status is empty")).flush();
            return;
        
        }
    
        Date dt = new Date();
        Long timeStamp = dt.getTime();

        for (DeviceDeployFileStatus deployStatus : deviceDeployFileStatus) {

            if (deployStatus.getStatus()==UPDATE_STATUS_INSTALL && deployStatus.getTs()!=null 
                    && (timeStamp-deployStatus.getTs())> INSTALL_TIMEOUT) {

                deployStatus.setStatus(UPDATE_STATUS_FAIL);
                deployStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                deploybean.updateStatus(deployStatus);
            
            }

        }

        String json = gson.toJson(deviceDeployFileStatus);
        // The count applies the same status filter as the page query, so it gives the filtered
        // total rather than the whole group's.
        long count = deploybean.getStatusCountByStatusInGroup(groupname, statusList, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);

        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));

        resp.setStatus(200);

    }
    
    private void get_1_getdeploystbytype(final HttpServletRequest req, 
                                             final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {

    // Only type is required for this query.
    String type = body.getReqBodyValue("type");
        if (type == null || type.equals("")) {

        resp.setStatus(400);
        resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
        return;

    }

        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
            
        // getStatus(type) returns an array like the unfiltered query, so the sweep below uses
        // index access. A null result is reported as "Status of type is not found".
        DeviceDeployFileStatus[] deviceDeployFileStatus = deploybean.getStatus(type);
    
        if (deviceDeployFileStatus==null) {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Status of type is not found")).flush();
            return;
        
        }
    
        Date dt = new Date();
        Long timeStamp = dt.getTime();

        for (int i=0 ; i<deviceDeployFileStatus.length ; i++) {

            // Same one-hour rule on ts, applied to every record of the requested type.
            if (deviceDeployFileStatus[i].getStatus()==UPDATE_STATUS_INSTALL && deviceDeployFileStatus[i].getTs()!=null 
                            && (timeStamp-deviceDeployFileStatus[i].getTs())> INSTALL_TIMEOUT) {

                deviceDeployFileStatus[i].setStatus(UPDATE_STATUS_FAIL);
                deviceDeployFileStatus[i].setErrorCode(OtaCode.ERROR_DISCARD);
                deploybean.updateStatus(deviceDeployFileStatus[i]);
            
            }

        }

        String json = gson.toJson(deviceDeployFileStatus);

        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));

        resp.setStatus(200);

    }
    
    /**
     * get overview of task, total, deploying, fail, success count
     * 
     * */
    private void get_2_getoverviewofdpname(final HttpServletRequest req, 
    				   final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    	
	// taskname identifies the deployment task; type only filters the three per-status counts.
	String taskname = body.getReqBodyValue("taskname");
	String type = body.getReqBodyValue("type");
	//Verify input
	if (taskname == null || taskname.equals("") || type == null || type.equals("")) {
		 resp.setStatus(400);
		 resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		 return;
	}

	JSONObject overviewData = new JSONObject();
	
	// Unlike the list queries, no timeout sweep runs here, so an expired install still counts as
	// deploying until some list query has rewritten it.
	IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
	
	// total count
	long total = deploybean.getStatusCountByTaskname(taskname);
	// deploying, success, fail count
	long deploying = deploybean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_INSTALL, type);
	// The same count query runs three times with different codes: 0 for deploying, 2 for success
	// and 1 for fail. The total is counted by taskname alone, without the type filter.
	long success = deploybean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_SUCCESS, type);
	long fail = deploybean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_FAIL, type);
	
	//Check back count
	if (total <= 0 || deploying < 0 || success < 0 || fail < 0) {
		// A total of zero or less is treated as an unknown task, and a negative per-status count
		// as a failed query; both give 500. A count of zero for deploying, success or fail is
		// valid.
		resp.setStatus(500);
        resp.getWriter().format(ResponseError.genResponseError("Taskname is not found")).flush();
        return;
	}
	
	// The result is a flat object such as {"total":10,"deploying":3,"fail":2,"success":5}.
	overviewData.put("total", total);
	overviewData.put("deploying", deploying);
	overviewData.put("fail", fail);
	overviewData.put("success", success);
		
		resp.setContentType("application/json");
        resp.getOutputStream().write(overviewData.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    	
    }
    
    private void get_1_getdeploystbypageindevid(final HttpServletRequest req, 
								 final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		//get request body
		//devID, type, currentpage, limit
		String devID = body.getReqBodyValue("endpoint");
		// Needs endpoint, type, currentpage and limit. The page numbers are converted with
		// Integer.valueOf, so non-numeric text throws NumberFormatException.
		String type = body.getReqBodyValue("type");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		//verify body
		if (type == null || type.equals("") || devID == null || devID.equals("")
				|| currentpage == null || currentpage.equals("") || limit == null || limit.equals("")) {

		    resp.setStatus(400);
		    resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		    return;

		}
	
		IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
		
		// Argument order here is devID, type, currentpage, limit, which differs from the group
		// paging call where type comes last.
		List<DeviceDeployFileStatus> deviceDeployFileStatuses = deploybean.getStatusByDevidAndPage(devID, type, Integer.valueOf(currentpage), Integer.valueOf(limit));
		
		if (deviceDeployFileStatuses==null) {
		
		    resp.setStatus(500);
		    resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
		    return;
		
		}
	
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		
		for (DeviceDeployFileStatus deployFileStatus : deviceDeployFileStatuses) {
		
		    // This sweep measures age from tsBegin instead of ts, unlike the full, type, device
		    // and group listings. Records with a null tsBegin are left unchanged.
		    if (deployFileStatus.getStatus()==UPDATE_STATUS_INSTALL && deployFileStatus.getTsBegin()!=null 
		            && (timeStamp-deployFileStatus.getTsBegin())> INSTALL_TIMEOUT) {
		
		    	deployFileStatus.setStatus(UPDATE_STATUS_FAIL);
		    	deployFileStatus.setErrorCode(OtaCode.ERROR_DISCARD);
		        deploybean.updateStatus(deployFileStatus);
		    
		    }
		
		}

    	String json = gson.toJson(deviceDeployFileStatuses);
    	// Total for this device and type across all pages, counted after the sweep and regardless
    	// of status.
    	long count = deploybean.getStatusCountByDevid(devID, type);
    	JSONObject result = new JSONObject();
    	result.put("count", count);
    	result.put("data", json);
		
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		
		resp.setStatus(200);
	
    }
    
    private void get_1_getdeploystbypageandstatusindevid(final HttpServletRequest req, 
								 final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    	
	//get request body
	//devID, type, currentpage, limit, status
	String devID = body.getReqBodyValue("endpoint");
	String type = body.getReqBodyValue("type");
	String currentpage = body.getReqBodyValue("currentpage");
	String limit = body.getReqBodyValue("limit");
	// status is a JSON array of integer codes, parsed below with the same TypeToken approach as
	// the group variant.
	String status = body.getReqBodyValue("status");
	//verify body
	if (type == null || type.equals("") || devID == null || devID.equals("")
			|| currentpage == null || currentpage.equals("") 
			|| limit == null || limit.equals("")
			|| status == null || status.equals("")
			) {
	
	    resp.setStatus(400);
	    resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
	    return;
	
	}

	final Type listOfStatusObject = new TypeToken<List<Integer>>() {
	}.getType();
	List<Integer> statusList = gson.fromJson(status, listOfStatusObject);
	
	IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
	
	// The status list is the last argument here, after the page numbers.
	List<DeviceDeployFileStatus> deviceDeployFileStatuses = deploybean.getStatusByDevidAndPage(devID, type, Integer.valueOf(currentpage), Integer.valueOf(limit), statusList);
	
	if (deviceDeployFileStatuses==null) {
	
	    resp.setStatus(500);
	    resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
	    return;
	
	}
	
	Date dt = new Date();
	Long timeStamp = dt.getTime();
	
	for (DeviceDeployFileStatus deployFileStatus : deviceDeployFileStatuses) {
	
	    // Same tsBegin-based one-hour rule as the unfiltered device paging handler.
	    if (deployFileStatus.getStatus()==UPDATE_STATUS_INSTALL && deployFileStatus.getTsBegin()!=null 
	            && (timeStamp-deployFileStatus.getTsBegin())> INSTALL_TIMEOUT) {
	
	    	deployFileStatus.setStatus(UPDATE_STATUS_FAIL);
	    	deployFileStatus.setErrorCode(OtaCode.ERROR_DISCARD);
	        deploybean.updateStatus(deployFileStatus);
	    
	    }
	
	}

	String json = gson.toJson(deviceDeployFileStatuses);
	// The count takes the same status filter as the page query, but with the arguments ordered
	// devID, statusList, type.
	long count = deploybean.getStatusCountByDevidAndStatus(devID, statusList, type);
	JSONObject result = new JSONObject();
	result.put("count", count);
	result.put("data", json);
	
	resp.setContentType("application/json");
	resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
	
	resp.setStatus(200);

}
    
    /**
     * Dispatches on the path info split on '/'; exactly one segment selects a query handler by
     * name.
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        
        // For a char separator, StringUtils.split returns null on null input and treats adjacent
        // separators as one, so '/status' and '/status/' both give one segment.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // The body parser is created before dispatch, including for 'status', which never reads
        // it.
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        // An empty path gets 400 with the JSON error body, before the switch is reached.
        if (length < 1) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Invalid path")).flush();
            return;
        }

        String func = null;
        switch (length) {
        case 1:
            func = path[0];
            // Names are matched case-sensitively. A single name that matches no branch writes
            // nothing in this method.
            if (func.equals("status")) {

                get_1_alldeployst(req, resp);

            } else if (func.equals("bytype")) {

                get_1_getdeploystbytype(req, resp, parseRequestBody);

            } else if (func.equals("bydevid")) {

                get_1_getdeploystbydevid(req, resp, parseRequestBody);

            } else if (func.equals("bygroupname")) {
            
                get_1_getdeploystbygroupname(req, resp, parseRequestBody);
            
            } else if (func.equals("bypageingroup")) {
                get_1_getdeploystbypageingroup(req, resp, parseRequestBody);
            } else if (func.equals("bypageandstatusingroup")) {
            	get_1_getdeploystbypageandstatusingroup(req, resp, parseRequestBody);
            } else if (func.equals("bypageindevid")) {
            	get_1_getdeploystbypageindevid(req, resp, parseRequestBody);
            } else if (func.equals("bypageandstatusindevid")) {
            	get_1_getdeploystbypageandstatusindevid(req, resp, parseRequestBody);
            } else if (func.equals("overview")) {
            	get_2_getoverviewofdpname(req, resp, parseRequestBody);
            }
            break;
        // Two or more segments go to sendError, so the container writes its error page instead of
        // the JSON error format used by the handlers.
        default:
            resp.sendError(400, "Invalid path");
        }
    }
    
    // ---------------------------------------POST Function-------------------------------------------
    
    private void post_1_batchdeletedeployinst(final HttpServletRequest req, 
                            final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    
        //get request body
        String aeids = body.getReqBodyValue("aeids");
        //verify body
        if (aeids == null || aeids.equals("")) {
        
            // A missing or empty aeids is answered with 500 here, while malformed JSON in it is
            // answered with 400 further down.
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("aeids is null")).flush();
            return;
        
        }
    
        try {
            
            boolean isDelete = false;
            final Type idListType = new TypeToken<List<String>>() {
            }.getType();
            // aeids is a JSON array of string ids, for example ["12","15"]. Each entry is parsed
            // with Long.valueOf, so a non-numeric entry throws NumberFormatException, which the
            // generic catch turns into 400.
            List<String> dfidList = gson.fromJson(aeids, idListType);
            
            // The first failed delete ends the loop with isDelete false, which produces the 400
            // branch. An empty array leaves it false too.
            for (String dfidString : dfidList) {
                    
                // A new bean is created for each id rather than once for the whole batch.
                IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();

                    long dfid = Long.valueOf(dfidString);
                
                // Deletes made before a failure are not undone. If the second id fails, the first
                // record is already gone, yet the response is 400.
                isDelete = deploybean.deleteStatusByDfid(dfid);
                if (!isDelete) {
                    break;
                }
            
            }
                
            JSONObject repResult = new JSONObject();
            if (isDelete == true) {
            
                // This ResponseCode is the org.eclipse.leshan one put in as an object, while the
                // other delete handlers use the MQTT binding's ResponseCode converted to a string.
                repResult.put("status", ResponseCode.CHANGED);
            
                resp.setStatus(200);
                resp.getWriter().println(repResult);
                
            } else {
            
                resp.setStatus(400);
                resp.getWriter().format(ResponseError.genResponseError("Delete deploy status error")).flush();
            
            }
        
        } catch (JsonSyntaxException e) {
        
            // JSON parse failures are printed to the error stream and reported as 400 "Parameter
            // error".
            e.printStackTrace();
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
        
        } catch (Exception e) {
        
            // Any other exception, including a bad number or a data-layer error, ends as 400 with
            // the generic message "Server error".
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Server error")).flush();
        
        }
    
    }
    
    private void post_1_deleteDeployStatusByDevId(final HttpServletRequest req, 
                            final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    
        //get request body
        String devid = body.getReqBodyValue("endpoint");
        // Both the device endpoint and the type must be present and non-empty.
        String type = body.getReqBodyValue("type");
        //verify body
        if (devid == null || devid.equals("") || type == null || type.equals("")) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        
        }
    
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
            
        JSONObject repResult = new JSONObject();
            
        // Deletes all of this device's records of the given type in one call; false is reported as
        // 500.
        Boolean isDelete = deploybean.deleteStatusByDevId(devid, type);
            
        if (isDelete) {
        
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            
            resp.setStatus(200);
            resp.getWriter().println(repResult);
            
        } else {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete deploy status history by deviceId fail")).flush();
            return;
        
        }
    
    }
    
    private void post_1_deleteDeployStatusByGroup(final HttpServletRequest req, 
                            final HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
    
        //get request body
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        //verify body
        if (groupname == null || groupname.equals("") || type == null || type.equals("")) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        
        }
    
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
            
        // The group's devices are looked up first. Null is treated as a bad group name and gives
        // 400, while an empty group carries on with an empty id list.
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
            
        if (clientDevices == null) {
        
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
            return;
        
        }
    
        List<String> devIdArray = new ArrayList<>();
            
        // Only each device's endpoint is collected, since the status records are deleted by device
        // id.
        for (ClientDevice clientDevice : clientDevices) {
        
            devIdArray.add(clientDevice.getEndpoint());
        
        }
    
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
            
        JSONObject repResult = new JSONObject();
            
        // A single call deletes the given type for all collected endpoints; false is reported as
        // 500.
        Boolean isDelete = deploybean.deleteStatusByDevIdArray(devIdArray, type);
            
        if (isDelete) {
        
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            
            resp.setStatus(200);
            resp.getWriter().println(repResult);
            
        } else {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("delete all deploy status history by group fail")).flush();
            return;
        
        }
    
    }
    
    /**
     * Uses the same single-segment dispatch as GET for the three delete actions. There is no
     * separate empty-path check, so zero segments land in the default branch and sendError.
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }

        String func = null;
        switch (length) {
        case 1:
            func = path[0];
            // As in GET, an unknown single name matches no branch and nothing is written.
            if (func.equals("batchdelete")) {

                post_1_batchdeletedeployinst(req, resp, parseRequestBody);

            } else if (func.equals("deleteByDevId")) {

                post_1_deleteDeployStatusByDevId(req, resp, parseRequestBody);

            } else if (func.equals("deleteByGroup")) {

                post_1_deleteDeployStatusByGroup(req, resp, parseRequestBody);

            }
            break;
        default:
            resp.sendError(400, "Invalid path");
        }
    }
    
    // ---------------------------------------DELETE Function-------------------------------------------
    
    private void delete_2_deployStatusByType(final HttpServletRequest req, final HttpServletResponse resp, String type) throws ServletException, IOException {
        
        // Removes every status record of the given type, across all devices.
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
            
        JSONObject repResult = new JSONObject();
            
        // false from the bean is reported as 500; on success the body is {"status": ...} with the
        // CHANGED code as text.
        Boolean isDelete = deploybean.deleteStatusAllByType(type);
            
        if (isDelete) {
        
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            
            resp.setStatus(200);
            resp.getWriter().println(repResult);
            
        } else {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete all deploy status history fail")).flush();
            return;
        
        }
    
    }
    
    private void delete_1_deploystbyid(final HttpServletRequest req, final HttpServletResponse resp, long dfid) throws ServletException, IOException {
        
            
        IDeviceDeployFileStatusBean deploybean = new DeviceDeployFileStatusBean();
            
        JSONObject repResult = new JSONObject();
            
        // Deletes the one record with this id; false, which can include an id that does not exist
        // depending on the bean, gives 500.
        Boolean isDelete = deploybean.deleteStatusByDfid(dfid);
            
        if (isDelete) {
        
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            
            resp.setStatus(200);
            resp.getWriter().println(repResult);
            
        } else {
        
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete deploy status history fail")).flush();
            return;
        
        }
    
    }
    
    /**
     * One segment is read as a numeric record id; two segments must be 'bytype' followed by the
     * type to delete.
     */
    @Override
    protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }

        String func = null;
        switch (length) {
        case 1:
            // Long.valueOf throws NumberFormatException on a non-numeric segment, and that
            // exception propagates out of doDelete.
            long dfid = Long.valueOf(path[0]);
            delete_1_deploystbyid(req, resp, dfid);

            break;
        case 2:
            func = path[0];
            String type = path[1];
            // Only the exact first segment 'bytype' triggers the type delete; any other first
            // segment writes no response.
            if (func.equals("bytype"))
            delete_2_deployStatusByType(req, resp, type);
            break;
        default:
            resp.sendError(400, "Invalid path");
        }

    }
	
}
