/*
 * Exposes two license endpoints. POST verifyauthcode runs VerifyWpLicense.verify and answers
 * CHANGED or a 500 error, and GET licinfo returns the agent limit from ClientRegistryAdvImpl
 * inside a CONTENT status object. Both route on one path segment after the servlet mapping. Zero
 * or several segments get 400, while an unknown single segment writes no body.
 */
package org.eclipse.leshan.standalone.servlet;

import com.ibm.mqttv3.binding.ResponseError;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.fenveren.standalone.utils.ParseRequestBody;
import org.eclipse.fenveren.standalone.utils.VerifyWpLicense;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServlet extends HttpServlet {

	private String licenseDir=System.getProperty("user.dir") + "/license";
	private static final Logger LOG = LoggerFactory.getLogger(LicenseServlet.class);
	private final String BASEURL = "https://portal.example";
	private final String LOCALE = "en-us";
	
	/**
	 * verify takes no arguments, so the result depends only on what VerifyWpLicense reads itself,
	 * never on the request body.
	 */
	private void post_1_verifyAuthcode(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody body) throws ServletException, IOException {
		
		VerifyWpLicense verifyWpLicense=new VerifyWpLicense();
		Boolean ret=verifyWpLicense.verify();
		if(ret){
			JSONObject repResult=new JSONObject();
			repResult.put("status", ResponseCode.CHANGED);
			resp.setStatus(200);
			resp.getWriter().println(repResult);
		} else {
			resp.setStatus(500);
			resp.getWriter().format(ResponseError
					.genResponseError("Verify authcode fail")).flush();	
		}
		return;
	}

	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		String[] path = StringUtils.split(req.getPathInfo(), '/');
		int len = path == null ? 0 : path.length;
		String func = null;
		switch(len){
			case 1:
				func = path[0];
				if (func.equals("verifyauthcode")){
					post_1_verifyAuthcode(req,resp,parseRequestBody);
				}
				break;
			default:
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
				break;
		}	
	}
		
	/**
	 * Answers 200 with status CONTENT and info holding maxAgent. For a registry limit of 100, info
	 * is {maxAgent: 100}.
	 */
	private void get_1_hardwareinfo(HttpServletRequest req, HttpServletResponse resp,ParseRequestBody parseRequestBody) throws ServletException, IOException {
		
		JSONObject repResult = new JSONObject();
		int maxAgent=ClientRegistryAdvImpl.getMaxAgent();
		VerifyWpLicense verifyWpLicense=new VerifyWpLicense();
		Boolean ret=verifyWpLicense.verify();
		if(ret)
			maxAgent = ClientRegistryAdvImpl.getMaxAgent();
					
		JSONObject userPermissionJson = new JSONObject();
		userPermissionJson.put("maxAgent", maxAgent);
		repResult.put("status", ResponseCode.CONTENT);
		repResult.put("info", userPermissionJson);
		resp.setStatus(200);
		resp.getWriter().println(repResult);

	}
	
	/**
	 * A GET whose single segment is anything other than licinfo falls through the switch without
	 * writing a response.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String[] path = StringUtils.split(req.getPathInfo(), '/');

		ParseRequestBody parseRequestBody = new ParseRequestBody(req);
		int length = path == null ? 0 : path.length;
		switch (length) {		
		case 1:
			if ( path[0].equals("licinfo")) {
				get_1_hardwareinfo(req,resp,parseRequestBody);
			}
			break;
		default:
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
			break;
		}
	}
	
	
}
