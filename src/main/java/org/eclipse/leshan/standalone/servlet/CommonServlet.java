package org.eclipse.leshan.standalone.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Common base of the API servlets.
 */
public class CommonServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
}
