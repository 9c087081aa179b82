/*
 * Entry point that reads its settings from environment variables and starts the MQTT-side
 * FenverenServer with its scheduled jobs and the licence timer. It then serves the HTTP API with
 * Jetty. main blocks on join until Jetty stops, while start returns the running server. The MQTT
 * server and its jobs are started before Jetty is created, so the two servlets that receive
 * lwServer get an already started server.
 */
package org.eclipse.fenveren.standalone;

import fenveren.server.mqtt.FenverenServer;

import java.net.InetSocketAddress;

import org.eclipse.fenveren.standalone.servlet.DeployServlet;
import org.eclipse.fenveren.standalone.utils.VerifyEnsaasLicense;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.leshan.standalone.servlet.AppStatusServlet;
import org.eclipse.leshan.standalone.servlet.EventMsgServlet;
import org.eclipse.leshan.standalone.servlet.ExecStatusServlet;
import org.eclipse.leshan.standalone.servlet.FileStatusServlet;
import org.eclipse.leshan.standalone.servlet.GroupServlet;
import org.eclipse.leshan.standalone.servlet.HelloSessionServlet;
import org.eclipse.leshan.standalone.servlet.LicenseServlet;
import org.eclipse.leshan.standalone.servlet.PluginsServlet;
import org.eclipse.leshan.standalone.servlet.ServiceServlet;
import org.eclipse.leshan.standalone.servlet.SolutionAppServlet;
import org.eclipse.leshan.standalone.servlet.SolutionAppStatusServlet;
import org.eclipse.leshan.standalone.servlet.UserServlet;
import org.eclipse.leshan.standalone.servlet.WebsocketServlet;
import org.eclipse.leshan.standalone.servlet.WorkorderItemServlet;
import org.eclipse.leshan.standalone.servlet.WorkorderServlet;
import org.eclipse.leshan.standalone.servlet.WorkorderStatusServlet;

/**
 * Starts the MQTT server, its job queues, the hourly licence check and the HTTP API.
 */
public class FenverenStandalone {

	public static void main(String[] args) throws Exception {
		// Defaults apply when a variable is unset or empty: HTTP on 8080, the broker on localhost
		// at FenverenServer.PORT, endpoint id fenveren and application id apphub. A non-numeric
		// port fails in Integer.parseInt before anything starts.
		start(Integer.parseInt(env("FENVEREN_HTTP_PORT", "8080")), env("FENVEREN_BROKER_HOST", "localhost"),
				Integer.parseInt(env("FENVEREN_BROKER_PORT", String.valueOf(FenverenServer.PORT))), env("FENVEREN_ENDPOINT_ID", "fenveren"),
				env("FENVEREN_APPLICATION_ID", "apphub")).join();
	}

	private static String env(String name, String def) {
		String value = System.getenv(name);
		// An empty value counts as unset, so FENVEREN_HTTP_PORT set to an empty string still gives
		// 8080.
		return value == null || value.isEmpty() ? def : value;
	}

	/** Starts everything; an HTTP port of 0 takes a free one. Returns the started Jetty server. */
	public static Server start(int httpPort, String brokerHost, int brokerPort, String endpointId, String applicationId)
			throws Exception {
		FenverenServer lwServer = new FenverenServer(new InetSocketAddress(brokerHost, brokerPort), endpointId, applicationId);
		lwServer.start();
		// Any exception from these calls leaves start before the Jetty server is created, so no
		// HTTP port is opened.
		lwServer.scheduleDeploy();
		lwServer.schedulePluginsSetup();
		lwServer.scheduleInstallApk();
		lwServer.scheduleWorkorder();
		lwServer.scheduleExec();
		lwServer.scheduleDeployFile();
		lwServer.scheduleSolutionApp();
		VerifyEnsaasLicense.getInstance().timerVerifyLicense();

		Server server = new Server(httpPort);
		// SESSIONS turns on HttpSession support for every servlet in this context.
		ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);
		root.setContextPath("/");
		// Only PluginsServlet and SolutionAppServlet get the MQTT server; the other servlets are
		// built without arguments.
		root.addServlet(new ServletHolder(new PluginsServlet(lwServer)), "/api/plugins/*");
		root.addServlet(new ServletHolder(new SolutionAppServlet(lwServer)), "/api/solutionapp/*");
		root.addServlet(new ServletHolder(new WorkorderServlet()), "/api/workorder/*");
		root.addServlet(new ServletHolder(new WorkorderItemServlet()), "/api/workorderitem/*");
		root.addServlet(new ServletHolder(new WorkorderStatusServlet()), "/api/workorder/status/*");
		root.addServlet(new ServletHolder(new UserServlet()), "/api/users/*");
		root.addServlet(new ServletHolder(new GroupServlet()), "/api/group/*");
		root.addServlet(new ServletHolder(new SolutionAppStatusServlet()), "/api/solutionappstatus/*");
		root.addServlet(new ServletHolder(new AppStatusServlet()), "/api/appstatus/*");
		root.addServlet(new ServletHolder(new ExecStatusServlet()), "/api/execstatus/*");
		root.addServlet(new ServletHolder(new FileStatusServlet()), "/api/filestatus/*");
		root.addServlet(new ServletHolder(new DeployServlet()), "/api/deploy/*");
		root.addServlet(new ServletHolder(new EventMsgServlet()), "/api/eventmsg/*");
		root.addServlet(new ServletHolder(new LicenseServlet()), "/api/license/*");
		root.addServlet(new ServletHolder(new ServiceServlet()), "/api/service/*");
		root.addServlet(new ServletHolder(new HelloSessionServlet()), "/api/hello/*");
		root.addServlet(new ServletHolder(new WebsocketServlet()), "/api/websocket/*");
		server.setHandler(root);
		// The HTTP port is bound here, after the MQTT side is already running.
		server.start();
		return server;
	}
}
