package org.eclipse.leshan.standalone.servlet;

import static org.eclipse.fenveren.standalone.StandIns.await;
import static org.eclipse.fenveren.standalone.StandIns.call;
import static org.eclipse.fenveren.standalone.StandIns.text;
import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.PluginsStatusBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.fenveren.standalone.StandIns;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** Plugin and solution-app routes sending work to an online and an offline device stand-in of one group. */
public class DeviceRoutesApiTest {
    private static final String ID = Long.toString(System.nanoTime(), 36);
    private static final String ON = "won" + ID, OFF = "woff" + ID, GROUP = "wg" + ID, APP = "com.w" + ID, T = "/40007/0/27601";
    private static DeviceStandIn on, off;
    private static int count;
    /**
     * JUnit 4 creates a new instance for each test method, so the static counter gives each test
     * its own task name, such as "wt<ID>n1", then "wt<ID>n2".
     */
    private final String task = "wt" + ID + "n" + (++count);
    private final PluginsStatusBean plugins = new PluginsStatusBean();

    @BeforeClass
    public static void devices() throws Exception {
        on = StandIns.device(ON);
        off = StandIns.device(OFF);
        // Registration must succeed first, because the device rows are looked up by endpoint
        // below.
        assertTrue(on.command("register dn=On").startsWith("CREATED"));
        assertTrue(off.command("register dn=Off").startsWith("CREATED"));
        // Deregistering keeps the device's row for group linking but leaves it offline, which
        // makes its status rows end in failure.
        assertEquals("DELETED", off.command("deregister"));
        DeviceGroup g = new DeviceGroup();
        g.setName(GROUP);
        assertTrue(new DeviceGroupBean().insertDeviceGroup(g));
        // Read back so the group carries its stored identity before devices are linked to it.
        g = new DeviceGroupBean().getDeviceGroupByName(GROUP);
        ClientDeviceBean devs = new ClientDeviceBean();
        for (String ep : new String[] {ON, OFF}) {
            ClientDevice d = devs.getClientDeviceByEp(ep);
            // Replaces each device's groups with this one group.
            d.setDeviceGroups(new HashSet<>(Set.of(g)));
            assertTrue(devs.updateClientDevice(d));
        }
        SolutionApp app = new SolutionApp("wapp" + ID);
        app.setAppname(APP);
        assertTrue(new SolutionAppBean().insertSolutionApp(app));
    }

    @AfterClass
    public static void end() throws Exception {
        // Only the online device is still registered; the offline one was deregistered in setup.
        on.command("deregister");
        on.close();
        off.close();
    }

    private static JSONObject json(HttpResponse<byte[]> r) {
        return new JSONObject(text(r));
    }

    /**
     * Building the same keys and values always gives the same string, which lets tests compare a
     * rebuilt value with what the device stored.
     */
    private static String value(String task, String actions) {
        return new JSONObject().put("actions", actions).put("taskname", task).put("cycle", "daily").put("time", "1700000000000")
                .put("pkgname", "nginx").toString();
    }

    private HttpResponse<byte[]> batch(String route, String task, String actions) throws Exception {
        // With route "batch" this sends PUT /api/plugins/batch/wg<ID>/40007/0/27601, the payload
        // nested as a string under "value".
        return call("PUT", "/api/plugins/" + route + "/" + GROUP + T, null, new JSONObject().put("value", value(task, actions)).toString());
    }

    private boolean done(String ep, String task) {
        // Status 2 counts as done; before the row exists getStatus may give null, and the
        // resulting exception counts as not yet inside await.
        return plugins.getStatus(ep, task).getStatus() == 2;
    }

    /** The row's fields, as Gson writes them (the entity has no getters for psid, function, errorcode). */
    private JSONObject row(String ep, String task) {
        // Gson writes the fields directly, so the JSON has keys even for fields without getters.
        return new JSONObject(new Gson().toJson(plugins.getStatus(ep, task)));
    }

    @Test
    public void pluginsGetReadsThroughReadParamRequest() throws Exception {
        // The value is set on the device first so the GET can only pass by reading through to it.
        on.command("set /3/0/0 maker1");
        assertEquals("maker1", json(call("GET", "/api/plugins/" + ON + "/3/0/0?actions=x", null, null)).getJSONObject("content").getString("value"));
    }

