/*
 * Drives a real FenverenServer over an MQTT broker with DeviceStandIn clients and checks the
 * database rows and events that result. One server is started for the whole class under a
 * run-specific name. Each test registers fresh endpoints from name(), and an @After method closes
 * those clients and deregisters every endpoint the test recorded. The tests cover registration and
 * re-registration, the online limit, update and deregister, heartbeats with the maintenance sweep,
 * reports, deployment status messages, and writes sent from the server to a device.
 */
package fenveren.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import org.eclipse.fenveren.standalone.servlet.constant.EventMsgType;
import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.request.ContentFormat;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The MQTT jobs through FenverenServer on mosquitto (127.0.0.1:1885), with the device stand-in. */
public class FenverenServerMqttTest {
	/**
	 * The current time in base 36 gives a short tag, so server names, endpoints and client ids
	 * differ between runs on the same broker.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static final String SRV = "mqtt-test-" + RUN;
	private static final String APP = "mqttapp";
	private static FenverenServer server;
	/**
	 * Static so that the numbers keep rising across test methods, each of which gets a new
	 * instance; name() therefore never repeats within a run.
	 */
	private static int count;
	/**
	 * Holds every endpoint the current test created, whether through device() or directly, so
	 * endDevices can deregister them even after a failed assertion.
	 */
	private final List<String> endpoints = new ArrayList<String>();
	private final List<DeviceStandIn> devices = new ArrayList<DeviceStandIn>();
	private final ClientDeviceBean devBean = new ClientDeviceBean();

