package org.eclipse.leshan.standalone.servlet;

import static org.eclipse.fenveren.standalone.StandIns.call;
import static org.eclipse.fenveren.standalone.StandIns.text;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;

import org.eclipse.fenveren.standalone.StandIns;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The licence check asks the refusing licence stand-in. */
public class LicenseApiTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIns.base();
    }

    @Test
    public void verifyAuthcodeFailsAndLogShowsRefusal() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is redirected with autoflush only for the call, and finally restores the old
        // stream even if the call throws.
        System.setOut(new PrintStream(log, true));
        HttpResponse<byte[]> r;
        try {
            r = call("POST", "/api/license/verifyauthcode", null, "{}");
        } finally {
            System.setOut(old);
        }
        assertEquals(500, r.statusCode());
        assertEquals("Verify authcode fail", new JSONObject(text(r)).getString("errmsg"));
        // The captured log is passed as the failure message, so a failed check prints what was
        // logged.
        assertTrue(log.toString(), log.toString().contains("[licence-stub] GET /v1/api/ensaasService/AppHub/licenseId/"));
        assertTrue(log.toString(), log.toString().contains("licenseInfo:null"));
    }

    @Test
    public void licinfoMaxAgent50() throws Exception {
        HttpResponse<byte[]> r = call("GET", "/api/license/licinfo", null, null);
        assertEquals(200, r.statusCode());
        assertEquals(50, new JSONObject(text(r)).getJSONObject("info").getInt("maxAgent"));
    }
}
