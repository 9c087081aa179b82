/*
 * Performs a blocking HTTP GET with caller-supplied headers and returns the reply text decoded as
 * UTF-8. The connection is opened, read and disconnected inside doGet, so no state is kept between
 * calls.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger LOG = LoggerFactory.getLogger(HttpUtil.class);

    /** Returns the reply body of a 2xx answer, or null (logged) for any other status. */
    public static String doGet(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading are each capped at ten seconds; past either limit the call throws
        // instead of hanging.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // headers must not be null; an empty map sends no extra request headers.
        for (Map.Entry<String, String> h : headers.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        int code = conn.getResponseCode();
        // Statuses of 300 and up are read from the error stream, which is null when the server
        // sent no error body; the next line turns that null into an empty string.
        InputStream in = code < 300 ? conn.getInputStream() : conn.getErrorStream();
        String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        conn.disconnect();
        // A 200 returns its body, while a 404 or 500 logs the error text and returns null, so
        // callers must check for null.
        if (code < 200 || code >= 300) {
            LOG.error("GET " + url + " answered " + code + ": " + body);
            return null;
        }
        return body;
    }
}
