/*
 * Serves user-account REST calls, choosing a handler by method and by the segments of the
 * request's path info. Each handler reads its parameters through a ParseRequestBody built from the
 * request and works on user records through a new UserBean. It answers with JSON or with a
 * ResponseError body. Creating and deleting a user, and changing a password, also call SsoService
 * with the request's "accesstoken" header. For create and delete, that SSO call runs before the
 * local insert or delete, and an SSO error reply ends the request before the database is touched.
 * User objects are turned into JSON by the shared Gson built in the constructor.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.constant.UserRole;
import org.eclipse.fenveren.standalone.servlet.json.UserSerializer;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.eclipse.leshan.standalone.wpsso.SsoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserServlet extends CommonServlet {

    private static final Logger LOG = LoggerFactory.getLogger(UserServlet.class);

    /**
     * Built once in the constructor and then only read, so every request thread of this servlet
     * instance shares it.
     */
    private final Gson gson;

    public UserServlet() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A type-hierarchy adapter makes UserSerializer handle subclasses of User too, not just
        // User itself.
        gsonBuilder.registerTypeHierarchyAdapter(User.class, new UserSerializer());
        // Dates become ISO-8601 text with a zone offset such as +02:00, or Z for UTC, as set by
        // the XXX pattern.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        gson = gsonBuilder.create();
    }

    /**
     * Returns every user as a JSON array. Only a null result from getUserAll counts as failure, so
     * an empty table gives "[]" with status 200.
     */
    private void get_0_users(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IUserBean userBean = new UserBean();
        User[] users = userBean.getUserAll();
        if (users == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
            return;
        }
        String json = gson.toJson(users);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(200);
    }

    private void get_1_usersByPage(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
        String currentpage = parseRequestBody.getReqBodyValue("currentpage");
        String limit = parseRequestBody.getReqBodyValue("limit");
        // The explicit empty checks are needed because commons-lang 2 StringUtils.isNumeric
        // returns true for "". isNumeric accepts only digits, so "-1" or "2.5" is rejected. A
        // digit string too long for an int passes this check, and Integer.valueOf then throws
        // NumberFormatException.
        if (currentpage == null || currentpage.equals("") || limit == null || limit.equals("")
                || !StringUtils.isNumeric(currentpage) || !StringUtils.isNumeric(limit)) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IUserBean userBean = new UserBean();
        User[] users = userBean.getUserAllByPage(Integer.valueOf(currentpage), Integer.valueOf(limit));
        // The count is the total over all users, not the size of this page, so the client can work
        // out the page count: 45 users with limit 10 gives 5 pages.
        long count = userBean.getUserCount();
        if (users == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
            return;
        }
        String json = gson.toJson(users);
        // Response shape is {"count": total, "data": Gson output of the page}.
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    }

    private void get_1_usersByPageAndKeywords(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String currentpage = parseRequestBody.getReqBodyValue("currentpage");
        String limit = parseRequestBody.getReqBodyValue("limit");
        String keywords = parseRequestBody.getReqBodyValue("keywords");
        User[] users = null;
        // The -1 is never sent, because both branches below overwrite it before the response is
        // built.
        long count = -1;
        if (currentpage == null || currentpage.equals("") || limit == null || limit.equals("")
                || !StringUtils.isNumeric(currentpage) || !StringUtils.isNumeric(limit)) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // A missing or empty "keywords" falls back to plain paging, which gives the same result as
        // byPage.
        if (keywords == null || keywords.equals("")) {
            IUserBean userBean = new UserBean();
            users = userBean.getUserAllByPage(Integer.valueOf(currentpage), Integer.valueOf(limit));
            count = userBean.getUserCount();
        } else {
            IUserBean userBean = new UserBean();
            users = userBean.getUserByPageAndKeywords(keywords, Integer.valueOf(currentpage), Integer.valueOf(limit));
            // The count uses the same keywords as the page query, so the total matches the
            // filtered set rather than the whole table.
            count = userBean.getUserCountByKeywords(keywords);
        }
        if (users == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
            return;
        }
        String json = gson.toJson(users);
        JSONObject result = new JSONObject();
        result.put("count", count);
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(200);
    }

    private void get_1_userByName(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
        String username = parseRequestBody.getReqBodyValue("name");
        // Only null is rejected here, so an empty name goes on to the lookup and fails there with
        // "Get user error".
        if (username == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IUserBean userBean = new UserBean();
        User u = userBean.getUserByUserName(username);
        if (u == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Get user error")).flush();
            return;
        }
        String json = gson.toJson(u);
        resp.setContentType("application/json");
        resp.getOutputStream().write(json.getBytes("UTF-8"));
        resp.setStatus(200);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // StringUtils.split drops empty tokens, so "/byname/" gives ["byname"] and "/" gives an
        // empty array. A null path info gives null, and the switch below counts that as zero
        // segments.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // The body parser is created before dispatch, even for routes that don't read it.
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        switch (path == null ? 0 : path.length) {
        case 0:
            // .../users
            get_0_users(req, resp);
            break;
        case 1:
            // .../users/byname
            if (path[0].equals("byname"))
                get_1_userByName(req, resp, parseRequestBody);

            // .../users/byPage
            else if (path[0].equals("byPage"))
                get_1_usersByPage(req, resp, parseRequestBody);

            // .../users/byPageAndKeywords
            else if (path[0].equals("byPageAndKeywords"))
                get_1_usersByPageAndKeywords(req, resp, parseRequestBody);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }

    /**
     * Changes the password only at the SSO service. No local user record is read or written.
     */
    private void put_1_resetPasswd(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
        String name = parseRequestBody.getReqBodyValue("name");
        String oldpasswd = parseRequestBody.getReqBodyValue("oldpasswd");
        String newpasswd = parseRequestBody.getReqBodyValue("newpasswd");
        if (name == null || name.equals("") || oldpasswd == null || oldpasswd.equals("") || newpasswd == null
                || newpasswd.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        JSONObject userResult = new JSONObject();
        SsoService ssoService = new SsoService();
        try {
            JSONObject ssoChangePwdBody = new JSONObject();
            ssoChangePwdBody.put("username", name);
            ssoChangePwdBody.put("new_password", newpasswd);
            ssoChangePwdBody.put("password", oldpasswd);
            // The caller's own access token is passed on, so the SSO service decides whether this
            // caller may change this account.
            String resultJson = ssoService.changePassword(req.getHeader("accesstoken"), ssoChangePwdBody);
            // A null reply, or a reply carrying an "error" key, is a failure. The null test comes
            // first, so fromObject never sees null.
            if (resultJson == null || JSONObject.fromObject(resultJson).has("error")) {
                resp.setStatus(500);
                resp.getWriter().format(ResponseError.genResponseError("Change sso password error")).flush();
                return;
            }
            userResult.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(userResult);
        } catch (Exception e) {
            LOG.error("[ssoService.CreateUser]" + e.getMessage());
            resp.setStatus(500);
            resp.getWriter().format(ResponseError.genResponseError("Change sso password error")).flush();
            return;
        }
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        // PUT accepts only a one-segment path, so a bare .../users also gets 400.
        switch (path == null ? 0 : path.length) {
        case 1:
            // .../users/resetPasswd
            if (path[0].equals("resetPasswd"))
                put_1_resetPasswd(req, resp, parseRequestBody);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    }

    /**
     * Steps run in this order: check that the name is not already stored locally, grant the SSO
     * scope, then insert the local record. A failure at any step ends the request with 400.
     */
    private void post_0_createUser(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody)
            throws ServletException, IOException {
        String name = parseRequestBody.getReqBodyValue("name");
        if (name == null || name.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IUserBean userBean = new UserBean();
        User user = userBean.getUserByUserName(name);
        if (user != null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("User already exist")).flush();
            return;
        }
        SsoService ssoService = new SsoService();

        String token = req.getHeader("accesstoken");
        String createInfo = ssoService.updateUserScope(name, token);
        JSONObject createInfoObject = JSONObject.fromObject(createInfo);
        if (createInfo == null || createInfoObject.has("error")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Create sso user error")).flush();
            return;
        }

        User nuser = new User();
        nuser.setName(name);
        // ts holds the creation time in epoch milliseconds.
        nuser.setTs(new Date().getTime());
        // The role is stored as the enum ordinal, so reordering the UserRole constants would
        // change what stored numbers mean.
        nuser.setRole(UserRole.GENERALUSER.ordinal());
        boolean isSuccess = userBean.insertUser(nuser);
        if (isSuccess) {
            JSONObject result = new JSONObject();
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Create user error")).flush();
        }
    }

    /**
     * Updates only the role of an existing user, found by the "name" body value.
     */
    private void post_1_updateUserByName(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String name = parseRequestBody.getReqBodyValue("name");
        String role = parseRequestBody.getReqBodyValue("role");
        if (name == null || name.equals("") || role == null || role.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        JSONObject result = new JSONObject();
        IUserBean userBean = new UserBean();
        User u = userBean.getUserByUserName(name);
        if (u == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("User name error")).flush();
            return;
        }
        // A role that is not an integer makes Integer.valueOf throw NumberFormatException, which
        // leaves this method uncaught.
        u.setRole(Integer.valueOf(role));
        boolean isSuccess = userBean.updateUser(u);
        if (isSuccess) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Update user error")).flush();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        switch (path == null ? 0 : path.length) {
        case 0:
            // .../users
            post_0_createUser(req, resp, parseRequestBody);
            break;
        case 1:
            // .../users/byname
            if (path[0].equals("byname"))
                post_1_updateUserByName(req, resp, parseRequestBody);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            break;
        }
    }

    /**
     * The user name comes from the single path segment, for example DELETE .../users/x deletes x,
     * and not from the body.
     */
    private void delete_1_UserByName(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        String name = path[0];
        if (name == null || name.equals("")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        IUserBean userBean = new UserBean();
        User user = userBean.getUserByUserName(name);
        if (user == null) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // The uid is read before the SSO call because the local delete below works by uid, not by
        // name.
        long uid = user.getUid();

        SsoService ssoService = new SsoService();
        String token = req.getHeader("accesstoken");
        String removeScopeInfo = ssoService.removeUserScope(name, token);
        JSONObject removeScopeInfoObject = JSONObject.fromObject(removeScopeInfo);
        // An SSO failure returns before any local delete, so the local record stays while the
        // scope removal has not succeeded.
        if (removeScopeInfo == null || removeScopeInfoObject.has("error")) {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Create user error")).flush();
            return;
        }

        JSONObject result = new JSONObject();

        // Deletes by the uid found above and reports success or failure as one boolean.
        boolean isSuccess = userBean.deleteUserAndDepend(uid);
        if (isSuccess) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(200);
            resp.getWriter().println(result);
        } else {
            resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Delete user error")).flush();
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        // Only a path with exactly one segment reaches the handler. This guarantees that path[0]
        // exists when delete_1_UserByName reads it.
        if (path != null && path.length == 1) {
            delete_1_UserByName(req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        }
    }
}
