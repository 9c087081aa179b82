package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for a device: speaks the server's MQTT topic scheme (README, "MQTT topics") on Paho.
 * Args: ep=NAME [broker=tcp://127.0.0.1:1885] [server=fenveren] [app=apphub] [hb=SECONDS, 0 = none]
 * and any registration field (lt=, dn=, os=, bn=, org=, hws=, sws=, dvs=, lwm2m=, sms=, b=).
 * It registers, heartbeats every hb seconds, prints what it receives and runs one command per stdin
 * line: register | update [k=v&..] | deregister | hb | report k=v&.. | dpstus k=v&.. |
 * set /path value | answer CODE|none | quit. Writes are stored per path and answered with the
 * answer code (CHANGED), executes get the same code, reads get "CONTENT value" or NOT_FOUND.
 */
public class DeviceStandIn implements MqttCallback {
    private final String server;
    private final String app;
    private final String ep;
    private final MqttClient client;
    private final AtomicLong tokens = new AtomicLong();
    private final Map<String, CompletableFuture<String>> waiting = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile String answer = "CHANGED";
    private volatile String registrationId;

    public DeviceStandIn(String broker, String server, String app, String ep) throws MqttException {
        this.server = server;
        this.app = app;
        this.ep = ep;
        client = new MqttClient(broker, ep, new MemoryPersistence());
        client.setCallback(this);
        client.connect();
        client.subscribe("LWM/+/+/" + ep + "/" + app + "/#", 1);
    }

    /** Sends a request to a server resource and waits up to 5 s for the answer text ("timeout" if none). */
    public String request(String method, String resource, String payload) throws Exception {
        String token = "d" + tokens.incrementAndGet();
        CompletableFuture<String> reply = new CompletableFuture<>();
        waiting.put(token, reply);
        client.publish("LWM/" + method + "/" + ep + "/" + server + "/" + app + "/" + token + "/" + resource,
                payload.getBytes(StandardCharsets.UTF_8), 1, false);
        try {
            return reply.get(5, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            return "timeout";
        } finally {
            waiting.remove(token);
        }
    }

    /** Runs one command line and returns the server's answer. */
    public String command(String line) throws Exception {
        String[] c = line.trim().split(" ", 2);
        String arg = c.length > 1 ? c[1].trim() : "";
        switch (c[0]) {
        case "register":
            String reply = request("POST", "rd", "ep=" + ep + (arg.isEmpty() ? "" : "&" + arg) + " </1/0>,</3/0>");
            if (reply.startsWith("CREATED "))
                registrationId = reply.substring(8);
            return reply;
        case "update":
            return request("PUT", "rd", "id=" + registrationId + (arg.isEmpty() ? "" : "&" + arg));
        case "deregister":
            return request("DELETE", "rd", "id=" + registrationId);
        case "hb":
            return request("POST", "hb", "ep=" + ep);
        case "report":
        case "dpstus":
            return request("POST", c[0], "ep=" + ep + "&" + arg);
        case "set":
            String[] pv = arg.split(" ", 2);
            values.put(pv[0], pv.length > 1 ? pv[1] : "");
            return "ok";
        case "answer":
            answer = arg;
            return "ok";
        default:
            return "unknown command " + c[0];
        }
    }

    public String getValue(String path) {
        return values.get(path);
    }

    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        System.out.println("[" + ep + "] received " + topic + " " + payload);
        String[] t = topic.split("/", 7);
        if (t[1].equals("RESP")) {
            CompletableFuture<String> reply = waiting.get(t[5]);
            if (reply != null)
                reply.complete(payload);
            return;
        }
        String path = "/" + (t.length > 6 ? t[6] : "");
        String reply;
        if (answer.equals("none")) {
            return;
        } else if (t[1].equals("GET")) {
            reply = values.containsKey(path) ? "CONTENT " + values.get(path) : "NOT_FOUND";
        } else {
            if (t[1].equals("PUT"))
                values.put(path, payload);
            reply = answer;
        }
        client.publish("LWM/RESP/" + ep + "/" + server + "/" + app + "/" + t[5], reply.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("[" + ep + "] connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new java.util.LinkedHashMap<>();
        o.put("broker", "tcp://127.0.0.1:1885");
        o.put("server", "fenveren");
        o.put("app", "apphub");
        o.put("hb", "20");
        o.put("lt", "60");
        StringBuilder fields = new StringBuilder();
        for (String a : args) {
            String[] kv = a.split("=", 2);
            o.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        for (Map.Entry<String, String> e : o.entrySet()) {
            if (!e.getKey().matches("broker|server|app|hb|ep"))
                fields.append(fields.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        DeviceStandIn device = new DeviceStandIn(o.get("broker"), o.get("server"), o.get("app"), o.get("ep"));
        System.out.println("register: " + device.command("register " + fields));
        int hb = Integer.parseInt(o.get("hb"));
        if (hb > 0) {
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            timer.scheduleAtFixedRate(() -> {
                try {
                    System.out.println("hb: " + device.command("hb"));
                } catch (Exception e) {
                    System.out.println("hb failed: " + e);
                }
            }, hb, hb, TimeUnit.SECONDS);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            if (!line.trim().isEmpty())
                System.out.println(line.trim().split(" ")[0] + ": " + device.command(line));
        }
        device.close();
        System.exit(0);
    }
}
