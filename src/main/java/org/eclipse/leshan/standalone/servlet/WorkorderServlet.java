/*
 * Serves HTTP endpoints for workorders. GET lists all workorders or fetches one by name. POST
 * creates one owned by an existing user, PUT renames and re-describes one found by its old name,
 * and DELETE removes one by numeric id. Each HTTP method splits the path info, routes on the
 * segment count and reads values through ParseRequestBody. Every handler builds its own
 * WorkorderBean, and each writing handler builds its own result object, so only the Gson instance
 * is shared across requests. Successes reply 200 with a CHANGED status or with JSON from
 * WorkorderSerializer; failed lookups and stores reply 500.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.bean.WorkorderBean;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.telvolia.mdm.dbmger.intf.IWorkorderBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.json.WorkorderSerializer;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkorderServlet extends CommonServlet {

    private static final Logger LOG = LoggerFactory.getLogger(WorkorderServlet.class);

    /**
     * Built once and reused for every request, so the serializer and date format apply to each GET
     * response.
     */
    private final Gson gson;

    public WorkorderServlet() {

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Hierarchy adapter, so subclasses of Workorder are also written by WorkorderSerializer.
        gsonBuilder.registerTypeHierarchyAdapter(Workorder.class, new WorkorderSerializer());
        // Dates are written as a local date-time plus a zone offset, where XXX prints the offset
        // with a colon, or Z for UTC.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        gson = gsonBuilder.create();
    }

    // get
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // commons-lang split gives null for a null path info and drops empty tokens, so "/" counts
        // as zero segments and "/byname/" as one.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        switch (path == null ? 0 : path.length) {
        // /workorder get_0_getAllWorkorders
        case 0:
            // With no segments, the whole list is returned.
            get_0_getAllWorkorders(req, resp, parseRequestBody);
            break;
        // /workorder/byname get_1_getWorkorderByName
        case 1:
            if (path[0].equals("byname"))
                get_1_getWorkorderByName(req, resp, parseRequestBody);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorder get_0_getAllWorkorders
    private void get_0_getAllWorkorders(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        IWorkorderBean workorderService = new WorkorderBean();
        // A null array from the bean is reported as 500; an empty array serializes to [].
        Workorder[] workorders = workorderService.getStatus();
        if (workorders == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Get workorder fail")).flush();
            return;
        }
        String json = gson.toJson(workorders);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    // /workorder/byname get_1_getWorkorderByName
    private void get_1_getWorkorderByName(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        IWorkorderBean workorderService = new WorkorderBean();
        // The name goes straight to the lookup; a null workorder from the bean, for any reason,
        // yields 500.
        String name = parseRequestBody.getReqBodyValue("name");
        Workorder workorder = workorderService.getStatusByName(name);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Get workorder fail")).flush();
            return;
        }
        // A single object, not an array, is written through WorkorderSerializer.
        String json = gson.toJson(workorder);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    // post
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // Only the bare path is accepted for POST; any segment gives 400.
        switch (path == null ? 0 : path.length) {
        // /workorder post_0_insertWorkorder
        case 0:
            post_0_insertWorkorder(req, resp, parseRequestBody);
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorder post_0_insertWorkorder
    private void post_0_insertWorkorder(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        IWorkorderBean workorderService = new WorkorderBean();
        JSONObject result = new JSONObject();
        String name = parseRequestBody.getReqBodyValue("name");
        String description = parseRequestBody.getReqBodyValue("desc");
        String username = parseRequestBody.getReqBodyValue("username");
        String wdtype = parseRequestBody.getReqBodyValue("type");
        // isBlank also rejects whitespace-only values, such as a name of "  ", which the PUT
        // handler's equals("") checks let through.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(description) || StringUtils.isBlank(username)
                || StringUtils.isBlank(wdtype)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IUserBean userService = new UserBean();
        // The owner must be an existing user; the user entity itself, not only the name, is
        // attached to the new workorder.
        User user = userService.getUserByUserName(username);
        if (user == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Username error")).flush();
            return;
        }
        Workorder workorder = new Workorder(name);
        workorder.setDescription(description);
        workorder.setUser(user);
        workorder.setType(wdtype);
        // The boolean from insertStatus decides between 200 with the CHANGED status and 500.
        if (workorderService.insertStatus(workorder)) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Insert workerorder fail")).flush();
        }
    }

    // put
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        switch (path == null ? 0 : path.length) {
        // /workorder/byname put_1_setWorkorderByname
        case 1:
            // Only "byname" is routed; the workorder to change is picked by the oldname value, not
            // by the path.
            if (path[0].equals("byname"))
                put_1_setWorkorderByname(req, resp, parseRequestBody);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorder/byname put_1_setWorkorderByname
    private void put_1_setWorkorderByname(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {

        IWorkorderBean workorderService = new WorkorderBean();
        JSONObject result = new JSONObject();
        String name = parseRequestBody.getReqBodyValue("name");
        String oldName = parseRequestBody.getReqBodyValue("oldname");
        String description = parseRequestBody.getReqBodyValue("desc");
        // All three values must be non-null and non-empty; whitespace-only values pass here,
        // unlike in POST.
        if (name == null || description == null || oldName == null || name.equals("") || description.equals("")
                || oldName.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // The workorder is found by its old name, and the loaded object is changed and passed to
        // updateStatus; no new object is built.
        Workorder workorder = workorderService.getStatusByName(oldName);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder name error")).flush();
            return;
        }
        // Only name and description change; type and owner stay as loaded.
        workorder.setName(name);
        workorder.setDescription(description);

        if (workorderService.updateStatus(workorder)) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Update workorder fail")).flush();
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        switch (path == null ? 0 : path.length) {
        // /workorder/{wid} delete_1_bywid
        case 1:
            // The single segment must be a decimal long; Long.valueOf throws NumberFormatException
            // otherwise.
            long wid = Long.valueOf(path[0]);
            delete_1_bywid(req, resp, wid);
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorder/{wid} delete_1_bywid
    private void delete_1_bywid(HttpServletRequest req, HttpServletResponse resp, long wid)
            throws ServletException, IOException {
        IWorkorderBean workorderService = new WorkorderBean();
        JSONObject result = new JSONObject();
        // A false return gives 500, with a message telling the caller the workorder must have no
        // items before it can be deleted.
        if (workorderService.deleteStatusByWid(wid)) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("The workorder you want to delete must be empty"))
                    .flush();
        }
    }
}
