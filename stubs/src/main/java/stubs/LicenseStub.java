package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence server that VerifyEnsaasLicense asks (127.0.0.1:8081). It holds no licence,
 * so it refuses every licenseId: GET /v1/api/ensaasService/{app}/licenseId/{id} answers 403 {"error": ...}.
 * Arg: [port, default 8081].
 */
public class LicenseStub {
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        LicenseStub stub = new LicenseStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Licence stand-in (refuses all) on 127.0.0.1:" + stub.server.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean known = path.matches("/v1/api/ensaasService/[^/]+/licenseId/[^/]*");
        int code = known ? 403 : 404;
        String body = known ? "{\"error\":\"no licence for licenseId " + path.substring(path.lastIndexOf('/') + 1) + "\"}"
                : "{\"error\":\"no such route\"}";
        System.out.println("[licence-stub] " + ex.getRequestMethod() + " " + path + " -> " + code);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