	@BeforeClass
	public static void startServer() {
		server = new FenverenServer(SRV, APP);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Closes the clients first and then deregisters each endpoint on the server. This takes
	 * leftovers offline, so later tests such as the online-limit one do not count them.
	 */
	@After
	public void endDevices() throws Exception {
		for (DeviceStandIn d : devices)
			d.close();
		for (String ep : endpoints)
			((ClientRegistryAdvImpl) server.getClientRegistry()).deregisterClientByEp(ep);
	}

	private DeviceStandIn device(String ep) throws Exception {
		// Uses the same broker, server name and app name as startServer, so the client's messages
		// reach this server.
		DeviceStandIn d = new DeviceStandIn("tcp://127.0.0.1:1885", SRV, APP, ep);
		devices.add(d);
		endpoints.add(ep);
		return d;
	}

	private String name() {
		return "mq" + RUN + "n" + (++count);
	}

	/**
	 * Counts rows with this endpoint across the whole table; after a re-registration it must be
	 * exactly one.
	 */
	private long rows(String ep) {
		return java.util.Arrays.stream(devBean.getClientDeviceAll()).filter(d -> d.getEndpoint().equals(ep)).count();
	}

	/**
	 * Reduces each event to its type ordinal, pkgname and funcId joined by colons, for example
	 * 1:hardware:cpu, for compact comparisons.
	 */
	private List<String> events(String ep) {
		return new EventMsgBean().getEvent().stream().filter(e -> ep.equals(e.getDeviceId()))
				.map(e -> e.getType() + ":" + e.getPkgname() + ":" + e.getFuncId()).collect(Collectors.toList());
	}

	@Test
	public void registerPutsDeviceOnlineInDefaultGroupAndReRegisterUpdatesTheRow() throws Exception {
		String ep = name();
		DeviceStandIn d = device(ep);
		// CREATED is followed by more text, so only the prefix is checked.
		assertTrue(d.command("register dn=first&os=linux&bn=rpi").startsWith("CREATED "));
		ClientDevice row = devBean.getClientDeviceByEp(ep);
		assertTrue(row.getIsOnline());
		assertEquals("linux", row.getOs());
		// A device registered without a group is put in the group named default.
		assertEquals("default", devBean.getGroupsByEndpoint(ep).get(0).getName());
		// Exactly one event must exist: the registration, with pkgname connect and funcId
		// register.
		assertEquals("[" + EventMsgType.REGISTRATION.ordinal() + ":connect:register]", events(ep).toString());

		// Re-registering the same endpoint updates the existing row, so the cdid stays the same,
		// the device name changes, and there is still one row.
		assertTrue(d.command("register dn=second").startsWith("CREATED "));
		assertEquals(1, rows(ep));
		assertEquals(row.getCdid(), devBean.getClientDeviceByEp(ep).getCdid());
		assertEquals("second", devBean.getClientDeviceByEp(ep).getDevName());
		assertTrue(d.command("register b=X").startsWith("BAD_REQUEST"));
	}

	@Test
	public void aBurstOfRegistrationsIsAllAnswered() throws Exception {
		MqttClient burst = new MqttClient("tcp://127.0.0.1:1885", "burst" + RUN, new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		// Raises the in-flight limit to 100 so that all 30 QoS 1 publishes can be outstanding at
		// once; Paho's default limit of 10 would make publish throw.
		options.setMaxInflight(100);
		burst.connect(options);
		CountDownLatch answers = new CountDownLatch(30);
		// Subscribes before publishing so no answer is missed; + matches any endpoint and #
		// matches any trailing levels.
		burst.subscribe("LWM/RESP/" + SRV + "/+/" + APP + "/#", 1, (topic, message) -> answers.countDown());
		for (int i = 0; i < 30; i++) {
			String ep = name();
			endpoints.add(ep);
			// Sends raw registration messages, each with its own endpoint and a distinct topic
			// level b0 to b29. The endpoints were recorded just above so endDevices can clean them
			// up.
			burst.publish("LWM/POST/" + ep + "/" + SRV + "/" + APP + "/b" + i + "/rd", ("ep=" + ep).getBytes(), 1, false);
		}
		// All 30 requests must be answered within 30 seconds, in any order.
		assertTrue(answers.await(30, TimeUnit.SECONDS));
		burst.disconnect();
	}

	@Test
	public void registrationPastMaxAgentOnlineIsRefused() throws Exception {
		List<String> fillers = new ArrayList<String>();
		try {
			// Inserts online rows directly until the online count reaches getMaxAgent; for
			// example, 3 online with a limit of 5 adds 2. If the count is already at or above the
			// limit, none are added.
			for (long n = devBean.getOnlineClientDeviceCount(); n < ClientRegistryAdvImpl.getMaxAgent(); n++) {
				ClientDevice filler = new ClientDevice("filler", name());
				filler.setIsOnline(true);
				devBean.insertClientDevice(filler);
				fillers.add(filler.getEndpoint());
			}
			String ep = name();
			assertTrue(device(ep).command("register").startsWith("FORBIDDEN"));
			// A refused registration must leave no row behind.
			assertNull(devBean.getClientDeviceByEp(ep));
		} finally {
			for (String filler : fillers)
				devBean.deleteClientDeviceByEp(filler);
		}
	}

	@Test
	public void updateChangesTheRowAndDeregisterSetsItOffline() throws Exception {
		String ep = name();
		DeviceStandIn d = device(ep);
		// The lifetime starts at 60 s; the update must replace it with 120 without adding a row or
		// changing the group.
		d.command("register lt=60");
		assertEquals("CHANGED", d.command("update lt=120"));
		assertEquals(120, devBean.getClientDeviceByEp(ep).getLifeTimeInSec());
		assertEquals(1, rows(ep));
		assertEquals("default", devBean.getGroupsByEndpoint(ep).get(0).getName());

		assertEquals("DELETED", d.command("deregister"));
		// Deregistering keeps the row but marks it offline, and records a deregistration event.
		assertFalse(devBean.getClientDeviceByEp(ep).getIsOnline());
		assertTrue(events(ep).contains(EventMsgType.DEREGISTRATION.ordinal() + ":connect:deregister"));
	}

	@Test
	public void heartbeatsKeepDeviceOnlineAndMaintainEndsASilentOne() throws Exception {
		String ep = name(), silent = name();
		DeviceStandIn d = device(ep);
		// With a 2 s lifetime, the maintenance sweep, which runs every 2 s, ends a device once
		// more than 2 s pass without a heartbeat, registration or update.
		d.command("register lt=2");
		device(silent).command("register lt=2");
		// Four heartbeats one second apart keep ep's last sign of life under 2 s old. silent sends
		// none after registering, so the sweep ends it.
		for (int i = 0; i < 4; i++) {
			assertEquals("CHANGED", d.command("hb"));
			Thread.sleep(1000);
		}
		assertTrue(devBean.isOnlineClientDeviceByEp(ep));
		// Polls for at most 20 × 500 ms = 10 s for the sweep to end ep once heartbeats stop, and
		// leaves the loop as soon as it does.
		for (int i = 0; i < 20 && devBean.isOnlineClientDeviceByEp(ep); i++)
			Thread.sleep(500);
		assertFalse(devBean.isOnlineClientDeviceByEp(ep));
		// By now silent has been without any sign of life for far longer than its lifetime.
		assertFalse(devBean.isOnlineClientDeviceByEp(silent));
		assertTrue(events(ep).contains(EventMsgType.DEREGISTRATION.ordinal() + ":connect:deregister"));
		// A heartbeat from an ended device brings it back online at once, without a new
		// registration.
		d.command("hb");
		assertTrue(devBean.isOnlineClientDeviceByEp(ep));
	}

	@Test
	public void reportsSetOverviewStatusAndWriteEvents() throws Exception {
		String ep = name();
		DeviceStandIn d = device(ep);
		d.command("register");
		// Overview reports set the software and hardware status columns; with software 0 and
		// hardware 2, the device status read back is 2.
		assertEquals("CHANGED", d.command("report res=software&id=overview&type=0"));
		assertEquals("CHANGED", d.command("report res=hardware&id=overview&type=2"));
		ClientDevice row = devBean.getClientDeviceByEp(ep);
		assertEquals("0 2 2", row.getSoftwarestatus() + " " + row.getHardwarestatus() + " " + row.getDeviceStatus());
		// Non-overview reports write events whose pkgname is the res value and whose funcId is the
		// id value.
		assertEquals("CHANGED", d.command("report res=hardware&id=cpu&val=92&type=1"));
		assertEquals("CHANGED", d.command("report res=peripheral&id=usb&val=1d6b:0002&type=1"));
		assertTrue(events(ep).containsAll(List.of("1:hardware:cpu", "1:peripheral:usb")));
		// This report has no id parameter and is answered BAD_REQUEST.
		assertTrue(d.command("report res=hardware&val=92&type=1").startsWith("BAD_REQUEST"));
	}

	@Test
	public void deployStatusUpdatesUpgradeInstallFileAndWorkorderRows() throws Exception {
		String ep = name();
		DeviceStandIn d = device(ep);
		d.command("register");
		DeviceUpgradeStatusBean upgrades = new DeviceUpgradeStatusBean();
		// Creates one existing row of each kind, which the dpstus messages below must find by
		// endpoint, name, type, and version or target.
		upgrades.insertStatus(new DeviceUpgradeStatus(ep, "bsp1", "sysbsp", "2.0"), System.currentTimeMillis());
		DeviceInstallAppStatusBean installs = new DeviceInstallAppStatusBean();
		installs.insertStatus(new DeviceInstallAppStatus(ep, "inst1", "com.example.app", "1.0"));
		DeviceDeployFileStatus file = new DeviceDeployFileStatus(ep, "a.txt", "file1");
		file.setType("file");
		file.setDevname(ep);
		file.setAddress("http://127.0.0.1/a.txt");
		file.setTarget("/40003/0/27206");
		DeviceDeployFileStatusBean files = new DeviceDeployFileStatusBean();
		files.insertStatus(file);
		WorkorderStatus order = new WorkorderStatus("wo1");
		order.setDeviceId(ep);
		order.setDevname(ep);
		order.setFilename("b.apk");
		order.setAddress("http://127.0.0.1/b.apk");
		order.setTarget("/40003/0/27205");
		WorkorderStatusBean orders = new WorkorderStatusBean();
		orders.insertStatus(order);

		assertEquals("CHANGED", d.command("dpstus name=bsp1&tp=sysbsp&ver=2.0&st=1&updst=2&ecd=0"));
		assertEquals("CHANGED", d.command("dpstus name=inst1&tp=com.example.app&ver=1.0&updst=3&ecd=0"));
		assertEquals("CHANGED", d.command("dpstus name=file1&tp=a.txt&ver=/tmp&target=/40003/0/27206&updst=3&ecd=0"));
		// The workorder message carries status 5 and error code 7, and both must be stored on the
		// matched row.
		assertEquals("CHANGED", d.command("dpstus name=wo1&tp=x&ver=1&target=/40003/0/27205&updst=5&ecd=7"));
		// inst2 has no row beforehand; the check below requires exactly one inst2 row for this
		// endpoint, with status 2 from the second message.
		assertEquals("CHANGED", d.command("dpstus name=inst2&tp=com.example.b&ver=1.0&target=/40004/0/27308&updst=0&ecd=0"));
		assertEquals("CHANGED", d.command("dpstus name=inst2&tp=com.example.b&ver=1.0&target=/40004/0/27308&updst=2&ecd=0"));
		assertEquals(List.of(2), java.util.Arrays.stream(installs.getStatus()).filter(s -> ep.equals(s.getDeviceId())
				&& "inst2".equals(s.getTaskname())).map(DeviceInstallAppStatus::getStatus).collect(Collectors.toList()));
		assertEquals(2, upgrades.getStatus(ep, "bsp1", "sysbsp", "2.0").getUpdstatus());
		assertEquals(3, installs.getStatus(ep, "inst1", "com.example.app", "1.0").getStatus());
		assertEquals(3, files.getStatus(ep, "file1", "/40003/0/27206", "a.txt").getStatus());
		WorkorderStatus closed = orders.getStatus(ep, "wo1", "/40003/0/27205");
		assertEquals("5 7", closed.getStatus() + " " + closed.getErrorCode());
	}

	@Test
	public void sendWriteReachesTheDeviceAndIsNullWithoutAnswer() throws Exception {
		String ep = name();
		DeviceStandIn d = device(ep);
		d.command("register");
		Client client = server.getClientRegistry().get(ep);
		WriteRequest write = new WriteRequest("/40003/0/27205", new LwM2mResource(27205, Value.newStringValue("{\"a\":1}")),
				ContentFormat.TEXT, true);
		assertEquals(ResponseCode.CHANGED, server.send(client, write).getCode());
		// The device must hold exactly the text the server wrote.
		assertEquals("{\"a\":1}", d.getValue("/40003/0/27205"));
		// Once the device is told to stop answering, send returns null instead of a response.
		d.command("answer none");
		assertNull(server.send(client, write));
	}
}
