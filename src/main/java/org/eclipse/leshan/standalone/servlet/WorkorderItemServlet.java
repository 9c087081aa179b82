/*
 * Serves HTTP endpoints for the items of a workorder. GET lists the items of a named workorder as
 * JSON. POST adds one item, or a batch of install items. DELETE removes one item by id. Each HTTP
 * method splits the path info into segments and picks a handler by the segment count, reading
 * request values through ParseRequestBody. Writes first resolve the parent workorder by name, and
 * its wid scopes the duplicate checks. Success replies 200 with a JSON status of CHANGED or the
 * item list, and failures reply 400 or 500 with a ResponseError body.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.WorkorderBean;
import com.telvolia.mdm.dbmger.bean.WorkorderItemBean;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.intf.IWorkorderBean;
import com.telvolia.mdm.dbmger.intf.IWorkorderItemBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.servlet.json.WorkorderItemSerializer;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkorderItemServlet extends CommonServlet {

    private static final Logger LOG = LoggerFactory.getLogger(WorkorderItemServlet.class);

    /**
     * Built once in the constructor and reused for every request; writes WorkorderItem objects
     * through WorkorderItemSerializer and parses the batch appsInfo list.
     */
    private final Gson gson;

    /**
     * Item data access used by the POST and DELETE handlers; it is created with the servlet, so
     * one instance serves all requests.
     */
    IWorkorderItemBean workorderItemService = new WorkorderItemBean();

    /**
     * Holds the success body {"status": ...}; it lives on the servlet, so each success path puts
     * the same key into this one object before printing it.
     */
    JSONObject result = new JSONObject();

    public WorkorderItemServlet() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Hierarchy adapter, so subclasses of WorkorderItem are written by the custom serializer
        // as well as the exact class.
        gsonBuilder.registerTypeHierarchyAdapter(WorkorderItem.class, new WorkorderItemSerializer());
        // Dates are written as a local date-time plus a zone offset, where XXX prints the offset
        // with a colon, or Z for UTC.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        gson = gsonBuilder.create();
    }

    // get
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // commons-lang split returns null for a null path info and drops empty tokens, so
        // "/byname/" and "//byname" both give ["byname"], and a bare "/" gives an empty array.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        // A null path counts as zero segments, so the switch never dereferences it; GET routes
        // only a single "byname" segment.
        switch (path == null ? 0 : path.length) {
        // /workorderitem/byname get_1_getWorkorderItemsByWorkorderName
        case 1:
            if (path[0].equals("byname"))
                get_1_getWorkorderItemsByWorkorderName(req, resp, parseRequestBody);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorderitem/byname get_1_getWorkorderItemsByWorkorderName
    private void get_1_getWorkorderItemsByWorkorderName(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        // The workorder name is read from the request values; null or empty is rejected with 400
        // before any lookup.
        String wdname = parseRequestBody.getReqBodyValue("wdname");
        if (wdname == null || wdname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        WorkorderItemBean workorderItemBean = new WorkorderItemBean();
        // A null list from the bean is reported as a bad workorder name with 500; an empty list is
        // still serialized, as [].
        List<WorkorderItem> workorderItems = workorderItemBean.getStatusByWdname(wdname);
        if (workorderItems == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Wdname error")).flush();
            return;
        }
        // Converting to an array makes Gson write a JSON array, with each element going through
        // the registered WorkorderItemSerializer.
        String json = gson.toJson(workorderItems.toArray(new WorkorderItem[0]));
        resp.setContentType("application/json");
        // The body is encoded as UTF-8 explicitly, since the content type set above carries no
        // charset.
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    // post
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // Zero segments means a single insert on the bare path; one segment names a batch
        // operation.
        switch (path == null ? 0 : path.length) {
        // /workorderitem post_0_insertWorkorderItem
        case 0:
            post_0_insertWorkorderItem(req, resp, parseRequestBody);
            break;
        case 1:
            String func = path[0];
            if (func.equals("batchdelete")) {
                post_1_batchdelete(req, resp, parseRequestBody);
            } else if (func.equals("batchinsert")) {
                // batchinsert creates several install items for one workorder in a single store
                // call.
                post_1_batchInsert(req, resp, parseRequestBody);
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            }
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorderitem/batchdelete/ (does nothing)
    private void post_1_batchdelete(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
    }

    // /workorderitem/batchinsert/
    private void post_1_batchInsert(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
        // target, appsInfo and wdname are all required; if any is null or empty, the request ends
        // with 400 before the JSON list is parsed.
        String target = parseRequestBody.getReqBodyValue("target");
        // JSON array of strings, each a JSON object with filename, pkgname, versionname, versioncode and an optional address
        String appsInfo = parseRequestBody.getReqBodyValue("appsInfo");
        String workorderName = parseRequestBody.getReqBodyValue("wdname");
        String filename = "";
        String pkgname = "";
        String versionname = "";
        String versioncode = "";
        if (target == null || target.equals("") || appsInfo == null || appsInfo.equals("") || workorderName == null
                || workorderName.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // appsInfo is parsed as a list of strings, and each string is itself a JSON object that is
        // parsed again inside the loop, one element per app.
        List<String> appsInfoList = gson.fromJson(appsInfo, new TypeToken<List<String>>() {
        }.getType());
        IWorkorderBean workorderService = new WorkorderBean();
        // The workorder must exist. Its wid scopes the package check, and the workorder object is
        // attached to every new item.
        Workorder workorder = workorderService.getStatusByName(workorderName);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Wdname error")).flush();
            return;
        }
        long wid = workorder.getWid();

        // check package name
        ArrayList<WorkorderItem> workorderItems = new ArrayList<WorkorderItem>();
        for (String appinfo : appsInfoList) {
            // json-lib getString throws JSONException when a key is absent, so the four required
            // keys must be present; address is read later with optString and may be missing.
            JSONObject appinfoJson = JSONObject.fromObject(appinfo);
            filename = appinfoJson.getString("filename");
            pkgname = appinfoJson.getString("pkgname");
            versionname = appinfoJson.getString("versionname");
            versioncode = appinfoJson.getString("versioncode");
            // The batch accepts only the install target; any other value rejects the whole batch
            // with 400.
            if (!target.equals(StatusType.INSTALL_WD_TARGET)) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
                return;
            }
            // Each app entry needs all four values to be non-empty; address is the only optional
            // field.
            if (filename == null || filename.equals("") || pkgname == null || pkgname.equals("") || versionname == null
                    || versionname.equals("") || versioncode == null || versioncode.equals("")) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
                return;
            }
            // Each package name is checked against the items already stored for this workorder and
            // target; one match aborts the whole batch with 500.
            if (workorderItemService.isPkgnameExistInWd(pkgname, target, wid)) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("App already exists")).flush();
                return;
            }
            // The filename goes in through the constructor; the workorder object links the item to
            // its parent for the insert.
            WorkorderItem workorderItem = new WorkorderItem(filename);
            workorderItem.setPkgname(pkgname);
            workorderItem.setTarget(target);
            workorderItem.setVersionname(versionname);
            workorderItem.setVersioncode(versioncode);
            // optString yields an empty string instead of failing when address is absent.
            workorderItem.setAddress(appinfoJson.optString("address"));
            workorderItem.setWorkorder(workorder);
            workorderItems.add(workorderItem);
        }
        // The boolean from the single insertStatus call decides between 200 with the status body
        // and 500.
        if (workorderItemService.insertStatus(workorderItems)) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Insert workorderitem fail")).flush();
        }
    }

    // /workorderitem insertWorkorderItem
    private void post_0_insertWorkorderItem(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {

        // Only target and wdname are required here; filename, address and versioncode are used as
        // sent, null included.
        String target = parseRequestBody.getReqBodyValue("target");
        String filename = parseRequestBody.getReqBodyValue("filename");
        String workorderName = parseRequestBody.getReqBodyValue("wdname");
        String address = parseRequestBody.getReqBodyValue("address");
        // pkgname and versionname stay empty unless the target needs them; the version name comes
        // from the request key "version".
        String pkgname = "";
        String versionname = "";
        String versioncode = parseRequestBody.getReqBodyValue("versioncode");
        if (target == null || target.equals("") || workorderName == null || workorderName.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IWorkorderBean workorderService = new WorkorderBean();
        Workorder workorder = workorderService.getStatusByName(workorderName);
        if (workorder == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Workorder name error")).flush();
            return;
        }
        // wid scopes every existence check below to this workorder.
        long wid = workorder.getWid();
        // check parameter
        if (target.equals(StatusType.BOOTANIMATION_WD_TARGET)) {
            // A boot animation filename already stored under this workorder ends with 500.
            // Resending the same file fails, while a new file name for an existing boot animation
            // item falls through to the update below.
            if (workorderItemService.isFilenameExistInWd(filename, target, wid)) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("File already exists")).flush();
                return;
            }
        } else if (target.equals(StatusType.KIOSK_WD_TARGET) || target.equals(StatusType.INSTALL_WD_TARGET)|| target.equals(StatusType.DOCKERCOMPOSE_WD_TARGET) || target.equals(StatusType.LINUXPKG_WD_TARGET)
        		|| target.equals(StatusType.WEXE_WD_TARGET)|| target.equals(StatusType.WZIP_WD_TARGET)|| target.equals(StatusType.DOCKERSWARM_WD_TARGET)) { // targets that need pkgname and version
            pkgname = parseRequestBody.getReqBodyValue("pkgname");
            versionname = parseRequestBody.getReqBodyValue("version");
            if (pkgname == null || pkgname.equals("") || versionname == null || versionname.equals("")) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
                return;
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Target error")).flush();
            return;
        }
        // update or insert
        WorkorderItem workorderItem = null;
        // Boot animation and kiosk are keyed by target alone, so an existing item for the target
        // is loaded and overwritten. Other targets are keyed by package name: install requests for
        // packages a and b make two items, and a repeat of a updates the first.
        if (target.equals(StatusType.BOOTANIMATION_WD_TARGET) || target.equals(StatusType.KIOSK_WD_TARGET)) { // one item per target
            if (workorderItemService.isTargetExistInWd(target, wid)) // update
                workorderItem = workorderItemService.getStatus(target, wid);
        } else { // one item per package name
            if (workorderItemService.isPkgnameExistInWd(pkgname, target, wid)) // update
                workorderItem = workorderItemService.getStatus(pkgname, target, wid);
        }
        // The update overwrites filename, package, versions and address, and leaves target and
        // workorder as loaded. For boot animation, pkgname and versionname are written as empty
        // strings.
        if (workorderItem != null) {
            workorderItem.setFilename(filename);
            workorderItem.setPkgname(pkgname);
            workorderItem.setVersionname(versionname);
            workorderItem.setAddress(address);
            workorderItem.setVersioncode(versioncode);
            boolean res = workorderItemService.updateStatus(workorderItem);
            if (res) {
                result.put("status", ResponseCode.CHANGED.toString());
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().println(result);
            } else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("Update workorder item fail")).flush();
            }
        } else { // insert
            // The insert path also sets the target and the workorder link, which the update path
            // leaves as loaded.
            workorderItem = new WorkorderItem(filename);
            workorderItem.setPkgname(pkgname);
            workorderItem.setTarget(target);
            workorderItem.setVersionname(versionname);
            workorderItem.setAddress(address);
            workorderItem.setVersioncode(versioncode);
            workorderItem.setWorkorder(workorder);
            if (workorderItemService.insertStatus(workorderItem)) {
                result.put("status", ResponseCode.CHANGED.toString());
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().println(result);
            } else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("Insert workorder item fail")).flush();
            }
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        switch (path == null ? 0 : path.length) {
        // /workorderitem/{wiid} delete_1_bywiid
        case 1:
            // The single segment must be a decimal long; Long.valueOf throws NumberFormatException
            // otherwise.
            long wiid = Long.valueOf(path[0]);
            delete_1_bywiid(req, resp, wiid);
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    // /workorderitem/{wiid} delete_1_bywiid
    private void delete_1_bywiid(HttpServletRequest req, HttpServletResponse resp, long wiid)
            throws ServletException, IOException {
        // The bean's boolean picks the reply: true gives 200 with the status body, false gives 500
        // with an error body.
        if (workorderItemService.deleteStatusByWiid(wiid)) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Delete workorderItem fail")).flush();
        }
    }
}