    @Test
    public void usbStatusNamesPeripheralsFromUsbIds() throws Exception {
        File ids = new File("usb.ids");
        // A usb.ids file already present is used as is and left in place; only a file this test
        // writes is deleted afterwards.
        boolean own = !ids.exists();
        if (own)
            Files.writeString(ids.toPath(), "# tiny usb.ids\n03f0  HP, Inc\n\t002a  LaserJet P1102\n\t1102  PhotoSmart 240 series\n");
        try {
            // Vendor 03f0 with product 1102 is looked up in usb.ids, giving "HP, Inc" and
            // "PhotoSmart 240 series" as asserted below.
            on.command("set /40003/0/101 [{\"usb\":\"03f0:1102\",\"status\":true}]");
            JSONObject usb = new JSONArray(text(call("GET", "/api/plugins/" + ON + "/40003/0/101?actions="
                    + URLEncoder.encode("{'get_usb_status':true}", StandardCharsets.UTF_8), null, null))).getJSONObject(0);
            assertEquals("HP, Inc/PhotoSmart 240 series/true", usb.getString("manufacturer") + "/" + usb.getString("peripheral") + "/" + usb.get("status"));
        } finally {
            if (own)
                ids.delete();
        }
    }

    @Test
    public void usbStatusWithoutValueAnswersAsARead() throws Exception {
        String q = "?actions=" + URLEncoder.encode("{'get_usb_status':true}", StandardCharsets.UTF_8);
        // No value is set on resource 103, so the route answers 500 with "does not support".
        HttpResponse<byte[]> unset = call("GET", "/api/plugins/" + ON + "/40003/0/103" + q, null, null);
        assertEquals(500, unset.statusCode());
        assertTrue(text(unset).contains("does not support"));
        // With "answer none" set, the read below is expected to end in "Request timeout"; finally
        // restores the CHANGED answer so later tests on the shared device get replies.
        on.command("answer none");
        try {
            assertTrue(text(call("GET", "/api/plugins/" + ON + "/40003/0/101" + q, null, null)).contains("Request timeout"));
        } finally {
            on.command("answer CHANGED");
        }
    }

    @Test
    public void pluginsPutWritesResource() throws Exception {
        assertEquals("CHANGED", json(call("PUT", "/api/plugins/" + ON + "/3/0/1", null, "{\"id\":1,\"value\":\"v1\"}")).getString("status"));
        assertEquals("v1", on.getValue("/3/0/1"));
    }

    @Test
    public void groupRoutesSendToOnlineDeviceAndFailOfflineOne() throws Exception {
        // Each row holds route, expected type, actions and expected function label.
        String[][] routes = {{"batch", "ssb", "{\"reboot\":true}", "Reboot Now"}, {"batchschedule", "ssb", "{\"reboot\":true}", "Reboot Schedule"},
                {"batchsetthreshold", "smb", "{\"cpu\":90}", "Set Threshold"}, {"batchsetsoftwaremonitor", "smb", "{\"set_isProcessMonitor\":true}", "Set Process Monitor"}};
        for (String[] r : routes) {
            String t = task + r[0];
            assertEquals(200, batch(r[0], t, r[2]).statusCode());
            await(() -> done(ON, t));
            assertEquals(value(t, r[2]), on.getValue(T));
            JSONObject offline = row(OFF, t);
            // Joining the four fields into one string makes a failure show all of them at once.
            assertEquals("1 32 " + r[1] + " " + r[3], offline.get("status") + " " + offline.get("errorcode") + " " + offline.get("type") + " " + offline.get("function"));
        }
    }

    @Test
    public void tasknameUsedForTheTypeIsRefused() throws Exception {
        assertEquals(200, batch("batch", task, "{\"brightness\":50}").statusCode());
        // The same task name and route are refused even though the actions differ.
        HttpResponse<byte[]> again = batch("batch", task, "{\"brightness\":60}");
        assertEquals(500, again.statusCode());
        assertTrue(text(again).contains("Taskname is used"));
    }

    @Test
    public void repeatResendsToOneDevice() throws Exception {
        batch("batch", task, "{\"reboot\":true}");
        await(() -> done(ON, task));
        String again = value(task, "{\"reboot\":false}");
        // The repeat route targets one endpoint rather than the group.
        assertEquals(200, call("PUT", "/api/plugins/repeat/" + ON + T, null, new JSONObject().put("value", again).toString()).statusCode());
        // Waits both for the new value to reach the device and for the row to be done again.
        await(() -> again.equals(on.getValue(T)) && done(ON, task));
    }

