/*
 * Serves HTTP endpoints for workorder status records, dispatching on the number of path segments
 * after the servlet mapping. GET lists statuses of one workorder, either all at once or paged, and
 * optionally narrowed to a device endpoint, a device group or a set of status codes. POST inserts
 * a status or deletes selected statuses, and DELETE removes all statuses, one status, or all
 * statuses of one workorder. Most handlers first turn the workorder name into its wid with
 * WorkorderBean.getStatusByName and then call WorkorderStatusBean with that wid. Every listing
 * passes through lazyCheckStatus before it is serialised, so overdue idle entries are saved and
 * returned as failed at read time.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.WorkorderBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IWorkorderBean;
import com.telvolia.mdm.dbmger.intf.IWorkorderStatusBean;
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
import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.servlet.json.WorkorderStatusSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds two pieces of shared state: the Gson instance and the workorderStatusService bean. The
 * other beans are created inside each handler call.
 */
public class WorkorderStatusServlet extends CommonServlet {

    private static final Logger LOG = LoggerFactory.getLogger(WorkorderStatusServlet.class);

    // Watchdog timeout set by wdtype
    public static final int WD_FILE_TIMEOUT = 60 * 60 * 1000;// 60 min in MILLI_SECOND
    /**
     * lazyCheckStatus compares each of the three timeouts with now minus tsBegin. An app install
     * target gets 15 × 60 × 1000 = 900,000 ms, and the file target above gets 3,600,000 ms.
     */
    public static final int WD_APP_TIMEOUT = 15 * 60 * 1000;// 15 min in MILLI_SECOND
    /**
     * Limit for the kiosk target: 3 × 60 × 1000 = 180,000 ms.
     */
    public static final int WD_KIOSK_TIMEOUT = 3 * 60 * 1000;// 3 min in MILLI_SECOND

    // Workorder Status
    final int UPDATE_STATUS_IDLE = 0;
    /**
     * lazyCheckStatus writes this value when an idle entry has passed its target's timeout. Only
     * entries still at UPDATE_STATUS_IDLE are ever considered.
     */
    final int UPDATE_STATUS_FAIL = 1;
    final int UPDATE_STATUS_SUCCESS = 2;

    // Workorder Error Code
    final int ERROR_NO_ERROR = 0;
    final int ERROR_TIMEOUT = 7;

    /**
     * Built once in the constructor and shared by every request. It serialises status lists and
     * also parses the JSON arrays sent in the "status" and "wsids" parameters.
     */
    private final Gson gson;

    /**
     * One bean instance for the whole servlet, used by the insert and DELETE handlers. The GET and
     * batch handlers create their own WorkorderStatusBean per call instead.
     */
    IWorkorderStatusBean workorderStatusService = new WorkorderStatusBean();

    public WorkorderStatusServlet() {

        GsonBuilder gsonBuilder = new GsonBuilder();
        // A type hierarchy adapter also covers subclasses of WorkorderStatus. The JSON shape of
        // every status in a response is therefore decided by WorkorderStatusSerializer, not by
        // Gson's field reflection.
        gsonBuilder.registerTypeHierarchyAdapter(WorkorderStatus.class, new WorkorderStatusSerializer()); // register custom
                                                                                                          // serializer
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        // The date pattern applies only to Date values that Gson serialises itself. XXX writes the
        // zone as an ISO offset such as +08:00, or Z for UTC.
        gson = gsonBuilder.create();
    }

