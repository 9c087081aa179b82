package org.eclipse.fenveren.standalone;

import static org.junit.Assert.assertTrue;

import fenveren.server.mqtt.FenverenServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;

import org.eclipse.fenveren.standalone.utils.WorkorderContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.leshan.standalone.servlet.PluginsServlet;
import org.json.JSONObject;

import stubs.DeviceStandIn;
import stubs.LicenseStub;
import stubs.SsoStub;

/** Starts, once per test JVM, the SSO (8082) and licence (8081) stand-ins, S3Proxy and the program; HTTP calls. */
public final class StandIns {
    public static SsoStub sso;
    public static String s3Url;
    /** The program's MQTT server, its endpoint ID (devices address it) and its workorder queue. */
    public static FenverenServer server;
    public static String endpointId;
    public static ArrayBlockingQueue<List<WorkorderContext>> workorderQueue;
    private static String base;

    /**
     * Synchronized, so two test classes that start at the same time still run start-up only once.
     * The null check on base is the only flag, and base is assigned last, so a throw part way
     * leaves it null and a later call repeats the whole start-up.
     */
    public static synchronized String base() throws Exception {
        if (base == null) {
            sso = new SsoStub();
            sso.addUser("admin", "admin");
            sso.start(8082);
            new LicenseStub().start(8081);
            startS3Proxy();
            // The nanoTime suffix gives each test JVM its own endpoint ID.
            endpointId = "side" + System.nanoTime();
            Server s = FenverenStandalone.start(0, "localhost", 1885, endpointId, "side");
            workorderQueue = FenverenServer.workorderQueue;
            // Finds the PluginsServlet among the registered servlets and reads its private
            // "server" field by reflection, because that is how tests reach the running
            // FenverenServer; if no servlet matches, server stays null.
            for (ServletHolder h : ((ServletContextHandler) s.getHandler()).getServletHandler().getServlets()) {
                if (h.getServlet() instanceof PluginsServlet) {
                    Field f = PluginsServlet.class.getDeclaredField("server");
                    f.setAccessible(true);
                    server = (FenverenServer) f.get(h.getServlet());
                }
            }
            base = "http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
        }
        return base;
    }

    /** Waits up to 10 s until done gives true (an exception counts as not yet). */
    public static void await(Callable<Boolean> done) throws Exception {
        // 100 tries with 100 ms sleeps gives the roughly 10 s limit.
        for (int i = 0; i < 100; i++) {
            try {
                if (done.call())
                    return;
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(100);
        }
        // The last check runs outside the try, so an exception here reaches the test instead of
        // being swallowed, and false fails it.
        assertTrue(done.call());
    }

    /** A device stand-in speaking to the program (not yet registered). */
    public static DeviceStandIn device(String ep) throws Exception {
        base();
        return new DeviceStandIn("tcp://127.0.0.1:1885", endpointId, "side", ep);
    }

    /** S3Proxy from the jar `mvn test` copies beside the build, on stubs/s3proxy.conf with a free port and data dir. */
    private static void startS3Proxy() throws Exception {
        // Resolves the jar beside the directory the test classes load from; if they load from
        // target/test-classes, this is target/s3proxy/s3proxy.jar.
        File jar = new File(new File(StandIns.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "s3proxy/s3proxy.jar");
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed right away so
        // S3Proxy can bind that port.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        s3Url = "http://127.0.0.1:" + port;
        File conf = File.createTempFile("s3proxy", ".conf");
        String data = Files.createTempDirectory("s3data").toString();
        // The template is read from stubs/s3proxy.conf relative to the working directory, and both
        // replace targets must match its text exactly, or the endpoint or data directory stays
        // unchanged without any error.
        Files.writeString(conf.toPath(), Files.readString(new File("stubs/s3proxy.conf").toPath())
                .replace("http://127.0.0.1:8083", s3Url).replace("/tmp/fenveren-s3", data));
        // Runs the same Java as the test JVM; stdout and stderr both go to the data directory's
        // ".log" file named in the error below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(), "--properties", conf.getPath())
                .redirectOutput(new File(data + ".log")).redirectErrorStream(true).start();
        // Kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Up to 300 connect attempts 100 ms apart, about 30 s; the first accepted connection means
        // S3Proxy is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("S3Proxy did not start, see " + data + ".log");
    }

    /**
     * The status code is not checked: optString gives null when the answer has no accessToken, for
     * example on a wrong password, and a non-JSON body throws.
     */
    public static String token(String user, String password) throws Exception {
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8082/v1/auth/native"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("username", user).put("password", password).toString()))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        return new JSONObject(new String(r.body(), StandardCharsets.UTF_8)).optString("accessToken", null);
    }

    /** Calls the program; a String body goes as JSON. */
    public static HttpResponse<byte[]> call(String method, String path, String token, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path));
        // The token goes in an "accesstoken" header only when one is given.
        if (token != null) {
            b.header("accesstoken", token);
        }
        if (body instanceof String) {
            b.header("Content-Type", "application/json");
        }
        // A null body becomes noBody(); a body that is neither String nor byte[] throws
        // ClassCastException here.
        byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        b.method(method, bytes == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(bytes));
        // Raw bytes always get the multipart content type, so byte bodies must be built by
        // multipart() with the same BOUNDARY.
        if (body instanceof byte[]) {
            b.header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static final String BOUNDARY = "sideBoundary7MA4YWxk";

    /** Multipart body: pairs of form field name and value, then a file part "image" named fileName. */
    public static byte[] multipart(String fileName, byte[] file, String... fields) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // fields is read in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException; ("name","x") gives one part.
        for (int i = 0; i < fields.length; i += 2) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part is always labelled image/png, whatever fileName says.
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + fileName
                + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(file);
        // The closing delimiter is the boundary with a trailing "--".
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    public static String text(HttpResponse<byte[]> r) {
        return new String(r.body(), StandardCharsets.UTF_8);
    }
}
