/*
 * Serves the HTTP API for solution apps, dispatching on the number of path segments after the
 * servlet path. App records are created, listed, renamed and deleted through the bean classes, and
 * their icons go to S3-style object storage using settings read from the first administrator user.
 * Four-segment paths address a device resource: the endpoint comes first, and the rest becomes the
 * LwM2M target for a read with parameters, an execute or a write, all sent through the shared
 * LwM2mServer. Deploy requests write SolutionAppStatus rows and offer SolutionAppContext items to
 * the server's solution-app queue. Batch deploys do this per group device on a background thread,
 * while the HTTP reply returns after a fixed pause.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.ISolutionAppBean;
import com.telvolia.mdm.dbmger.intf.ISolutionAppStatusBean;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.auth0.jwt.internal.org.apache.commons.lang3.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ibm.mqttv3.binding.ResponseCode;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fenveren.server.mqtt.FenverenServer;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.leshan.core.node.LwM2mNode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.request.ContentFormat;
import org.eclipse.leshan.core.request.ExecuteRequest;
import org.eclipse.leshan.core.request.ReadParamRequest;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ValueResponse;
import org.eclipse.leshan.server.LwM2mServer;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.request.ResourceAccessException;
import org.eclipse.fenveren.standalone.servlet.constant.UserRole;
import org.eclipse.fenveren.standalone.servlet.json.ClientSerializer;
import org.eclipse.fenveren.standalone.servlet.json.LwM2mNodeDeserializer;
import org.eclipse.fenveren.standalone.servlet.json.LwM2mNodeSerializer;
import org.eclipse.fenveren.standalone.servlet.json.ResponseSerializer;
import org.eclipse.fenveren.standalone.servlet.json.SolutionAppSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.eclipse.fenveren.standalone.utils.S3Client;
import org.eclipse.fenveren.standalone.utils.SolutionAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers create new bean and client objects on every call; the only instance state is the final
 * Gson, server and target strings set at construction, so concurrent requests share no per-request
 * fields.
 */
public class SolutionAppServlet extends CommonServlet {

    private final static Logger LOG = LoggerFactory.getLogger(SolutionAppServlet.class);

    private final Gson gson;
    /**
     * Shared by every handler for client registry lookups and for sending LwM2M requests, and
     * checked with instanceof to reach the deployment queue.
     */
    private final LwM2mServer server;
    private final String EXTENDGETTARGET = "/40007/0/27600";
    private final String EXTENDSETTARGET = "/40007/0/27601";