    /**
     * Routes GET requests by segment count. Commons-lang StringUtils.split returns null for a null
     * path info and collapses repeated slashes, so "/workorder/status" and "/workorder/status/"
     * both reach case 0. Case 0 writes no body of its own.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // parse request path.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // The parser is created once per request, before routing. Each handler reads its named
        // parameters from it with getReqBodyValue.
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        String func = null;
        // Exactly one segment selects a query by case-sensitive name match, so
        // "byPageInDevidAndWd" and "bypageindevidandwd" are treated as different names.
        switch (length) {
        // workorder/status/
        case 0:
            break;

        case 1:
            func = path[0];
            if (func.equals("bywdname")) {
                // workorder/status/bywdname
                get_1_getWorkorderStatusesByName(req, resp, parseRequestBody);
            } else if (func.equals("bypageinwdname")) {
                // workorder/status/bypageinwdname
                get_1_getWorkorderStatusesByPageInWd(req, resp, parseRequestBody);
            } else if (func.equals("bystatusandpageinwdname")) {
                // workorder/status/bystatusandpageinwdname
                get_1_getWorkorderStatusesByStatusAndPageInWd(req, resp, parseRequestBody);
            } else if (func.equals("byPageInDevidAndWd")) {
                get_1_statusesByPageInDevidAndWd(req, resp, parseRequestBody);
            } else if (func.equals("byStatusAndPageInDevidAndWd")) {
                get_1_statusesByStatusAndPageInDevidAndWd(req, resp, parseRequestBody);
            } else if (func.equals("byPageInGroupAndWd")) {
                get_1_statusesByPageInGroupAndWd(req, resp, parseRequestBody);
            } else if (func.equals("byStatusAndPageInGroupAndWd")) {
                get_1_statusesByStatusAndPageInGroupAndWd(req, resp, parseRequestBody);
            }
            break;

        // bad uri
        default:
            // Reached for two or more segments, for example "/bywdname/extra", and answered with
            // 400.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    }

    /**
     * Returns one page of a workorder's statuses for a single device endpoint. All four parameters
     * must be non-empty. currentpage and limit go through Integer.valueOf, so a non-numeric value
     * such as "a" throws NumberFormatException out of this method. On success the body is
     * {"count": total, "data": page}.
     */
    private void get_1_statusesByPageInDevidAndWd(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
        String devID = body.getReqBodyValue("endpoint");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        String wdname = body.getReqBodyValue("wdname");
        if (devID == null || devID.equals("") || currentpage == null || currentpage.equals("") || limit == null
                || limit.equals("") || wdname == null || wdname.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // Get wid by wdname
        IWorkorderBean workorderService = new WorkorderBean();
        // Resolves the workorder name to its entity, and from it the wid that every status query
        // below is keyed on. An unknown name yields null and a 500 response.
        Workorder workorder = workorderService.getStatusByName(wdname);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder is empty")).flush();
            return;
        }

        long wid = workorder.getWid();
        IWorkorderStatusBean wdbean = new WorkorderStatusBean();
        // The bean receives the page number and page size unchanged. How they become an offset is
        // decided inside WorkorderStatusBean.
        List<WorkorderStatus> workorderStatuses = wdbean.getStatusByPageInWidAndDevId(wid, devID,
                Integer.valueOf(currentpage), Integer.valueOf(limit));
        if (workorderStatuses == null) {
            // Workorder status is empty
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder status is empty")).flush();
            return;
        }
        // Must run before toJson. It changes the status objects in memory as well as in storage,
        // so entries that just timed out are already shown as failed in this response.
        lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info
        String json = gson.toJson(workorderStatuses);
        // The count is the total of matching rows for this wid and device, not the size of this
        // page. With 45 rows and limit 10, count is 45 while data holds at most 10 entries.
        long count = wdbean.getStatusCountByPageInWidAndDevId(wid, devID);
        JSONObject result = new JSONObject();
        result.put("count", count);
        // "data" is filled with the text Gson produced. "count" sits beside it in the same
        // JSONObject.
        result.put("data", json);
        resp.setContentType("application/json");
        // The body is written as UTF-8 bytes through the output stream. The error branches instead
        // use getWriter.
        resp.getOutputStream().write((result.toString()).getBytes("UTF-8"));

        // ok and return the result
        resp.setStatus(HttpServletResponse.SC_OK);

    }

    /**
     * Like the device query above, but also filters by a set of status codes. "status" must be a
     * JSON integer array such as "[0,1]", meaning idle or failed by the constants above. All five
     * parameters are required.
     */
    private void get_1_statusesByStatusAndPageInDevidAndWd(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
        String devID = body.getReqBodyValue("endpoint");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        String status = body.getReqBodyValue("status");
        String wdname = body.getReqBodyValue("wdname");
        if (devID == null || devID.equals("") || currentpage == null || currentpage.equals("") || limit == null
                || limit.equals("") || status == null || status.equals("") || wdname == null || wdname.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // Get wid by wdname
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder is empty")).flush();
            return;
        }
        long wid = workorder.getWid();

        // The anonymous TypeToken subclass keeps the generic type List<Integer> for Gson. A value
        // that is not a JSON integer array makes fromJson throw JsonSyntaxException, which this
        // method does not catch.
        List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>() {
        }.getType());

