/*
 * Serves an HTTP API for batch device tasks sent over LwM2M and for the per-device status rows
 * that track those tasks. GET and PUT calls that name a device endpoint pass a read or a write to
 * the registered client, and processDeviceResponse turns the answer into JSON. PUT calls that name
 * a group insert one status row per group member from a background thread; for each online member
 * they also queue a PluginsBatchScheduleContext on the server's schedule queue. Rows hold a status
 * of install (0), fail (1) or success (2), and the group listings switch stale install rows to
 * fail as they read them. POST and DELETE remove rows by id or by group, and each handler that
 * uses the store creates its own bean objects per call.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.PluginsStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.PluginsStatus;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IPluginsStatusBean;
import com.auth0.jwt.internal.org.apache.commons.lang3.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fenveren.server.mqtt.FenverenServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mNode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.request.ContentFormat;
import org.eclipse.leshan.core.request.ReadParamRequest;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ValueResponse;
import org.eclipse.leshan.server.LwM2mServer;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.request.ResourceAccessException;
import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.servlet.json.ClientSerializer;
import org.eclipse.fenveren.standalone.servlet.json.LwM2mNodeDeserializer;
import org.eclipse.fenveren.standalone.servlet.json.LwM2mNodeSerializer;
import org.eclipse.fenveren.standalone.servlet.json.ResponseSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.eclipse.fenveren.standalone.utils.PluginsBatchScheduleContext;
import org.eclipse.fenveren.standalone.utils.UsbAnalyse;
import org.eclipse.fenveren.standalone.utils.UsbUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginsServlet extends CommonServlet {
	private String solutionAppIconDir = System.getProperty("user.dir")+"/solutionAppIcon";
    private final static Logger LOG = LoggerFactory.getLogger(PluginsServlet.class);

    /**
     * Built once in the constructor and shared by all requests. It serializes device replies and
     * status rows, and it parses JSON lists and LwM2M nodes out of request text.
     */
    private final Gson gson;

    /**
     * Resolves endpoints through its client registry and sends reads and writes. The batch
     * handlers also check its runtime type to reach the schedule queue.
     */
    private final LwM2mServer server;
    
    private final String EXTENDGETTARGET =  "/40007/0/27600";
    private final String EXTENDSETTARGET =  "/40007/0/27601";
	
    /**
     * 15*60*1000 = 900000 milliseconds. An install row whose ts is older than this, relative to
     * the time of a group listing, is turned to fail by that listing.
     */
    public final static int INSTALL_TIMEOUT = 15*60*1000;
    
    /**
     * Status codes stored in each row. The overview counts each code separately, and the listings
     * compare rows against 0 to find ones still waiting.
     */
    final int UPDATE_STATUS_INSTALL = 0;
    final int UPDATE_STATUS_FAIL = 1;
    final int UPDATE_STATUS_SUCCESS = 2;

    /**
     * Adapters are registered by type hierarchy, so subclasses of Client, LwM2mResponse and
     * LwM2mNode also use the custom code. LwM2mNode gets both a serializer and a deserializer;
     * writeRequest relies on the deserializer to build a node from JSON. Dates are written with a
     * numeric zone offset, because XXX in the pattern produces forms such as +08:00 or Z.
     */
    public PluginsServlet(LwM2mServer server) {
        this.server = server;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(Client.class, new ClientSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(LwM2mResponse.class, new ResponseSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(LwM2mNode.class, new LwM2mNodeSerializer());
        gsonBuilder.registerTypeHierarchyAdapter(LwM2mNode.class, new LwM2mNodeDeserializer());

        // Date formatter
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        
        gson = gsonBuilder.create();
        
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The path info is split on '/' and empty pieces are dropped, so "/overview" gives one
        // segment. A request with no path info gives null, which the next lines turn into length
        // 0, and length 0 reaches the 400 default.
        String[] path = StringUtils.split(req.getPathInfo(), '/');

        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        // Dispatch depends only on the segment count. Four segments go to a device read; one
        // segment is either a named status query or a device endpoint; any other count is rejected
        // before the body is used.
        switch (length) {
        case 4://api/plugins/{endpoint}/{objectid}/{instanceid}/{resourceid}
        	get_4_readresource(req, resp, parseRequestBody);
        	break;
        case 1://api/plugins/{bypageingroup/bypageandstatusingroup/overview}
            if (path[0].equals("bypageingroup")) {//按组分页获取plugins状态
            	get_1_getpluginsstatusbypageingroup(req, resp, parseRequestBody);
            } else if(path[0].equals("bypageandstatusingroup")) {//按组和状态分页获取plugins状态
            	get_1_getpluginsstatusbypageandstatusingroup(req, resp, parseRequestBody);
            } else if(path[0].equals("overview")) {//获取某个任务的概览状态
            	get_1_getpluginsstatusoverview(req, resp, parseRequestBody);
            } else {//其他单段路径按读资源处理
            	// With a single segment such as "/dev1", get_4_readresource strips "/dev1" from
            	// the path, so the read is sent with an empty target.
            	get_4_readresource(req, resp, parseRequestBody);
            }
            break;
        default:
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return;
        }
    }

    /**
     * The overview needs a taskname; type may be null and is passed on as is. Existence and the
     * counts below are taken per taskname and type.
     */
    private void get_1_getpluginsstatusoverview(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody body) throws ServletException, IOException {
		String taskname = body.getReqBodyValue("taskname");
		String type = body.getReqBodyValue("type");
		
		if (taskname == null || taskname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
            
        }
		
		JSONObject overviewData = new JSONObject();
		IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
		
		boolean taskExists = false;
		// Existence is checked first, so an unknown taskname gets a 500 before any of the four
		// count queries runs.
		taskExists = pluginsStatusBean.isExistByTaskname(taskname, type);
		if (taskExists == false) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is not exist")).flush();
            return;
		}
		
		// Each count is a separate query: first the total over all states, then one query per
		// status code. Example: 10 rows with 3 install, 5 success and 2 fail give total 10,
		// installing 3, success 5 and fail 2. A row with some other status value would count
		// toward total but toward none of the three.
		long total = pluginsStatusBean.getStatusCountByTaskname(taskname, type);
		long installing = pluginsStatusBean.getStatusCountByTaskname(taskname, type, UPDATE_STATUS_INSTALL);
		long success = pluginsStatusBean.getStatusCountByTaskname(taskname, type, UPDATE_STATUS_SUCCESS);
		long fail = pluginsStatusBean.getStatusCountByTaskname(taskname, type, UPDATE_STATUS_FAIL);
		
		// A total of 0 after the existence check, or any negative count from the bean, gives a 500
		// "Taskname is not found" instead of an overview.
		if ((total > 0) && (installing >= 0) && (success >= 0) && (fail >= 0)) {
			overviewData.put("total", total);
			overviewData.put("installing", installing);
			overviewData.put("fail", fail);
			overviewData.put("success", success);
		} else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is not found")).flush();
            return;
		}
		
        resp.setContentType("application/json");
        // The body is the UTF-8 bytes of the JSONObject text, and status 200 is set after the
        // write.
        resp.getOutputStream().write(overviewData.toString().getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
        
	}

	private void get_1_getpluginsstatusbypageingroup(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		
        // groupname, currentpage and limit are required, and an empty value counts as missing.
        // type is optional and is passed on as it is, possibly null.
        if (groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") || 
        		limit == null || limit.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
        }
        IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
        
        // currentpage and limit go through Integer.valueOf, and a non-numeric value throws
        // NumberFormatException, which this method does not catch. The bean works out which rows
        // form the page from these two numbers.
        List<PluginsStatus> pluginsStatus = pluginsStatusBean.getStatusInGroupByPage(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), type);
        // Only a null list gives the 500. An empty list is not null, so it continues to a 200 with
        // no rows.
        if(pluginsStatus == null)
        {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Plugins status is empty"))
                    .flush();
            return;	
        }
        {
        	//没有收到设备的状态信息,15分钟后算失败
        	Date dt = new Date();
        	// The sweep covers only rows on the requested page. Each install row older than
        	// INSTALL_TIMEOUT is set to fail with ERROR_DISCARD, both in the list and in the
        	// store. Example: a ts 901000 ms before now gives 901000 > 900000, so that row fails;
        	// a row exactly 900000 ms old stays install.
        	Long timeStamp = dt.getTime();
        	for(PluginsStatus status : pluginsStatus) {
        		if((status.getStatus() == UPDATE_STATUS_INSTALL) && 
        				((status.getTs() + "" != "") && (timeStamp - status.getTs()) > INSTALL_TIMEOUT)) {
        			status.setStatus(UPDATE_STATUS_FAIL);
        			status.setErrorcode(OtaCode.ERROR_DISCARD);
        			pluginsStatusBean.updateStatus(status);
        		}
        	}
			
		}
        // Serialization happens after the sweep, so swept rows already show fail and ERROR_DISCARD
        // in this same response.
        String json = gson.toJson(pluginsStatus);
 
        // count comes from a separate query over the whole group for this type, not from the size
        // of the page. A client can derive page numbers from it: count 45 with limit 10 means five
        // pages.
        long count = pluginsStatusBean.getStatusCountInGroup(groupname, type);
        JSONObject result = new JSONObject();
        result.put("count", count);
        // "data" holds the Gson text of the page, not a structure built here from the rows.
        result.put("data", json);
        resp.setContentType("application/json");
        resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
        resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	private void get_1_getpluginsstatusbypageandstatusingroup(HttpServletRequest req, HttpServletResponse resp,
            ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		// The status filter is required as well. It is a JSON array of status codes; for example,
		// "[1,2]" selects fail and success rows.
		String pstatus = body.getReqBodyValue("status");

		if (groupname == null || groupname.equals("") || currentpage == null || currentpage.equals("") || 
		limit == null || limit.equals("") || pstatus == null || pstatus.equals("")) {
		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
		resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
		.flush();
		return;
		}
		// Gson parses the filter into List<Integer>. Malformed text throws JsonSyntaxException,
		// which this method does not catch.
		List<Integer> statusList = gson.fromJson(pstatus, new TypeToken<List<Integer>>(){}.getType());
		IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
		
		// The same statusList filters both the page query and the count query below, so count and
		// data are taken over the same states.
		List<PluginsStatus> pluginsStatus = pluginsStatusBean.getStatusInGroupByPage(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), statusList, type);
		if(pluginsStatus == null)
		{
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.getWriter().format(ResponseError.genResponseError("Plugins status is empty"))
		.flush();
		return;	
		}
		
		{
		//没有收到设备的状态信息,15分钟后算失败
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		// Same sweep as the group listing above. An install row reaches it only when 0 is in
		// statusList; if swept, it is returned as fail even when fail was not among the requested
		// states.
		for(PluginsStatus status : pluginsStatus) {
		if((status.getStatus() == UPDATE_STATUS_INSTALL) && 
		((status.getTs() + "" != "") && (timeStamp - status.getTs()) > INSTALL_TIMEOUT)) {
		status.setStatus(UPDATE_STATUS_FAIL);
		status.setErrorcode(OtaCode.ERROR_DISCARD);
		pluginsStatusBean.updateStatus(status);
		}
		}
		
		}
		
		String json = gson.toJson(pluginsStatus);
		
		// The total is counted under the same group, filter and type as the page.
		long count = pluginsStatusBean.getStatusCountByStatusInGroup(groupname, statusList, type);
		JSONObject result = new JSONObject();
		result.put("count", count);
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	private void get_4_readresource(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {
        // path[0] is the device endpoint, and the rest of the path becomes the LwM2M target.
        String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/'); // TODO we should use servlet, but how to do a redirect with servlet ?
        String clientEndpoint = path[0];
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        // The online flag comes from the device table and is checked before the registry lookup.
        // An offline device gets a 400, and nothing is sent to it.
        if(!clientDeviceBean.isOnlineClientDeviceByEp(clientEndpoint))
        {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Device is offline")).flush();
            return;
        }

        try {
            // Example: with endpoint "dev1", the path "/dev1/3/0/1" leaves "/3/0/1".
            String target = org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/" + clientEndpoint);//返回值为（/40003/0/101）
            // The registry may lack an endpoint that the table marks online. That case gets a 500,
            // and format substitutes the endpoint for the '%s' in the message.
            Client client = server.getClientRegistry().get(clientEndpoint);
            if (client != null) {
           // The JSON body is sent unchanged as the read parameter. Here it is also parsed, only
           // to inspect its actions field.
           String param = parseRequestBody.getReqJsonContent();
            ReadParamRequest request = new ReadParamRequest(target,param);
            //转换传过来的动态包数据格式
            JSONObject pluginValueJson = JSONObject.fromObject(param);
            String actions = pluginValueJson.getString("actions");
            
            // This is an exact string comparison, so actions must be {'get_usb_status':true} with
            // the same quotes and no spaces. Any other spelling goes down the generic read path.
            if(actions.equals("{'get_usb_status':true}"))//判断是否是usb检测请求
        	{
        		ValueResponse cResponse = server.send(client, request);
        		// No answer, or an answer without a value, is reported as the generic read does.
        		if (cResponse == null || cResponse.getContent() == null) {
        			processDeviceResponse(resp, cResponse);
        			return;
        		}
        		
        		// The value is cut out of the content's toString text: the part after the first
        		// "value=" and before the first ", type". Example: "X value=[{...}], type=STRING"
        		// gives list[1] = "[{...}], type=STRING" and list1[0] = "[{...}]". The text must
        		// contain "value=" for list[1] to exist.
        		String[] list = cResponse.getContent().toString().split("value=");
        		String[] list1 = list[1].split(", type");

        		// The extracted text must be a JSON array whose objects map onto UsbUtil, and
        		// toCollection builds one UsbUtil per element.
        		JSONArray jsonArray = JSONArray.fromObject(list1[0]);
                List<UsbUtil> usbUtils = new ArrayList<UsbUtil>();  
                
                usbUtils=(List<UsbUtil>) JSONArray.toCollection(jsonArray, UsbUtil.class);
                List usbList = new ArrayList();
               // Each usb string is split on ':' and its first two parts are passed to UsbAnalyse.
               // That result is split on ':' again: the first part becomes manufacturer and the
               // second becomes peripheral. Example: usb "aa:bb" calls usbAnalyse("aa","bb"), and
               // a result of "M:P" gives manufacturer "M" and peripheral "P".
               for(int i = 0; i < usbUtils.size(); i++)
               {
                String[] usb = usbUtils.get(i).getUsb().split(":");
            	JSONObject result = new JSONObject();
            	result.put("status", usbUtils.get(i).getStatus());
            	result.put("usb", usbUtils.get(i).getUsb());
            	UsbAnalyse usbAnalyse = new UsbAnalyse();
            	String usbNames = usbAnalyse.usbAnalyse(usb[0], usb[1]);
            	String[] usbname = usbNames.split(":");
            	result.put("manufacturer", usbname[0]);
            	result.put("peripheral", usbname[1]);
            	usbList.add(result);
               }
        		
        		// The reply keeps the device's order. ArrayList.toString joins the JSONObject
        		// texts as "[{...}, {...}]", so the body is a JSON array of status, usb,
        		// manufacturer and peripheral objects.
        		resp.setContentType("application/json");
                resp.getOutputStream().write(usbList.toString().getBytes("UTF-8"));
                resp.setStatus(HttpServletResponse.SC_OK);
        		
        		return;
        	}
    
            
            // A null response, meaning no answer, is handled in processDeviceResponse.
            ValueResponse cResponse = server.send(client, request);
            // Every read other than the USB query is rendered by processDeviceResponse.
            processDeviceResponse(resp, cResponse);
            } else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("No registered client with id '%s'"), clientEndpoint)
                        .flush();
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is answered with a 500, and its message is wrapped by
            // genResponseError.
            LOG.warn("Invalid request", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(ResponseError.genResponseError(e.getMessage())).flush();
        } catch (ResourceAccessException e) {
            // The log line joins the servlet path and the path info, so the full requested
            // resource appears in the log.
            LOG.warn(String.format("Error accessing resource %s%s.", req.getServletPath(), req.getPathInfo()), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(ResponseError.genResponseError(e.getMessage())).flush();
        }
    }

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

        // Only single-segment paths are handled. An unknown word breaks out of the switch and
        // reaches the 400 below, while a handled word returns, so the 400 is skipped.
        switch (length) {
            case 1://api/plugins/{deletebygroup/batchdelete}
                if(path[0].equals("deletebygroup")) {//按组删除plugins状态
                	post_1_deleteStatusByGroup(req, resp, parseRequestBody);
                } else if (path[0].equals("batchdelete")) {//批量删除plugins状态
                	post_1_batchDeletePluginsStatus(req, resp, parseRequestBody);
                } else {
                	break;
                }
                return;
            default:
                break;
        }

        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
		
	}
    
	private void post_1_batchDeletePluginsStatus(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody body) throws ServletException, IOException {
    	// psids is a JSON array of id strings, for example ["12","15"].
    	String psids = body.getReqBodyValue("psids");
    	
        // A missing psids gets a 500 here, while malformed psids text gets a 400 in the catch
        // below.
        if (psids == null || psids.equals("")) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("psids is null")).flush();
            return;
        }
        try {
        	// Ids are deleted one at a time, and isDelete keeps only the last call's result.
        	// Example: if 12 fails and 15 succeeds, ["12","15"] answers 200, while ["15","12"]
        	// answers 400. An empty array leaves isDelete false and answers 400. This method does
        	// not undo earlier deletions.
        	boolean isDelete = false;
            
            List<String> psidlist = gson.fromJson(psids, new TypeToken<List<String>>(){}.getType());
         	for(String psidString : psidlist) {
         		IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
         		// A non-numeric id throws NumberFormatException, which reaches the generic catch
         		// below. The ids before it have already been deleted.
         		long psid = Long.valueOf(psidString);
         		isDelete = pluginsStatusBean.deleteStatusByPsid(psid);
         	}
			JSONObject repResult = new JSONObject();
			if(isDelete) {
				// The ResponseCode object itself is put here, while deleteStatusByGroup and
				// delete_1_pluginsstatusbyid put its toString().
				repResult.put("status", ResponseCode.CHANGED);//2.04
							
	            resp.setStatus(HttpServletResponse.SC_OK);//200
	            resp.getWriter().println(repResult);
				return;
			} else {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
				resp.getWriter().format(ResponseError.genResponseError("Delete plugins status status error"))
			  .flush();
				return;
			}
		} catch (JsonSyntaxException e) {
            // Malformed psids JSON gets a 400 "Parameter error" after the stack trace is printed.
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
		} catch (Exception e) {
            // Every other exception, including a bad id or a failure in the bean, gets a 400
            // "Server error".
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Server error"))
          .flush();
            return;
		}
	}
	
	private void post_1_deleteStatusByGroup(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody body) throws ServletException, IOException {
		// groupname is required. type is optional and goes to the delete, possibly null.
		String groupname = body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		
        if (groupname == null || groupname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
        }
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        // The delete receives the endpoints of the group's current members together with type. A
        // null device list gets a 400 "Groupname error", while an empty group passes an empty list
        // to the bean.
        List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
        if(clientDevices == null)
        {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Groupname error"))
          .flush();
            return;        	
        }
        
        List<String> devIdArray = new ArrayList<String>();
        for(ClientDevice clientDevice : clientDevices) {
        	devIdArray.add(clientDevice.getEndpoint());
        }
        
        IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
        JSONObject repResult = new JSONObject();
        // The bean's Boolean decides the reply: true gives 200 with {"status": CHANGED as text},
        // and false gives 500.
        Boolean isDelete = pluginsStatusBean.deleteStatusByDevIdArray(devIdArray, type);
        if(isDelete)
        {
            repResult.put("status", ResponseCode.CHANGED.toString());        	 
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
            return;
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Delete plugins status history by group fail")).flush();
            return;         
        }
	}

	@Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');

        ParseRequestBody parseRequestBody = new ParseRequestBody(req);
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }

        // Four segments mean a write to a single device. Five segments mean a batch: the first
        // word picks the handler and the second names the device or group, for example
        // /batch/g1/9/0/5.
        switch (length) {
            case 4: // /{endpoint}/{objectid}/{instanceid}/msg {target}
                put_4_writevalue(req, resp, parseRequestBody);
                break;
            case 5: // /batch/{groupname}/msg {target}
                if(path[0].equals("batch"))//设置plugins状态
                {
                	put_5_batchSetDeviceStatus(req, resp, parseRequestBody);
                } else if(path[0].equals("repeat")) {//设置设定plugins状态
                	put_5_repeatSetDeviceStatus(req, resp, parseRequestBody);
                } else if(path[0].equals("batchsetthreshold")) {//批量设置阈值
                	put_5_batchSetThresholdStatus(req, resp, parseRequestBody);
                } else if (path[0].equals("batchsetsoftwaremonitor")) {//批量设置软件监控
                	put_5_batchSetSoftwareMonitorStatus(req, resp, parseRequestBody);
                } else {//按组定时设置
                	// Every word other than the four listed lands here. This handler strips only
                	// the literal prefix "/batchschedule/" plus the name; with any other first
                	// word, removeStart leaves the whole path info as the target.
                	put_5_batchScheduleSetDeviceStatus(req, resp, parseRequestBody);
                }
                break;
            default:
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
                return;

        }
    }

    /**
     * Writes to a resource on a device that is both registered and online. The target is taken
     * from the path as in the read path, writeRequest builds the write from the content type, and
     * processDeviceResponse renders the reply.
     */
    protected void put_4_writevalue(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {

        String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/'); // TODO we should use servlet, but how to do a redirect with servlet ?
        String clientEndpoint = path[0];
        
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        if(!clientDeviceBean.isOnlineClientDeviceByEp(clientEndpoint))
        {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().format(ResponseError.genResponseError("Device is offline")).flush();
            return;
        }

        try {
        	String target =  org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/" + clientEndpoint);
            Client client = server.getClientRegistry().get(clientEndpoint);
            if (client != null) {
                // writeRequest throws IllegalArgumentException for an unsupported content type or
                // unparsable JSON, and the catch below answers those with a 500.
                LwM2mResponse cResponse = writeRequest(client, target, req, resp, parseRequestBody);
                processDeviceResponse(resp, cResponse);
            } else {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().format(ResponseError.genResponseError("No registered client with id '%s'"), clientEndpoint)
                        .flush();
            }
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid request", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().append(ResponseError.genResponseError(e.getMessage())).flush();
        } catch (ResourceAccessException e) {
            LOG.warn(String.format("Error accessing resource %s%s.", req.getServletPath(), req.getPathInfo()), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Unlike the read path, this catch writes the bare exception message without wrapping
            // it in genResponseError.
            resp.getWriter().append(e.getMessage()).flush();
        }

		
	}
    
	/**
	 * Re-runs one device's existing task. The path is /repeat/{endpoint}/..., and the body field
	 * value is JSON holding taskname. The row found by endpoint and taskname is updated in place,
	 * so no new row is inserted.
	 */
	protected void put_5_repeatSetDeviceStatus(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {
		String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
    	String value = parseRequestBody.getReqBodyValue("value");

		//转换传过来的动态包数据格式
		JSONObject pluginValueJson = JSONObject.fromObject(value);
		String taskname = pluginValueJson.getString("taskname");
		String clientEndpoint = path[1];
		// Example: "/repeat/dev1/9/0/5" gives endpoint "dev1" and target "/9/0/5".
		String target =  org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/repeat/" + clientEndpoint);
		
		IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		// The online flag is read from the stored device record here, not from the client
		// registry.
		ClientDevice device = clientDeviceBean.getClientDeviceByEp(clientEndpoint);
		IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
		boolean ret = false;

	//0、检查设备是否在线
	        boolean isChecked = true;
	        int errorCode = OtaCode.NO_ERROR;
	        if(device.getIsOnline() != true) {
	            isChecked = false;
	            errorCode = OtaCode.ERROR_DEVICE_OFFLINE;
	        }
	
	        // An offline device has its row marked fail with ERROR_DEVICE_OFFLINE and a fresh ts.
	        // Nothing is queued, and the method returns without writing anything to resp.
	        if(!isChecked) {
	        	PluginsStatus pluginsStatus = pluginsStatusBean.getStatus(clientEndpoint, taskname);
	        	pluginsStatus.setErrorcode(errorCode);
				pluginsStatus.setStatus(UPDATE_STATUS_FAIL);
				Date date = new Date();
				pluginsStatus.setTs(date.getTime());
				ret = pluginsStatusBean.updateStatus(pluginsStatus);
	            if (ret != true) {
	                LOG.error("put_5_repeatSetDeviceStatus: update success status to db failed, devId=" + clientEndpoint);
	            }
	            return;
	        }

		// An online device has its row reset to install with NO_ERROR and a new ts, which restarts
		// the INSTALL_TIMEOUT window the listings use. The update runs before the offer, so the
		// row reads install even if the offer fails.
		if(isChecked) {
			PluginsStatus pluginsStatus = pluginsStatusBean.getStatus(clientEndpoint, taskname);
			pluginsStatus.setErrorcode(errorCode);
			pluginsStatus.setStatus(UPDATE_STATUS_INSTALL);
			Date date = new Date();
			pluginsStatus.setTs(date.getTime());
			ret = pluginsStatusBean.updateStatus(pluginsStatus);
			
		 if (ret != true) {
		     LOG.error("put_5_repeatSetDeviceStatus: update success status to db failed, devId=" + clientEndpoint);
		 }

	        //5、发起指令
	        PluginsBatchScheduleContext pluginsBatchScheduleContext = new PluginsBatchScheduleContext(value);  
	        // The context carries the full value text along with endpoint, taskname and target;
	        // this is all the queue receives for this device.
	        pluginsBatchScheduleContext.setEndpoint(clientEndpoint);
	        pluginsBatchScheduleContext.setTaskname(taskname);
	        pluginsBatchScheduleContext.setValue(value);
	        pluginsBatchScheduleContext.setTarget(target);
	        
	        // Queuing only works on a FenverenServer. On any other server type the row stays in
	        // install until the read-side timeout marks it failed.
	        if (server instanceof FenverenServer) {
	            boolean setupRet = ((FenverenServer) server).getPluginsbatchScheduleQueue().offer(pluginsBatchScheduleContext);
	            // A false offer is only logged. The client still gets 200, and the row stays
	            // install until a listing sweeps it to fail after INSTALL_TIMEOUT.
	            if (setupRet != true) {
	                LOG.error("put_5_repeatSetDeviceStatus error: queue offer() fail, clientId=" + clientEndpoint);
	            }
	        } else {
	            LOG.error("[put_5_repeatSetDeviceStatus] thread:server type unknown");
	        }

            JSONObject repResult = new JSONObject();
            
			// The 200 reply {"status": CHANGED} is sent once the context is offered, before the
			// device has acted on it.
			repResult.put("status", ResponseCode.CHANGED);//2.04	
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);           
            return;
		}
		else {
			PluginsStatus pluginsStatus = pluginsStatusBean.getStatus(clientEndpoint, taskname);
			pluginsStatus.setErrorcode(errorCode);
			pluginsStatus.setStatus(UPDATE_STATUS_FAIL);
			Date date = new Date();
			pluginsStatus.setTs(date.getTime());
			ret = pluginsStatusBean.updateStatus(pluginsStatus);
			
		if (ret != true) {
		    LOG.error("put_5_repeatSetDeviceStatus error: update fail status to db failed, devId=" + clientEndpoint);
		}
		}
	}
    
	/**
	 * Starts a scheduled reboot or shutdown task on each device of a group. The body field value
	 * is JSON giving actions, cycle, taskname and time. The taskname must be new under
	 * SYSTEM_SETUP_BATCH, a type that put_5_batchSetDeviceStatus also uses, so the two handlers
	 * draw from one set of task names.
	 */
	protected void put_5_batchScheduleSetDeviceStatus(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {
    	String value = parseRequestBody.getReqBodyValue("value");
    	
		//转换传过来的动态包数据格式
		JSONObject pluginValueJson = JSONObject.fromObject(value);
		String actions = pluginValueJson.getString("actions");
		String cycle = pluginValueJson.getString("cycle");
		String taskname = pluginValueJson.getString("taskname");
		// time arrives as a string and is parsed with Long.valueOf. A non-numeric time throws
		// NumberFormatException before any check runs or any row is written.
		Long datetime = Long.valueOf(pluginValueJson.getString("time"));
		String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
		String gname = path[1];
		String target =  org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/batchschedule/" + gname);
	       
		if (gname == null || gname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
        }
		
        String type = StatusType.SYSTEM_SETUP_BATCH;
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        PluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
        
        boolean taskExists = false;
        // This check runs before the devices are listed, so a reused name gets a 500 and no rows
        // are written.
        taskExists = pluginsStatusBean.isExistByTaskname(taskname, type);
        if (taskExists == true) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is used, try another")).flush();
            return;
		}
        
        // The device list is read once on the request thread and handed to the worker through a
        // final iterator, which only the worker advances.
        final List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(gname);
        if (clientDevices != null && clientDevices.size() != 0) {
        	final Iterator<ClientDevice> it = clientDevices.iterator();
        	
        	// The worker handles devices one after another, and one insert is attempted per
        	// device. Online devices get an install row and a queued context; offline devices get
        	// a fail row with ERROR_DEVICE_OFFLINE and nothing queued. A failed insert is only
        	// logged, and the context is still queued.
        	Thread pluginSchedule = new Thread(new Runnable() {
                @Override
                public void run() {
                	
                	while(it.hasNext()){
                		ClientDevice device = it.next();
                		String devname = device.getDevName();
                		String clientEndpoint = device.getEndpoint();
                		boolean ret = false;
                		
      	            	//0、检查设备是否在线
                		boolean isChecked = true;
                		int errorCode = OtaCode.NO_ERROR;
                		if(device.getIsOnline() != true) {
                			isChecked = false;
                			errorCode = OtaCode.ERROR_DEVICE_OFFLINE;
                		}

                		if(isChecked) {
                			PluginsStatus pluginsStatus = new PluginsStatus();

                			// The label comes from substring tests on the actions text. "reboot"
                			// is tested before "shutdown", and within each, "true" anywhere in the
                			// text picks the schedule label over the cancel label. Example:
                			// {'reboot':true} gives "Reboot Schedule" and {'shutdown':false} gives
                			// "Cancel Shutdown Schedule"; actions containing neither word leave
                			// function unset.
                			if(actions.contains("reboot")) {
                				if(actions.contains("true")) {
									String function = "Reboot Schedule";
									pluginsStatus.setFunction(function);
                				}
                				else {
                					String function = "Cancel Reboot Schedule";
                					pluginsStatus.setFunction(function);
                				}
                				

                			}
                			else if (actions.contains("shutdown")) {
                				if(actions.contains("true")) {
									String function = "Shutdown Schedule";
									pluginsStatus.setFunction(function);
                				}
                				else {
	                				String function = "Cancel Shutdown Schedule";
	                				pluginsStatus.setFunction(function);
                				}
                			}


                            pluginsStatus.setDevname(devname);
                			pluginsStatus.setCycle(cycle);
                			// cycle and datetime come from the body and are stored per row. The
                			// immediate batch handler sets neither of them.
                			pluginsStatus.setDatetime(datetime);
                			pluginsStatus.setEndpoint(clientEndpoint);
                			pluginsStatus.setErrorcode(errorCode);
                			pluginsStatus.setTaskname(taskname);
                			pluginsStatus.setStatus(UPDATE_STATUS_INSTALL);
        					pluginsStatus.setTarget(target);
        					pluginsStatus.setType(type);
        					pluginsStatus.setActions(actions);

                			Date date = new Date();
                			// ts is taken per device at insert time, so each row starts its own
                			// INSTALL_TIMEOUT window in the listings.
                			pluginsStatus.setTs(date.getTime());
        					
                			ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);
        					
        	                if (ret != true) {
        	                    LOG.error("batchsystem_setup error: insert success status to db failed, devId=" + clientEndpoint);
        	                }					

        			        //5、发起指令
        			        PluginsBatchScheduleContext pluginsBatchScheduleContext = new PluginsBatchScheduleContext(value);  
        			        pluginsBatchScheduleContext.setEndpoint(clientEndpoint);
        			        pluginsBatchScheduleContext.setTaskname(taskname);
        			        pluginsBatchScheduleContext.setValue(value);
        			        pluginsBatchScheduleContext.setTarget(target);
        			        
        			        if (server instanceof FenverenServer) {
        			            boolean setupRet = ((FenverenServer) server).getPluginsbatchScheduleQueue().offer(pluginsBatchScheduleContext);
        			            if (setupRet != true) {
        			                LOG.error("batchScheduleSetDeviceStatus error: queue offer() fail, clientId=" + clientEndpoint);
        			            }
        			        } else {
        			            LOG.error("[put_5_batchScheduleSetDeviceStatus] thread:server type unknown");
        			        }

                		}
                		
                		else {
                			// The offline branch sets the same fields and labels as the online
                			// one, but with status fail and ERROR_DEVICE_OFFLINE. Because nothing
                			// is queued here, only a later /repeat call for this endpoint and
                			// taskname would send the command.
                			PluginsStatus pluginsStatus = new PluginsStatus();
                			if(actions.contains("reboot")) {
                				if(actions.contains("true")) {
									String function = "Reboot Schedule";
									pluginsStatus.setFunction(function);
                				}
                				else {
                					String function = "Cancel Reboot Schedule";
                					pluginsStatus.setFunction(function);
                				}
                				

                			}
                			else if (actions.contains("shutdown")) {
                				if(actions.contains("true")) {
									String function = "Shutdown Schedule";
									pluginsStatus.setFunction(function);
                				}
                				else {
	                				String function = "Cancel Shutdown Schedule";
	                				pluginsStatus.setFunction(function);
                				}
                			}
                			pluginsStatus.setDevname(devname);
                			pluginsStatus.setCycle(cycle);
                			pluginsStatus.setDatetime(datetime);
                			pluginsStatus.setEndpoint(clientEndpoint);
                			pluginsStatus.setErrorcode(errorCode);
                			pluginsStatus.setTaskname(taskname);
                			pluginsStatus.setStatus(UPDATE_STATUS_FAIL);
        					pluginsStatus.setTarget(target);
        					pluginsStatus.setType(type);
        					pluginsStatus.setActions(actions);

                			Date date = new Date();
                			pluginsStatus.setTs(date.getTime());
        					
                			ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);
        					
        	                if (ret != true) {
        	                    LOG.error("batchsystem_setup error: insert fail status to db failed, devId=" + clientEndpoint);
        	                }
                		}
                	}
                }
            });
            
        	// The request thread pauses 1000 ms, or 2000 ms for more than 500 devices (500 gives 1
        	// s, 501 gives 2 s), and then answers 200 without waiting for the worker. Rows for a
        	// large group may still be being inserted when the client reads them. An interrupted
        	// pause is printed, and the reply is still sent.
        	pluginSchedule.start();
            try {
    			if(clientDevices.size() > 500) {
    				Thread.sleep(2000);
    			} else {
    				Thread.sleep(1000);	
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

            JSONObject repResult = new JSONObject();
            
			repResult.put("status", ResponseCode.CHANGED);//2.04	
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);           
            return;
        } else {
            // A null or empty device list gets a 500, and no thread is started.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("No devices on this group")).flush();
            return;         
        }
		
	}
    
	/**
	 * Sends an immediate command to a group. The flow matches the scheduled handler: a unique
	 * taskname under SYSTEM_SETUP_BATCH, one row per device, a queued context for online devices,
	 * a fixed pause, then 200. It stores no cycle or time and derives its label differently.
	 */
	protected void put_5_batchSetDeviceStatus(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {
    	String value = parseRequestBody.getReqBodyValue("value");
		//转换传过来的动态包数据格式
		JSONObject pluginValueJson = JSONObject.fromObject(value);
		String actions = pluginValueJson.getString("actions");
		String taskname = pluginValueJson.getString("taskname");
		String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
		String gname = path[1];
		// Example: "/batch/g1/9/0/5" gives gname "g1" and target "/9/0/5".
		String target =  org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/batch/" + gname);
	       
		if (gname == null || gname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
        }
		
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		String type = StatusType.SYSTEM_SETUP_BATCH;
        PluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
        
        boolean taskExists = false;
        taskExists = pluginsStatusBean.isExistByTaskname(taskname, type);
        if (taskExists == true) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is used, try another")).flush();
            return;
		}
        
        final List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(gname);
        if (clientDevices != null && clientDevices.size() != 0) {
        	final Iterator<ClientDevice> it = clientDevices.iterator();
        	
        	Thread pluginSetup = new Thread(new Runnable() {
                @Override
                public void run() {
                	
                	while(it.hasNext()){
                		ClientDevice device = it.next();
                		String devname = device.getDevName();
                		String clientEndpoint = device.getEndpoint();
                		boolean ret = false;
                		
      	            	//0、检查设备是否在线
                		boolean isChecked = true;
                		int errorCode = OtaCode.NO_ERROR;
                		if(device.getIsOnline() != true) {
                			isChecked = false;
                			errorCode = OtaCode.ERROR_DEVICE_OFFLINE;
                		}

                		if(isChecked) {
                			PluginsStatus pluginsStatus = new PluginsStatus();
                			// The label comes from the first matching substring, tested in the
                			// order reboot, shutdown, brightness, audio. Example: actions
                			// containing both "reboot" and "audio" get "Reboot Now"; actions
                			// matching none leave function unset.
                			if(actions.contains("reboot")) {
                				String function = "Reboot Now";
															pluginsStatus.setFunction(function);
                
                			}
                			else if (actions.contains("shutdown")) {
                				String function = "Shutdown Now";
                				pluginsStatus.setFunction(function);
                			}
                			else if (actions.contains("brightness")) {
                				String function = "Set Brightness";
                				pluginsStatus.setFunction(function);
                			}
                			else if (actions.contains("audio")) {
                				String function = "Set Audio";
                				pluginsStatus.setFunction(function);
                			}

                			pluginsStatus.setDevname(devname);
                			pluginsStatus.setEndpoint(clientEndpoint);
                			pluginsStatus.setErrorcode(errorCode);
                			pluginsStatus.setTaskname(taskname);
                			pluginsStatus.setStatus(UPDATE_STATUS_INSTALL);
        					pluginsStatus.setTarget(target);
        					pluginsStatus.setType(type);
        					pluginsStatus.setActions(actions);

                			Date date = new Date();
                			pluginsStatus.setTs(date.getTime());
        					
                			ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);
        					
        	                if (ret != true) {
        	                    LOG.error("batchsystem_setup error: insert success status to db failed, devId=" + clientEndpoint);
        	                }					

        			        //5、发起指令
        			        PluginsBatchScheduleContext pluginsBatchScheduleContext = new PluginsBatchScheduleContext(value);  
        			        pluginsBatchScheduleContext.setEndpoint(clientEndpoint);
        			        pluginsBatchScheduleContext.setTaskname(taskname);
        			        pluginsBatchScheduleContext.setValue(value);
        			        pluginsBatchScheduleContext.setTarget(target);
        			        
        			        // The context is queued only when the server is the subclass that
        			        // exposes getPluginsbatchScheduleQueue. On any other server type, the
        			        // row written above stays install and the case is only logged.
        			        if (server instanceof FenverenServer) {
        			            boolean setupRet = ((FenverenServer) server).getPluginsbatchScheduleQueue().offer(pluginsBatchScheduleContext);
        			            if (setupRet != true) {
        			                LOG.error("batchSetDeviceStatus error: queue offer() fail, clientId=" + clientEndpoint);
        			            }
        			        } else {
        			            LOG.error("[put_5_batchSetDeviceStatus] thread:server type unknown");
        			        }

                		}
                		
                		else {
                			// Offline devices get a fail row with ERROR_DEVICE_OFFLINE under the
                			// same label rules, and nothing is queued.
                			PluginsStatus pluginsStatus = new PluginsStatus();
                			if(actions.contains("reboot")) {
                				String function = "Reboot Now";
															pluginsStatus.setFunction(function);
                
                			}
                			else if (actions.contains("shutdown")) {
                				String function = "Shutdown Now";
                				pluginsStatus.setFunction(function);
                			}
                			else if (actions.contains("brightness")) {
                				String function = "Set Brightness";
                				pluginsStatus.setFunction(function);
                			}
                			else if (actions.contains("audio")) {
                				String function = "Set Audio";
                				pluginsStatus.setFunction(function);
                			}
                			pluginsStatus.setDevname(devname);
                			pluginsStatus.setEndpoint(clientEndpoint);
                			pluginsStatus.setErrorcode(errorCode);
                			pluginsStatus.setTaskname(taskname);
                			pluginsStatus.setStatus(UPDATE_STATUS_FAIL);
        					pluginsStatus.setTarget(target);
        					pluginsStatus.setType(type);
        					pluginsStatus.setActions(actions);

                			Date date = new Date();
                			pluginsStatus.setTs(date.getTime());
        					
                			ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);
        					
        	                if (ret != true) {
        	                    LOG.error("batchsystem_setup error: insert fail status to db failed, devId=" + clientEndpoint);
        	                }
                		}
                	}
                }
            });
            
        	// The same 1 s or 2 s pause rule as the scheduled handler applies before the 200
        	// reply.
        	pluginSetup.start();  
            try {
    			if(clientDevices.size() > 500) {
    				Thread.sleep(2000);
    			} else {
    				Thread.sleep(1000);	
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

            JSONObject repResult = new JSONObject();
            
			repResult.put("status", ResponseCode.CHANGED);//2.04	
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);           
            return;
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("No devices on this group")).flush();
            return;         
        }
		
	}
    
	/**
	 * Sets a threshold on each device of a group. Rows use type SOFTWARE_MONITOR_BATCH, which
	 * software-monitor batches also use for the taskname check, and the fixed function
	 * SETTHRESHOLD. The actions text is stored as it is, and no label is derived from it.
	 */
	protected void put_5_batchSetThresholdStatus(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {
    	String value = parseRequestBody.getReqBodyValue("value");
		//转换传过来的动态包数据格式
    	JSONObject pluginValueJson = JSONObject.fromObject(value);
		String taskname = pluginValueJson.getString("taskname");
		String actions = pluginValueJson.getString("actions");
		
		
		String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
		String gname = path[1];
		// Example: "/batchsetthreshold/g1/9/0/5" gives gname "g1" and target "/9/0/5".
		String target =  org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/batchsetthreshold/" + gname);
	       
		if (gname == null || gname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
        }
		
		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		String type = StatusType.SOFTWARE_MONITOR_BATCH;
		String function = StatusType.SETTHRESHOLD;
		PluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
		
		boolean taskExists = false;
		// The same taskname under SOFTWARE_MONITOR_BATCH, whether it came from a threshold task or
		// a software-monitor task, is rejected here with a 500.
		taskExists = pluginsStatusBean.isExistByTaskname(taskname, type);
		if (taskExists == true) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is used, try another")).flush();
            return;
		}
		
		final List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(gname);
		if (clientDevices != null && clientDevices.size() != 0) {
			final Iterator<ClientDevice> it = clientDevices.iterator();

			Thread pluginSetup = new Thread(new Runnable() {
				@Override
				public void run() {

					while(it.hasNext()){
						ClientDevice device = it.next();
						String devname = device.getDevName();
                		String clientEndpoint = device.getEndpoint();
						boolean ret = false;

      	            	//0、检查设备是否在线
						boolean isChecked = true;
						int errorCode = OtaCode.NO_ERROR;
						if(device.getIsOnline() != true) {
							isChecked = false;
							errorCode = OtaCode.ERROR_DEVICE_OFFLINE;
						}

						// Online devices get an install row and a queued context. The else branch
						// writes a fail row with ERROR_DEVICE_OFFLINE and queues nothing.
						if(isChecked) {
							PluginsStatus pluginsStatus = new PluginsStatus();
							pluginsStatus.setActions(actions);
							pluginsStatus.setDevname(devname);
							pluginsStatus.setEndpoint(clientEndpoint);
							pluginsStatus.setErrorcode(errorCode);
							pluginsStatus.setTaskname(taskname);
							pluginsStatus.setStatus(UPDATE_STATUS_INSTALL);
							pluginsStatus.setTarget(target);
							pluginsStatus.setType(type);
							pluginsStatus.setFunction(function);

							Date date = new Date();
							pluginsStatus.setTs(date.getTime());

							ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);

							if (ret != true) {
								LOG.error("batchSetThresholdStatus error: insert success status to db failed, devId=" + clientEndpoint);
							}					

					        //5、发起指令
					        PluginsBatchScheduleContext pluginsBatchScheduleContext = new PluginsBatchScheduleContext(value);  
					        pluginsBatchScheduleContext.setEndpoint(clientEndpoint);
					        pluginsBatchScheduleContext.setTaskname(taskname);
					        pluginsBatchScheduleContext.setValue(value);
					        pluginsBatchScheduleContext.setTarget(target);
					        
					        if (server instanceof FenverenServer) {
					            boolean setupRet = ((FenverenServer) server).getPluginsbatchScheduleQueue().offer(pluginsBatchScheduleContext);
					            if (setupRet != true) {
					                LOG.error("batchSetThresholdStatus error: queue offer() fail, clientId=" + clientEndpoint);
					            }
					        } else {
					            LOG.error("[put_5_batchSetThresholdStatus] thread:server type unknown");
					        }

						}

						else {
							PluginsStatus pluginsStatus = new PluginsStatus();
							pluginsStatus.setActions(actions);
							pluginsStatus.setDevname(devname);
							pluginsStatus.setEndpoint(clientEndpoint);
							pluginsStatus.setErrorcode(errorCode);
							pluginsStatus.setTaskname(taskname);
							pluginsStatus.setStatus(UPDATE_STATUS_FAIL);
							pluginsStatus.setTarget(target);
							pluginsStatus.setType(type);
							pluginsStatus.setFunction(function);

							Date date = new Date();
							pluginsStatus.setTs(date.getTime());

							ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);

							if (ret != true) {
								LOG.error("batchSetThresholdStatus error: insert fail status to db failed, devId=" + clientEndpoint);
							}
						}
					}
				}
			});

			// The request is answered after the same size-based pause, without waiting for the
			// worker.
			pluginSetup.start();  
			try {
				if(clientDevices.size() > 500) {
					Thread.sleep(2000);
				} else {
					Thread.sleep(1000);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject repResult = new JSONObject();

			repResult.put("status", ResponseCode.CHANGED);//2.04	
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(repResult);           
			return;
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().format(ResponseError.genResponseError("No devices on this group")).flush();
			return;         
		}

	}
    
	/**
	 * Sets software monitoring on each device of a group. The body value also carries pkgname,
	 * which is stored in every row this task inserts, whether the device is online or offline.
	 */
	protected void put_5_batchSetSoftwareMonitorStatus(HttpServletRequest req, HttpServletResponse resp,
			ParseRequestBody parseRequestBody) throws ServletException, IOException {
    	String value = parseRequestBody.getReqBodyValue("value");
		//转换传过来的动态包数据格式
    	JSONObject pluginValueJson = JSONObject.fromObject(value);
		String taskname = pluginValueJson.getString("taskname");
		String actions = pluginValueJson.getString("actions");
		String pkgname = pluginValueJson.getString("pkgname");
		
		String path[] = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
		// Example: "/batchsetsoftwaremonitor/g1/9/0/5" gives gname "g1" and target "/9/0/5".
		String gname = path[1];
		String target =  org.apache.commons.lang.StringUtils.removeStart(req.getPathInfo(), "/batchsetsoftwaremonitor/" + gname);
	       
		if (gname == null || gname.equals("")) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);//400
            resp.getWriter().format(ResponseError.genResponseError("Parameter error"))
          .flush();
            return;
        }
		
		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		String type = StatusType.SOFTWARE_MONITOR_BATCH;
		String function;
		// The function is chosen once for the whole task. set_isProcessMonitor is tested first,
		// then set_isDockerMonitor, and any other actions fall to SETAPPMONITOR. Example: actions
		// naming both the process and docker keys get SETPROCESSMONITOR.
		if (actions.contains("set_isProcessMonitor")) {
			function = StatusType.SETPROCESSMONITOR;
		} else if(actions.contains("set_isDockerMonitor")) {
			function = StatusType.SETDOCKERMONITOR;
		} else {
			function = StatusType.SETAPPMONITOR;
		}
		PluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
		
		boolean taskExists = false;
		// This check shares the SOFTWARE_MONITOR_BATCH namespace with threshold tasks, so a
		// taskname used by either handler is refused here.
		taskExists = pluginsStatusBean.isExistByTaskname(taskname, type);
		if (taskExists == true) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Taskname is used, try another")).flush();
            return;
		}
		
		final List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(gname);
		if (clientDevices != null && clientDevices.size() != 0) {
			final Iterator<ClientDevice> it = clientDevices.iterator();

			Thread pluginSetup = new Thread(new Runnable() {
				@Override
				public void run() {

					while(it.hasNext()){
						ClientDevice device = it.next();
						String devname = device.getDevName();
                		String clientEndpoint = device.getEndpoint();
						boolean ret = false;

      	            	//0、检查设备是否在线
						boolean isChecked = true;
						int errorCode = OtaCode.NO_ERROR;
						if(device.getIsOnline() != true) {
							isChecked = false;
							errorCode = OtaCode.ERROR_DEVICE_OFFLINE;
						}

						// Online rows carry pkgname and the chosen function, and a context holding
						// the full value text is queued for the device.
						if(isChecked) {
							PluginsStatus pluginsStatus = new PluginsStatus();
							pluginsStatus.setActions(actions);
							pluginsStatus.setDevname(devname);
							pluginsStatus.setEndpoint(clientEndpoint);
							pluginsStatus.setErrorcode(errorCode);
							pluginsStatus.setTaskname(taskname);
							pluginsStatus.setStatus(UPDATE_STATUS_INSTALL);
							pluginsStatus.setTarget(target);
							pluginsStatus.setType(type);
							pluginsStatus.setFunction(function);
							pluginsStatus.setPkgname(pkgname);

							Date date = new Date();
							pluginsStatus.setTs(date.getTime());

							ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);

							if (ret != true) {
								LOG.error("batchSetSoftwareMonitorStatus error: insert success status to db failed, devId=" + clientEndpoint);
							}					

					        //5、发起指令
					        PluginsBatchScheduleContext pluginsBatchScheduleContext = new PluginsBatchScheduleContext(value);  
					        pluginsBatchScheduleContext.setEndpoint(clientEndpoint);
					        pluginsBatchScheduleContext.setTaskname(taskname);
					        pluginsBatchScheduleContext.setValue(value);
					        pluginsBatchScheduleContext.setTarget(target);
					        
					        if (server instanceof FenverenServer) {
					            boolean setupRet = ((FenverenServer) server).getPluginsbatchScheduleQueue().offer(pluginsBatchScheduleContext);
					            if (setupRet != true) {
					                LOG.error("batchSetSoftwareMonitorStatus error: queue offer() fail, clientId=" + clientEndpoint);
					            }
					        } else {
					            LOG.error("[put_5_batchSetSoftwareMonitorStatus] thread:server type unknown");
					        }

						}

						else {
							// Offline rows get the same fields, including pkgname, with status
							// fail and ERROR_DEVICE_OFFLINE, and no context is queued.
							PluginsStatus pluginsStatus = new PluginsStatus();
							pluginsStatus.setActions(actions);
											pluginsStatus.setDevname(devname);
											pluginsStatus.setEndpoint(clientEndpoint);
											pluginsStatus.setErrorcode(errorCode);
											pluginsStatus.setTaskname(taskname);
											pluginsStatus.setStatus(UPDATE_STATUS_FAIL);
							pluginsStatus.setTarget(target);
							pluginsStatus.setType(type);
							pluginsStatus.setFunction(function);
							pluginsStatus.setPkgname(pkgname);

											Date date = new Date();
											pluginsStatus.setTs(date.getTime());

							ret = pluginsStatusBean.insertPluginsStatus(pluginsStatus);

											if (ret != true) {
												LOG.error("batchSetSoftwareMonitorStatus: insert fail status to db failed, devId=" + clientEndpoint);
											}
						}
					}
				}
			});

			// The request thread pauses 1 s, or 2 s above 500 devices, then replies 200 while the
			// worker may still be running.
			pluginSetup.start();  
			try {
				if(clientDevices.size() > 500) {
					Thread.sleep(2000);
				} else {
					Thread.sleep(1000);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject repResult = new JSONObject();

			repResult.put("status", ResponseCode.CHANGED);//2.04	
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(repResult);           
			return;
		} else {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().format(ResponseError.genResponseError("No devices on this group")).flush();
			return;         
		}

	}
    
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = org.apache.commons.lang.StringUtils.split(req.getPathInfo(), '/');
        int length = 0;
        if (path == null) {
            length = 0;
        } else {
            length = path.length;
        }
        String func = null;
        
        switch (length) {
            // Only a single segment, the row id, is accepted; any other shape gets a 400 through
            // sendError.
            case 1:
                delete_1_pluginsstatusbyid(req, resp);
                break;
            default:
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
                break;
        }
    }

	private void delete_1_pluginsstatusbyid(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] path = StringUtils.split(req.getPathInfo(), '/');
		// Example: "/42" gives psid 42. A non-numeric segment throws NumberFormatException, which
		// this method does not catch.
		long psid = Long.valueOf(path[0]);
		
        IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
        JSONObject repResult = new JSONObject();
        // true gives 200 with {"status": CHANGED as text}, and false gives a 500.
        Boolean isDelete = pluginsStatusBean.deleteStatusByPsid(psid);
        if(isDelete)
        {
          
           repResult.put("status", ResponseCode.CHANGED.toString());
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(repResult);
            return;
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().format(ResponseError.genResponseError("Delete plugins status history fail")).flush();
            return;         
        }
		
	}
	
    /**
     * Shared by the read and write handlers to render a device reply. A null reply becomes a
     * "Request timeout" error body that is still sent with 200. NOT_FOUND is answered with a 500
     * and an unsupported-function message. Any other code is serialized through ResponseSerializer
     * with 200.
     */
    private void processDeviceResponse(HttpServletResponse resp, LwM2mResponse cResponse) throws IOException {
        String response = null;
        if (cResponse == null) {
            response = ResponseError.genResponseError("Request timeout");
        } else {
            // The NOT_FOUND branch returns early because it has already written its own body and
            // status.
            if (cResponse.getCode().equals(ResponseCode.NOT_FOUND)) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter()
                        .format(ResponseError.genResponseError("The current version of the client does not support this function"))
                        .flush();
                return;
            }
            response = gson.toJson(cResponse);
        }
        resp.setContentType("application/json");
        // getBytes() without a charset uses the platform default encoding, unlike the UTF-8 used
        // by the listing handlers.
        resp.getOutputStream().write(response.getBytes());
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Chooses how to build the write from the base content type and returns whatever server.send
     * returns. A null result reaches processDeviceResponse, which reports it as a timeout.
     */
    private LwM2mResponse writeRequest(Client client, String target, HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody)
            throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        // valueParameters splits the header: "text/plain; charset=UTF-8" gives "text/plain", with
        // charset UTF-8 stored in parameters. With no charset, IOUtils.toString receives null and
        // uses the platform default.
        String contentType = HttpFields.valueParameters(req.getContentType(), parameters);
        if ("text/plain".equals(contentType)) {
            String content = IOUtils.toString(req.getInputStream(), parameters.get("charset"));
            // The resource id is the last target segment: "/3/0/14" gives 14. A non-numeric last
            // segment throws NumberFormatException, which is an IllegalArgumentException, so
            // put_4_writevalue answers it with a 500.
            int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/") + 1));
            return server.send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content)),
                    ContentFormat.TEXT, true));
        } else if ("application/json".equals(contentType) || "application/x-www-form-urlencoded".equals(contentType)) {
            // JSON and form bodies are both read through ParseRequestBody as JSON text, and the
            // write is sent with a null content format.
            String content = parseRequestBody.getReqJsonContent();
            // getSession() creates an HTTP session when none exists, and its result is not used.
            req.getSession();
            LwM2mNode node = null;
            try {
                // The LwM2mNodeDeserializer registered in the constructor builds the node from the
                // JSON text.
                node = gson.fromJson(content, LwM2mNode.class);
            } catch (JsonSyntaxException e) {
                // Wrapping the error as IllegalArgumentException lets the caller's catch turn bad
                // JSON into a 500 with the parse message.
                throw new IllegalArgumentException("unable to parse json to tlv:" + e.getMessage(), e);
            }
            return server.send(client, new WriteRequest(target, node, null, true));
        } else {
            // Every other content type is refused, and the original header appears in the message.
            throw new IllegalArgumentException("content type " + req.getContentType() + " not supported for write requests");
        }
    }

}
