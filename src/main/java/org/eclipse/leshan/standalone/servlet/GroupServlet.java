/*
 * Serves device groups over HTTP. GET reads groups in several shapes, POST creates a group, PUT
 * renames a group and changes its description, and DELETE removes a group that has no devices.
 * Each handler builds new bean objects for database access, so the only state the servlet keeps is
 * its Gson instance, which every GET path shares. GET and PUT route on the single path segment
 * after the servlet mapping. POST and PUT read their fields from the request body through
 * ParseRequestBody, and DELETE takes the group name from the path. Handler errors are answered
 * with status 500 and a ResponseError body, and unknown GET paths get 400.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IDeviceGroupBean;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.servlet.json.DeviceGroupSerializer;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupServlet extends CommonServlet {

	private static final Logger LOG = LoggerFactory.getLogger(GroupServlet.class);

	/**
	 * Built once in the constructor and shared by every GET handler, so all of them serialise
	 * groups and dates the same way.
	 */
	private final Gson gson;

	public GroupServlet() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// This is a type hierarchy adapter, so subclasses of DeviceGroup, and the elements of
		// arrays and lists of them, are also written by DeviceGroupSerializer.
		gsonBuilder.registerTypeHierarchyAdapter(DeviceGroup.class, new DeviceGroupSerializer());
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		gson = gsonBuilder.create();
		
	}
	/**
	 * Returns every group with its device counts added. For each group id it asks ClientDeviceBean
	 * for the online count and the total count, stores both on the group, and then serialises the
	 * whole array. That is two count queries per group, so ten groups cost twenty extra queries.
	 */
	private void get_1_allGroups(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		
		IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
		IClientDeviceBean clientDeviceBean=new ClientDeviceBean();
		DeviceGroup[] deviceGroups=deviceGroupBean.getDeviceGroupAll();
		for(int i=0;i<deviceGroups.length;i++){
			long gid=deviceGroups[i].getGid();
			long onlineCount=clientDeviceBean.getOnlineClientDeviceCountInGroup(gid);
			long totalCount=clientDeviceBean.getClientDeviceCountInGroup(gid);
			deviceGroups[i].setOnline(onlineCount);
			deviceGroups[i].setTotal(totalCount);
		}
		String json=gson.toJson(deviceGroups);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	/**
	 * Looks up one group by the body field groupname. A null result, such as for an unknown name,
	 * is answered with 500 and Parameter error, not 404.
	 */
	private void get_1_groupByName(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {

		String gname=parseRequestBody.getReqBodyValue("groupname");
		IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
		DeviceGroup deviceGroup=deviceGroupBean.getDeviceGroupFieldsByName(gname);
		if(deviceGroup == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		String json=gson.toJson(deviceGroup);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	/**
	 * Returns the groups that the device with the endpoint given in the body belongs to. Only a
	 * null list counts as an error, so a non-null empty list is sent as [].
	 */
	private void get_1_groupByDevId(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
		
		String endpoint = parseRequestBody.getReqBodyValue("endpoint");

		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		List<DeviceGroup> deviceGroups = clientDeviceBean.getGroupsByEndpoint(endpoint);
		if(deviceGroups == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		String json = gson.toJson(deviceGroups);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	/**
	 * Filters groups by the single body field type, with the same rule as the other lookups: only
	 * a null list from the bean is an error.
	 */
	private void get_1_groupByType(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
		
		String type=parseRequestBody.getReqBodyValue("type");
		IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
		List<DeviceGroup> deviceGroups=deviceGroupBean.getDeviceGroupByType(type);
		if(deviceGroups == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		String json=gson.toJson(deviceGroups);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	/**
	 * Expects types to be URL-encoded JSON array text. For example, %5B%22a%22%2C%22b%22%5D
	 * decodes to ["a","b"], which becomes a two-element list for the bean.
	 */
	private void get_1_groupByTypeList(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
		
		String typeString=parseRequestBody.getReqBodyValue("types");
		// The null guard keeps decode from being called for a missing field. A decoded value that
		// is empty or only whitespace is rejected before parsing.
		String types = typeString == null ? null : URLDecoder.decode(typeString, "UTF-8");
		if (StringUtils.isBlank(types)) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		// The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so Gson
		// builds a list of strings. Text that is not a JSON array makes Gson throw
		// JsonSyntaxException, and this method does not catch it.
		List<String> typeList = gson.fromJson(types, new TypeToken<List<String>>() {}.getType());
		IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
		List<DeviceGroup> deviceGroups=deviceGroupBean.getDeviceGroupByTypeList(typeList);
		if(deviceGroups == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		String json=gson.toJson(deviceGroups);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * Builds one dashboard row per group, keyed by group name rather than id. Each row holds the
	 * total, online, and device counts for status 2, reported as warning, and status 1, reported
	 * as error.
	 */
	private void get_1_allStatusAndGroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
		
		IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
		IClientDeviceBean clientDeviceBean=new ClientDeviceBean();
		DeviceGroup[] deviceGroups=deviceGroupBean.getDeviceGroupAll();
		List list=new ArrayList();
		if (deviceGroups==null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}else {
			for(int i=0;i<deviceGroups.length;i++){
				JSONObject result=new JSONObject();
				// Each group costs four count queries, all by name, so three groups mean twelve
				// queries.
				Long totalcount=clientDeviceBean.getClientDeviceAllCountByGroup(deviceGroups[i].getName());
				Long onlinecount=clientDeviceBean.getClientDeviceAliveAllCountByGroup(deviceGroups[i].getName());
				Long warningcount=clientDeviceBean.getDeviceStatusCountByGroup(deviceGroups[i].getName(),2L);
				Long errorcount=clientDeviceBean.getDeviceStatusCountByGroup(deviceGroups[i].getName(),1L);
				result.put("gname", deviceGroups[i].getName());
				result.put("type", deviceGroups[i].getType());
				result.put("total", totalcount);
				result.put("online", onlinecount);
				result.put("warning", warningcount);
				result.put("error", errorcount);
				list.add(result);
			}
			String json=gson.toJson(list);
			resp.setContentType("application/json");
			resp.getOutputStream().write(json.getBytes("UTF-8"));
			resp.setStatus(200);	
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// StringUtils.split drops empty tokens and returns null for a null path. So /all, all/ and
		// //all each give the single segment all, and a request to the bare servlet path reaches
		// the default branch.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		// The body is parsed before dispatch, even for paths such as all that never read it.
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		int length = path == null ? 0 : path.length;
		switch (length) {
		case 1:
			if (path[0].equals("all")){
				get_1_allGroups(req,resp);
			} else if (path[0].equals("byname")){
				get_1_groupByName(req,resp,parseRequestBody);
			} else if (path[0].equals("getGroupByDevId")){
				get_1_groupByDevId(req,resp,parseRequestBody);
			} else if (path[0].equals("getGroupByType")){
				get_1_groupByType(req,resp,parseRequestBody);
			} else if (path[0].equals("getGroupByTypeList")){
				get_1_groupByTypeList(req,resp,parseRequestBody);
			}else if (path[0].equals("allStatusAndGroup")){
				get_1_allStatusAndGroup(req,resp,parseRequestBody);
			} else {
				// Unknown single segments get 400 through sendError, unlike the 500 responses the
				// handlers send themselves.
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
			}

			break;
		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
			break;
		}
	}
	
	/**
	 * Creates a group from the body fields groupname, username, type and desc. The checks run in
	 * order: required fields present, name not yet taken, owner user exists. Only then is the
	 * group inserted. Success answers 200 with status CHANGED, and every failure answers 500 with
	 * its own message.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String gname=parseRequestBody.getReqBodyValue("groupname");
		String username=parseRequestBody.getReqBodyValue("username");
		String description=parseRequestBody.getReqBodyValue("desc");
		String type=parseRequestBody.getReqBodyValue("type");
		JSONObject repResult=new JSONObject();
		// desc may be missing or empty. The other three fields must be present and non-empty.
		if (gname==null||gname.equals("")||username==null||username.equals("")||type==null||type.equals("")) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("Parameter error")).flush();	
			return;
		}
		IDeviceGroupBean groupBean=new DeviceGroupBean();
		DeviceGroup existingGroup=groupBean.getDeviceGroupByName(gname);
		if(existingGroup != null) {//group name is unique
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("The group you want to add already exists")).flush();	
			return;
		}
		IUserBean userBean=new UserBean();
		User u=userBean.getUserByUserName(username);
		if(u != null){
			DeviceGroup deviceGroup = new DeviceGroup();
			deviceGroup.setName(gname);
			// The group is linked to the fetched User entity, not only to the username text.
			deviceGroup.setUser(u);
			deviceGroup.setDescription(description);
			deviceGroup.setType(type);
			IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
			Boolean isinsert=deviceGroupBean.insertDeviceGroup(deviceGroup);
			if (isinsert){
				repResult.put("status", ResponseCode.CHANGED);
				resp.setStatus(200);
				resp.getWriter().println(repResult);
				return;
			} else {
				resp.setStatus(500);
				resp.getWriter().format(ResponseError
						.genResponseError("Insert group fail")).flush();	
				return;
			}

		} else {//user is not exist,so now you can not register this group to this user
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("The user does not exist")).flush();	
			return;
		}
	}


	/**
	 * Requires the path to be exactly byname and reads oldname, name and desc from the body. Only
	 * the name and description change; the type and owner stay as loaded.
	 */
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		if ( path == null || path.length != 1 || !("byname".equals(path[0]))) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("Request path error")).flush();	
			return;
		}
		String oldgname=parseRequestBody.getReqBodyValue("oldname");
		String newgname=parseRequestBody.getReqBodyValue("name");
		String description=parseRequestBody.getReqBodyValue("desc");
		// desc is not checked, so whatever getReqBodyValue returns for it becomes the new
		// description.
		if (oldgname==null||oldgname.equals("")||newgname==null||newgname.equals("")) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("Parameter error")).flush();	
			return;
		}

		JSONObject repResult=new JSONObject();
		IDeviceGroupBean deviceGroupBean=new DeviceGroupBean();
        DeviceGroup deviceGroup=deviceGroupBean.getDeviceGroupByName(oldgname);
        if(deviceGroup == null){//not exist
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("The group you want to modify does not exist")).flush();	
			return;
		}
        // The uniqueness lookup is skipped when the name is unchanged, so a description-only edit
        // does not collide with the group itself.
        if(!newgname.equals(oldgname) && deviceGroupBean.getDeviceGroupByName(newgname) != null) {//group name is unique
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("The group name you want to use already exists")).flush();	
			return;
		}
        deviceGroup.setName(newgname);
        deviceGroup.setDescription(description);
        Boolean isupdate=deviceGroupBean.updateDeviceGroup(deviceGroup);
        if(isupdate){
        	// Unlike doPost, the status is put as the string form of CHANGED.
        	repResult.put("status", ResponseCode.CHANGED.toString());
        	resp.setStatus(200);
        	resp.getWriter().println(repResult);
        } else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("Update group name fail")).flush();	
			return;
        }
	}

	/**
	 * Deletes the group named by the single path segment, so DELETE .../lab targets group lab. It
	 * deletes only when no client device is assigned to that group.
	 */
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		if (path == null || path.length != 1){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("Request path error")).flush();	
			return;
		}
		
		String gname=path[0];
		DeviceGroupBean deviceGroupBean=new DeviceGroupBean();
		ClientDeviceBean clientDeviceBean=new ClientDeviceBean();
		List<ClientDevice> clientDevices=clientDeviceBean.getClientDeviceAllByGroup(gname);
		// Membership is checked by loading all devices of the group, and any device at all blocks
		// the delete with 500.
		if(clientDevices.size() > 0){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("The group you want to delete must be empty")).flush();	
			return;
		}

		JSONObject repResult=new JSONObject();
		Boolean isDelete=deviceGroupBean.deleteDeviceGroupByName(gname);
		if(isDelete){
			repResult.put("status", ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("The group you want to delete must be empty")).flush();	
			return;
		}

	}

}