        IWorkorderStatusBean wdbean = new WorkorderStatusBean();
        List<WorkorderStatus> workorderStatuses = wdbean.getStatusByStatusAndPageInWidAndDevId(wid, devID,
                Integer.valueOf(currentpage), Integer.valueOf(limit), statusList);
        if (workorderStatuses == null) {
            // Workorder status is empty
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder status is empty")).flush();
            return;
        }
        lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info
        String json = gson.toJson(workorderStatuses);
        // The total is counted with the same status filter as the page, so count and data describe
        // the same result set.
        long count = wdbean.getStatusCountByStatusAndPageInWidAndDevId(wid, devID, statusList);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write((result.toString()).getBytes("UTF-8"));

        // ok and return the result
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Returns one page of a workorder's statuses for the devices of a group, selected by
     * groupname. The response has the same {"count", "data"} shape as the device variant.
     */
    private void get_1_statusesByPageInGroupAndWd(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
        String groupname = body.getReqBodyValue("groupname");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        String wdname = body.getReqBodyValue("wdname");
        if (groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") || limit == null
                || limit.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // Get wid by wdname
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder is empty")).flush();
            return;
        }

        long wid = workorder.getWid();
        IWorkorderStatusBean wdbean = new WorkorderStatusBean();
        // The group name is passed to the bean directly. This handler does no device lookup of its
        // own, unlike post_1_deleteByWdnameAndGroup, which expands the group into endpoints first.
        List<WorkorderStatus> workorderStatuses = wdbean.getStatusByPageInWidAndGroup(wid, groupname,
                Integer.valueOf(currentpage), Integer.valueOf(limit));
        if (workorderStatuses == null) {
            // Workorder status is empty
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder status is empty")).flush();
            return;
        }
        lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info
        String json = gson.toJson(workorderStatuses);
        // Counts every matching row for this wid and group across all pages.
        long count = wdbean.getStatusCountByPageInWidAndGroup(wid, groupname);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write((result.toString()).getBytes("UTF-8"));

        // ok and return the result
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Group query filtered by a status code array. All five parameters must be non-empty, and the
     * status array is parsed before the workorder is looked up.
     */
    private void get_1_statusesByStatusAndPageInGroupAndWd(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
        String groupname = body.getReqBodyValue("groupname");
        String currentpage = body.getReqBodyValue("currentpage");
        String limit = body.getReqBodyValue("limit");
        String status = body.getReqBodyValue("status");
        String wdname = body.getReqBodyValue("wdname");
        if (groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") || limit == null
                || limit.equals("") || status == null || status.equals("") || wdname == null || wdname.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        // Parsing happens before the workorder lookup, so a malformed status array throws here
        // even when wdname is unknown.
        List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>() {
        }.getType());
        // Get wid by wdname
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder is empty")).flush();
            return;
        }
        long wid = workorder.getWid();

        IWorkorderStatusBean wdbean = new WorkorderStatusBean();
        List<WorkorderStatus> workorderStatuses = wdbean.getStatusByStatusAndPageInWidAndGroup(wid, groupname,
                Integer.valueOf(currentpage), Integer.valueOf(limit), statusList);
        if (workorderStatuses == null) {
            // Workorder status is empty
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder status is empty")).flush();
            return;
        }
        lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info
        String json = gson.toJson(workorderStatuses);
        long count = wdbean.getStatusCountByStatusAndPageInWidAndGroup(wid, groupname, statusList);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write((result.toString()).getBytes("UTF-8"));

        // ok and return the result
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Pages through all statuses of one workorder, with no device or group filter. An unknown
     * wdname falls through the if block and is answered with 500 "Wdname error".
     */
    private void get_1_getWorkorderStatusesByPageInWd(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String wdname = parseRequestBody.getReqBodyValue("wdname");
        String currentpage = parseRequestBody.getReqBodyValue("currentpage");
        String limit = parseRequestBody.getReqBodyValue("limit");
        if (currentpage == null || currentpage.equals("") || wdname == null || wdname.equals("") || limit == null
                || limit.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IWorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        // Get wid by wdname
        if (workorder != null) {
            long wid = workorder.getWid();
            // currentpage and limit are converted inside the call. A non-numeric value throws
            // NumberFormatException after the workorder lookup has already run.
            List<WorkorderStatus> workorderStatuses = workorderStatusBean.getStatusByWidAndPage(wid,
                    Integer.valueOf(currentpage), Integer.valueOf(limit));
            lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info
            // Total number of statuses in the workorder, used as "count" next to the page.
            long count = workorderStatusBean.getStatusCountInWd(wid);

            // The list is converted to a WorkorderStatus array before serialising, which Gson
            // writes as a JSON array of serialiser output.
            String json = gson.toJson(workorderStatuses.toArray(new WorkorderStatus[0]));
            JSONObject result = new JSONObject();
            result.put("count", count);
            result.put("data", json);
            resp.setContentType("application/json");
            resp.getOutputStream().write((result.toString()).getBytes("UTF-8"));

            // ok and return the result
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        // Error wdname
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Wdname error")).flush();
    }

    /**
     * Pages through one workorder's statuses, keeping only the codes given in the "status" JSON
     * array. An unknown wdname gives 500 "Wdname error".
     */
    private void get_1_getWorkorderStatusesByStatusAndPageInWd(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String wdname = parseRequestBody.getReqBodyValue("wdname");
        String currentpage = parseRequestBody.getReqBodyValue("currentpage");
        String limit = parseRequestBody.getReqBodyValue("limit");
        String status = parseRequestBody.getReqBodyValue("status");
        if (currentpage == null || currentpage.equals("") || wdname == null || wdname.equals("") || limit == null
                || limit.equals("") || status == null || status.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>() {
        }.getType());
        IWorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        // Get wid by wdname
        if (workorder != null) {
            long wid = workorder.getWid();
            // This is the overload of getStatusByWidAndPage that also takes the status list as its
            // fourth argument.
            List<WorkorderStatus> workorderStatuses = workorderStatusBean.getStatusByWidAndPage(wid,
                    Integer.valueOf(currentpage), Integer.valueOf(limit), statusList);
            lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info

            // The count uses the same status filter as the page query.
            long count = workorderStatusBean.getStatusCountByStatusInWd(wid, statusList);

            String json = gson.toJson(workorderStatuses.toArray(new WorkorderStatus[0]));
            JSONObject result = new JSONObject();
            result.put("count", count);
            result.put("data", json);
            resp.setContentType("application/json");
            resp.getOutputStream().write((result.toString()).getBytes("UTF-8"));

            // ok and return the result
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        } // Error wdname
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Wdname error")).flush();
    }

    /**
     * Returns every status of one workorder in a single response, with no paging. Unlike the paged
     * routes, the body is the bare JSON array, with no "count" wrapper.
     */
    private void get_1_getWorkorderStatusesByName(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String wdname = parseRequestBody.getReqBodyValue("wdname");
        if (wdname == null || wdname.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IWorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        // Get wid by wdname
        if (workorder != null) {
            long wid = workorder.getWid();
            // Loads the full list for the wid, so the response size grows with the number of
            // statuses in the workorder.
            List<WorkorderStatus> workorderStatuses = workorderStatusBean.getStatusByWid(wid);
            lazyCheckStatus(workorderStatuses);// check the status is timeout by latest workorder info
            String json = gson.toJson(workorderStatuses.toArray(new WorkorderStatus[0]));
            resp.setContentType("application/json");
            // The whole serialised array is the response body.
            resp.getOutputStream().write((json).getBytes("UTF-8"));

            // ok and return the result
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        } // Error wdname
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Wdname error")).flush();
    }

    // check the status of workorder that is it timeout by latest workorder info (watchdog timer task)
    private void lazyCheckStatus(List<WorkorderStatus> workorderStatuses) {
        // Marks overdue entries as failed and saves each one through its own bean. An empty list
        // does nothing.
        IWorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
        Date dt = new Date();
        // The current time is read once, so every entry in the list is compared against the same
        // instant in milliseconds.
        Long timeStamp = dt.getTime();
        // tsBegin is subtracted from a Date.getTime value, so it is treated as epoch milliseconds.
        // An entry whose tsBegin is null has not started and is never timed out.
        for (WorkorderStatus wdstatus : workorderStatuses) {
            // Only idle statuses that have begun can time out
            if (wdstatus.getStatus() == UPDATE_STATUS_IDLE && wdstatus.getTsBegin() != null) {
                boolean isTimeout = false;
                // The target string selects the limit. An app install started 1,000,000 ms ago
                // exceeds 900,000 and times out. A kiosk entry started 100,000 ms ago is under
                // 180,000 and stays idle. A target matching none of the three constants is never
                // timed out.
                if (wdstatus.getTarget().equals(StatusType.INSTALL_WD_TARGET)) {
                    // ota app
                    if ((timeStamp - wdstatus.getTsBegin()) > WD_APP_TIMEOUT) {
                        isTimeout = true;
                    }
                }

                if (wdstatus.getTarget().equals(StatusType.KIOSK_WD_TARGET)) {
                    // ota kiosk
                    if ((timeStamp - wdstatus.getTsBegin()) > WD_KIOSK_TIMEOUT) {
                        isTimeout = true;
                    }
                }

                if (wdstatus.getTarget().equals(StatusType.BOOTANIMATION_WD_TARGET)) {
                    // ota file
                    if ((timeStamp - wdstatus.getTsBegin()) > WD_FILE_TIMEOUT) {
                        isTimeout = true;
                    }
                }

                // Only timed-out entries are written back. Others stay untouched in storage and in
                // the returned list.
                if (isTimeout) {
                    // The error code comes from OtaCode.ERROR_DISCARD. It is set together with the
                    // fail status before the single update call.
                    wdstatus.setErrorCode(OtaCode.ERROR_DISCARD);
                    wdstatus.setStatus(UPDATE_STATUS_FAIL);
                    // Each entry is saved by its own update, one database call per timed-out row.
                    workorderStatusBean.updateStatus(wdstatus);
                }
            }

        }
    }

    /**
     * Routes POST requests. No segment inserts a status. One segment selects a batch or filtered
     * delete by case-sensitive name, and deletes are carried by POST here. Two or more segments
     * give 400.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        // parse request path.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        String func = null;
        switch (length) {
        // workorder/status
        case 0:
            post_0_insertWorkorderStatus(req, resp, parseRequestBody);
            break;
        // workorder/status/batchdelete
        case 1:
            func = path[0];
            if (func.equals("batchdelete")) {
                post_1_batchdelete(req, resp, parseRequestBody);
            } else if (func.equals("byWdnameAndDevid")) {
                post_1_deleteByWdnameAndDevid(req, resp, parseRequestBody);
            } else if (func.equals("byWdnameAndGroup")) {
                post_1_deleteByWdnameAndGroup(req, resp, parseRequestBody);
            }
            break;
        // bad uri
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    }

    /**
     * Deletes the statuses whose ids appear in "wsids", a JSON array of strings such as
     * ["12","15"]. Ids are deleted one by one in array order, and nothing is rolled back.
     */
    private void post_1_batchdelete(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
        String wsids = parseRequestBody.getReqBodyValue("wsids");
        // Prints the raw parameter to standard output, not to the class logger.
        System.out.println("wsid:" + wsids);
        // A missing or empty wsids parameter is answered with 500 here, not 400.
        if (wsids == null || wsids.equals("")) {
            // Missing wsids
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("wsid is null")).flush();
            return;
        } else {
            try {
                boolean isDelete = false;
                // Gson parses the array into strings. Each string is converted separately below,
                // so quoted numbers are expected.
                List<String> wsidlist = gson.fromJson(wsids, new TypeToken<List<String>>() {
                }.getType());
                for (String wsidString : wsidlist) {
                    IWorkorderStatusBean wdbean = new WorkorderStatusBean();
                    // A non-numeric entry such as "x" makes Long.valueOf throw
                    // NumberFormatException. The general catch below handles it, and any ids
                    // deleted before it stay deleted.
                    long wsid = Long.valueOf(wsidString);
                    // The first failed delete ends the loop with isDelete false, which gives 400.
                    // An empty array "[]" leaves it false too.
                    isDelete = wdbean.deleteStatusByWsid(wsid);
                    if (!isDelete) {
                        break;
                    }
                }
                JSONObject repResult = new JSONObject();
                if (isDelete) {
                    // ok and resp the result
                    repResult.put("status", ResponseCode.CHANGED);
                    // Reached only when every id in a non-empty list was deleted, for example
                    // ["12","15"] with both rows present.
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.getWriter().println(repResult);
                    return;
                }
                // Delete failed
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Delete wdstatus update history error")).flush();
            } catch (JsonSyntaxException e) {
                // Malformed JSON, such as a bare "12" instead of ["12"], ends up here with 400
                // "Parameter error".
                e.printStackTrace();
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            } catch (Exception e) {
                // Any other exception, including NumberFormatException from a bad id, gives 400
                // "Server error".
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Server error")).flush();
            }
        }
    }

    /**
     * Deletes every status of one workorder that belongs to one device endpoint. Missing
     * parameters give 400, and an unknown wdname gives 500 with the same "Parameter error" text.
     */
    private void post_1_deleteByWdnameAndDevid(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
        String devid = body.getReqBodyValue("endpoint");
        String wdname = body.getReqBodyValue("wdname");
        if (devid == null || devid.equals("") || wdname == null || wdname.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IWorkorderBean workorderBean = new WorkorderBean();
        Workorder workorder = workorderBean.getStatusByName(wdname);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        long wid = workorder.getWid();
        IWorkorderStatusBean wdbean = new WorkorderStatusBean();
        JSONObject repResult = new JSONObject();
        // A single bean call removes all matching rows for this wid and device. Its Boolean result
        // decides between 200 and 500.
        Boolean isDelete = wdbean.deleteStatusByWidAndDevId(wid, devid);
        if (isDelete) {
            // This success payload uses the ResponseCode class from the mqttv3 binding, written
            // fully qualified. The imported leshan ResponseCode is a different class with the same
            // simple name.
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Delete workorder status history by devid fail")).flush();
    }

    /**
     * Deletes one workorder's statuses for every device in a group. It looks up the group's
     * devices, collects their endpoints, and removes the matching rows in one bean call.
     */
    private void post_1_deleteByWdnameAndGroup(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
        String groupname = body.getReqBodyValue("groupname");
        String wdname = body.getReqBodyValue("wdname");
        if (groupname == null || groupname.equals("") || wdname == null || wdname.equals("")) {
            // Parameter error
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        WorkorderBean workorderBean = new WorkorderBean();
        Workorder workorder = workorderBean.getStatusByName(wdname);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        long wid = workorder.getWid();

        // Get List of devid by groupname
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        // Loads every client device assigned to the group. A null result is treated as an unknown
        // group.
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);

        // Only a null list is rejected with 400. An empty list continues on to the delete with no
        // endpoints.
        if(clientDevices == null){
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
            return;
        }

        List<String> devIdArray = new ArrayList<String>();
        for(ClientDevice clientDevice : clientDevices){
            // Endpoints are the same identifiers the device routes receive as the "endpoint"
            // parameter, so the group delete matches rows by device endpoint.
            devIdArray.add(clientDevice.getEndpoint());
        }

        IWorkorderStatusBean wdbean = new WorkorderStatusBean();
        JSONObject repResult = new JSONObject();
        // One call deletes across the whole endpoint list for this wid. Its result alone decides
        // between 200 and 500.
        Boolean isDelete = wdbean.deleteStatusByWidAndDevIdArray(wid, devIdArray);
        if (isDelete) {
            repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Delete workorder status history by group fail")).flush();
    }

    /**
     * Creates one status row from wdname, taskname and deviceId, all required. The device
     * parameter is named "deviceId" here, while the query and delete routes use "endpoint".
     */
    private void post_0_insertWorkorderStatus(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String wdname = parseRequestBody.getReqBodyValue("wdname");
        String taskname = parseRequestBody.getReqBodyValue("taskname");
        String deviceId = parseRequestBody.getReqBodyValue("deviceId");
        if (wdname == null || wdname.equals("") || taskname == null || taskname.equals("") || deviceId == null
                || deviceId.equals("")) {
            // Error param
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // Begins the new status from the task name. The device id and the placeholder columns are
        // set on the object before it is linked and saved.
        WorkorderStatus workorderStatus = new WorkorderStatus(taskname);
        workorderStatus.setDeviceId(deviceId);
        // not-null columns this route has no values for
        workorderStatus.setDevname("");
        workorderStatus.setFilename("");
        workorderStatus.setTarget("");
        workorderStatus.setAddress("");

        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(wdname);
        if (workorder == null) {
            // Error wdname
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Wdname error")).flush();
            return;
        }
        // Links the status to its workorder before the insert. The row is therefore found later by
        // the wid-keyed queries.
        workorderStatus.setWorkorder(workorder); // set forerignkey
        // Uses the servlet-wide service bean. A false result is answered with 500 "Insert
        // workorderitem fail".
        if (workorderStatusService.insertStatus(workorderStatus)) {
            // ok and resp the result
            JSONObject result = new JSONObject();
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Insert workorderitem fail")).flush();
    }

    /**
     * Routes DELETE requests. No segment deletes everything, one segment is taken as a numeric
     * wsid, and two segments with "bywdname" first delete by workorder name. Three or more
     * segments give 400.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        String func = null;
        switch (length) {
        // workorder/status/
        case 0:
            // urls: /workorder/status/ "Delete all History"
            delete_0_allWorkorderStatuses(req, resp);
            break;
        // workorder/status/{wsid}
        case 1:
            // Long.valueOf throws NumberFormatException for a segment such as "abc". Nothing in
            // this method catches it.
            long wsid = Long.valueOf(path[0]);
            delete_1_byWsid(req, resp, wsid);
            break;
        // A first segment other than "bywdname" leaves this case without writing any response
        // body.
        case 2:
            func = path[0];
            if (func.equals("bywdname")) {
                String wdname = path[1];
                delete_1_byWdname(req, resp, wdname);
            }
            break;
        // bad uri
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }

    }

    /**
     * Removes every workorder status through the shared service bean, with no filter. It answers
     * 200 with the CHANGED status, or 500 if the bean reports failure.
     */
    private void delete_0_allWorkorderStatuses(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (workorderStatusService.deleteStatusAll()) {
            // ok and resp the result
            JSONObject result = new JSONObject();
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Delete all workorder status fail")).flush();
    }

    /**
     * Deletes the single status with the given wsid. A false result from the bean, such as an
     * unmatched id, gives 500.
     */
    private void delete_1_byWsid(HttpServletRequest req, HttpServletResponse resp, Long wsid)
            throws ServletException, IOException {
        if (workorderStatusService.deleteStatusByWsid(wsid)) {
            // ok and resp the result
            JSONObject result = new JSONObject();
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);

            return;
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Delete this workorder status fail")).flush();
    }

    /**
     * Deletes every status that belongs to the named workorder. The name comes from the second
     * path segment, which split never returns empty because it collapses repeated slashes.
     */
    private void delete_1_byWdname(HttpServletRequest req, HttpServletResponse resp, String wdname)
            throws ServletException, IOException {
        if (wdname == null || wdname.equals("")) {
            // Error wdname
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        WorkorderBean workorderBean = new WorkorderBean();
        // The name is resolved to a wid first, because statuses are deleted by wid and not by
        // name. An unknown name gives 500 "Parameter error".
        Workorder workorder = workorderBean.getStatusByName(wdname);
        if (workorder == null) {
            // Error wdname
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        long wid = workorder.getWid();
        // Removes all rows carrying this wid through the shared bean and answers 200 or 500 from
        // its result.
        if (workorderStatusService.deleteStatusByWid(wid)) {
            // ok and resp the result
            JSONObject result = new JSONObject();
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().format(ResponseError.genResponseError("Delete workorder status in workorder fail")).flush();
    }
}
