/*
 * Serves HTTP access to stored deployment upgrade status records. GET handlers look records up by
 * type, device or group, some paged and filtered by status, and also count records per status for
 * a deployment name or fetch and parse a board's images.xml. POST handlers delete records by a
 * list of ids, by device or by group, and DELETE removes every record or one by id. doGet, doPost
 * and doDelete split the path info on '/' and dispatch on a single segment. The chosen handler
 * reads values through ParseRequestBody, validates them and, except for the package lookup, calls
 * a new DeviceUpgradeStatusBean before writing JSON or an error body. The record queries also
 * write: any idle record whose start is older than DEPLOY_TIMEOUT is marked failed and saved
 * before the response is built.
 */
package org.eclipse.fenveren.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ibm.mqttv3.binding.ResponseCode;
import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.fenveren.standalone.servlet.json.UpgradeStatusSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseOtaxml;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.eclipse.leshan.standalone.servlet.CommonServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its handlers are private, so requests reach them only through the doGet, doPost and doDelete
 * dispatch below; the one instance field, gson, is set in the constructor and only read
 * afterwards.
 */
public class DeployServlet extends CommonServlet {
	private static final Logger LOG = LoggerFactory.getLogger(DeployServlet.class);
	/**
	 * One hour in milliseconds. It is compared with the gap between Date.getTime() and tsBegin, so
	 * tsBegin must also be in epoch milliseconds. With tsBegin at t, a check at t+3600001 marks
	 * the record failed; at exactly t+3600000 it does not, because the test is strict.
	 */
	public static final int DEPLOY_TIMEOUT = 3600000;//60*60*1000;
	/**
	 * The only type value the package lookup accepts; anything else gets 400.
	 */
	private final String BSP_DEPLOY_NAME = "sysbsp";
	final int ERROR_NO_ERROR = 0;
	final int ERROR_TIMEOUT = 7;
	
	/**
	 * These values match the updstatus codes in the handler docs (0 idle, 1 fail, 2 success). The
	 * timeout step uses them to spot idle records, and the overview uses them to count each state.
	 */
	final int UPDATE_STATUS_IDLE = 0;
    final int UPDATE_STATUS_FAIL = 1;
    final int UPDATE_STATUS_SUCCESS = 2;
	private static final long serialVersionUID = 1L;

	/**
	 * It serializes record lists and also parses the JSON list parameters status and dusids.
	 */
	private final Gson gson;
	
