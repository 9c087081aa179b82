package org.eclipse.fenveren.standalone.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request values: a GET reads the query string (its JSON content is the query parameters); other
 * methods read the body as JSON once, except multipart and text/plain bodies, which stay unread.
 */
public class ParseRequestBody {
	private final HttpServletRequest req;
	private String content;
	private JSONObject json;

	public ParseRequestBody(HttpServletRequest req) throws IOException {
		this.req = req;
		String type = req.getContentType() == null ? "" : req.getContentType().toLowerCase();
		if (!"GET".equals(req.getMethod()) && !type.startsWith("multipart/") && !type.startsWith("text/plain")) {
			content = IOUtils.toString(req.getInputStream(), "UTF-8");
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				json = null;
			}
		} else if ("GET".equals(req.getMethod())) {
			JSONObject query = new JSONObject();
			for (String key : req.getParameterMap().keySet())
				query.put(key, req.getParameter(key));
			content = query.toString();
		}
	}

	/** The value of key as text (JSON text for arrays, objects and numbers), or null when absent. */
	public String getReqBodyValue(String key) {
		if (json == null) {
			return req.getParameter(key);
		}
		Object value = json.opt(key);
		return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
	}

	public String getReqJsonContent() {
		return content;
	}
}
