/*
 * On GET, stores a fixed greeting in the HTTP session, reads it back and logs it, then returns an
 * empty text/html 200 response marked no-cache.
 */
package org.eclipse.leshan.standalone.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelloSessionServlet extends HttpServlet {

	private static final Logger LOG = LoggerFactory.getLogger(HelloSessionServlet.class);
	private int count = 0;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {


		response.setContentType("text/html");
		response.setStatus(HttpServletResponse.SC_OK);

		response.addHeader("Cache-Control", "no-cache");
		// getSession() creates a session when the request has none, so the first call from a
		// client starts a new session.
		HttpSession session = request.getSession();
		session.setAttribute("greeting","sample-user");
		String value = (String) session.getAttribute("greeting");
		LOG.info("value: "+ value);
	}
}
