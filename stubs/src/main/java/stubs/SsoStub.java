package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign-in (SSO) server that SsoService calls. Keeps users, passwords, scopes and issued
 * tokens in memory. Args: [port, default 8082] [user:password ...] (initial users, default admin:admin).
 * POST /v1/auth/native {"username","password"} issues {"accessToken"}; every other route needs
 * "Authorization: Bearer <token>": POST /v1/users {"username","password"} adds a user, GET /v1/users/{name},
 * PUT|DELETE /v1/users/{name}/scopes/{scope}, PUT /v1/users/password {"username","password","new_password"}.
 * Errors answer {"error": "..."}.
 */
public class SsoStub {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> scopes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        SsoStub sso = new SsoStub();
        for (int i = 1; i < args.length; i++) {
            sso.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        if (args.length < 2) {
            sso.addUser("admin", "admin");
        }
        sso.start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("SSO stand-in on 127.0.0.1:" + sso.server.getAddress().getPort());
    }

    public void addUser(String name, String password) {
        passwords.put(name, password);
        scopes.putIfAbsent(name, new TreeSet<>());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        JSONObject out = new JSONObject();
        int code = 200;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String caller = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (m.equals("POST") && String.join("/", p).equals("v1/auth/native")) {
            if (in.optString("password", null) != null && in.getString("password").equals(passwords.get(in.optString("username")))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, in.getString("username"));
                out.put("accessToken", token).put("tokenType", "Bearer");
            } else {
                code = 401;
                out.put("error", "invalid username or password");
            }
        } else if (caller == null) {
            code = 401;
            out.put("error", "invalid token");
        } else if (m.equals("POST") && p.length == 2 && p[1].equals("users")) {
            if (in.optString("username").isEmpty() || in.optString("password").isEmpty() || passwords.containsKey(in.getString("username"))) {
                code = 400;
                out.put("error", "username and password needed, username unused");
            } else {
                addUser(in.getString("username"), in.getString("password"));
                out.put("username", in.getString("username")).put("scopes", scopes.get(in.getString("username")));
            }
        } else if (m.equals("PUT") && p.length == 3 && p[1].equals("users") && p[2].equals("password")) {
            String name = in.optString("username");
            if (!in.optString("password").equals(passwords.get(name)) || in.optString("new_password").isEmpty()) {
                code = 400;
                out.put("error", "wrong username or password");
            } else {
                passwords.put(name, in.getString("new_password"));
                out.put("username", name);
            }
        } else if (p.length >= 3 && p[1].equals("users") && scopes.containsKey(p[2])) {
            if (m.equals("GET") && p.length == 3) {
                out.put("username", p[2]).put("scopes", scopes.get(p[2]));
            } else if (p.length == 5 && p[3].equals("scopes") && (m.equals("PUT") || m.equals("DELETE"))) {
                if (m.equals("PUT")) {
                    scopes.get(p[2]).add(p[4]);
                } else {
                    scopes.get(p[2]).remove(p[4]);
                }
                out.put("username", p[2]).put("scopes", scopes.get(p[2]));
            } else {
                code = 404;
                out.put("error", "no such route");
            }
        } else {
            code = 404;
            out.put("error", p.length >= 3 && p[1].equals("users") ? "user not found" : "no such route");
        }
        System.out.println("[sso-stub] " + m + " " + ex.getRequestURI() + " -> " + code);
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
