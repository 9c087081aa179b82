/*
 * Tests the solution-app catalogue routes, whose icons live in S3Proxy. Class setup makes sure a
 * role-0 user exists, then points the blob columns of every role-0 user at S3Proxy with a native
 * SQL update. Tests add apps through multipart uploads and then read, rename, refuse duplicates or
 * delete them. Results are checked through the HTTP answers, the SolutionAppBean rows and inS3(),
 * which asks S3Proxy directly.
 */
package org.eclipse.leshan.standalone.servlet;

import static org.eclipse.fenveren.standalone.StandIns.call;
import static org.eclipse.fenveren.standalone.StandIns.multipart;
import static org.eclipse.fenveren.standalone.StandIns.text;
import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.SessionFactoryUtil;
import com.telvolia.mdm.dbmger.bean.SolutionAppBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.entity.User;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.fenveren.standalone.StandIns;
import org.eclipse.fenveren.standalone.utils.S3Client;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Solution-app catalogue with icons in S3Proxy, named by the administrators' blob fields. */
public class SolutionAppApiTest {
    /**
     * 0x89 is 137, above the byte range, so it needs the cast and becomes -119; the bytes include
     * a zero and are compared back exactly.
     */
    private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 0, 4};
    private final String name = "app" + System.nanoTime();

    @BeforeClass
    public static void start() throws Exception {
        StandIns.base();
        UserBean users = new UserBean();
        // Inserts an administrator only when none exists, so the update below changes at least one
        // row.
        if (users.getUserByRole(0).isEmpty()) {
            User admin = new User();
            admin.setName("admin" + System.nanoTime());
            admin.setRole(0);
            assertTrue(users.insertUser(admin));
        }
        // As the README does with psql: point the administrators' blob fields at S3Proxy.
        try (Session s = SessionFactoryUtil.getInstance().getSessionFactory().openSession()) {
            Transaction tx = s.beginTransaction();
            // The bucket and credentials set here must match the ones inS3() uses.
            s.createNativeQuery("update g_apphub.aimuser set bloburl=?, blobbucket='appicons', blobaccesskey='local-identity',"
                    + " blobsecretkey='local-credential' where role=0").setParameter(1, StandIns.s3Url).executeUpdate();
            tx.commit();
        }
    }

    private int add(String n, String appname) throws Exception {
        return call("POST", "/api/solutionapp/add", null,
                multipart("icon.png", ICON, "name", n, "desc", "d", "url", "http://h/" + n, "appname", appname)).statusCode();
    }

    private static boolean inS3(String key) {
        // The cached instance is cleared first, so the client used here is built from this
        // method's credentials and URL.
        S3Client.clearInstance();
        return S3Client.getInstance("local-identity", "local-credential", StandIns.s3Url).isObjectExist("appicons", key);
    }

    @Test
    public void addStoresAppAndIconBytes() throws Exception {
        assertEquals(200, add(name, "pkg." + name));
        SolutionApp app = new SolutionAppBean().getSolutionAppByName(name);
        assertEquals("pkg." + name, app.getAppname());
        assertTrue(inS3(app.getIconAddress()));
        // 16 requests at once, as a catalogue page loads its icons
        ExecutorService pool = Executors.newFixedThreadPool(16);
        // 16 identical GETs run at once, and each must return exactly the uploaded bytes.
        for (Future<HttpResponse<byte[]>> icon : pool.invokeAll(Collections.nCopies(16,
                (Callable<HttpResponse<byte[]>>) () -> call("GET", "/api/solutionapp/getIconByName/" + name, null, null))))
            assertArrayEquals(ICON, icon.get().body());
        pool.shutdown();
    }

    @Test
    public void duplicateNameOrAppnameRefused() throws Exception {
        assertEquals(200, add(name, "pkg." + name));
        // A new app reusing the name is refused, as is a new name reusing the appname, while a
        // pair new in both fields is accepted.
        assertEquals(500, add(name, "other." + name));
        assertEquals(500, add(name + "x", "pkg." + name));
        assertEquals(200, add(name + "y", "pkg.y" + name));
        // Renaming the second app so that either its name or its pkgname clashes with the first
        // app is refused.
        for (String[] to : new String[][] {{name, "pkg.y" + name}, {name + "y", "pkg." + name}})
            assertEquals(500, call("PUT", "/api/solutionapp/byname", null, new JSONObject().put("oldname", name + "y").put("name", to[0])
                    .put("pkgname", to[1]).put("url", "u").toString()).statusCode());
    }

    @Test
    public void listAndGetByName() throws Exception {
        add(name, "pkg." + name);
        assertTrue(text(call("GET", "/api/solutionapp", null, null)).contains("\"name\":\"" + name + "\""));
        assertEquals("pkg." + name, new JSONObject(text(call("GET", "/api/solutionapp/byname?name=" + name, null, null))).getString("appname"));
    }

    @Test
    public void renameByName() throws Exception {
        add(name, "pkg." + name);
        // The rename also changes pkgname and description, which are checked under the new name.
        assertEquals(200, call("PUT", "/api/solutionapp/byname", null,
                "{\"oldname\":\"" + name + "\",\"name\":\"" + name + "r\",\"pkgname\":\"pkg2." + name + "\",\"url\":\"u\",\"desc\":\"d2\"}").statusCode());
        assertNull(new SolutionAppBean().getSolutionAppByName(name));
        assertEquals("pkg2." + name, new SolutionAppBean().getSolutionAppByName(name + "r").getAppname());
        assertEquals("d2", new SolutionAppBean().getSolutionAppByName(name + "r").getDescription());
    }

    @Test
    public void deleteRemovesRowAndIcon() throws Exception {
        add(name, "pkg." + name);
        SolutionApp app = new SolutionAppBean().getSolutionAppByName(name);
        assertEquals(200, call("DELETE", "/api/solutionapp/" + app.getSaid(), null, null).statusCode());
        assertNull(new SolutionAppBean().getSolutionAppBySaid(app.getSaid()));
        // Deleting the row also removes the icon object from S3Proxy.
        assertFalse(inS3(app.getIconAddress()));
    }
}
