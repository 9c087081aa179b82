/*
 * Sends PUT and DELETE requests to the sign-in server's user endpoints through the shared call
 * helper, which adds the bearer token, writes an optional JSON body and reads the reply. Every
 * exception, from a malformed URL to a timeout, is logged and becomes null. HTTP error statuses
 * still return the server's error text, so a non-null result does not mean the request succeeded.
 */
package org.eclipse.leshan.standalone.wpsso;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Calls the sign-in server (env SSO_URL) with the caller's access token; returns its JSON reply, null if unreachable. */
public class SsoService {
    private static final Logger LOG = LoggerFactory.getLogger(SsoService.class);
    /**
     * Read once when the class loads and falls back to the local address when SSO_URL is unset.
     * Every path below starts with a slash, so the base URL needs no trailing slash.
     */
    private static final String SSO_URL = System.getenv("SSO_URL") != null ? System.getenv("SSO_URL") : "http://127.0.0.1:8082";
    private static final String SCOPE = "AppHub";

    /**
     * body must not be null; it is serialized with net.sf.json and sent as the JSON request body.
     */
    public String changePassword(String token, JSONObject body) {
        return call("PUT", "/v1/users/password", token, body.toString());
    }

    public String updateUserScope(String user, String token) {
        // The user name goes through encode, so characters such as a slash cannot add extra path
        // segments.
        return call("PUT", "/v1/users/" + encode(user) + "/scopes/" + SCOPE, token, null);
    }

    public String removeUserScope(String user, String token) {
        return call("DELETE", "/v1/users/" + encode(user) + "/scopes/" + SCOPE, token, null);
    }

    private static String encode(String s) {
        // URLEncoder does form encoding, which turns a space into a plus sign; replacing + with
        // %20 gives path encoding, so "a b" becomes a%20b. A literal plus sign was already encoded
        // as %2B, so the replace does not touch it.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String call(String method, String path, String token, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SSO_URL + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // With a null token, no Authorization header is sent at all.
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses below 400 are read from the normal stream and 4xx or 5xx from the error
            // stream. The error stream can be null, which gives a null reply even though the
            // server answered.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
            // HttpURLConnection caches the response code after its first read, so logging it here
            // sends no second request.
            LOG.info("[SSO] " + method + " " + path + " -> " + conn.getResponseCode());
            return reply;
        } catch (Exception e) {
            LOG.error("[SSO] " + method + " " + path + ": " + e.getMessage());
            return null;
        }
    }
}