	public DeployServlet() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Because this is a type hierarchy adapter, the serializer applies to DeviceUpgradeStatus
		// and to any subclass, so UpgradeStatusSerializer alone decides the JSON shape of a
		// record.
		gsonBuilder.registerTypeHierarchyAdapter(DeviceUpgradeStatus.class, new UpgradeStatusSerializer()); 
		// The pattern gives ISO-8601 with a zone offset such as +08:00, and it applies only to
		// Date values that Gson serializes itself.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		this.gson = gsonBuilder.create();
	}

	/**
	 * Get deployment update info by type
	 * 
	 * Request JSON
	 * <ul>
	 * <li>type: The update type</li>
	 * </ul>
	 * <p>
	 * Response:
	 * <ul>
	 * 	<li>dusid: Deployment update serial id</li>
	 * 	<li>dcverinfo: Deployment update version info</li>
	 * 	<li>dudlurl:  Deployment update package url</li>
	 * 	<li>tsBegin : The timestamp of deployment begin</li>
	 * 	<li>tsEnd : The timestamp of deployment finished</li>
	 * 	<li>updstatus : 0-idle 1-fail 2-sucess</li>
	 * </ul>
	 */
	private void get_1_getstatus(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		// A missing or empty value gets 400 and an early return. The same guard opens most
		// handlers below.
		String type = body.getReqBodyValue("type");
		if (type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}

		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		// A null result is treated as a lookup failure and gets 500. An empty list is not null, so
		// it goes on and yields an empty JSON array with status 200.
		List<DeviceUpgradeStatus> lists = upbean.getStatusByType(type);
		if(lists == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Deploy is not found")).flush();
			return;
		}
		
		// Mark deployments that stayed idle longer than the timeout as failed
		Date dt = new Date();
		// The time is read once, so every record in this response is judged against the same
		// instant.
		Long timeStamp = dt.getTime();
		for(DeviceUpgradeStatus upgrade : lists){
			// A tsBegin of 0 skips the record, so records that never started never time out. Only
			// idle records qualify, so failed and successful ones stay unchanged.
			if(upgrade.getUpdstatus() == UPDATE_STATUS_IDLE && upgrade.getTsBegin() != 0 && (timeStamp - upgrade.getTsBegin()) > DEPLOY_TIMEOUT){
				upgrade.setErrorCode(OtaCode.ERROR_DISCARD);
				upgrade.setUpdstatus(UPDATE_STATUS_FAIL);
				// Each record is saved before serialization, so the response already shows the
				// failed status and the stored row matches what the client sees.
				upbean.updateStatus(upgrade);
			}
		}
		
		// Converting to an array gives the same JSON array shape as serializing the list directly,
		// as the other handlers do.
		String json = gson.toJson(lists.toArray(new DeviceUpgradeStatus[0]));
		// Each path of a handler uses either the writer or the output stream, never both; the
		// servlet API throws IllegalStateException if one response uses both.
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}

	/**
	 * Get deployment update info by device id
	 * 
	 * Request JSON
	 * <ul>
	 * <li>endpoint: Device id</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>dusid: Deployment update serial id</li>
	 * 	<li>dcverinfo: Deployment update version info</li>
	 * 	<li>dudlurl:  Deployment update package url</li>
	 * 	<li>tsBegin : The timestamp of deployment begin</li>
	 * 	<li>tsEnd : The timestamp of deployment finished</li>
	 * 	<li>updstatus : 0-idle 1-fail 2-success</li>
	 * </ul>
	 */
	private void get_1_getstatusbydevid(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String devID = body.getReqBodyValue("endpoint");
		if (devID == null || devID.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		// Returns every record of the device with no paging. The timeout step below therefore
		// checks and may update all of them.
		List<DeviceUpgradeStatus> deviceUpgradeStatuses = upbean.getStatusByDevid(devID);
		if(deviceUpgradeStatuses == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
			return;
		}
		
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(DeviceUpgradeStatus status : deviceUpgradeStatuses){
			if(status.getUpdstatus() == UPDATE_STATUS_IDLE && status.getTsBegin() != 0 && (timeStamp - status.getTsBegin()) > DEPLOY_TIMEOUT){
				status.setErrorCode(OtaCode.ERROR_DISCARD);
				status.setUpdstatus(UPDATE_STATUS_FAIL);
				upbean.updateStatus(status);
			}
		}

		// The mutated list is serialized, so records just timed out appear with updstatus 1 and
		// the discard error code.
		String json = gson.toJson(deviceUpgradeStatuses);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * Get deployment update info by device id, paged
	 * 
	 * Request JSON
	 * <ul>
	 * <li>endpoint: Device id</li>
	 * <li>currentpage: Current page number</li>
	 * <li>limit: Current page item limit</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>count: Total number of records for the device</li>
	 * 	<li>data: The records of the page</li>
	 * </ul>
	 */
	private void get_1_getstatusbydevidandpage(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String devID = body.getReqBodyValue("endpoint");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		
		if (devID == null || devID.equals("") ||
				currentpage == null || currentpage.equals("") ||
				limit == null || limit.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		// Integer.valueOf throws NumberFormatException for a non-numeric page or limit. Nothing
		// here catches it, so it leaves doGet. The bean decides how the page number is counted.
		List<DeviceUpgradeStatus> deviceUpgradeStatuses = upbean.getStatusByDevidAndPage(devID, Integer.valueOf(currentpage), Integer.valueOf(limit));
		if(deviceUpgradeStatuses == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
			return;
		}
		
		
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(DeviceUpgradeStatus status : deviceUpgradeStatuses){
			if(status.getUpdstatus() == UPDATE_STATUS_IDLE && status.getTsBegin() != 0 && (timeStamp - status.getTsBegin()) > DEPLOY_TIMEOUT){
				status.setErrorCode(OtaCode.ERROR_DISCARD);
				status.setUpdstatus(UPDATE_STATUS_FAIL);
				upbean.updateStatus(status);
			}
		}

		// The page is serialized first and the count is queried afterwards, so the count reflects
		// the timeout updates just saved.
		String json = gson.toJson(deviceUpgradeStatuses);
		// The count comes from its own query over all of the device's records, not just this page,
		// so a client can use it to work out the page total.
		long count = upbean.getStatusCountByDevid(devID);
		
		JSONObject result = new JSONObject();
		result.put("count", count);
		// data holds the Gson output as a string, placed inside the json-lib object next to count.
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * Get deployment update info by device id and status, paged
	 * 
	 * Request JSON
	 * <ul>
	 * <li>endpoint: Device id</li>
	 * <li>currentpage: Current page number</li>
	 * <li>limit: Current page item limit</li>
	 * <li>status： JSON list of statuses (0-idle 1-fail 2-sucess)</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>count: Total number of matching records</li>
	 * 	<li>data: The records of the page</li>
	 * </ul>
	 */
	private void get_1_getstatusbydevidandpageandstatus(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String devID = body.getReqBodyValue("endpoint");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String status = body.getReqBodyValue("status");
		
		if (devID == null || devID.equals("") ||
				currentpage == null || currentpage.equals("") ||
				limit == null || limit.equals("") ||
				status == null || status.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		// status must be a JSON array of integers, for example "[0,1]". Malformed JSON throws
		// JsonSyntaxException, which is not caught here.
		List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>() {}.getType());
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		// The same status list filters both this page query and the count query below, so count
		// and data describe the same set.
		List<DeviceUpgradeStatus> deviceUpgradeStatuses = upbean.getStatusByDevidAndPage(devID, Integer.valueOf(currentpage), Integer.valueOf(limit), statusList);
		if(deviceUpgradeStatuses == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
			return;
		}
		
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		// The filter was applied before this step. With a filter of [0], an idle record that times
		// out here is returned with status 1. The count below, taken after the update, no longer
		// includes it.
		for(DeviceUpgradeStatus upstatus : deviceUpgradeStatuses){
			if(upstatus.getUpdstatus() == UPDATE_STATUS_IDLE && upstatus.getTsBegin() != 0 && (timeStamp - upstatus.getTsBegin()) > DEPLOY_TIMEOUT){
				upstatus.setErrorCode(OtaCode.ERROR_DISCARD);
				upstatus.setUpdstatus(UPDATE_STATUS_FAIL);
				upbean.updateStatus(upstatus);
			}
		}

		String json = gson.toJson(deviceUpgradeStatuses);
		long count = upbean.getStatusCountByDevidAndStatus(devID, statusList);
		
		JSONObject result = new JSONObject();
		result.put("count", count);
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(200);
	}

	/**
	 * Get deployment update info by groupname
	 * 
	 * Request JSON
	 * <ul>
	 * <li>groupname: deployment group name</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>dusid: Deployment update serial id</li>
	 * 	<li>dcverinfo: Deployment update version info</li>
	 * 	<li>dudlurl:  Deployment update package url</li>
	 * 	<li>tsBegin : The timestamp of deployment begin</li>
	 * 	<li>tsEnd : The timestamp of deployment finished</li>
	 * 	<li>updstatus : 0-idle 1-fail 2-success</li>
	 * </ul>
	 */
	private void get_1_getstatusbygroupname(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		if (groupname == null || groupname.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		// Returns every record of the group in one unpaged list.
		List<DeviceUpgradeStatus> deviceUpgradeStatuses = upbean.getStatusInGroup(groupname);
		if(deviceUpgradeStatuses == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
			return;
		}
		
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(DeviceUpgradeStatus upstatus : deviceUpgradeStatuses){
			if(upstatus.getUpdstatus() == UPDATE_STATUS_IDLE && upstatus.getTsBegin() != 0 && (timeStamp - upstatus.getTsBegin()) > DEPLOY_TIMEOUT){
				upstatus.setErrorCode(OtaCode.ERROR_DISCARD);
				upstatus.setUpdstatus(UPDATE_STATUS_FAIL);
				upbean.updateStatus(upstatus);
			}
		}

		// The response is the bare JSON array, not wrapped with a count.
		String json = gson.toJson(deviceUpgradeStatuses);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * Get deployment update info by groupname, paged
	 * 
	 * Request JSON
	 * <ul>
	 * <li>groupname: deployment group name</li>
	 * <li>currentpage: Current page number</li>
	 * <li>limit: Current page item limit</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>count: Total number of records in the group</li>
	 * 	<li>data: The records of the page</li>
	 * </ul>
	 */
	private void get_1_getstatusbypageingroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		
		if (groupname == null || groupname.equals("") ||
				currentpage == null || currentpage.equals("") ||
				limit == null || limit.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		// The same paging rules as the device query apply: both values must parse as integers, and
		// the bean counts the pages.
		List<DeviceUpgradeStatus> deviceUpgradeStatuses = upbean.getStatusInGroupByPage(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit));
		if(deviceUpgradeStatuses == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
			return;
		}
		
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(DeviceUpgradeStatus upstatus : deviceUpgradeStatuses){
			if(upstatus.getUpdstatus() == UPDATE_STATUS_IDLE && upstatus.getTsBegin() != 0 && (timeStamp - upstatus.getTsBegin()) > DEPLOY_TIMEOUT){
				upstatus.setErrorCode(OtaCode.ERROR_DISCARD);
				upstatus.setUpdstatus(UPDATE_STATUS_FAIL);
				upbean.updateStatus(upstatus);
			}
		}

		String json = gson.toJson(deviceUpgradeStatuses);
		// This counts every record in the group, so it can be larger than the number of records on
		// this page.
		long count = upbean.getStatusCountInGroup(groupname);
		
		JSONObject result = new JSONObject();
		result.put("count", count);
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * Get deployment update info by groupname and status, paged
	 * 
	 * Request JSON
	 * <ul>
	 * <li>groupname: deployment group name</li>
	 * <li>currentpage: Current page number</li>
	 * <li>limit: Current page item limit</li>
	 * <li>status： JSON list of statuses (0-idle 1-fail 2-sucess)</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>count: Total number of matching records in the group</li>
	 * 	<li>data: The records of the page</li>
	 * </ul>
	 */
	private void get_1_getstatusbypageandstatusingroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		String status = body.getReqBodyValue("status");
		
		if (groupname == null || groupname.equals("") ||
				currentpage == null || currentpage.equals("") ||
				limit == null || limit.equals("") ||
				status == null || status.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		// It must parse as a JSON integer array, as in the device variant. The list feeds both the
		// page query and the count query.
		List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>() {}.getType());
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		List<DeviceUpgradeStatus> deviceUpgradeStatuses = upbean.getStatusInGroupByPage(groupname, Integer.valueOf(currentpage), Integer.valueOf(limit), statusList);
		if(deviceUpgradeStatuses == null){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Install status is empty")).flush();
			return;
		}
		
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(DeviceUpgradeStatus upstatus : deviceUpgradeStatuses){
			if(upstatus.getUpdstatus() == UPDATE_STATUS_IDLE && upstatus.getTsBegin() != 0 && (timeStamp - upstatus.getTsBegin()) > DEPLOY_TIMEOUT){
				upstatus.setErrorCode(OtaCode.ERROR_DISCARD);
				upstatus.setUpdstatus(UPDATE_STATUS_FAIL);
				upbean.updateStatus(upstatus);
			}
		}

		String json = gson.toJson(deviceUpgradeStatuses);
		// The count is taken after the timeout updates, so records just moved from idle to failed
		// are counted under their new status.
		long count = upbean.getStatusCountByStatusInGroup(groupname, statusList);
		
		JSONObject result = new JSONObject();
		result.put("count", count);
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * Get deployment overview by dpname
	 * 
	 * Request JSON
	 * <ul>
	 * <li>dpname: Deployment name</li>
	 * </ul>
	 * 
	 * Response:
	 * <ul>
	 * 	<li>total: Number of records of the deployment</li>
	 * 	<li>deploying: Number of idle records</li>
	 * 	<li>fail: Number of failed records</li>
	 * 	<li>success: Number of successful records</li>
	 * </ul>
	 */
	private void get_2_getoverviewofdpname(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String deployname = body.getReqBodyValue("dpname");
		if (deployname == null || deployname.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		
		// The four counts below are separate queries, and none of them runs the timeout step. Idle
		// records past DEPLOY_TIMEOUT therefore still count as deploying here until a record query
		// marks them failed.
		JSONObject overviewData = new JSONObject();
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		long total = upbean.getStatusCountByDeployName(deployname);
		long deploying = upbean.getStatusCountByDeployName(deployname, UPDATE_STATUS_IDLE);
		long success = upbean.getStatusCountByDeployName(deployname, UPDATE_STATUS_SUCCESS);
		long fail = upbean.getStatusCountByDeployName(deployname, UPDATE_STATUS_FAIL);
		// A total of zero or less is treated as an unknown deployment name and gets 500. A
		// negative per-status count is rejected the same way. The three state counts are not
		// checked against total, so they need not add up to it.
		if(total <= 0 || deploying < 0 || success < 0 || fail < 0){
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Deploy name is not found")).flush();
			return;
		}
		
		overviewData.put("total", total);
		overviewData.put("deploying", deploying);
		overviewData.put("fail", fail);
		overviewData.put("success", success);
		resp.setContentType("application/json");
		resp.getOutputStream().write(overviewData.toString().getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	
	/**
	 * For UI get package's information
	 * <p>
	 * Request parameters
	 * <ul>
	 * <li>type: The update type(only the bsp type is supported)</li>
	 * <li>boardname: The board name</li>
	 * <li>bsprooturl: The bsp root url</li>
	 * </ul>
	 * <p>
	 * Response
	 * <ul>
	 * <li>status: The response code</li>
	 * <li>content: The parsed images.xml of the board</li>
	 * </ul>
	 * 
	 */
	private void get_1_getpacks(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String type = body.getReqBodyValue("type");
		String boardname = body.getReqBodyValue("boardname");
		String bspRootUrl = body.getReqBodyValue("bsprooturl");
		
		if (type == null || type.equals("") ||
		    boardname == null || boardname.equals("") ||
		    bspRootUrl == null || bspRootUrl.equals("")) {
			resp.setStatus(400);
            resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
            return;
		}
		    
		// Checked after the presence test, so an empty type gets "Parameter error" and any other
		// non-empty type gets "This type is not support".
		if (!type.equals(BSP_DEPLOY_NAME)){
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("This type is not support")).flush();
			return;
		}
	
		// Builds root + "/" + lowercased board + "/images.xml". A root of R and a board of AB12
		// give R/ab12/images.xml. The root is used as given, so a trailing slash yields a double
		// slash.
		StringBuilder sb = new StringBuilder();
		sb.append(bspRootUrl);
		sb.append("/");
		sb.append(boardname.toLowerCase());
		sb.append("/");
		sb.append("images.xml");
		String configUrl = sb.toString();
		JSONObject configJson = new JSONObject();
		// A null result is taken as a failed fetch or parse. Either way the body keeps the same
		// two keys, status and content, and only their values and the HTTP code change.
		JSONObject xmlData = ParseOtaxml.parseUrl(configUrl);
		
		resp.setContentType("application/json");
		if(xmlData != null){
			configJson.put("status", ResponseCode.CONTENT.toString());
			configJson.put("content", xmlData); 
			resp.setStatus(200);
		}else{
			configJson.put("status", ResponseCode.NOT_FOUND.toString());
			configJson.put("content", "read xml error");
			resp.setStatus(500);
		}
		PrintWriter toClient = resp.getWriter();
		// Written with println and no explicit flush; the container commits the writer's buffer
		// when the response completes.
		toClient.println(configJson);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The body parser is created before the path check, even for requests that are rejected
		// below.
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		// commons-lang split returns null for a null path info and drops empty tokens, so
		// "/status", "/status/" and "//status" all give the single segment "status".
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		int length = (path == null || path.length == 0) ? 0 : path.length;
		// Rejects a missing path or one made only of slashes. Two or more segments reach the
		// default branch below.
		if (length < 1) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Invalid path")).flush();
			return;
		}
		
		String func = null;
		switch (length) {
		case 1:
			func = path[0];
			// A name that matches none of these branches writes nothing, so the container sends
			// its default empty response.
			if (func.equals("status")) {
				get_1_getstatus(req, resp, parseRequestBody);
			}else if(func.equals("bydevid")){
				get_1_getstatusbydevid(req, resp, parseRequestBody);
			}else if(func.equals("bydevidandpage")){
				get_1_getstatusbydevidandpage(req, resp, parseRequestBody);
			}else if(func.equals("bydevidandpageandstatus")){
				get_1_getstatusbydevidandpageandstatus(req, resp, parseRequestBody);
			}else if(func.equals("bygroupname")){
				get_1_getstatusbygroupname(req, resp, parseRequestBody);
			}else if(func.equals("bypageingroup")){
				get_1_getstatusbypageingroup(req, resp, parseRequestBody);
			}else if(func.equals("bypageandstatusingroup")){
				get_1_getstatusbypageandstatusingroup(req, resp, parseRequestBody);
			}else if (func.equals("package")) {
				get_1_getpacks(req, resp, parseRequestBody);
			}else if (func.equals("overview")) {
				get_2_getoverviewofdpname(req, resp, parseRequestBody);
			}
			break;
		default:
			// sendError, unlike the handlers' error bodies, lets the container format the 400
			// page.
			resp.sendError(400, "Invalid path");
			break;
		}
	}
	
	/**
	 * Batch delete deployment update records by update serial id
	 * 
	 * Request JSON
	 * <ul>
	 * <li>dusids : delete bsp update record by dusid(list)</li>
	 * </ul>
	 * <p>
	 * Response: status(CHANGED)
	 */
	private void post_1_batchdelete(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		// A missing list gets 500 here, while the other handlers answer missing parameters with
		// 400.
		String dusids = body.getReqBodyValue("dusids");
		if (dusids == null || dusids.equals("")) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("dusids is null")).flush();
			return;
		}

		try {
			boolean isDelete = false;
			// dusids must be a JSON array of strings. A body of null yields a null list, and the
			// loop then throws NullPointerException, which the generic catch turns into 400.
			List<String> dusidlist = gson.fromJson(dusids, new TypeToken<List<String>>() {}.getType());
			// Deletion stops at the first id the bean fails to delete. Ids deleted before it stay
			// deleted, because no step undoes them.
			for (String dusidString : dusidlist) {
				IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
				// A non-numeric id throws NumberFormatException. The generic catch below turns it
				// into 400 "Server error", again leaving earlier deletions in place.
				long dusid = Long.valueOf(dusidString);
				isDelete = upbean.deleteStatusByDusid(dusid);
				if (!isDelete) {
					break;
				}
			}

			JSONObject repResult = new JSONObject();
			// isDelete starts false, so an empty list is reported as a failed delete with 400.
			if (isDelete == true) {
				repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED);
				resp.setStatus(200);
				resp.getWriter().println(repResult);
			} else {
				resp.setStatus(400);
				resp.getWriter().format(ResponseError.genResponseError("Delete system update history error")).flush();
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
	 * Delete deployment update records of a device
	 * 
	 * Request JSON
	 * <ul>
	 * <li>endpoint : delete bsp update record by device id</li>
	 * </ul>
	 * <p>
	 * Response: status(CHANGED)
	 */
	private void post_1_deleteStatusByDevId(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String devid = body.getReqBodyValue("endpoint");
		if (devid == null || devid.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}

		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		JSONObject repResult = new JSONObject();
		// The comparison below unboxes this Boolean, so the bean must return non-null or the
		// handler throws NullPointerException.
		Boolean isDelete = upbean.deleteStatusByDevId(devid);
		if (isDelete == true) {
			repResult.put("status", ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete bsp status history by deviceId fail")).flush();
		}
	}
	
	/**
	 * Delete deployment update records of the devices in a group
	 * 
	 * Request JSON
	 * <ul>
	 * <li>groupname : delete bsp update record by groupname</li>
	 * </ul>
	 * <p>
	 * Response: status(CHANGED)
	 */
	private void post_1_deleteStatusByGroup(HttpServletRequest req, HttpServletResponse resp, ParseRequestBody body) throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		if (groupname == null || groupname.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}

		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		// A null list is read as an unknown group. An empty group still goes on, and an empty id
		// list is passed to the bulk delete.
		List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
		if (clientDevices == null) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
			return;
		}
		
		// Only device endpoints are collected. Records are then deleted by device id in one bulk
		// call, not group by group.
		List<String> devIdArray = new ArrayList<String>();
		for(ClientDevice clientDevice : clientDevices){
			devIdArray.add(clientDevice.getEndpoint());
		}
		
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		JSONObject repResult = new JSONObject();
		// What the bean returns for an empty id list decides whether an empty group reports
		// success.
		Boolean isDelete = upbean.deleteStatusByDevIdArray(devIdArray);
		if (isDelete == true) {
			repResult.put("status", ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete bsp status history by group fail")).flush();
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		// There is no length guard as in doGet. A missing path gives length 0 and falls to the
		// default 400, while path[0] is read only when exactly one segment exists.
		int length = (path == null) ? 0 : path.length;
		String func = null;
		switch (length) {
		case 1:
			func = path[0];
			// Names are case-sensitive, and an unrecognized single segment writes nothing.
			if (func.equals("batchdelete")) {
				post_1_batchdelete(req, resp, parseRequestBody);
			}else if(func.equals("deleteByDevId")){
				post_1_deleteStatusByDevId(req, resp, parseRequestBody);
			}else if(func.equals("deleteByGroup")){
				post_1_deleteStatusByGroup(req, resp, parseRequestBody);
			}
			break;
		default:
			resp.sendError(400, "Invalid path");
			break;
		}
	}
	
    /**
	 * Delete all deployment update record
	 * <p>
	 * Response: status(CHANGED)
	 */
	private void delete_0_allupgradest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		JSONObject repResult = new JSONObject();
		// Removes every record with no filter and no parameters; it is reached by a DELETE with an
		// empty path.
		Boolean isDelete = upbean.deleteStatusAll();
		if (isDelete == true) {
			repResult.put("status", ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete bsp status history fail")).flush();
		}
	}

	/**
	 * Delete one record by update serial id
	 * 
	 * Response: status(CHANGED)
	 */
	private void delete_1_byid(HttpServletRequest req, HttpServletResponse resp, long dusid) throws ServletException, IOException {
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		JSONObject repResult = new JSONObject();
		Boolean isDelete = upbean.deleteStatusByDusid(dusid);
		if (isDelete == true) {
			repResult.put("status", ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete system update history fail")).flush();
		}
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The same split rules apply as in doGet, so a DELETE to the bare servlet path or to "/"
		// gets length 0.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		int length = (path == null) ? 0 : path.length;

		String func = null;
		switch (length) {
		// With no segment, the request deletes every record in the store.
		case 0:
			delete_0_allupgradest(req, resp);
			break;
		case 1:
			// The segment must parse as a long. Otherwise NumberFormatException leaves doDelete
			// without any error body written here.
			Long dusid = Long.valueOf(path[0]);
			delete_1_byid(req, resp, dusid);
			break;
		default:
			resp.sendError(400, "Invalid path");
			break;
		}
	}
}
