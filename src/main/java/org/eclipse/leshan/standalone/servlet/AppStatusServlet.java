/*
 * Serves HTTP endpoints that list, summarize and delete app-install status records, with the
 * record store reached through DeviceInstallAppStatusBean and group membership through
 * ClientDeviceBean. doGet, doPost and doDelete split the path info on '/' and pick a private
 * handler from the segment count and the first segment; most handlers read their inputs from the
 * request body via ParseRequestBody. Every GET list handler first sweeps the records it fetched,
 * marking installs that have run longer than INSTALL_TIMEOUT as failed and writing each change
 * back, then serializes the list with the shared Gson instance. Delete handlers answer with a
 * status object on success and an error body otherwise.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceInstallAppStatusBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.json.AppStatusSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One servlet instance holds a single Gson built in the constructor; the status constants and the
 * timeout are the only other fields, so handlers share no mutable state across requests.
 */
public class AppStatusServlet extends  CommonServlet {
    
    private final static Logger LOG = LoggerFactory.getLogger(AppStatusServlet.class);
    
    /**
     * Milliseconds, compared against the difference of two Date.getTime() values, so 900000 is
     * fifteen minutes. An install whose tsBegin is 1,000,000 ms in the past is swept to failed;
     * one begun 600,000 ms ago is left running.
     */
    public static final int INSTALL_TIMEOUT = 900000;

    /**
     * Status codes stored in each record: 0 install in progress, 1 failed, 2 succeeded. They are
     * compared against getStatus() in every sweep and passed as filters to the count queries of
     * the overview.
     */
    final int UPDATE_STATUS_INSTALL		  		= 0;
    final int UPDATE_STATUS_FAIL         		= 1;
    final int UPDATE_STATUS_SUCCESS       		= 2;
    
    /**
     * Serializes DeviceInstallAppStatus objects through AppStatusSerializer
     */
    private final Gson gson;
    /**
     * Registers AppStatusSerializer for DeviceInstallAppStatus and every subclass, so arrays and
     * lists of records are written by that serializer rather than by field reflection.
     */
    public AppStatusServlet() {
        super();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(DeviceInstallAppStatus.class,
                                                 new AppStatusSerializer());

        // Applies to Date values Gson writes itself; the XXX pattern emits the zone as an ISO 8601
        // offset such as +02:00, or Z for UTC.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        gson = gsonBuilder.create();
    }
    
