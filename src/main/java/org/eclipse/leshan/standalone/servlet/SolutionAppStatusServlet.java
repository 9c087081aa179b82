/*
 * Serves HTTP endpoints for reading and deleting solution app status records, all reached through
 * the first one or two segments of the request path. GET handlers load records through
 * SolutionAppStatusBean. Before serializing, they sweep the records: any still installing whose
 * begin timestamp is older than INSTALL_TIMEOUT is rewritten as failed and saved back. Group-based
 * handlers first turn a group name into device endpoints through ClientDeviceBean. Each handler
 * creates its own bean and writes its own response. The only state shared between requests is the
 * Gson instance built once in the constructor.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.intf.ISolutionAppStatusBean;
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
import org.eclipse.fenveren.standalone.servlet.json.SolutionAppStatusSerializer;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolutionAppStatusServlet extends CommonServlet {

	private static final Logger LOG = LoggerFactory.getLogger(SolutionAppStatusServlet.class);
	/**
	 * Install timeout in milliseconds: 3 * 60 * 1000 = 180000, three minutes. A record begun at
	 * 1,000,000 ms is expired at 1,200,000 ms (difference 200000), but not at exactly 1,180,000,
	 * because the comparison is strict.
	 */
	public static final int INSTALL_TIMEOUT = 3 * 60 *1000;
	/**
	 * Status codes stored in records and passed to the count queries. Installing (0) is the only
	 * value the timeout sweeps rewrite, and they rewrite it to fail (1).
	 */
	final int UPDATE_STATUS_INSTALL = 0;
	final int UPDATE_STATUS_FAIL = 1;
	final int UPDATE_STATUS_SUCCESS = 2;
	/**
	 * Shared by every request thread. Gson instances carry no per-call state, so one instance
	 * built in the constructor serves all handlers.
	 */
	private final Gson gson;
	public SolutionAppStatusServlet() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// A hierarchy adapter also covers subclasses of SolutionAppStatus. Arrays and lists of
		// records go through this serializer for each element.
		gsonBuilder.registerTypeHierarchyAdapter(SolutionAppStatus.class, new SolutionAppStatusSerializer());
		// ISO-8601 style pattern with a numeric zone offset such as +08:00, used for Date fields
		// that Gson serializes itself.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		gson = gsonBuilder.create();
	}