    @Test
    public void overviewPagesAndDeletes() throws Exception {
        batch("batch", task, "{\"reboot\":true}");
        await(() -> done(ON, task));
        JSONObject o = json(call("GET", "/api/plugins/overview?type=ssb&taskname=" + task, null, null));
        // 2 rows in total, one per device: 1 success from the online one, 1 fail from the offline
        // one, none installing.
        assertEquals("2 1 1 0", o.get("total") + " " + o.get("success") + " " + o.get("fail") + " " + o.get("installing"));
        String q = "?groupname=" + GROUP + "&type=ssb&currentpage=1&limit=1";
        assertEquals(1, new JSONArray(json(call("GET", "/api/plugins/bypageingroup" + q, null, null)).get("data").toString()).length());
        // %5B1%5D is the URL-encoded "[1]", filtering for failed rows.
        JSONObject failed = json(call("GET", "/api/plugins/bypageandstatusingroup" + q + "&status=%5B1%5D", null, null));
        assertEquals(1, new JSONArray(failed.get("data").toString()).getJSONObject(0).getInt("status"));
        // Deletion is checked three ways in turn: one row by psid, a batch by psid list, then
        // everything of the type in the group.
        assertEquals(200, call("DELETE", "/api/plugins/" + row(ON, task).get("psid"), null, null).statusCode());
        assertNull(plugins.getStatus(ON, task));
        assertEquals(200, call("POST", "/api/plugins/batchdelete", null, "{\"psids\":[\"" + row(OFF, task).get("psid") + "\"]}").statusCode());
        assertNull(plugins.getStatus(OFF, task));
        assertEquals(200, call("POST", "/api/plugins/deletebygroup", null, "{\"groupname\":\"" + GROUP + "\",\"type\":\"ssb\"}").statusCode());
        assertEquals(0, plugins.getStatusCountInGroup(GROUP, "ssb"));
    }

    @Test
    public void solutionAppReadExecuteAndWriteOnDevice() throws Exception {
        on.command("set /40007/0/27600 running");
        assertEquals("running", json(call("GET", "/api/solutionapp/" + ON + "/40007/0/27600?appname=" + APP, null, null)).getJSONObject("content").getString("value"));
        // The POST goes to resource 27602 with no body.
        assertEquals("CHANGED", json(call("POST", "/api/solutionapp/" + ON + "/40007/0/27602", null, null)).getString("status"));
        String v = new JSONObject().put("appname", APP).put("funcid", "f0").toString();
        assertEquals("CHANGED", json(call("PUT", "/api/solutionapp/" + ON + T, null, new JSONObject().put("id", 27601).put("value", v).toString())).getString("status"));
        assertEquals(v, on.getValue(T));
    }

    @Test
    public void solutionAppRedeployAndBatchDeployEndInSuccessOrFail() throws Exception {
        SolutionAppStatusBean statuses = new SolutionAppStatusBean();
        // The request key is "funcId", and the status lookup below uses the same value "f1".
        JSONObject body = new JSONObject().put("endpoint", ON).put("taskname", task).put("value", "{\"p\":1}").put("pkgname", APP).put("funcId", "f1");
        assertEquals(200, call("POST", "/api/solutionapp/redeploy" + T, null, body.toString()).statusCode());
        await(() -> statuses.getStatus(ON, task, T, APP, "f1").getStatus() == 2);
        // The device receives a JSON object whose "param" field holds the sent value.
        assertEquals("{\"p\":1}", new JSONObject(on.getValue(T)).get("param").toString());
        // The same body is reused with a group name, a new task name and funcId "f2", so its rows
        // are told apart from the redeploy row.
        body.put("groupname", GROUP).put("taskname", task + "b").put("funcId", "f2");
        assertEquals(200, call("POST", "/api/solutionapp/batchdeploy" + T, null, body.toString()).statusCode());
        await(() -> statuses.getStatus(ON, task + "b", T, APP, "f2").getStatus() == 2);
        SolutionAppStatus offline = statuses.getStatus(OFF, task + "b", T, APP, "f2");
        // The offline device's deploy row ends in status 1 with error code 32, like the plugin
        // routes.
        assertEquals("1 32", offline.getStatus() + " " + offline.getErrorCode());
    }
}
