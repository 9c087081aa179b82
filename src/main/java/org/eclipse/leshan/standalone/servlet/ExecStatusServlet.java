/*
 * Serves HTTP endpoints that read and delete device execution-status records through the status
 * and client-device beans, picking a handler from the segments of the request path. Most GET
 * handlers read their inputs from the request body through ParseRequestBody and fetch records.
 * Before replying, each list handler marks any record left in the install state longer than the
 * install timeout as failed with a discard error code, and writes that change back through the
 * same bean. Results are serialized by one Gson instance built in the constructor and shared
 * across requests. POST handlers delete by id list, device or group, while DELETE takes the id or
 * type straight from the path.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceExecStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceExecStatusBean;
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
import org.eclipse.fenveren.standalone.servlet.json.ExecStatusSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecStatusServlet extends CommonServlet{
	
    private static final Logger LOG = LoggerFactory.getLogger(ExecStatusServlet.class);
    /**
     * Milliseconds a record may stay in the install state before a read marks it failed: 180000 ms
     * is three minutes.
     */
    public static final int INSTALL_TIMEOUT = 180000;

    /**
     * Integer status codes stored on each record and compared with getStatus(): 0 is still
     * installing, 1 failed, 2 succeeded. The overview counts and the timeout sweep both rely on
     * these values.
     */
    final int UPDATE_STATUS_INSTALL = 0;
    final int UPDATE_STATUS_FAIL = 1;
    final int UPDATE_STATUS_SUCCESS = 2;
    
    /**
     * Built once and only read afterwards, so every request shares the same serializer settings.
     */
    private final Gson gson ;

    public ExecStatusServlet(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A hierarchy adapter, so DeviceExecStatus and any subclass are written by
        // ExecStatusSerializer rather than by Gson's field reflection.
        gsonBuilder.registerTypeHierarchyAdapter(DeviceExecStatus.class, new ExecStatusSerializer());
        // Applies to dates that Gson's default date handling writes: local date and time, then a
        // zone offset such as +02:00 (XXX writes Z for UTC).
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        this.gson = gsonBuilder.create();
    }
    
    //all status
    private void get_1_allexecst(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
        // Returns every record regardless of type; a fresh bean is created for each request.
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        DeviceExecStatus[] deviceExecStatuses = execbean.getStatus();
        // Only a null result is treated as an error; an empty array goes on to be returned as []
        // with 200.
        if(deviceExecStatuses == null){
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Exec status is empty")).flush();
            return;
        }

        // One "now" is taken before the loop so every record in this response is judged against
        // the same instant.
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        // Example: tsBegin 1000000, now 1200000; the difference 200000 exceeds 180000, so the
        // record becomes failed and is saved. At a difference of exactly 180000 it stays
        // installing, because the test is strictly greater than.
        for (int i = 0; i < deviceExecStatuses.length; i++) {
            // A record still in the install state with no begin timestamp is never expired.
            if(deviceExecStatuses[i].getStatus() == UPDATE_STATUS_INSTALL && 
                    deviceExecStatuses[i].getTsBegin() != null &&
                    timeStamp - deviceExecStatuses[i].getTsBegin() > INSTALL_TIMEOUT){
                // The status and error code are changed on the object that is serialized below, so
                // the response already shows the failed state that updateStatus persists.
                deviceExecStatuses[i].setStatus(UPDATE_STATUS_FAIL);
                deviceExecStatuses[i].setErrorCode(OtaCode.ERROR_DISCARD);
                execbean.updateStatus(deviceExecStatuses[i]);
            }
        }
        
        // The records are serialized after the sweep, so expired entries appear with status 1 and
        // the discard error code.
        String json = gson.toJson(deviceExecStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    //deviceid status
    private void get_1_getexecstbydevid(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        // The device is identified by the body key "endpoint", the same value that the group
        // handlers collect from ClientDevice.getEndpoint().
        String devID = body.getReqBodyValue("endpoint");
        String type = body.getReqBodyValue("type");
        // Both values are required, and an empty string counts as missing.
        if(type == null || type.equals("")|| devID == null || devID.equals("")){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        // Records are limited to the given device and type; the type string is passed to the bean
        // unchanged.
        List<DeviceExecStatus> deviceExecStatuses = execbean.getStatusByDevid(devID, type);
        if(deviceExecStatuses == null){
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Exec status is empty")).flush();
            return;
        }
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        // The same expiry rule as the all-records handler, applied to this device's records only.
        for (DeviceExecStatus status : deviceExecStatuses) {
            if(status.getStatus() == UPDATE_STATUS_INSTALL &&
                    status.getTsBegin() != null && 
                    timeStamp - status.getTsBegin() > INSTALL_TIMEOUT){
                
                status.setStatus(UPDATE_STATUS_FAIL);
                status.setErrorCode(OtaCode.ERROR_DISCARD);
                execbean.updateStatus(status);
            }
        }

        String json = gson.toJson(deviceExecStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    //all group status
    private void get_1_getexecstbygroupname(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        // Both the group name and the type are required.
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        if(type == null || type.equals("")||
            groupname == null || groupname.equals("")){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        // The group's devices are resolved first, because status records are looked up by device
        // endpoint rather than by group.
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
        // A null device list is answered as a bad group name with 400, unlike a null status list,
        // which is answered with 500.
        if (clientDevices == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
            return;
        }
        // Collects the endpoint of each device in the group. A group with no devices gives an
        // empty list, which is still passed to the status query.
        List<String> devIdArray = new ArrayList<String>();
        for (ClientDevice clientDevice : clientDevices) {
            devIdArray.add(clientDevice.getEndpoint());
        }
        
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        // One query covers all collected endpoints for the given type.
        List<DeviceExecStatus> deviceExecStatuses = execbean.getStatusInDevIDArray(devIdArray, type);
        if(deviceExecStatuses == null){
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Exec status is empty")).flush();
            return;
        }
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        // Each returned record goes through the same timeout sweep before the list is serialized.
        for (DeviceExecStatus status : deviceExecStatuses) {
            if(status.getStatus() == UPDATE_STATUS_INSTALL && 
                    status.getTsBegin() != null &&
                    timeStamp - status.getTsBegin() > INSTALL_TIMEOUT){
                status.setStatus(UPDATE_STATUS_FAIL);
                status.setErrorCode(OtaCode.ERROR_DISCARD);
                execbean.updateStatus(status);
            }
        }
        
        String json = gson.toJson(deviceExecStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
        return;
    }

    //page group status
    private void get_1_getexecstbypageingroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        // currentpage and limit arrive as strings and are converted with Integer.valueOf below; a
        // non-numeric value throws NumberFormatException out of this method.
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        // All four parameters are required, and an empty string counts as missing.
        if(type == null || type.equals("")||
            groupname == null || groupname.equals("")||
            currentpage == null || currentpage.equals("")||
            limit == null || limit.equals("")){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        // The bean looks up the page by group name, so this handler does not resolve devices
        // itself.
        List<DeviceExecStatus> deviceExecStatuses = execbean.getStatusByPageInGroup(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), type);
        if(deviceExecStatuses == null){
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Exec status is empty")).flush();
            return;
        }
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        for (DeviceExecStatus execStatus : deviceExecStatuses) {
            if(execStatus.getStatus() == UPDATE_STATUS_INSTALL &&
                    execStatus.getTsBegin() != null &&
                    timeStamp - execStatus.getTsBegin() > INSTALL_TIMEOUT){
                execStatus.setStatus(UPDATE_STATUS_FAIL);
                execStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                execbean.updateStatus(execStatus);
            }
            
        }
        
        // The page is serialized after the sweep. The total count comes from a separate query so a
        // client can work out the number of pages.
        String json = gson.toJson(deviceExecStatuses);
        long count = execbean.getStatusCountInGroup(groupname, type);
        JSONObject result = new JSONObject();
        // Response shape: "count" holds the total number of the group's records of this type, and
        // "data" holds the serialized page.
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }
    
    //page status in group
    private void get_1_getexecstbypageandstatusingroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        // The status filter is a JSON array of status codes, for example [0,1] to select records
        // that are installing or failed.
        String status = body.getReqBodyValue("status");
        if(type == null || type.equals("")||
            groupname == null || groupname.equals("")||
            currentpage == null || currentpage.equals("")||
            limit == null || limit.equals("")||
            status == null || status.equals("")){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        // Gson parses the filter into a List of Integer through a TypeToken; malformed JSON throws
        // JsonSyntaxException, which is not caught in this method.
        List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>(){}.getType());

        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        // The same page query as the previous handler, narrowed further by the parsed status list.
        List<DeviceExecStatus> deviceExecStatuses = execbean.getStatusByPageInGroup(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), statusList, type);
        if(deviceExecStatuses == null){
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Exec status is empty")).flush();
            return;
        }
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        for (DeviceExecStatus execStatus : deviceExecStatuses) {
            if(execStatus.getStatus() == UPDATE_STATUS_INSTALL &&
                    execStatus.getTsBegin() != null &&
                    timeStamp - execStatus.getTsBegin() > INSTALL_TIMEOUT){
                execStatus.setStatus(UPDATE_STATUS_FAIL);
                execStatus.setErrorCode(OtaCode.ERROR_DISCARD);
                execbean.updateStatus(execStatus);
            }
            
        }
        
        String json = gson.toJson(deviceExecStatuses);
        // The count uses the same group, status list and type as the page query, so it totals the
        // filtered set rather than the whole group.
        long count = execbean.getStatusCountByStatusInGroup(groupname, statusList, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    //all status of type
    private void get_1_getexecstbytype(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        // Only the type is required; the records returned cover all devices.
        String type = body.getReqBodyValue("type");
        if(type == null || type.equals("")){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        // The overload of getStatus that takes a type filters the records; a null result is
        // reported as "type not found" with 500.
        DeviceExecStatus[] deviceExecStatuses = execbean.getStatus(type);
        if(deviceExecStatuses == null){
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Status of type is not found")).flush();
            return;
        }
        Date dt = new Date();
        Long timeStamp = dt.getTime();
        // Same expiry sweep as the unfiltered handler, over the typed result.
        for (int i = 0; i < deviceExecStatuses.length; i++) {
            if(deviceExecStatuses[i].getStatus() == UPDATE_STATUS_INSTALL &&
                    deviceExecStatuses[i].getTsBegin() != null &&
                    timeStamp - deviceExecStatuses[i].getTsBegin() > INSTALL_TIMEOUT){
                deviceExecStatuses[i].setStatus(UPDATE_STATUS_FAIL);
                deviceExecStatuses[i].setErrorCode(OtaCode.ERROR_DISCARD);
                execbean.updateStatus(deviceExecStatuses[i]);
            }
        }
        
        String json = gson.toJson(deviceExecStatuses);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }
    
    //overview of taskname
    private void get_2_getoverviewofdpname(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        // taskname and type are both required; the counts below are all scoped to that pair.
        String taskname = body.getReqBodyValue("taskname");
        String type = body.getReqBodyValue("type");
        if(taskname == null || taskname.equals("")||
            type == null || type.equals("")){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        JSONObject overviewData = new JSONObject();  
        
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        // Four separate count queries: the total for the task, then one per status code.
        long total = execbean.getStatusCountByTaskname(taskname, type);
        long execing = execbean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_INSTALL, type);
        long success = execbean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_SUCCESS, type);
        long fail = execbean.getStatusCountByTasknameAndType(taskname, UPDATE_STATUS_FAIL, type);
        // Logs the four counts together to help trace mismatches between the total and the
        // per-status counts.
        LOG.info("total:" + total + "execing:" + execing + "success:" + success + "fail:" + fail);
        // A zero total, or any negative count, is treated as an unknown task. Example: total 10,
        // execing 3, success 5, fail 2 gives 200 with those four numbers; total 0 gives 500.
        if (total > 0 && execing >= 0 && success >= 0 && fail >= 0) {
            overviewData.put("total", total);
            overviewData.put("execing", execing);
            overviewData.put("fail", fail);
            overviewData.put("success", success);
            resp.setContentType("application/json");
            resp.getOutputStream().write(overviewData.toString().getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            // An unknown task is answered with 500 rather than 404.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is not found")).flush();
        }
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Commons-lang split drops empty tokens, so "/status" and "/status/" both give ["status"],
        // while a null path info gives null.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // The body parser is created before routing, even for the "status" handler, which does not
        // use it.
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        int length = 0;
        if (path == null)
            length = 0;
        else
            length = path.length;

        // Requests to the servlet root, with no path segments, are rejected before routing.
        if (length < 1) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Invalid path")).flush();
            return;
        }
        
        String func = null;
        // Only single-segment paths are routed; "overview" shares this branch even though its
        // handler name carries a 2.
        switch (length) {
        case 1:
            func = path[0];
            if (func.equals("status")) {
                get_1_allexecst(req, resp);
            } else if (func.equals("bytype")) {
                get_1_getexecstbytype(req, resp, parseRequestBody);
            } else if (func.equals("bydevid")) {
                get_1_getexecstbydevid(req, resp, parseRequestBody);
            } else if (func.equals("bygroupname")) {
                get_1_getexecstbygroupname(req, resp, parseRequestBody);
            } else if (func.equals("bypageingroup")) {
                get_1_getexecstbypageingroup(req, resp, parseRequestBody);
            } else if (func.equals("bypageandstatusingroup")) {
                get_1_getexecstbypageandstatusingroup(req, resp, parseRequestBody);
            } else if (func.equals("overview")) {
                get_2_getoverviewofdpname(req, resp, parseRequestBody);
            }
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    }
    
    //batch delete execinst by aeid
    private void post_1_batchdeleteexecinst(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException{
        // aeids is a JSON array of id strings, for example ["12","15"].
        String aeids = body.getReqBodyValue("aeids");
        // A missing aeids value is answered with 500, while the other parameter checks in this
        // servlet answer with 400.
        if (aeids == null || aeids.equals("")) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("aeids is null")).flush();
            return;
        }
        
        try {
            boolean isDelete = false;
            // The JSON literal null parses to a null list; the loop then throws, and the generic
            // catch turns that into the "Server error" reply.
            List<String> aeidList = gson.fromJson(aeids, new TypeToken<List<String>>(){}.getType());

            // Ids are deleted one at a time, in array order, each through a new bean. Deletions
            // made before a failure are not rolled back here.
            for (String aeidString : aeidList) {
                IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
                // A non-numeric id throws NumberFormatException, which the generic catch answers
                // with 400 "Server error".
                long aeid = Long.valueOf(aeidString);
                // The first failed delete ends the loop with the flag false, so the response is
                // a 400. An empty array leaves it false too.
                isDelete = execbean.deleteStatusByAeid(aeid);
                if (!isDelete) {
                    break;
                }
            }
            JSONObject repResult = new JSONObject();
            if (isDelete == true) {
                // Puts the CHANGED response code imported at the top of this file; the other
                // delete handlers put the string form of a different ResponseCode type.
                repResult.put("status", ResponseCode.CHANGED);
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().println(repResult);
            } else {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Delete exec status error")).flush();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
        } catch (Exception e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Server error")).flush();
        }
    }
    
    //delete exec history by devid
    private void post_1_deleteExecStatusByDevId(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
        // Uses the same body keys as the GET lookup by device: "endpoint" and "type".
        String devid = body.getReqBodyValue("endpoint");
        String type = body.getReqBodyValue("type");
        if (devid == null || devid.equals("") 
                || type == null || type.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        JSONObject repResult = new JSONObject();
        // The bean's Boolean result decides the reply: true gives 200 with a CHANGED status, and
        // anything else gives 500.
        Boolean isDelete = execbean.deleteStatusByDevId(devid, type);
        if (isDelete == true) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Delete exec status history by deviceId fail")).flush();
        }
    }
    
    //delete exec history by group
    private void post_1_deleteExecStatusByGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
        String groupname = body.getReqBodyValue("groupname");
        String type = body.getReqBodyValue("type");
        if (groupname == null || groupname.equals("")
                || type == null || type.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        // Resolves the group to its devices first, as the GET group handler does, because deletion
        // works on device endpoints.
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
        if (clientDevices == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
            return;
        }
        // A group with no devices gives an empty endpoint list, which is still handed to the bean.
        List<String> devIdArray = new ArrayList<String>();
        for (ClientDevice clientDevice : clientDevices) {
            devIdArray.add(clientDevice.getEndpoint());
        }
        
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        JSONObject repResult = new JSONObject();
        // Deletes every record of the given type for the collected endpoints in a single bean
        // call.
        Boolean isDelete = execbean.deleteStatusByDevIdArray(devIdArray, type);
        if (isDelete == true) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("delete all exec status history by group fail")).flush();
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Splits the path as doGet does, but without a separate empty-path check: a null or empty
        // path has length 0 and falls to the default branch.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        int length = 0;
        if (path == null)
            length = 0;
        else
            length = path.length;

        // Only single-segment paths are routed; any other segment count gets a 400 through
        // sendError.
        String func = null; 
        switch (length) {
        case 1:
            func = path[0];
            if (func.equals("batchdelete")) {
                post_1_batchdeleteexecinst(req, resp, parseRequestBody);
            } else if (func.equals("deleteByDevId")) {
                post_1_deleteExecStatusByDevId(req, resp, parseRequestBody);
            } else if (func.equals("deleteByGroup")) {
                post_1_deleteExecStatusByGroup(req, resp, parseRequestBody);
            }
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    } 
    
    //delete status by type
    private void delete_2_execStatusByType(HttpServletRequest req, HttpServletResponse resp, String type) throws ServletException, IOException {
        // Removes every record of the given type, taken from the second path segment without
        // further checks.
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        JSONObject repResult = new JSONObject();
        Boolean isDelete = execbean.deleteStatusAllByType(type);
        if (isDelete == true) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Delete all exec status history fail")).flush();
        }
    }
    
    //delete status by aeid
    private void delete_1_upgradestbyid(HttpServletRequest req, HttpServletResponse resp, long aeid) throws ServletException, IOException {
        // The aeid has already been parsed from the path by doDelete.
        IDeviceExecStatusBean execbean = new DeviceExecStatusBean();
        JSONObject repResult = new JSONObject();
        // Same reply rule as the other single deletes: true gives 200 with CHANGED, otherwise 500.
        Boolean isDelete = execbean.deleteStatusByAeid(aeid);
        if (isDelete == true) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Delete exec status history fail")).flush();
        }
    }
        
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // No request body parser is created, because DELETE takes all of its inputs from the path.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        int length = 0;
        if (path == null)
            length = 0;
        else
            length = path.length;
        
        String func = null; 
        switch (length) {
        case 1:
            // One segment is read as a record id; a non-numeric segment throws
            // NumberFormatException out of doDelete.
            long aeid = Long.valueOf(path[0]);
            delete_1_upgradestbyid(req, resp, aeid);
            break;
        // Two segments take the form /{func}/{type}, and only "bytype" is handled.
        case 2:
            func = path[0];
            String type = path[1];
            // The type segment is passed as-is, so /bytype/ota, for example, deletes every record
            // of type ota.
            if (func.equals("bytype")) {
                delete_2_execStatusByType(req, resp, type);
            }
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    }
}
