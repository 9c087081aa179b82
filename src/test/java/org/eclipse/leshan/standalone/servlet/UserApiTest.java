package org.eclipse.leshan.standalone.servlet;

import static org.eclipse.fenveren.standalone.StandIns.call;
import static org.eclipse.fenveren.standalone.StandIns.text;
import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.bean.WorkorderBean;
import com.telvolia.mdm.dbmger.bean.WorkorderItemBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import org.eclipse.fenveren.standalone.StandIns;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** /api/users with the SSO stand-in. */
public class UserApiTest {
    private static String token;
    private final String name = "side" + System.nanoTime();

    @BeforeClass
    public static void start() throws Exception {
        StandIns.base();
        token = StandIns.token("admin", "admin");
    }

    private int create(String n) throws Exception {
        // The SSO account must exist before the program's create; "pw1" is the old password the
        // reset test sends.
        StandIns.sso.addUser(n, "pw1");
        return call("POST", "/api/users", token, "{\"name\":\"" + n + "\"}").statusCode();
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject(text(call("GET", path, null, null)));
    }

    @Test
    public void listPageSearchAndGet() throws Exception {
        assertEquals(200, create(name + "a"));
        assertEquals(200, create(name + "b"));
        assertTrue(text(call("GET", "/api/users", null, null)).contains(name + "b"));
        JSONObject page = get("/api/users/byPage?currentpage=1&limit=1");
        // At least 2, because other tests' users share the database.
        assertTrue(page.getLong("count") >= 2);
        assertEquals(1, new JSONArray(page.get("data").toString()).length());
        JSONObject found = get("/api/users/byPageAndKeywords?currentpage=1&limit=10&keywords=" + name);
        // The name is a unique prefix, so the keyword search finds exactly the two users created
        // here.
        assertEquals(2, found.getLong("count"));
        assertEquals(name + "a", get("/api/users/byname?name=" + name + "a").getString("name"));
    }

    @Test
    public void createGrantsScopeAndRole2() throws Exception {
        assertEquals(200, create(name));
        // A newly created user gets role 2.
        assertEquals(2, get("/api/users/byname?name=" + name).getInt("role"));
        assertTrue(ssoScopes(name).contains("AppHub"));
    }

    @Test
    public void createExistingNameRefused() throws Exception {
        assertEquals(200, create(name));
        // The second create with the same name answers 400.
        assertEquals(400, create(name));
    }

    @Test
    public void setRole() throws Exception {
        create(name);
        // The role is sent as the string "1" and read back as the number 1.
        assertEquals(200, call("POST", "/api/users/byname", null, "{\"name\":\"" + name + "\",\"role\":\"1\"}").statusCode());
        assertEquals(1, get("/api/users/byname?name=" + name).getInt("role"));
    }

    @Test
    public void resetPasswordAndWrongToken() throws Exception {
        create(name);
        String body = "{\"name\":\"" + name + "\",\"oldpasswd\":\"pw1\",\"newpasswd\":\"pw2\"}";
        // The wrong token is tried first, so the password is still "pw1" when the correct call
        // runs.
        assertEquals(500, call("PUT", "/api/users/resetPasswd", "wrong", body).statusCode());
        assertEquals(200, call("PUT", "/api/users/resetPasswd", token, body).statusCode());
        // Logging in with the new password must now give a token.
        assertNotNull(StandIns.token(name, "pw2"));
    }

    @Test
    public void deleteWithGroupDevicesWorkorderItemsStatusesAndApps() throws Exception {
        // Builds a group, a workorder with an item and a status, and a solution app, all owned by
        // the user; the device belongs to the group but not to the user.
        create(name);
        User u = new UserBean().getUserByUserName(name);
        DeviceGroup g = new DeviceGroup();
        g.setName("g" + name);
        g.setUser(u);
        assertTrue(new DeviceGroupBean().insertDeviceGroup(g));
        ClientDevice d = new ClientDevice("r" + name, "e" + name);
        d.getDeviceGroups().add(new DeviceGroupBean().getDeviceGroupByName("g" + name));
        assertTrue(new ClientDeviceBean().insertClientDevice(d));
        Workorder w = new Workorder("w" + name);
        w.setUser(u);
        assertTrue(new WorkorderBean().insertStatus(w));
        w = new WorkorderBean().getStatusByName("w" + name);
        WorkorderItem it = new WorkorderItem("f.apk");
        it.setTarget("/40004/0/27313");
        it.setAddress("http://h/f.apk");
        it.setWorkorder(w);
        assertTrue(new WorkorderItemBean().insertStatus(it));
        WorkorderStatus st = new WorkorderStatus("k" + name, "http://h/f.apk", "p", "f.apk", "1");
        st.setDeviceId("e" + name);
        st.setDevname("d" + name);
        st.setTarget("/40004/0/27313");
        st.setWorkorder(w);
        assertTrue(new WorkorderStatusBean().insertStatus(st));
        SolutionApp app = new SolutionApp("s" + name);
        app.setAppname("p" + name);
        app.setUser(u);
        assertTrue(new SolutionAppBean().insertSolutionApp(app));

        assertEquals(200, call("DELETE", "/api/users/" + name, token, null).statusCode());
        assertNull(new UserBean().getUserByUserName(name));
        assertNull(new DeviceGroupBean().getDeviceGroupByName("g" + name));
        assertNull(new WorkorderBean().getStatusByName("w" + name));
        assertNull(new SolutionAppBean().getSolutionAppByName("s" + name));
        // The device itself survives the user's deletion, while every row owned by the user is
        // gone.
        assertNotNull(new ClientDeviceBean().getClientDeviceByEp("e" + name));
        assertFalse(ssoScopes(name).contains("AppHub"));
    }

    private static String ssoScopes(String n) throws Exception {
        java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
                .newBuilder(java.net.URI.create("http://127.0.0.1:8082/v1/users/" + n)).header("Authorization", "Bearer " + token).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // The scopes array is returned as JSON text, so callers test it with a substring match.
        return new JSONObject(r.body()).getJSONArray("scopes").toString();
    }
}