    /**
     * Returns every stored record regardless of type; it reads nothing from the request and is the
     * only GET handler that takes no ParseRequestBody.
     */
    private void get_1_allappst(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        DeviceInstallAppStatus deviceInstallAppStatuses[] = installbean.getStatus();
        
        // A null array from the bean is the only failure case here and gives 500; an empty array
        // passes through and is written as [].
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        // One timestamp is taken before the loop so all records are judged against the same
        // instant.
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (int i=0; i<deviceInstallAppStatuses.length; i++) {
            // The tsBegin null check comes before the subtraction, which unboxes it; records with
            // no start time are never swept. Only status 0 is eligible, so finished records keep
            // their state however old they are.
            if(deviceInstallAppStatuses[i].getStatus() == UPDATE_STATUS_INSTALL && deviceInstallAppStatuses[i].getTsBegin() != null && timeStamp - deviceInstallAppStatuses[i].getTsBegin() > INSTALL_TIMEOUT) {
                deviceInstallAppStatuses[i].setStatus(UPDATE_STATUS_FAIL);
                deviceInstallAppStatuses[i].setErrorCode(OtaCode.ERROR_DISCARD);
                // The change is persisted record by record before serialization, so the response
                // and the store agree on the swept status.
                installbean.updateStatus(deviceInstallAppStatuses[i]);
            }
        }
        
        // The JSON is written to the output stream before setStatus(200); the content type is set
        // first so it is part of the headers that go out with the body.
        String json = gson.toJson(deviceInstallAppStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    /**
     * Lists the records of one device (body key endpoint) restricted to one type, applying the
     * same timeout sweep as the full listing.
     */
    private void get_1_getappstbydevid(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String devID =  body.getReqBodyValue("endpoint");
        String type =  body.getReqBodyValue("type");
        
        // Both values must be present and non-empty; any missing one gives 400 before the store is
        // queried.
        if(type == null || type.equals("") || devID == null || devID.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        List<DeviceInstallAppStatus> deviceInstallAppStatuses = installbean.getStatusByDevid(devID, type);

        
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (DeviceInstallAppStatus status : deviceInstallAppStatuses) {
            if(status.getStatus() == UPDATE_STATUS_INSTALL && status.getTsBegin() != null && timeStamp - status.getTsBegin() > INSTALL_TIMEOUT) {
                status.setStatus(UPDATE_STATUS_FAIL);
                status.setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(status);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    
    
    /**
     * Paged variant of the per-device listing: it returns a page of records plus the total number
     * of matching records, so a client can compute the page count.
     */
    private void get_1_getappstbypageindevid(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String devID =  body.getReqBodyValue("endpoint");
        String type =  body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        
        // All four values must be non-empty. currentpage and limit must also be decimal integers,
        // since Integer.valueOf throws NumberFormatException on anything else.
        if(type == null || type.equals("") || devID == null || devID.equals("") || currentpage == null || currentpage.equals("") || limit == null || limit.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        // How currentpage maps to an offset (first page numbered 0 or 1) is decided by
        // getStatusByDevidAndPage.
        List<DeviceInstallAppStatus> deviceInstallAppStatuses = installbean.getStatusByDevidAndPage(devID, type,Integer.valueOf(currentpage),Integer.valueOf(limit));

        
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (DeviceInstallAppStatus appStatus : deviceInstallAppStatuses) {
            if(appStatus.getStatus() == UPDATE_STATUS_INSTALL && appStatus.getTsBegin() != null && timeStamp - appStatus.getTsBegin() > INSTALL_TIMEOUT) {
                appStatus.setStatus(UPDATE_STATUS_FAIL);
                appStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(appStatus);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        // The total comes from a separate query on device and type, not from the page size; with
        // limit 10 and 23 matching records the page holds at most 10 and count is 23.
        long count = installbean.getStatusCountByDevid(devID, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        // data holds the serialized page as text produced by Gson, while count is a number, so the
        // body is a JSON object with those two keys.
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    
    
    /**
     * Like the paged per-device listing, with an extra body key status that restricts both the
     * page and the count to a set of status codes.
     */
    private void get_1_getappstbypageandstatusindevid(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String devID =  body.getReqBodyValue("endpoint");
        String type =  body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        String status = body.getReqBodyValue("status");
        
        if(type == null || type.equals("") || devID == null || devID.equals("") || currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || status == null || status.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        // status must be a JSON array of integers, for example [0,1] for in-progress and failed
        // records; malformed text throws JsonSyntaxException out of this method.
        List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>(){}.getType());
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        List<DeviceInstallAppStatus> deviceInstallAppStatuses = installbean.getStatusByDevidAndPage(devID, type,Integer.valueOf(currentpage),Integer.valueOf(limit),statusList);

        
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (DeviceInstallAppStatus appStatus : deviceInstallAppStatuses) {
            if(appStatus.getStatus() == UPDATE_STATUS_INSTALL && appStatus.getTsBegin() != null && timeStamp - appStatus.getTsBegin() > INSTALL_TIMEOUT) {
                appStatus.setStatus(UPDATE_STATUS_FAIL);
                appStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(appStatus);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        // The count query runs after the sweep has written its changes, so records just moved from
        // 0 to 1 are counted under their new status.
        long count = installbean.getStatusCountByDevidAndStatus(devID, statusList, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    /**
     * Collects the endpoints of every device in a group, then fetches the records of those
     * endpoints for one type.
     */
    private void get_1_getappstbygroupname(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String groupname =  body.getReqBodyValue("groupname");
        String type =  body.getReqBodyValue("type");
        
        if(type == null || type.equals("") || groupname == null || groupname.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
        
        // A null device list is reported as a bad group name with 400; an empty list passes on and
        // the status query receives an empty endpoint list.
        if(clientDevices == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
            return;
        }
        
        // Endpoints are copied in the order the group query returned them; duplicates, if any, are
        // kept.
        List<String> devIdArray = new ArrayList<String>();
        for (ClientDevice clientDevice:clientDevices) {
            devIdArray.add(clientDevice.getEndpoint());
        }
        
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        List<DeviceInstallAppStatus> deviceInstallAppStatuses = installbean.getStatusInDevIDArray(devIdArray, type);
        
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (DeviceInstallAppStatus status : deviceInstallAppStatuses) {
            if(status.getStatus() == UPDATE_STATUS_INSTALL && status.getTsBegin() != null && timeStamp - status.getTsBegin() > INSTALL_TIMEOUT) {
                status.setStatus(UPDATE_STATUS_FAIL);
                status.setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(status);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    /**
     * Lists all records of one type, using the overload of getStatus that takes the type.
     */
    private void get_1_getappstbytype(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        
        String type =  body.getReqBodyValue("type");
        if(type == null || type.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        DeviceInstallAppStatus[] deviceInstallAppStatuses = installbean.getStatus(type);
        
        
        // Unlike the other listings, a null result here is reported with the message that the
        // type's status was not found.
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Status of type is not found")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (int i=0; i<deviceInstallAppStatuses.length; i++) {
            if(deviceInstallAppStatuses[i].getStatus() == UPDATE_STATUS_INSTALL && deviceInstallAppStatuses[i].getTsBegin() != null && timeStamp - deviceInstallAppStatuses[i].getTsBegin() > INSTALL_TIMEOUT) {
                deviceInstallAppStatuses[i].setStatus(UPDATE_STATUS_FAIL);
                deviceInstallAppStatuses[i].setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(deviceInstallAppStatuses[i]);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    
    /**
     * Builds a summary of one task: total records for the task and type, and how many are
     * installing, succeeded and failed.
     */
    private void get_2_getoverviewofdpname(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String taskname =  body.getReqBodyValue("taskname");
        String type = body.getReqBodyValue("type");
        
        long total;
        long installing;
        long success;
        long fail;
        
        if(taskname == null || taskname.equals("") || type == null || type.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        JSONObject overviewData = new JSONObject();
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        // Four separate count queries; the three per-status counts need not add up to total if
        // records hold other status values.
        total = installbean.getStatusCountByTasknameAndType(taskname,type);
        // Unlike the listings, this handler runs no timeout sweep, so overdue installs are still
        // counted as installing.
        installing = installbean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_INSTALL,type);
        success = installbean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_SUCCESS,type);
        fail = installbean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_FAIL,type);
        
        // A total of zero, or any negative count, lands in the error branch; a task with no
        // records is therefore answered with 500, not with zeros.
        if(total > 0L && installing >= 0L && success >= 0L && fail >= 0L) {
            overviewData.put("total", total);
            overviewData.put("installing", installing);
            overviewData.put("fail", fail);
            overviewData.put("success", success);
            resp.setContentType("application/json");
            resp.getOutputStream().write(overviewData.toString().getBytes("UTF-8"));
            resp.setStatus(200);
        } else {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is not found")).flush();
        }
        
    }
    
    /**
     * Paged listing over a whole group, resolved by the bean from the group name rather than by
     * collecting endpoints here as the unpaged group handler does.
     */
    private void get_1_getappstbypageingroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String groupname =  body.getReqBodyValue("groupname");
        String type =  body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        
        if(type == null || type.equals("") || groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") || limit == null || limit.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        // currentpage and limit must be decimal integers; Integer.valueOf throws
        // NumberFormatException otherwise.
        List<DeviceInstallAppStatus> deviceInstallAppStatuses = installbean.getStatusInGroupByPage(groupname, type,Integer.valueOf(currentpage),Integer.valueOf(limit));

        
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (DeviceInstallAppStatus appStatus : deviceInstallAppStatuses) {
            if(appStatus.getStatus() == UPDATE_STATUS_INSTALL && appStatus.getTsBegin() != null && timeStamp - appStatus.getTsBegin() > INSTALL_TIMEOUT) {
                appStatus.setStatus(UPDATE_STATUS_FAIL);
                appStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(appStatus);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        // Total for the group and type, independent of the page returned.
        long count = installbean.getStatusCountInGroup(groupname, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    /**
     * Paged group listing filtered by a JSON array of status codes given in the body key status.
     */
    private void get_1_getappstbypageandstatusingroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String groupname =  body.getReqBodyValue("groupname");
        String type =  body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        String status = body.getReqBodyValue("status");
        
        if(type == null || type.equals("") || groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") || limit == null || limit.equals("") || status == null || status.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        // Same parsing as the per-device status filter: text such as [2] yields a one-element list
        // and malformed text throws JsonSyntaxException.
        List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>(){}.getType());
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        List<DeviceInstallAppStatus> deviceInstallAppStatuses = installbean.getStatusInGroupByPage(groupname, type,Integer.valueOf(currentpage),Integer.valueOf(limit),statusList);

        
        if(deviceInstallAppStatuses == null) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
            return;
        }
        
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        
        for (DeviceInstallAppStatus appStatus : deviceInstallAppStatuses) {
            if(appStatus.getStatus() == UPDATE_STATUS_INSTALL && appStatus.getTsBegin() != null && timeStamp - appStatus.getTsBegin() > INSTALL_TIMEOUT) {
                appStatus.setStatus(UPDATE_STATUS_FAIL);
                appStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                installbean.updateStatus(appStatus);
            }
        }
        
        String json = gson.toJson(deviceInstallAppStatuses);
        // Counted after the sweep, so it reflects any records just moved from 0 to 1.
        long count = installbean.getStatusCountByStatusInGroup(groupname, statusList,type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    }
    
    /**
     * GET routes on exactly one path segment; the handlers take their inputs from the request
     * body, not from the query string or further segments.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // StringUtils.split returns null for a null path info and drops empty tokens, so
        // "/bytype/" yields one segment and "/" yields none.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // The body parser is built before the path is checked, so it runs even for requests that
        // are then rejected.
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        
        // No segment at all is rejected with 400 and an error body here, before the switch.
        if (length < 1) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Invalid path")).flush();
            return;
        }
        
        String func = null;
        
        // With one segment, the name is matched exactly and case-sensitively; a name matching none
        // of the branches writes neither a body nor a status.
        switch (length) {
            case 1:
                func = path[0];
                if(func.equals("status")) {
                    get_1_allappst(req, resp);
                } else if (func.equals("bytype")) {
                    get_1_getappstbytype(req, resp,parseRequestBody);
                } else if (func.equals("bydevid")) {
                    get_1_getappstbydevid(req, resp,parseRequestBody);
                } else if (func.equals("bypageindevid")) {
                    get_1_getappstbypageindevid(req, resp,parseRequestBody);
                } else if (func.equals("bypageandstatusindevid")) {
                    get_1_getappstbypageandstatusindevid(req, resp,parseRequestBody);
                } else if (func.equals("bygroupname")) {
                    get_1_getappstbygroupname(req, resp,parseRequestBody);
                } else if (func.equals("bypageingroup")) {
                    get_1_getappstbypageingroup(req, resp,parseRequestBody);
                } else if (func.equals("bypageandstatusingroup")) {
                    get_1_getappstbypageandstatusingroup(req, resp,parseRequestBody);
                } else if (func.equals("overview")) {
                    get_2_getoverviewofdpname(req, resp,parseRequestBody);
				}
                break;
            // Two or more segments are rejected through sendError rather than an error body.
            default:
                resp.sendError(400, "Invalid path");
                break;
        }
    }

    /**
     * Deletes several records whose ids arrive as a JSON array of strings in the body key aisids,
     * for example ["12","15"].
     */
    private void post_1_batchdeleteappinst(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String aisids = body.getReqBodyValue("aisids");
        // A missing or empty aisids value is answered with 500 here, while the other input errors
        // in this handler give 400.
        if(aisids == null || aisids.equals("")) {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("aisids is null")).flush();
            return;
        }
        try {
            boolean isDelete = false;
            // A JSON array of numbers such as [12,15] is also read into strings by Gson; each
            // element must then parse as a long.
            List<String> aisidlist = gson.fromJson(aisids, new TypeToken<List<String>>(){}.getType());
            
            for (String aisidString : aisidlist) {
                IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
                // A non-numeric id throws NumberFormatException, which the generic catch below
                // turns into 400 with the message Server error.
                long aisid = Long.valueOf(aisidString);
                // The first failed delete ends the loop with isDelete false. Deletions done
                // before it are not undone.
                isDelete = installbean.deleteStatusByAisid(aisid);
                if (!isDelete) {
                    break;
                }
            }
            
            // isDelete reflects the last attempted delete; an empty array [] runs no iterations,
            // leaves it false and so is answered as a delete error with 400.
            JSONObject repResult = new JSONObject();
            
            if(isDelete) {
                // This handler puts the leshan ResponseCode constant itself, whereas the other
                // delete handlers put the string form of the constant from the MQTT binding.
                repResult.put("status", ResponseCode.CHANGED);
                resp.setStatus(200);
                resp.getWriter().println(repResult);
            } else {
                resp.setStatus(400);
                resp.getWriter().format(ResponseError.genResponseError("Delete install app status error")).flush();
            }
            
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
        } catch (Exception e) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Server error")).flush();
        }
        
    }
    
    /**
     * Deletes all records of one device and type, named by the body keys endpoint and type.
     */
    private void post_1_deleteStatusByDevId(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String devid = body.getReqBodyValue("endpoint");
        String type = body.getReqBodyValue("type");
        if(devid == null || devid.equals("") || type == null || type.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        JSONObject repResult = new JSONObject();
        // isDelete is a Boolean; the if below unboxes it, so the bean's result is used directly as
        // the success flag.
        Boolean isDelete = installbean.deleteStatusByDevId(devid,type);
        if(isDelete) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete app status history by devid fail")).flush();
        }
    }
    
    /**
     * Deletes the records of every device in a group for one type, resolving endpoints the same
     * way as the group listing.
     */
    private void post_1_deleteStatusByGroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        if(groupname == null || groupname.equals("") || type == null || type.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        
        // A null device list gives 400; an empty one passes on and the delete receives an empty
        // endpoint list, whose result decides the response.
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
        
        if(clientDevices == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
            return;
        }
        
        List<String> devIdArray = new ArrayList<String>();
        for (ClientDevice clientDevice:clientDevices) {
            devIdArray.add(clientDevice.getEndpoint());
        }
        
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        JSONObject repResult = new JSONObject();
        // Deletion of all endpoints is one bean call, so success or failure is reported for the
        // whole group at once.
        Boolean isDelete = installbean.deleteStatusByDevIdArray(devIdArray,type);
        if(isDelete) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete app status history by group fail")).flush();
        }
    }
    
    /**
     * POST routes on exactly one path segment; zero or several segments go to sendError with 400.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        
        String func = null;
        
        // Unknown single names match no branch and write neither a body nor a status.
        switch (length) {
            case 1:
                func = path[0];
                if(func.equals("batchdelete")) {
                    post_1_batchdeleteappinst(req, resp,parseRequestBody);
                } else if (func.equals("deleteByDevId")) {
                    post_1_deleteStatusByDevId(req, resp,parseRequestBody);
                } else if(func.equals("deleteByGroup")) {
                    post_1_deleteStatusByGroup(req, resp,parseRequestBody);
                }
                break;
            default:
                resp.sendError(400, "Invalid path");
                break;
        }
    }
    
    /**
     * Removes every record of every type; reached by a DELETE with no path segments.
     */
    private void delete_0_allappupgradest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        JSONObject repResult = new JSONObject();
        // Success answers 200 with the status string CHANGED; a false result answers 500.
        Boolean isDelete = installbean.deleteStatusAll();
        if(isDelete) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete all app status history fail")).flush();
        }
    }
    
    /**
     * aisid is the id of the app-install status record to delete.
     */
    private void delete_1_upgradestbyid(HttpServletRequest req, HttpServletResponse resp, long aisid) throws ServletException, IOException {
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        JSONObject repResult = new JSONObject();
        // Deletes the single record with the given id; the result flag alone selects the reply.
        Boolean isDelete = installbean.deleteStatusByAisid(aisid);
        if(isDelete) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete app status history by id fail")).flush();
        }
    }
    
    /**
     * Deletes every record of the given type, the type coming from the second path segment.
     */
    private void delete_2_allappupgradestbytype(HttpServletRequest req, HttpServletResponse resp, String type) throws ServletException, IOException {
        IDeviceInstallAppStatusBean installbean = new DeviceInstallAppStatusBean();
        JSONObject repResult = new JSONObject();
        Boolean isDelete = installbean.deleteStatusAllByType(type);
        if(isDelete) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Delete all app status history fail")).flush();
        }
    }

    /**
     * DELETE routes by segment count: none deletes everything, one is a record id, two is bytype
     * followed by a type.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A null or "/" path info yields zero segments, so a bare DELETE on the servlet mapping
        // removes all records.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        
        String func = null;
        
        switch (length) {
            case 0:
                delete_0_allappupgradest(req, resp);
                break;
            case 1: {
                // The single segment must parse as a long; otherwise Long.valueOf throws
                // NumberFormatException before any delete is attempted.
                long aisid = Long.valueOf(path[0]);
                delete_1_upgradestbyid(req, resp, aisid);
            }
                break;
            // Only the first segment bytype is acted on; any other name with two segments writes
            // neither a body nor a status.
            case 2:
                func = path[0];
                String type = path[1];
                if (func.equals("bytype")) {
                    delete_2_allappupgradestbytype(req, resp, type);
                }
                break;
            default:
                resp.sendError(400, "Invalid path");
                break;
        }
    }
}