    /**
     * Builds the single Gson used for every JSON body. It registers serializers for clients,
     * solution apps and device responses. LwM2mNode gets both a serializer, used when device
     * responses are written out, and a deserializer, used by writeRequest to turn a JSON body into
     * a node.
     */
    public SolutionAppServlet(LwM2mServer server) {
        this.server = server;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(Client.class, new ClientSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(SolutionApp.class, new SolutionAppSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(LwM2mResponse.class, new ResponseSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(LwM2mNode.class, new LwM2mNodeSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(LwM2mNode.class, new LwM2mNodeDeserializer());
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"); // ISO 8601
        gson = gsonBuilder.create();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Commons-lang3 split returns null for a null path and skips empty tokens, so a missing
        // path and "/" both select case 0. "/byname" gives ["byname"], and "/dev1/3/0/1" gives
        // four segments.
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        switch (path == null ? 0 : path.length) {
        case 0:
            get_0_getAllSolutionApp(req, resp, parseRequestBody);
            break;
        case 1:
            if (path[0].equals("byname")) {
                get_1_getSolutionAppByName(req, resp, parseRequestBody);
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
                return;
            }
            break;
        case 2:
            if (path[0].equals("getIconByName")) {
                get_2_getSolutionAppIconByName(req, resp, path[1]);
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
                return;
            }
            break;
        // Any four-segment path is treated as endpoint/object/instance/resource and read with
        // parameters; for example "/dev1/3/0/1" reads target "/3/0/1" on endpoint "dev1".
        case 4:
            get_4_readresource(req, resp, parseRequestBody);
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return;
        }
    }
    
    /**
     * Reads a device resource with extra parameters. The stored online flag is checked first, then
     * the client must be in the registry, then the body's appname must match a known solution app.
     * Only after all three checks is a ReadParamRequest sent, and its result is written by
     * processDeviceResponse.
     */
    private void get_4_readresource(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String[] path = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
        String clientEndpoint = path[0];
        // check device online status
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        // The online state comes from the stored device record, not the registry, so a device
        // marked offline gets 400 here even if it is still registered.
        if (!clientDeviceBean.isOnlineClientDeviceByEp(clientEndpoint)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Device is offline")).flush();
            return;
        }
        try {
            // Removing only "/" plus the endpoint keeps the leading slash: "/dev1/3/0/1" becomes
            // "/3/0/1", the form the LwM2M request expects.
            String target = org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/" + clientEndpoint);
            
            // find client
            Client client = server.getClientRegistry().get(clientEndpoint);
            if (client != null) {
                // The whole JSON body is forwarded as the request parameter; appname is read
                // separately only to check that the app is registered.
                String param = parseRequestBody.getReqJsonContent();
                String pkgname = parseRequestBody.getReqBodyValue("appname");
                if (null == pkgname) {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.getWriter().format(ResponseError.genResponseError("Parameter error"), clientEndpoint).flush();
                    return;
                }
                SolutionAppBean solutionAppBean = new SolutionAppBean();
                boolean appExists = solutionAppBean.isExistSolutionAppByAppname(pkgname);
                if (false == appExists) {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.getWriter().format(ResponseError.genResponseError("Please add solution app in AdroidDM"), clientEndpoint).flush();
                    return;
                }
                // send request.
                ReadParamRequest request = new ReadParamRequest(target, param);
                // A null response, reported as "Request timeout" by processDeviceResponse, is
                // distinct from a device error code.
                ValueResponse cResponse = server.send(client, request);
                processDeviceResponse(resp, cResponse);
            } else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("No registered client with id '%s'"),
                        clientEndpoint).flush();
            }
        } catch (IllegalArgumentException e) {
            // Exceptions from building or sending the request are logged and returned as a 500
            // with the message wrapped by genResponseError.
            LOG.warn("Invalid request", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(ResponseError.genResponseError(e.getMessage())).flush();
        } catch (ResourceAccessException e) {
            LOG.warn(String.format("Error accessing resource %s%s.", req.getServletPath(), req.getPathInfo()), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(ResponseError.genResponseError(e.getMessage())).flush();
        }
    }    

    /**
     * Lists every solution app as a JSON array through SolutionAppSerializer. A null result from
     * the bean is a 500, while an empty array is written as "[]" with 200.
     */
    private void get_0_getAllSolutionApp(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {

        ISolutionAppBean solutionAppService = new SolutionAppBean();
        SolutionApp[] solutionApps = solutionAppService.getSolutionAppAll();

        if (solutionApps != null) {
            String json = gson.toJson(solutionApps);
            resp.setContentType("application/json");
            resp.getOutputStream().write(json.getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Get solutionApp fail")).flush();
        }
    }

    /**
     * Streams an app's icon. It looks up the app named by the second path segment, takes its
     * stored iconAddress as the object key, and reads storage settings from the first
     * administrator. It returns the object bytes when the object exists. Every failure after the
     * settings check, whether a missing object or an exception, ends in the same "Get icon error"
     * 400.
     */
    private void get_2_getSolutionAppIconByName(HttpServletRequest req, HttpServletResponse resp, String name)
            throws ServletException, IOException {
        ISolutionAppBean solutionAppService = new SolutionAppBean();

        if (name != null && !name.equals("")) {
            SolutionApp solutionApp = solutionAppService.getSolutionAppByName(name);
            if(solutionApp == null) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
                return;
            }
            String iconAddress = solutionApp.getIconAddress();
            if(iconAddress != null && !iconAddress.equals("")) {
                try {
                    IUserBean userBean = new UserBean();
                    // Roles are matched by enum ordinal, so reordering the UserRole constants
                    // would change which users are found as administrators.
                    List<User> admins = userBean.getUserByRole(UserRole.ADMINISTRATOR.ordinal());
                    if(admins == null) {
                        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        resp.getWriter().format(ResponseError.genResponseError("User is illegal")).flush();

                        return;
                    }
                    // The first administrator's blob settings act as the storage configuration for
                    // all apps, so every icon read, upload and delete uses the same bucket and
                    // credentials.
                    User user = admins.get(0);
                    String blobUrl = user.getBlobUrl();
                    String accesskey = user.getBlobAccesskey();
                    String secretkey = user.getBlobSecretKey();
                    String bucket = user.getBlobBucket();
                    
                    // All four settings must be non-empty; if any is missing the request stops
                    // with 400 before a storage client is created.
                    if((blobUrl == null || blobUrl.equals("")) || (accesskey == null || accesskey.equals("")) || 
                            (secretkey == null || secretkey.equals("")) || 
                            (bucket == null || bucket.equals(""))) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        resp.getWriter().format(ResponseError.genResponseError("Object storage server configuration is empty")).flush();
                        return;
                    }
                    
                    // clearInstance runs before getInstance each time, so getInstance receives the
                    // credentials just read from the administrator record.
                    S3Client.clearInstance();
                    S3Client s3Client = S3Client.getInstance(accesskey, secretkey, blobUrl);
                    // A missing object is not an exception here; it skips the write and falls
                    // through to the "Get icon error" reply below.
                    if (s3Client.isObjectExist(bucket, iconAddress)) {
                        LOG.info("before get icon from s3");
                        byte[] appicon = s3Client.getFileFromBucket(bucket, iconAddress);
                        // The content type is fixed to PNG even though uploads also accept jpg,
                        // jpeg and bmp names.
                        resp.setContentType("image/png");
                        resp.getOutputStream().write(appicon);
                        resp.setStatus(HttpServletResponse.SC_OK);
                        return;
                    }
                } catch (IOException ex) {
                    // Both catch blocks only print the trace; control then continues to the shared
                    // error reply after the try.
                    ex.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format(ResponseError.genResponseError("Get icon error")).flush();
                return;
            }
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Get icon address error")).flush();
        } else {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
        }
        
    }

    /**
     * Unlike the icon route, this lookup takes the app name from the request body field "name",
     * not from the path.
     */
    private void get_1_getSolutionAppByName(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        ISolutionAppBean solutionAppService = new SolutionAppBean();

        String name = parseRequestBody.getReqBodyValue("name");
        LOG.info("name=" + name);

        if (name != null && !name.equals("")) {
            SolutionApp solutionApp = solutionAppService.getSolutionAppByName(name);

            if (solutionApp != null) {
                String json = gson.toJson(solutionApp);
                resp.setContentType("application/json");
                resp.getOutputStream().write(json.getBytes("UTF-8"));
                resp.setStatus(HttpServletResponse.SC_OK);
            } else {
                // A name with no matching app is answered with 500 here, whereas the icon route
                // answers the same case with 400.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("Get solutionApp fail")).flush();
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        String func = null;

        // One-segment posts must be "add"; four-segment posts are split by their first segment
        // into batch deploy, single redeploy, or an execute on an endpoint.
        switch (path == null ? 0 : path.length) {
        case 1:
            if (path[0].equals("add")) {
                post_1_insertSolutionApp(req, resp, parseRequestBody);
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
                return;
            }
            break;
        // An endpoint whose name is literally "batchdeploy" or "redeploy" is routed to the deploy
        // handlers, not to execute.
        case 4:
            if (path[0].equals("batchdeploy")) {
                StringUtils.removeStart(req.getPathInfo(), "/batchdeploy");
                post_4_batch_solutionApp(req, resp, parseRequestBody);
            } else if(path[0].equals("redeploy")) {
                StringUtils.removeStart(req.getPathInfo(), "/redeploy");
                post_4_solutionApp_one(req, resp, parseRequestBody);
            } else {
                post_4_exec(req, resp);
            }
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return;
        }
    }

    /**
     * Creates a solution app from a multipart form. Text fields name, desc, url and appname are
     * collected, and any file part becomes the icon. Name and appname are required and must both
     * be unused. If an icon is sent, it is uploaded under a random key before the record is
     * inserted with the first administrator as owner. Success is answered with
     * {"status":"CHANGED"}.
     */
    @SuppressWarnings("unchecked")
    private void post_1_insertSolutionApp(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        ISolutionAppBean solutionAppService = new SolutionAppBean();
        JSONObject result = new JSONObject();
        
        String name = "";
        String description = "";
        String url = "";
        String appname = "";
        String iconAddress = "";
        
        FileItem iconFileItem = null;
        
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload sfu = new ServletFileUpload(factory);
        
        S3Client s3Client = null;
        
        try {
            // A non-multipart request makes parseRequest throw. The exception is only printed,
            // every field keeps its "" default, and the request ends in the "Parameter error" 400
            // below.
            List<FileItem> list = sfu.parseRequest(req);
            
            for (FileItem fileItem : list) {
                if (fileItem.isFormField()) {
                    fileItem.getString("UTF-8");
                    if(fileItem.getFieldName().equals("name")) {
                        name = fileItem.getString("UTF-8");
                    }
                    if(fileItem.getFieldName().equals("desc")) {
                        description = fileItem.getString("UTF-8");
                    }
                    if(fileItem.getFieldName().equals("url")) {
                        url = fileItem.getString("UTF-8");
                    }
                    if(fileItem.getFieldName().equals("appname")) {
                        appname = fileItem.getString("UTF-8");
                    }
                } else {
                    // Only one icon is kept; with several file parts the last one in the list
                    // replaces the earlier ones.
                    iconFileItem = fileItem;
                }
            }
        } catch (FileUploadException e) {
            e.printStackTrace();
        }
        
        
        // Only name and appname are required; desc and url may stay "" and are stored as given.
        if (name != null && appname != null && !name.equals("") && !appname.equals("")) {
            // The package name is checked before the display name, so a request that duplicates
            // both gets the package-name message.
            if (solutionAppService.isExistSolutionAppByAppname(appname)) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("solutionApp package name cannot be duplicated"))
                        .flush();
                return;
            }
            
            if (solutionAppService.isExistSolutionAppByName(name)) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("solutionApp name cannot be duplicated"))
                        .flush();
                return;
            }
            
            IUserBean userBean = new UserBean();
            List<User> admins = userBean.getUserByRole(UserRole.ADMINISTRATOR.ordinal());
            if(admins == null) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("User is illegal")).flush();
                return;
            }
            
            User user = admins.get(0);
            if(iconFileItem != null) {
                // The client-supplied file name is lower-cased so the extension test ignores case:
                // "Logo.PNG" is accepted as png.
                String iconFileName = iconFileItem.getName().toLowerCase();
                
                if(!iconFileName.endsWith(".png") && !iconFileName.endsWith(".jpg") && 
                        !iconFileName.endsWith("jpeg") && !iconFileName.endsWith("bmp")) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    resp.getWriter().format(ResponseError.genResponseError("File must be image")).flush();
                    return;
                }
                // The suffix is everything after the last dot: "logo.jpeg" gives "jpeg", so the
                // key becomes "<uuid>.jpeg".
                String suffix = iconFileName.substring(iconFileName.lastIndexOf(".") + 1);
                // A random UUID key keeps two apps with the same icon file name from overwriting
                // each other; this key is what GET and DELETE later use as iconAddress.
                String s3Key = UUID.randomUUID().toString() + "." + suffix;
                
                String blobUrl = user.getBlobUrl();
                String accesskey = user.getBlobAccesskey();
                String secretkey = user.getBlobSecretKey();
                String bucket = user.getBlobBucket();
                
                if((blobUrl == null || blobUrl.equals("")) || (accesskey == null || accesskey.equals("")) || 
                        (secretkey == null || secretkey.equals("")) || 
                        (bucket == null || bucket.equals(""))) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    resp.getWriter().format(ResponseError.genResponseError("Object storage server configuration is empty")).flush();
                    return;
                }
                
                S3Client.clearInstance();
                s3Client = S3Client.getInstance(accesskey, secretkey, blobUrl);
                // A missing bucket is created on demand; the create result is only logged, and the
                // upload is tried either way.
                if(!s3Client.isBucketExist(bucket)) {
                    boolean isCreateBucket = s3Client.createBucket(bucket);
                    LOG.info("create bucket:" + bucket + "#result:" + isCreateBucket);
                }
                
                try {
                    // The icon is first written to the JVM temp directory under the same key, then
                    // uploaded from that file.
                    File iconFile = new File(System.getProperty("java.io.tmpdir"), s3Key);
                    iconFileItem.write(iconFile);
                    s3Client.uploadFilePut(iconFile, bucket, s3Key);
                    LOG.info("upload success");
                    // iconAddress is set only when the upload returns normally; if it throws, the
                    // app is still inserted with an empty iconAddress.
                    iconAddress = s3Key;
                } catch (FileNotFoundException fne) {
                    fne.printStackTrace();
                }catch (Exception ex) {
                    ex.printStackTrace();
                } 
            }
            
            SolutionApp solutionApp = new SolutionApp(name);
            
            solutionApp.setDescription(description);
            solutionApp.setIconAddress(iconAddress);
            solutionApp.setUrl(url);
            solutionApp.setAppname(appname);
            solutionApp.setUser(user);
            
            // A failed insert is reported as a duplicate name or package name, the same wording
            // used for the explicit uniqueness checks above.
            if (solutionAppService.insertSolutionApp(solutionApp)) {
                result.put("status", ResponseCode.CHANGED.toString());
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().println(result);
                return;
            } else {
                new File(iconAddress).delete();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("solutionApp name or package name cannot be duplicated")).flush();
                return;
            }
            
        } else {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
    }

    /**
     * Redeploys an app on one device. The endpoint, task name, value, pkgname (used as type) and
     * funcId come from the body, and the target is the path after "/redeploy". The device must be
     * online and must not already run an app of this type. A previous failed record for the same
     * task is removed, a new pending status row is inserted, and a context is queued for the
     * server. The 200 reply does not wait for the install.
     */
    private void post_4_solutionApp_one(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {

        String clientEndpoint = parseRequestBody.getReqBodyValue("endpoint");
        String target = StringUtils.removeStart(req.getPathInfo(), "/redeploy");
        boolean ret = false;

        String taskname = parseRequestBody.getReqBodyValue("taskname");
        String value = parseRequestBody.getReqBodyValue("value");
        String type = parseRequestBody.getReqBodyValue("pkgname");
        String funcId = parseRequestBody.getReqBodyValue("funcId");
        
        if (clientEndpoint == null || clientEndpoint.equals("") || taskname == null || taskname.equals("") || 
                type == null || type.equals("") || funcId == null || funcId.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }

        ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
        String devname = null;
        // check device online status
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        // The online flag is read from the stored device record rather than the LwM2M registry.
        ClientDevice clientDevice = clientDeviceBean.getClientDeviceByEp(clientEndpoint);
        if (!clientDevice.getIsOnline()) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Device is offline")).flush();
            return;
        }
        devname = clientDevice.getDevName();
        
        // check a solutionApp is running
        ret = solutionAppStatusBean.isDevAndTypeExistAndRunning(clientEndpoint, type);
        if (ret) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("A application is running")).flush();
            return;
        }
        
        // if a failed exec record already exists, delete it first
        ret = solutionAppStatusBean.isInstallDevExistAndFail(clientEndpoint, taskname, type, funcId, target);
        if (ret) {
            SolutionAppStatus solutionAppStatus = solutionAppStatusBean.getStatus(clientEndpoint, taskname, target, type, funcId);

            if(solutionAppStatus != null) {
                // The stored record's type replaces the requested one, so the delete and the new
                // row use the type actually saved.
                type = solutionAppStatus.getType();
            }
            
            solutionAppStatusBean.deleteStatusByDevIDAndTaskname(clientEndpoint, taskname, type, funcId, target);
        }
        SolutionAppStatus solutionAppStatus = new SolutionAppStatus(clientEndpoint, value, taskname);
        
        solutionAppStatus.setTarget(target);
        solutionAppStatus.setType(type);
        solutionAppStatus.setFuncId(funcId);
        solutionAppStatus.setDevname(devname);
        
        // Status 0 with error code 0 marks a pending entry; skipped devices in the batch path are
        // stored instead with status 1 and an end time.
        solutionAppStatus.setStatus(0);
        solutionAppStatus.setErrorCode(0);
        
        // A failed insert is only logged; the context is still queued and the client still gets
        // 200.
        ret = solutionAppStatusBean.insertStatus(solutionAppStatus);
        if (!ret) {
            LOG.error("post_4_batch_solutionApp error: insert exec status to db failed, devId=" + clientEndpoint);
        }
        SolutionAppContext solutionAppContext = new SolutionAppContext(value);
        solutionAppContext.setEndpoint(clientEndpoint);
        solutionAppContext.setTaskName(taskname);
        solutionAppContext.setTarget(target);
        solutionAppContext.setFuncId(funcId);
        solutionAppContext.setType(type);

        if (server instanceof FenverenServer) {
            // The queue's consumer does the actual install; a refused offer is only logged, and
            // the reply below is still 200.
            boolean installRet = ((FenverenServer) server).getSolutionAppQueue().offer(solutionAppContext);
            if (!installRet) {
                LOG.error("post_4_batch_solutionApp error: queue offer() fail, clientId=" + clientEndpoint);
            }
        } else {
            //handle other server
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("server type unknown")).flush();
            return;
        }

        // return success status
        JSONObject repResult = new JSONObject();
        repResult.put("status", ResponseCode.CHANGED);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().println(repResult);
    }

    /**
     * Deploys an app to every device in a group. The task name must not already be used for this
     * type, checked once before any work starts. A background thread then walks the group's
     * devices, queueing eligible ones and recording skipped ones. The HTTP reply is sent after a
     * fixed sleep, not after the thread finishes.
     */
    private void post_4_batch_solutionApp(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String target = StringUtils.removeStart(req.getPathInfo(), "/batchdeploy");
        String gname = parseRequestBody.getReqBodyValue("groupname");
        String taskname = parseRequestBody.getReqBodyValue("taskname");
        String value = parseRequestBody.getReqBodyValue("value");
        String type = parseRequestBody.getReqBodyValue("pkgname");
        String funcId = parseRequestBody.getReqBodyValue("funcId");
        
        if (gname == null || gname.equals("") || taskname == null || taskname.equals("") || 
                type == null || type.equals("") || funcId == null || funcId.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(gname);
        
        // A null or empty device list for the group is a 500, and no status rows are written.
        if (clientDevices == null || clientDevices.size() == 0) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("No devices on this group")).flush();
            return;
        }
        
        // The iterator is created on the request thread but is consumed only by the deploy thread
        // that captures it.
        Iterator<ClientDevice> it = clientDevices.iterator();
        
        boolean taskExists = false;
        
        ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
        // This check covers the whole task, so a reused task name stops the batch before any
        // device row is inserted.
        taskExists = solutionAppStatusBean.isDeployNameAndTypeExist(taskname, type);
        if (taskExists) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is used, try another")).flush();
            return;
        }

        Thread deployThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (it.hasNext()) {
                    ClientDevice device = it.next();
                    String devname = device.getDevName();
                    String clientEndpoint = device.getEndpoint();
                    
                    boolean ret = false;
                    boolean isChecked = true;
                    // Starts as NO_ERROR and is overwritten by each failed check, so the last
                    // failing check decides the recorded code.
                    int errorCode = OtaCode.NO_ERROR;

                    // check if a solutionApp is running
                    ret = solutionAppStatusBean.isDevAndTypeExistAndRunning(clientEndpoint, type);
                    if (ret) {
                        isChecked = false;
                        errorCode = OtaCode.ERROR_APPLICATION_RUNNING;
                    }
                    
                    // check device online status
                    if (!device.getIsOnline()) {
                        isChecked = false;
                        errorCode = OtaCode.ERROR_DEVICE_OFFLINE;
                    }
                    
                    if (isChecked) {
                        SolutionAppStatus solutionAppStatus = new SolutionAppStatus(clientEndpoint, value, taskname);
                        solutionAppStatus.setValue(value);
                        solutionAppStatus.setTaskname(taskname);
                        solutionAppStatus.setType(type);
                        solutionAppStatus.setFuncId(funcId);
                        
                        solutionAppStatus.setDevname(devname);
                        solutionAppStatus.setTarget(target);
                        solutionAppStatus.setStatus(0);
                        // On this branch errorCode is still NO_ERROR, because isChecked stays true
                        // only when neither check failed.
                        solutionAppStatus.setErrorCode(errorCode);
                        
                        ret = solutionAppStatusBean.insertStatus(solutionAppStatus);
                        if (!ret) {
                            LOG.error(
                                    "post_4_batch_solutionApp error: insert solutionApp status to db failed, devId="
                                            + clientEndpoint);
                        }
                        
                        SolutionAppContext solutionAppContext = new SolutionAppContext(value);
                        solutionAppContext.setEndpoint(clientEndpoint);
                        solutionAppContext.setTaskName(taskname);
                        solutionAppContext.setTarget(target);
                        solutionAppContext.setFuncId(funcId);
                        solutionAppContext.setType(type);

                        // Eligible devices go to the same queue as single redeploys; without a
                        // queue-holding server they keep their pending row and the failure is only
                        // logged.
                        if (server instanceof FenverenServer) {
                            boolean installRet = ((FenverenServer) server).getSolutionAppQueue().offer(solutionAppContext);
                            if (!installRet) {
                                LOG.error(
                                        "post_4_batch_solutionApp error: queue offer() fail, clientId=" + clientEndpoint);
                            }
                        } else {
                            //handle other server
                            LOG.error("[post_4_batch_solutionApp] thread:server type unknown");
                        }
                    } else {
                        // A skipped device is recorded as already finished, with status 1, an end
                        // time in milliseconds and the error code, so it appears in the task
                        // results without being queued.
                        SolutionAppStatus solutionAppStatus = new SolutionAppStatus(clientEndpoint, value, taskname);
                        solutionAppStatus.setValue(value);
                        solutionAppStatus.setType(type);
                        solutionAppStatus.setFuncId(funcId);
                        solutionAppStatus.setTarget(target);
                        
                        solutionAppStatus.setDevname(devname);

                        Date dt = new Date();
                        solutionAppStatus.setTsEnd(dt.getTime());
                        solutionAppStatus.setStatus(1);
                        solutionAppStatus.setErrorCode(errorCode);
                        
                        ret = solutionAppStatusBean.insertStatus(solutionAppStatus);
                        if (!ret) {
                            LOG.error(
                                    "post_4_batch_solutionApp error: insert solutionApp status to db failed, devId="
                                            + clientEndpoint);
                        }
                    }
                }
            }
        });
        // The thread is not joined; it keeps inserting rows and queueing work after the reply, and
        // its errors reach only the log.
        deployThread.start();

        try {
            // The pause depends only on group size: 801 devices wait 2000 ms, 800 or fewer wait
            // 1000 ms, whatever the thread has done by then.
            if (clientDevices.size() > 800) {
                Thread.sleep(2000);
            } else {
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // return success
        JSONObject repResult = new JSONObject();
        repResult.put("status", ResponseCode.CHANGED);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().println(repResult);
    }

    /**
     * Executes a resource on a device. The endpoint is the first path segment and the rest is the
     * target; after the stored online check and registry lookup, an ExecuteRequest is sent. Unlike
     * the read and write handlers, the error bodies here are plain text, not genResponseError
     * JSON.
     */
    private void post_4_exec(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
        String clientEndpoint = null;
        String target = null;
        clientEndpoint = path[0];
        // check device online status
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        if (!clientDeviceBean.isOnlineClientDeviceByEp(clientEndpoint)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Device is offline")).flush();
            return;
        }
        try {
            // find client
            Client client = server.getClientRegistry().get(clientEndpoint);
            if (client != null) {
                target = org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/" + clientEndpoint);
                // send request.
                ExecuteRequest request = new ExecuteRequest(target);
                LwM2mResponse cResponse = server.send(client, request);
                processDeviceResponse(resp, cResponse);
            } else {
                // An unregistered endpoint is a 400 here, while the read and write handlers use
                // 500 for the same case.
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.getWriter().format("No registered client with id '%s'", clientEndpoint).flush();
            }
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid request", e);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().append(e.getMessage()).flush();
        } catch (ResourceAccessException e) {
            LOG.warn(String.format("Error accessing resource %s%s.", req.getServletPath(), req.getPathInfo()), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(e.getMessage()).flush();
        }
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
        ParseRequestBody parseRequestBody = new ParseRequestBody(req);

        // "byname" updates an app record; any four-segment path is a write to a device resource.
        switch (path == null ? 0 : path.length) {
        case 1:
            if (path[0].equals("byname")) {
                put_1_setSolutionAppByname(req, resp, parseRequestBody);
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
                return;
            }
            break;
        case 4:
            put_4_writevalue(req, resp, parseRequestBody);
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return;
        }
    }

    /**
     * Updates the app found by oldname. Name, oldname and pkgname are required. desc is kept when
     * absent, while url is always replaced by whatever the body gives. The update is rejected when
     * the new name or package name belongs to another app.
     */
    @SuppressWarnings("unchecked")
    private void put_1_setSolutionAppByname(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody parseRequestBody) throws ServletException, IOException {
        ISolutionAppBean solutionAppService = new SolutionAppBean();

        JSONObject result = new JSONObject();
        String url = "";
        String name = parseRequestBody.getReqBodyValue("name");
        String oldName = parseRequestBody.getReqBodyValue("oldname");
        String desc = parseRequestBody.getReqBodyValue("desc");
        String pkgname = parseRequestBody.getReqBodyValue("pkgname");
        url = parseRequestBody.getReqBodyValue("url");
        
        if (name == null || oldName == null || name.equals("") || oldName.equals("") || pkgname == null || pkgname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        SolutionApp solutionApp = solutionAppService.getSolutionAppByName(oldName);
        if (solutionApp == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        // Uniqueness is only queried when a value changes, so resubmitting an app's own name "A"
        // with oldname "A" skips the name lookup and cannot collide with itself.
        if ((!name.equals(oldName) && solutionAppService.isExistSolutionAppByName(name))
                || (!pkgname.equals(solutionApp.getAppname()) && solutionAppService.isExistSolutionAppByAppname(pkgname))) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("solutionApp name or package name cannot be duplicated")).flush();
            return;
        }
        solutionApp.setName(name);
        solutionApp.setAppname(pkgname);
        if (desc != null) {
            solutionApp.setDescription(desc);
        }
        // url is assigned whatever getReqBodyValue returned, whereas desc is only set when
        // present.
        solutionApp.setUrl(url);
        
        if (solutionAppService.updateSolutionApp(solutionApp)) {
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Update solutionApp fail")).flush();
            return;
        }
    }

    /**
     * Writes a value to a device resource. After the stored online check, the body's "value" field
     * is parsed as a JSON object whose appname must be a registered solution app. Only then is the
     * client looked up and the write sent through writeRequest, with the result handled by
     * processDeviceResponse.
     */
    protected void put_4_writevalue(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws ServletException, IOException {
        String[] path = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
        String clientEndpoint = path[0];
        // check device online status
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        if (!clientDeviceBean.isOnlineClientDeviceByEp(clientEndpoint)) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Device is offline")).flush();
            return;
        }
        try {
            // Same target derivation as the read handler: "/dev1/3/0/1" becomes "/3/0/1".
            String target = org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/" + clientEndpoint);
            
            String solutionInfo = parseRequestBody.getReqBodyValue("value");
            JSONObject solutionInfoJSON = JSONObject.fromObject(solutionInfo);
            String appname = solutionInfoJSON.getString("appname");
            if (null == appname) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("Parameter error"), clientEndpoint).flush();
                return;
            }
            SolutionAppBean solutionAppBean = new SolutionAppBean();
            boolean appExists = solutionAppBean.isExistSolutionAppByAppname(appname);
            if (false == appExists) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("Please add solution app in AndroidDM"), clientEndpoint).flush();
                return;
            }
            // find client
            Client client = server.getClientRegistry().get(clientEndpoint);
            // writeRequest picks the payload format from the request's content type and may throw
            // IllegalArgumentException, which the catch below turns into a 500.
            if (client != null) {
                // send request.
                LwM2mResponse cResponse = writeRequest(client, target, req, resp, parseRequestBody);
                // process response
                processDeviceResponse(resp, cResponse);
            } else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("No registered client with id '%s'"),
                        clientEndpoint).flush();
            }
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid request", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(ResponseError.genResponseError(e.getMessage())).flush();
        } catch (ResourceAccessException e) {
            LOG.warn(String.format("Error accessing resource %s%s.", req.getServletPath(), req.getPathInfo()), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(e.getMessage()).flush();
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String[] path = StringUtils.split(req.getPathInfo(), '/');
        String func = null;

        switch (path == null ? 0 : path.length) {
        case 1:
            // Long.valueOf throws NumberFormatException for a non-numeric segment such as "abc",
            // and nothing in doDelete catches it.
            long said = Long.valueOf(path[0]);
            delete_1_bysaid(req, resp, said);
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return;
        }
    }

    /**
     * Deletes an app by its numeric said. The database row is removed first; then, if the
     * administrator's storage settings are all present, the icon object is deleted when it exists.
     * Incomplete settings skip the storage step and still return 200. An exception in the storage
     * step returns 500 even though the row is already gone.
     */
    @SuppressWarnings("unchecked")
    private void delete_1_bysaid(HttpServletRequest req, HttpServletResponse resp, long said) throws ServletException, IOException {
        ISolutionAppBean solutionAppService = new SolutionAppBean();
        JSONObject result = new JSONObject();
        
        SolutionApp solutionApp = solutionAppService.getSolutionAppBySaid(said);
        if(solutionApp == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
        }
        
        // The icon key is read from the record fetched before the delete, since the row no longer
        // exists afterward.
        if (solutionAppService.deleteSolutionAppBySaid(said)) {
            String iconAddress = solutionApp.getIconAddress();
            try {
                IUserBean userBean = new UserBean();
                List<User> admins = userBean.getUserByRole(UserRole.ADMINISTRATOR.ordinal());
                if(admins == null) {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.getWriter().format(ResponseError.genResponseError("User is illegal")).flush();
                    return;
                }
                User user = admins.get(0);
                
                String blobUrl = user.getBlobUrl();
                String accesskey = user.getBlobAccesskey();
                String secretkey = user.getBlobSecretKey();
                String bucket = user.getBlobBucket();
                
                // Unlike the icon read and upload paths, blank settings here do not fail the
                // request; they only skip the object delete.
                if(StringUtil.isNotBlank(blobUrl) && StringUtil.isNotBlank(accesskey) && 
                        StringUtil.isNotBlank(secretkey) && 
                        StringUtil.isNotBlank(bucket)) {
                    S3Client.clearInstance();
                    S3Client s3Client = S3Client.getInstance(accesskey, secretkey, blobUrl);
                    // Apps inserted without an icon have an empty iconAddress, so the existence
                    // check decides whether any delete is sent.
                    if (s3Client.isObjectExist(bucket, iconAddress)) {
                        LOG.info("before get icon from s3");
                        s3Client.deleteObject(bucket, iconAddress);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("The solutionApp you want to delete be empty in oss")).flush();
                return;
            }catch (Exception e) {
                e.printStackTrace();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("The solutionApp you want to delete be empty in oss")).flush();
                return;
            }
            result.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(result);
            return;
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("The solutionApp you want to delete be empty in db")).flush();
            return;
        }
    }
    
    /**
     * Turns a device reply into the HTTP response. A null reply becomes a "Request timeout" error
     * body with status 200. NOT_FOUND becomes a 500 saying the client lacks the function. Any
     * other code is serialized through ResponseSerializer with 200. This body is encoded with the
     * platform default charset, not the explicit UTF-8 used elsewhere.
     */
    private void processDeviceResponse(HttpServletResponse resp, LwM2mResponse cResponse) throws IOException {
        String response = null;
        if (cResponse == null) {
            response = ResponseError.genResponseError("Request timeout");
        }
        else {
            if (cResponse.getCode().equals(org.eclipse.leshan.ResponseCode.NOT_FOUND)) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("The current version of the client does not support this function")).flush();
                return;
            }
            response = gson.toJson(cResponse);
        }
        resp.setContentType("application/json");
        resp.getOutputStream().write(response.getBytes());
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Builds and sends a write from the request body in one of two ways. text/plain writes the raw
     * body as a string value of the single resource named by the target's last segment, in TEXT
     * format. JSON or form content is deserialized into an LwM2mNode through the registered
     * deserializer and sent with no content format. Both writes pass true as the last WriteRequest
     * argument. Any other content type throws IllegalArgumentException.
     */
    private LwM2mResponse writeRequest(Client client, String target, HttpServletRequest req, HttpServletResponse resp, ParseRequestBody parseRequestBody) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        // Jetty's valueParameters splits a header such as "text/plain; charset=UTF-8" into the
        // bare type "text/plain" and fills parameters with charset=UTF-8.
        String contentType = HttpFields.valueParameters(req.getContentType(), parameters);
        if ("text/plain".equals(contentType)) {
            // With no charset parameter, the map lookup yields null and commons-io decodes with
            // the platform default charset.
            String content = IOUtils.toString(req.getInputStream(), parameters.get("charset"));
            // the last segment of the target is the resource ID
            int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
            // For target "/3/0/14" the resource id is 14; a non-numeric last segment throws
            // NumberFormatException, which put_4_writevalue catches as an
            // IllegalArgumentException.
            return server.send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content)), ContentFormat.TEXT, true));
        } else if ("application/json".equals(contentType) || "application/x-www-form-urlencoded".equals(contentType)) {
            String content = parseRequestBody.getReqJsonContent();
            LOG.info ("content=" + content);
            req.getSession();
            LwM2mNode node = null;
            try { 
                node = gson.fromJson(content, LwM2mNode.class);
            } catch (JsonSyntaxException e) {
                // Wrapping the parse error as IllegalArgumentException lets put_4_writevalue's
                // existing catch answer it with a 500 and the message.
                throw new IllegalArgumentException("unable to parse json to tlv:" + e.getMessage(), e);
            }
            return server.send(client, new WriteRequest(target, node, null, true));
        } else {
            throw new IllegalArgumentException("content type " + req.getContentType() + " not supported for write requests");
        }
    }
}
