package org.eclipse.fenveren.standalone;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.bean.*;
import com.telvolia.mdm.dbmger.entity.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The jobs of the HTTP API, through the program as FenverenStandalone starts and maps it. */
public class FenverenStandaloneTest {
    /**
     * Milliseconds modulo 10^9 keep the ID short but different between runs; each name below is
     * prefixed with it, for example ID w123 gives the user uw123.
     */
    static final String ID = "w" + System.currentTimeMillis() % 1000000000L;
    static final String USER = "u" + ID, GROUP = "g" + ID, DEV1 = "e1" + ID, DEV2 = "e2" + ID;
    static Server server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = FenverenStandalone.start(0, "127.0.0.1", 1885, "websrv", "webapp" + ID);
        // base is built from the port the first connector actually bound, so no port has to be
        // fixed.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api";
        User u = new User();
        u.setName(USER);
        assertTrue(new UserBean().insertUser(u));
        // The JSON uses unquoted keys and values; call reparses it with JSONObject, which accepts
        // that lenient form, and sends it in normal form.
        assertEquals(200, call("POST", "/group", "{groupname:" + GROUP + ",username:" + USER + ",desc:d,type:t" + ID + "}").code);
        DeviceGroup g = new DeviceGroupBean().getDeviceGroupByName(GROUP);
        for (String ep : new String[] { DEV1, DEV2 }) {
            ClientDevice d = new ClientDevice("r" + ep, ep);
            // ep == DEV1 compares references; this works because ep takes the very constants from
            // the array. Only DEV1 is online, which is why the group tests expect a total of 2 and
            // 1 online.
            d.setIsOnline(ep == DEV1);
            d.setDevName("n" + ep);
            d.getDeviceGroups().add(g);
            assertTrue(new ClientDeviceBean().insertClientDevice(d));
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // Only DEV1 and the device from the websocket test are removed here; DEV2 and the other
        // rows stay.
        new ClientDeviceBean().deleteClientDeviceByEp(DEV1); // online devices count against the licence
        new ClientDeviceBean().deleteClientDeviceByEp("e3" + ID);
    }

    /**
     * Holds the HTTP status and the raw body; obj, arr and data parse the body only when they are
     * called.
     */
    static class Reply {
        int code;
        String body;
        JSONObject obj() { return new JSONObject(body); }
        JSONArray arr() { return new JSONArray(body); }
        /**
         * Reads the data key as an array, or parses it as one when it holds a string.
         */
        JSONArray data() { Object d = obj().get("data"); return d instanceof JSONArray ? (JSONArray) d : new JSONArray((String) d); }
    }

