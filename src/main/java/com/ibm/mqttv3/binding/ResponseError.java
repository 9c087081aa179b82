/*
 * Builds JSON error replies as strings, each with a status field set to the text of
 * ResponseCode.SERVER_ERROR and the caller's message under errmsg.
 */
package com.ibm.mqttv3.binding;

import net.sf.json.JSONObject;

public class ResponseError {
	public static String genResponseError(String errmsg) {
		JSONObject repResult = new JSONObject();
		// The status value is whatever SERVER_ERROR's toString returns.
		repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.SERVER_ERROR.toString());
		repResult.put("errmsg", errmsg);
		
		return repResult.toString();
	}
	
	/**
	 * This has the same shape as above, plus the endpoint under "ep".
	 */
	public static String genCommlogError(String endpoint, String errmsg) {
		JSONObject repResult = new JSONObject();
		repResult.put("ep", endpoint);
		repResult.put("status", com.ibm.mqttv3.binding.ResponseCode.SERVER_ERROR.toString());
		repResult.put("errmsg", errmsg);
		
		return repResult.toString();
	}
}
