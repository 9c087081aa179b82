/*
 * Reports whether two external services can be reached by probing their TCP ports from this
 * server. GET status loads the admin user and takes the repository host and the VNC host and port
 * from it. It returns a two-entry array: astore server is up only if both ports 30001 and 30002
 * accept connections, and vnc server is up if its port does. POST, PUT and DELETE are accepted and
 * do nothing.
 */
package org.eclipse.leshan.standalone.servlet;

import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceServlet extends CommonServlet {

	private static final Logger LOG = LoggerFactory.getLogger(ServiceServlet.class);

	// Returns true if a TCP connection to host:port succeeds within 5 seconds
	private boolean scanPort(String host, int port) {
		// Any exception, such as a timeout, a refused connection or an unresolved host, yields
		// false. Since at most three probes run, one status request can take up to fifteen
		// seconds.
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.close();
			return true;
		}catch(Exception ex) {
			return false;
		}
	}
	
	private void get_1_servicestatus(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONObject jsonObj = new JSONObject();
		JSONArray statusArray = new JSONArray();
		
		UserBean userBean = new UserBean();
		User user = userBean.getUserByUserName("admin");
		String repoIp = user.getRepoIp();
		String vncIp = user.getVncIp();
		String strVncPort = user.getVncPort();
		// These defaults apply when the user record has no VNC port, and the astore ports are
		// always fixed. A stored port such as 5900 replaces 9191.
		int vncPort = 9191;
		int astorePortalPort = 30001;
		int astoreFilePort = 30002;
		
		if(strVncPort != null && !strVncPort.equals("")) {
			vncPort = Integer.parseInt(strVncPort);
		}
		
		JSONObject astoreObj = new JSONObject();
		boolean bAstore = false;
		// A missing or empty host reports false without probing. Because of &&, the file port is
		// probed only if the portal port answered.
		if(repoIp != null && !repoIp.equals("")) {
			bAstore = (scanPort(repoIp,astorePortalPort) && scanPort(repoIp,astoreFilePort));
		}
		astoreObj.put("name", "astore server");
		astoreObj.put("status", bAstore);
		// The explicit indices keep astore first and vnc second in the array.
		statusArray.add(0, astoreObj);
		
		JSONObject vncObj = new JSONObject();
		boolean bVnc = false;
		if(vncIp != null && !vncIp.equals("")) {
			bVnc = scanPort(vncIp,vncPort);
		}
		vncObj.put("name", "vnc server");
		vncObj.put("status", bVnc);
		statusArray.add(1, vncObj);
			
		// The content array sits under content, next to a CHANGED status, even though this is a
		// read.
		jsonObj.put("status", ResponseCode.CHANGED);
		jsonObj.put("content", statusArray);
		String content = jsonObj.toString();
		resp.setContentType("application/json");
		resp.getOutputStream().write(content.getBytes("UTF-8"));
		resp.setStatus(200);
	}
		
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
	}
		
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		int len = path == null ? 0 : path.length;
		String func = null;
		switch(len){
			case 1:
				func = path[0];
				if (func.equals("status")){
					get_1_servicestatus(req,resp);
				} else {
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
				}
				break;
			default:
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
				break;
		}
	}
	
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
	}
}