    /**
     * Sends one request and collects the status and body, whether the reply is a success or an
     * error.
     */
    static Reply call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // A body is written only when json is non-null; it is reparsed, serialised and sent as
            // UTF-8.
            c.getOutputStream().write(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        }
        Reply r = new Reply();
        r.code = c.getResponseCode();
        // For 400 and above, HttpURLConnection.getInputStream throws, so the body is read from the
        // error stream instead; if there is no stream, the body is empty.
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return r;
    }

    static Reply get(String path) throws Exception {
        return call("GET", path, null);
    }

    /**
     * Linear search that returns the first object whose key equals value, or null; an object that
     * lacks the key makes get throw.
     */
    static JSONObject find(JSONArray a, String key, Object value) {
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.getJSONObject(i).get(key))) return a.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void groups() throws Exception {
        JSONObject g = find(get("/group/all").arr(), "name", GROUP);
        // Totals from the seed: two devices, one of them online.
        assertEquals(2, g.getInt("total"));
        assertEquals(1, g.getInt("online"));
        assertEquals("d", get("/group/byname?groupname=" + GROUP).obj().getString("desc"));
        assertNotNull(find(get("/group/getGroupByDevId?endpoint=" + DEV1).arr(), "name", GROUP));
        assertNotNull(find(get("/group/getGroupByType?type=t" + ID).arr(), "name", GROUP));
        JSONObject dash = find(get("/group/allStatusAndGroup").arr(), "gname", GROUP);
        assertEquals(2, dash.getInt("total"));
        assertEquals(1, dash.getInt("online"));
        // A second group of the same type makes the type query return two.
        assertEquals(200, call("POST", "/group", "{groupname:x" + ID + ",username:" + USER + ",type:t" + ID + "}").code);
        assertEquals(2, get("/group/getGroupByType?type=t" + ID).arr().length());
        // Renaming onto an existing group name is refused with 500, while a fresh name succeeds.
        assertEquals(500, call("PUT", "/group/byname", "{oldname:x" + ID + ",name:" + GROUP + ",desc:n}").code);
        assertEquals(200, call("PUT", "/group/byname", "{oldname:x" + ID + ",name:y" + ID + ",desc:n}").code);
        assertEquals("n", get("/group/byname?groupname=y" + ID).obj().getString("desc"));
        assertEquals(200, call("DELETE", "/group/y" + ID, null).code);
        // A group that still has devices cannot be deleted; the reply says "must be empty" and the
        // group remains.
        Reply refused = call("DELETE", "/group/" + GROUP, null);
        assertEquals(500, refused.code);
        assertTrue(refused.body.contains("must be empty"));
        assertNotNull(new DeviceGroupBean().getDeviceGroupByName(GROUP));
    }

    @Test
    public void workordersItemsAndStatuses() throws Exception {
        String wa = "wa" + ID, wb = "wb" + ID;
        for (String w : new String[] { wa, wb }) {
            assertEquals(200, call("POST", "/workorder", "{name:" + w + ",desc:d,username:" + USER + ",type:app}").code);
        }
        assertNotNull(find(get("/workorder").arr(), "name", wb));
        // The wid of wa is kept for the item lookup and for the final delete.
        long wid = get("/workorder/byname?name=" + wa).obj().getLong("wid");
        assertEquals(200, call("PUT", "/workorder/byname", "{oldname:" + wb + ",name:wc" + ID + ",desc:e}").code);
        assertEquals("e", get("/workorder/byname?name=wc" + ID).obj().getString("description"));
        // items: one file item, then a batch of two apps
        assertEquals(200, call("POST", "/workorderitem", "{target:'/40003/0/27205',filename:f.txt,wdname:" + wa + ",address:'http://h/f.txt'}").code);
        // Each app goes into appsInfo as a JSON string, not a nested object; one letter fills the
        // file name, package and address, for example b gives b.apk, p.b and an address ending in
        // /b.apk.
        String app = "{\"filename\":\"%s.apk\",\"pkgname\":\"p.%s\",\"versionname\":\"1\",\"versioncode\":\"1\",\"address\":\"http://h/%s.apk\"}";
        JSONObject batch = new JSONObject().put("target", "/40004/0/27313").put("wdname", wa)
                .put("appsInfo", new JSONArray().put(String.format(app, "a", "a", "a")).put(String.format(app, "b", "b", "b")));
        assertEquals(200, call("POST", "/workorderitem/batchinsert", batch.toString()).code);
        JSONArray items = get("/workorderitem/byname?wdname=" + wa).arr();
        // One file item plus two apps makes three.
        assertEquals(3, items.length());
        assertEquals("http://h/b.apk", find(items, "filename", "b.apk").getString("address"));
        // A lookup by package, target and wid shows that the batch stored the versioncode.
        assertEquals("1", new WorkorderItemBean().getStatus("p.b", "/40004/0/27313", wid).getVersioncode());
        assertEquals(200, call("DELETE", "/workorderitem/" + find(items, "filename", "a.apk").getLong("wiid"), null).code);
        assertEquals(2, get("/workorderitem/byname?wdname=" + wa).arr().length());
        // statuses: two inserted through the route, one begun 20 minutes ago that the listing times out
        for (String ep : new String[] { DEV1, DEV2 }) {
            // Each POST adds one status row for task k on one device.
            assertEquals(200, call("POST", "/workorder/status", "{wdname:" + wa + ",taskname:k,deviceId:" + ep + "}").code);
        }
        WorkorderStatus old = new WorkorderStatus("k", "http://h/a.apk", "p.a", "a.apk", "1");
        old.setDeviceId(DEV1);
        old.setDevname("n" + DEV1);
        old.setTarget("/40004/0/27313");
        old.setStatus(0);
        // 20 * 60 * 1000 = 1,200,000 ms before now.
        old.setTsBegin(System.currentTimeMillis() - 20 * 60 * 1000);
        old.setWorkorder(new WorkorderBean().getStatusByName(wa));
        assertTrue(new WorkorderStatusBean().insertStatus(old));
        Reply page = get("/workorder/status/bypageinwdname?wdname=" + wa + "&currentpage=1&limit=10");
        // Three rows: the two from the route plus the old one.
        assertEquals(3, page.obj().getInt("count"));
        // %5B1%5D is [1] URL-encoded; exactly one row is expected to have status 1.
        assertEquals(1, get("/workorder/status/bystatusandpageinwdname?wdname=" + wa + "&currentpage=1&limit=10&status=%5B1%5D").obj().getInt("count"));
        // DEV1 has one route row plus the old row, so two.
        assertEquals(2, get("/workorder/status/byPageInDevidAndWd?wdname=" + wa + "&endpoint=" + DEV1 + "&currentpage=1&limit=10").obj().getInt("count"));
        // Both devices belong to GROUP, so all three rows are counted.
        assertEquals(3, get("/workorder/status/byPageInGroupAndWd?wdname=" + wa + "&groupname=" + GROUP + "&currentpage=1&limit=10").obj().getInt("count"));
        JSONArray all = get("/workorder/status/bywdname?wdname=" + wa).arr();
        assertEquals(3, all.length());
        // Deletes, by its wsid, the first row whose target is the empty string.
        assertEquals(200, call("DELETE", "/workorder/status/" + find(all, "target", "").getLong("wsid"), null).code);
        // After deleting by workorder and DEV1, no status of wa remains.
        assertEquals(200, call("POST", "/workorder/status/byWdnameAndDevid", "{wdname:" + wa + ",endpoint:" + DEV1 + "}").code);
        assertEquals(0, get("/workorder/status/bywdname?wdname=" + wa).arr().length());
        assertEquals(200, call("DELETE", "/workorder/" + wid, null).code);
        // Once the workorder is deleted, a lookup by its name answers 500.
        assertEquals(500, get("/workorder/byname?name=" + wa).code);
    }

    @Test
    public void eventLog() throws Exception {
        // Taken from the clock, so each run probably uses event types no earlier run stored; t2 is
        // t1 + 1.
        int t1 = 100000 + (int) (System.nanoTime() % 100000), t2 = t1 + 1;
        // Three events: t1 on each device, and t2 on DEV1; p.a appears twice, once under each
        // type.
        for (Object[] e : new Object[][] { { DEV1, t1, "p.a", "disk full" }, { DEV2, t1, "p.b", "cpu hot" }, { DEV1, t2, "p.a", "usb in" } }) {
            EventMsg m = new EventMsg();
            m.setDeviceId((String) e[0]);
            m.setDevname("n" + e[0]);
            m.setType((Integer) e[1]);
            m.setPkgname((String) e[2]);
            m.setContent((String) e[3]);
            m.setTs(System.currentTimeMillis());
            assertTrue(new EventMsgBean().insertEvent(m));
        }
        // typeList is a JSON array, URL-encoded into the query.
        String types = "&typeList=" + URLEncoder.encode("[" + t1 + "," + t2 + "]", "UTF-8");
        // At least three, because other events may already be in the shared table.
        assertTrue(get("/eventmsg/byPage?currentpage=1&limit=5").obj().getInt("count") >= 3);
        assertEquals(2, get("/eventmsg/byPageAndType?currentpage=1&limit=5&type=" + t1).obj().getInt("count"));
        Reply inGroup = get("/eventmsg/byPageAndTypeListInGroup?currentpage=1&limit=2&groupname=" + GROUP + types);
        // With limit=2 and three matches, count is the total, while data holds only the first page
        // of two.
        assertEquals(3, inGroup.obj().getInt("count"));
        assertEquals(2, inGroup.data().length());
        // The two p.a events, one under t1 and one under t2.
        assertEquals(2, get("/eventmsg/byPageAndTypeListAndPkgname?currentpage=1&limit=5&pkgname=p.a" + types).obj().getInt("count"));
        // All three events were stamped just now, so an interval of 60000 matches every one.
        assertEquals(3, get("/eventmsg/byPageAndTypeListFromDate?currentpage=1&limit=5&interval=60000" + types).obj().getInt("count"));
        // A keyword search on DEV2's device name finds its only event.
        Reply kw = get("/eventmsg/byPageAndKeywords?currentpage=1&limit=5&keywords=n" + DEV2 + types);
        assertEquals("cpu hot", kw.data().getJSONObject(0).getString("content"));
        // Without the type parameter, the route answers 400.
        assertEquals(400, get("/eventmsg/byPageAndType?currentpage=1&limit=5").code);
        // Deleting by type t2 leaves the two t1 events.
        assertEquals(200, call("POST", "/eventmsg/deleteByType", "{type:" + t2 + "}").code);
        JSONArray left = get("/eventmsg/byPageAndTypeList?currentpage=1&limit=5" + types).data();
        assertEquals(2, left.length());
        assertEquals(200, call("DELETE", "/eventmsg/" + left.getJSONObject(0).getLong("eid"), null).code);
        // One of the two t1 events has just been deleted by its eid.
        assertEquals(1, get("/eventmsg/byPageAndType?currentpage=1&limit=5&type=" + t1).obj().getInt("count"));
    }

    @Test
    public void statusListsOverviewsAndDeletes() throws Exception {
        String task = "k" + ID;
        for (String ep : new String[] { DEV1, DEV2 }) {
            // DEV1 rows get status 2 and DEV2 rows get status 1, so each kind has one row of each
            // status, and each overview expects success 1 and fail 1.
            int st = ep == DEV1 ? 2 : 1;
            DeviceInstallAppStatus a = new DeviceInstallAppStatus(ep, task, "p", "1");
            a.setType("app");
            a.setStatus(st);
            assertTrue(new DeviceInstallAppStatusBean().insertStatus(a));
            DeviceExecStatus x = new DeviceExecStatus();
            x.setDeviceId(ep);
            x.setTaskname(task);
            x.setType("exec");
            x.setStatus(st);
            assertTrue(new DeviceExecStatusBean().insertStatus(x));
            DeviceDeployFileStatus f = new DeviceDeployFileStatus();
            f.setDeviceId(ep);
            f.setTaskname(task);
            f.setType("file");
            f.setDevname("n" + ep);
            f.setFilename("f");
            f.setAddress("http://h/f");
            f.setStatus(st);
            assertTrue(new DeviceDeployFileStatusBean().insertStatus(f));
            DeviceUpgradeStatus u = new DeviceUpgradeStatus(ep, task, "sysbsp", "1");
            u.setUpdstatus(st);
            // Upgrade rows are inserted with the device's cdid, looked up by endpoint.
            assertTrue(new DeviceUpgradeStatusBean().insertStatus(u, new ClientDeviceBean().getClientDeviceByEp(ep).getCdid()));
            SolutionAppStatus s = new SolutionAppStatus(ep, "v", task);
            s.setType("sa");
            s.setStatus(st);
            assertTrue(new SolutionAppStatusBean().insertStatus(s));
        }
        // an exec stored just now but begun 20 minutes ago has timed out
        DeviceExecStatus begun = new DeviceExecStatus();
        begun.setDeviceId(DEV1);
        begun.setTaskname("b" + task);
        begun.setType("exec");
        begun.setTsBegin(System.currentTimeMillis() - 20 * 60 * 1000);
        assertTrue(new DeviceExecStatusBean().insertStatus(begun));
        // The exec status list reports the old exec with status 1.
        assertEquals(1, find(get("/execstatus/status").arr(), "taskname", "b" + task).getInt("status"));
        // The old exec is removed by its id before the checks for each kind.
        assertEquals(200, call("DELETE", "/execstatus/" + begun.getaeid(), null).code);
        // Shared query string; the type value is added for each kind.
        String q = "?taskname=" + task + "&groupname=" + GROUP + "&currentpage=1&limit=10&type=";
        // Each entry holds the route prefix, the type, the page route and the delete route;
        // solution app status spells its page route byPageInGroup.
        String[][] kinds = { { "/appstatus", "app", "bypageingroup", "deleteByGroup" }, { "/execstatus", "exec", "bypageingroup", "deleteByGroup" },
                { "/filestatus", "file", "bypageingroup", "deleteByGroup" }, { "/deploy", "sysbsp", "bypageingroup", "deleteByGroup" },
                { "/solutionappstatus", "sa", "byPageInGroup", "deleteByGroup" } };
        for (String[] k : kinds) {
            Reply ov = get(k[0] + "/overview" + q + k[1] + "&dpname=" + task);
            // The route prefix is used as the assert message, so a failure names the kind.
            assertEquals(k[0], 200, ov.code);
            assertEquals(k[0], 1, ov.obj().getInt("success"));
            assertEquals(k[0], 1, ov.obj().getInt("fail"));
            // Two rows, one for each device in the group.
            assertEquals(k[0], 2, get(k[0] + "/" + k[2] + q + k[1]).obj().getInt("count"));
            assertEquals(k[0], 200, call("POST", k[0] + "/" + k[3], "{groupname:" + GROUP + ",type:" + k[1] + "}").code);
            // Deleting by group and type leaves no row on the page.
            assertEquals(k[0], 0, get(k[0] + "/" + k[2] + q + k[1]).obj().getInt("count"));
        }
    }

    @Test
    public void bspVersionsOfBoard() throws Exception {
        // A local HTTP server on a free port stands in for the package repository; it serves one
        // XML index at /b1/images.xml with model B1 and versions 1.0 and 1.1.
        HttpServer repo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] xml = ("<Root><Model><ModelID>B1</ModelID><NumberOfOTAPackage>2</NumberOfOTAPackage>"
                + "<Package><VersionID>1.0</VersionID></Package><Package><VersionID>1.1</VersionID></Package></Model></Root>").getBytes();
        repo.createContext("/b1/images.xml", x -> { x.sendResponseHeaders(200, xml.length); x.getResponseBody().write(xml); x.close(); });
        repo.start();
        try {
            String root = URLEncoder.encode("http://127.0.0.1:" + repo.getAddress().getPort(), "UTF-8");
            JSONObject c = get("/deploy/package?type=sysbsp&boardname=B1&bsprooturl=" + root).obj().getJSONObject("content");
            assertEquals("B1", c.getString("boardname"));
            // Index 1 of versions is the second package, 1.1.
            assertEquals("1.1", c.getJSONArray("versions").getString(1));
            assertEquals(500, get("/deploy/package?type=sysbsp&boardname=B2&bsprooturl=" + root).code);
        } finally {
            repo.stop(0);
        }
    }

    @Test
    public void serviceStatusAndHelloSession() throws Exception {
        // A listening socket on loopback with a backlog of 1; its port goes into the admin row,
        // and the vnc server is expected to show as up.
        try (ServerSocket vnc = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The admin user is created only when it is missing.
            if (new UserBean().getUserByUserName("admin") == null) {
                User admin = new User();
                admin.setName("admin");
                assertTrue(new UserBean().insertUser(admin));
            }
            // set as the README says, in SQL
            Session s = SessionFactoryUtil.getInstance().getSessionFactory().openSession();
            s.beginTransaction();
            // repoip and vncip are set to loopback, and vncport to the port of the open socket.
            s.createNativeQuery("update g_apphub.aimuser set repoip='127.0.0.1', vncip='127.0.0.1', vncport='"
                    + vnc.getLocalPort() + "' where name='admin'").executeUpdate();
            s.getTransaction().commit();
            s.close();
            JSONArray content = get("/service/status").obj().getJSONArray("content");
            // Only the vnc entry has a listener behind it; astore is expected to show as down.
            assertFalse(find(content, "name", "astore server").getBoolean("status"));
            assertTrue(find(content, "name", "vnc server").getBoolean("status"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/hello").openConnection();
        assertEquals(200, c.getResponseCode());
        // The reply to /hello is expected to start a servlet session, shown by a JSESSIONID
        // cookie.
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("JSESSIONID="));
    }

    @Test
    public void websocketOverviewAndRegisterPush() throws Exception {
        // The listener puts each text message in this queue, so the test thread can poll it with
        // timeouts.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The ws URL comes from replacing http in base.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws") + "/websocket"),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        got.add(data.toString());
                        // request(1) asks for the next message; without it, the listener would
                        // receive no more.
                        w.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        String first = got.poll(5, TimeUnit.SECONDS);
        // The first message arrives unasked on connect; its num field must be five numbers joined
        // by slashes.
        assertTrue(first, new JSONObject(first).getString("num").matches("\\d+/\\d+/\\d+/\\d+/\\d+"));
        ws.sendText("overview", true);
        // Sending overview must bring a reply within five seconds.
        assertNotNull(got.poll(5, TimeUnit.SECONDS));
        String ep = "e3" + ID;
        // The device connects to port 1885 on loopback with the same two names that start was
        // given.
        DeviceStandIn dev = new DeviceStandIn("tcp://127.0.0.1:1885", "websrv", "webapp" + ID, ep);
        try {
            dev.command("register");
            String m;
            // Skips messages until one mentions ep; after 10 seconds with no message, poll gives
            // null and the assert fails.
            while ((m = got.poll(10, TimeUnit.SECONDS)) != null && !m.contains(ep)) { }
            assertNotNull("no push for " + ep, m);
        } finally {
            dev.close();
            // abort closes the websocket at once, without a closing handshake.
            ws.abort();
        }
    }
}