/**
 * get all solution app statuses
 */
	private void get_1_allSolutionAppStatus(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A fresh bean per request; nothing from it is kept on the servlet.
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		SolutionAppStatus[] solutionAppStatuses = solutionAppStatusBean.getStatus();
		// A null result gives 500. An empty array is not null, so it passes and the response body
		// is "[]".
		if (solutionAppStatuses == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Solution app status is empty"))
					.flush();
			return;
		}
		// One timestamp is taken before the loop, so every record is compared against the same
		// instant.
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for (int i = 0; i < solutionAppStatuses.length; i++) {
			if (solutionAppStatuses[i].getStatus() == UPDATE_STATUS_INSTALL) {
				if (solutionAppStatuses[i].getTsBegin() != null
						&& (timeStamp - solutionAppStatuses[i].getTsBegin()) > INSTALL_TIMEOUT) {
					// time out
					solutionAppStatuses[i].setStatus(UPDATE_STATUS_FAIL);
					solutionAppStatuses[i].setErrorCode(OtaCode.ERROR_DISCARD);
					// Persisting the change makes later reads see failed as well. The in-memory
					// object is also changed, so this response already reports the failure.
					solutionAppStatusBean.updateStatus(solutionAppStatuses[i]);
				}
			}
		}
		// Serialization happens after the sweep so the JSON shows the rewritten statuses. Records
		// with a null begin timestamp stay installing no matter how old.
		String json = gson.toJson(solutionAppStatuses);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	private void get_1_solutionAppStatusByAgentId(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body)
			throws ServletException, IOException{
		// Parameters come from the parsed request body, even though this is a GET.
		String devID = body.getReqBodyValue("endpoint");
		String type = body.getReqBodyValue("type");
		// A missing or empty endpoint or type is rejected with 400 before any database access.
		if(type == null || type.equals("") || devID == null || devID.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		// Records for one device endpoint, filtered by package type.
		List<SolutionAppStatus> solutionAppStatuses = solutionAppStatusBean.getStatusByDevid(devID, type);
		if (solutionAppStatuses == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Solution app status is empty"))
					.flush();
			return;
		}
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		// The same timeout sweep as the all-status handler, run over a list instead of an array.
		for (SolutionAppStatus status : solutionAppStatuses) {
			if (status.getStatus() == UPDATE_STATUS_INSTALL) {
				if (status.getTsBegin() != null
						&& (timeStamp - status.getTsBegin()) > INSTALL_TIMEOUT) {
					// time out
					status.setStatus(UPDATE_STATUS_FAIL);
					status.setErrorCode(OtaCode.ERROR_DISCARD);
					solutionAppStatusBean.updateStatus(status);
				}
			}
		}
		String json = gson.toJson(solutionAppStatuses);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * get all solution app status history by status type in a group
	 */
	private void get_1_solutionAppStatusByGroupname(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body)
			throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		if(type == null || type.equals("") || groupname == null || groupname.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		// A null device list is treated as an unknown group and answered with 400.
		List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
		if(clientDevices == null) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
			return;
		}
		// Endpoints are collected in the order the bean returned the devices. An empty group
		// yields an empty list, which is still passed to the status query.
		List<String> devIdArray = new ArrayList<String>();
		for(ClientDevice clientDevice:clientDevices){
			devIdArray.add(clientDevice.getEndpoint());
		}
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		// One query covers every endpoint of the group at once, filtered by type.
		List<SolutionAppStatus> solutionAppStatuses = solutionAppStatusBean.getStatusInDevIDArray(devIdArray, type);
		if (solutionAppStatuses == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Solution app status is empty"))
					.flush();
			return;
		}
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for (SolutionAppStatus status : solutionAppStatuses) {
			if (status.getStatus() == UPDATE_STATUS_INSTALL) {
				if (status.getTsBegin() != null
						&& (timeStamp - status.getTsBegin()) > INSTALL_TIMEOUT) {
					// time out
					status.setStatus(UPDATE_STATUS_FAIL);
					status.setErrorCode(OtaCode.ERROR_DISCARD);
					solutionAppStatusBean.updateStatus(status);
				}
			}
		}
		String json = gson.toJson(solutionAppStatuses);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * get all solution app status history by page 、pagesize and type in a group
	 */
	private void get_1_solutionAppStatusByPageInGroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) 
			throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		// Page number and page size arrive as strings. The check below only rejects null or empty
		// values; a non-numeric value makes Integer.valueOf throw NumberFormatException, which is
		// not caught here.
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		if(type == null || type.equals("") || groupname == null || groupname.equals("") 
				||currentpage == null || currentpage.equals("") ||limit == null || limit.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		// The group name is passed straight to the bean, so group membership is resolved there
		// rather than through ClientDeviceBean.
		List<SolutionAppStatus> solutionAppStatuses = solutionAppStatusBean.getStatusByPageInGroup(groupname,Integer.valueOf(currentpage), Integer.valueOf(limit), type);
		if (solutionAppStatuses == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Solution app status is empty"))
					.flush();
			return;
		}
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(SolutionAppStatus solutionAppStatus: solutionAppStatuses) {
			if (solutionAppStatus.getStatus() == UPDATE_STATUS_INSTALL) {
				if (solutionAppStatus.getTsBegin() != null
						&& (timeStamp - solutionAppStatus.getTsBegin()) > INSTALL_TIMEOUT) {
					// time out
					solutionAppStatus.setStatus(UPDATE_STATUS_FAIL);
					solutionAppStatus.setErrorCode(OtaCode.ERROR_DISCARD);
					solutionAppStatusBean.updateStatus(solutionAppStatus);
				}
			}
		}
		String json = gson.toJson(solutionAppStatuses);
		// The total comes from a separate count query, not from the page size, so a client can
		// work out the page count: with limit 10, a count of 45 means five pages.
		long count = solutionAppStatusBean.getStatusCountInGroup(groupname,type);
		// Response shape is {"count": total, "data": serialized page}.
		JSONObject result = new JSONObject();
		result.put("count", count);
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(200);
		
	}

	
	/**
	 * get all solution app status history by page 、pagesize and type and status in a group
	 */
	private void get_1_solutionAppStatusByPageAndStatusInGroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) 
			throws ServletException, IOException {
		String groupname = body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		String currentpage = body.getReqBodyValue("currentpage");
		String limit = body.getReqBodyValue("limit");
		// Expected as a JSON array of integers, for example "[1,2]" to select failed and
		// successful records.
		String status = body.getReqBodyValue("status");
		if(type == null || type.equals("") || groupname == null || groupname.equals("") 
				||currentpage == null || currentpage.equals("") ||limit == null || limit.equals("")
				||status == null || status.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		// Malformed JSON here throws JsonSyntaxException, which this method does not catch.
		List<Integer> statusList = gson.fromJson(status, new TypeToken<List<Integer>>(){}.getType());
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		List<SolutionAppStatus> solutionAppStatuses = solutionAppStatusBean.getStatusByPageInGroup(groupname,Integer.valueOf(currentpage), Integer.valueOf(limit), statusList, type);
		if (solutionAppStatuses == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Solution app status is empty"))
					.flush();
			return;
		}
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for(SolutionAppStatus solutionAppStatus: solutionAppStatuses) {
			if (solutionAppStatus.getStatus() == UPDATE_STATUS_INSTALL) {
				if (solutionAppStatus.getTsBegin() != null
						&& (timeStamp - solutionAppStatus.getTsBegin()) > INSTALL_TIMEOUT) {
					// time out
					solutionAppStatus.setStatus(UPDATE_STATUS_FAIL);
					solutionAppStatus.setErrorCode(OtaCode.ERROR_DISCARD);
					solutionAppStatusBean.updateStatus(solutionAppStatus);
				}
			}
		}
		String json = gson.toJson(solutionAppStatuses);
		// The count uses the same status filter as the page query, so it matches the filtered
		// result set.
		long count = solutionAppStatusBean.getStatusCountByStatusInGroup(groupname,statusList,type);
		JSONObject result = new JSONObject();
		result.put("count", count);
		result.put("data", json);
		resp.setContentType("application/json");
		resp.getOutputStream().write(result.toString().getBytes("UTF-8"));
		resp.setStatus(200);
		
	}

	
	/**
	 * get solution app status history by package type
	 */
	private void get_1_solutionAppStatusByType(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body)
			throws ServletException, IOException {
		String type = body.getReqBodyValue("type");
		if(type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		// The type-filtered overload of getStatus, returning an array like the unfiltered call.
		SolutionAppStatus[] solutionAppStatuses = solutionAppStatusBean.getStatus(type);
		if (solutionAppStatuses == null) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Status of type is not found"))
					.flush();
			return;
		}
		Date dt = new Date();
		Long timeStamp = dt.getTime();
		for (int i = 0; i < solutionAppStatuses.length; i++) {
			if (solutionAppStatuses[i].getStatus() == UPDATE_STATUS_INSTALL) {
				if (solutionAppStatuses[i].getTsBegin() != null
						&& (timeStamp - solutionAppStatuses[i].getTsBegin()) > INSTALL_TIMEOUT) {
					// time out
					solutionAppStatuses[i].setStatus(UPDATE_STATUS_FAIL);
					solutionAppStatuses[i].setErrorCode(OtaCode.ERROR_DISCARD);
					solutionAppStatusBean.updateStatus(solutionAppStatuses[i]);
				}
			}
		}
		String json = gson.toJson(solutionAppStatuses);
		resp.setContentType("application/json");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	/**
	 * get solution app status overview by task name and status type
	 */
	private void get_2_overviewByDpname(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body)
			throws ServletException, IOException {
		String taskname = body.getReqBodyValue("taskname");
		String type = body.getReqBodyValue("type");
		if(taskname == null || taskname.equals("") || type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		JSONObject overviewData = new JSONObject();
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		
		// Three separate count queries, one for each status code.
		long installing = solutionAppStatusBean.getStatusCountByTasknameAndType(taskname,UPDATE_STATUS_INSTALL,type);
		long success = solutionAppStatusBean.getStatusCountByTasknameAndType(taskname,UPDATE_STATUS_SUCCESS,type);
		long fail = solutionAppStatusBean.getStatusCountByTasknameAndType(taskname,UPDATE_STATUS_FAIL,type);

		LOG.info("execing:"+installing+"success:"+success+"fail:"+fail);
		// A negative count from any of the three queries is read as an unknown task name and
		// answered with 500.
		if (installing < 0 || success < 0 || fail < 0) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Taskname is not found"))
					.flush();
			return;
		}
		// The "running" key carries the installing count. This handler runs no timeout sweep, so
		// expired installs still count as running until a list handler rewrites them.
		overviewData.put("running", installing);
		overviewData.put("fail", fail);
		overviewData.put("success", success);
		resp.setContentType("application/json");
		resp.getOutputStream().write(overviewData.toString().getBytes("UTF-8"));
		resp.setStatus(200);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Commons Lang split returns null for a null path and drops empty tokens. "//status/"
		// gives ["status"], and "/" gives an empty array, so both null and "/" reach length 0.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		// The body is parsed before dispatch, even for handlers that do not read it.
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		int length = 0;
		if (path == null) {
			length = 0;
		} else {
			length = path.length;
		}
		// A request to the servlet root, with no segment, is rejected with 400 and an error body.
		if (length < 1) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Invalid path")).flush();
			;
			return;
		}
		String func = null;
		// Only single-segment paths are routed. Two or more segments fall to the default branch.
		switch (length) {
		case 1:
			func = path[0];
			// Each match calls its handler and breaks out of the switch, so at most one handler
			// runs.
			if(func.equals("status")) {
				get_1_allSolutionAppStatus(req,resp);
				break;
			}
			if(func.equals("byType")) {
				get_1_solutionAppStatusByType(req,resp,parseRequestBody);
				break;
			}
			if(func.equals("byAgentId")) {
				get_1_solutionAppStatusByAgentId(req,resp,parseRequestBody);
				break;
			}
			if(func.equals("byGroupname")) {
				get_1_solutionAppStatusByGroupname(req,resp,parseRequestBody);
				break;
			}
			if(func.equals("byPageInGroup")) {
				get_1_solutionAppStatusByPageInGroup(req,resp,parseRequestBody);
				break;
			}
			// The literal is matched exactly and case-sensitively, including its lower-case
			// "group" ending.
			if(func.equals("byPageAndStatusIngroup")) {
				get_1_solutionAppStatusByPageAndStatusInGroup(req,resp,parseRequestBody);
				break;
			}
			if(func.equals("overview")) {
				get_2_overviewByDpname(req,resp,parseRequestBody);
			}
			// A name that matches no branch ends here without writing any status or body.
			break;
		default:
			// can't handle this request
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
			break;
		}

	}

	private void post_1_batchDeleteStatus(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) 
			throws ServletException, IOException {
		// Expected as a JSON array of id strings, for example ["12","15"].
		String sasids = body.getReqBodyValue("sasids");
		if(sasids == null || sasids.equals("")) {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("sasids is null")).flush();
			return;
		}
		try {
			boolean isDelete = false;
			
			// The ids are parsed as strings; each is converted to a long inside the loop.
			List<String> sasidlist = gson.fromJson(sasids, new TypeToken<List<String>>() {
            }.getType());

			for (String sasidString : sasidlist) {
					ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
					// A non-numeric id throws NumberFormatException, which lands in the generic
					// catch and returns 400 "Server error". Ids deleted before that point stay
					// deleted.
					long sasid = Long.valueOf(sasidString);
					// The first failed delete ends the loop with isDelete false, and the request
					// is answered with 400. An empty list leaves it false too.
					isDelete = solutionAppStatusBean.deleteStatusBySasid(sasid);
					if (!isDelete) {
						break;
					}
			}
			JSONObject repResult = new JSONObject();
			if (isDelete) {
				// This handler stores the org.eclipse.leshan ResponseCode.CHANGED object itself.
				// The other delete handlers store the toString() of
				// com.ibm.mqttv3.binding.ResponseCode.CHANGED.
				repResult.put("status", ResponseCode.CHANGED);
				resp.setStatus(200);
				resp.getWriter().println(repResult);
			} else {
				resp.setStatus(400);
				resp.getWriter().format(ResponseError.genResponseError("Delete exec status error")).flush();;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
		}catch(Exception e) {
			
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Server error")).flush();
		}
		
	}
	
	private void post_1_deleteStatusByDevId(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) 
			throws ServletException, IOException {
		String devid =  body.getReqBodyValue("endpoint");
		String type = body.getReqBodyValue("type");
		if(devid == null || devid.equals("") || type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		JSONObject repResult = new JSONObject();
		// The bean reports success as a Boolean, which the if statement below unboxes.
		Boolean isDelete = solutionAppStatusBean.deleteStatusByDevId(devid,type);
		if (isDelete) {
			repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete exec status history by deviceId fail")).flush();
		}
		
	}
	
	private void post_1_deleteStatusByGroup(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) 
			throws ServletException, IOException {
		String groupname =  body.getReqBodyValue("groupname");
		String type = body.getReqBodyValue("type");
		if(groupname == null || groupname.equals("") || type == null || type.equals("")) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Parameter error")).flush();
			return;
		}
		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		// Same group-to-endpoint resolution as the group query. An unknown group gives 400 and
		// nothing is deleted.
		List<ClientDevice> clientDevices = clientDeviceBean.getClientDeviceAllByGroup(groupname);
		if(clientDevices == null) {
			resp.setStatus(400);
			resp.getWriter().format(ResponseError.genResponseError("Groupname error")).flush();
			return;
		}
		List<String> devIdArray = new ArrayList<String>();
		for(ClientDevice clientDevice:clientDevices){
			devIdArray.add(clientDevice.getEndpoint());
		}
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		JSONObject repResult = new JSONObject();
		// Deletes the type-filtered records of every endpoint in the group with one bean call.
		Boolean isDelete = solutionAppStatusBean.deleteStatusByDevIdArray(devIdArray,type);
		if (isDelete) {
			repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("delete all exec status history by group fail")).flush();
		}
		
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Unlike doGet, there is no explicit zero-length check: a null or "/" path reaches the
		// default branch and gets sendError 400.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		int length = 0;
		if (path == null) {
			length = 0;
		} else {
			length = path.length;
		}
		String func = null;
		switch (length) {
		case 1:
			func = path[0];
			// The literal must be matched exactly as spelled here; clients must send
			// "batchdDelete".
			if(func.equals("batchdDelete")) {
				post_1_batchDeleteStatus(req,resp,parseRequestBody);
				break;
			}
			if(func.equals("deleteByDevId")) {
				post_1_deleteStatusByDevId(req,resp,parseRequestBody);
				break;
			}
			if(func.equals("deleteByGroup")) {
				post_1_deleteStatusByGroup(req,resp,parseRequestBody);
				break;
			}
			
			// An unrecognized single segment writes nothing.
			break;

		default:
			// Zero segments, or two or more, are answered through the container's error page.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
			break;
		}
	}
	
	/**
	 * Receives the type from the second path segment instead of the request body.
	 */
	private void delete_2_statusByType(HttpServletRequest req, HttpServletResponse resp,String type) 
			throws ServletException, IOException {
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		JSONObject repResult = new JSONObject();
		// Deletes every record of the given package type in one bean call.
		Boolean isDelete = solutionAppStatusBean.deleteStatusAllByType(type);
		if (isDelete) {
			repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete all exec status history fail")).flush();
		}
		
	}

	/**
	 * Receives the record id already parsed from the single path segment.
	 */
	private void delete_1_statusById(HttpServletRequest req, HttpServletResponse resp,long sasid) 
			throws ServletException, IOException {
		ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
		JSONObject repResult = new JSONObject();
		// Deletes a single record by its id.
		Boolean isDelete = solutionAppStatusBean.deleteStatusBySasid(sasid);
		if (isDelete) {
			repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.CHANGED.toString());
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError.genResponseError("Delete solution app status history fail")).flush();
		}
		
	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// No request body is parsed here; every parameter comes from the path.
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		int length = 0;
		if (path == null) {
			length = 0;
		} else {
			length = path.length;
		}
		String func = null;
		switch (length) {
		case 1:
			// A single segment is taken as a record id, so DELETE /42 removes record 42. A
			// non-numeric segment makes Long.valueOf throw NumberFormatException, which this
			// method does not catch.
			long sasid = Long.valueOf(path[0]);
			delete_1_statusById(req,resp,sasid);
			break;
		// Two segments are read as "byType/<type>". Any other first segment writes nothing.
		case 2:
			func = path[0];
			String type = path[1];
			if(func.equals("byType")) {
				delete_2_statusByType(req,resp,type);
			}
			break;
		default:
			// Zero segments, or three or more, get sendError 400.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
			break;
		}
	}

}
