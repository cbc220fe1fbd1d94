/*
 * Stand-in for the Tag Manager server (not reachable from here): a loopback HTTP server that the
 * sdk reaches through the JVM's proxy settings. It answers each JSON-RPC request of the posted
 * array with a response of the same id: "getEvents" gets the qualified events, batch interval
 * and expiry it was given, "syncEvent" the actions given for the event's names. The body is
 * gzipped. It keeps what it received.
 */
package lannotro.tagserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagServer {
    private final HttpServer server;
    private final List<JSONArray> received = new ArrayList<JSONArray>();
    private Map<String, Boolean> qualifiedEvents;
    private long batchInterval;
    private long expireEvents;
    private final Map<String, JSONArray> actions = new HashMap<String, JSONArray>();
    private int failureStatus;

    public TagServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tags", this::handle);
        server.start();
    }

    /**
     * Points the JVM's HTTP proxy at this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public synchronized TagServer qualify(String eventName, boolean ignoreBatch) {
        if (qualifiedEvents == null) {
            qualifiedEvents = new LinkedHashMap<String, Boolean>();
        }
        qualifiedEvents.put(eventName, ignoreBatch);
        return this;
    }

    public synchronized TagServer batchInterval(long millis) {
        batchInterval = millis;
        return this;
    }

    public synchronized TagServer expireEvents(long millis) {
        expireEvents = millis;
        return this;
    }

    public synchronized TagServer action(String eventName, String actionName, Object actionData) throws JSONException {
        if (!actions.containsKey(eventName)) {
            actions.put(eventName, new JSONArray());
        }
        actions.get(eventName).put(new JSONObject().put("actionName", actionName).put("actionData", actionData));
        return this;
    }

    /**
     * Answers every later post with this status and no body.
     */
    public synchronized void failWith(int status) {
        failureStatus = status;
    }

    public synchronized List<JSONArray> received() {
        return new ArrayList<JSONArray>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status;
        try {
            JSONArray requests = new JSONArray(read(exchange.getRequestBody()));
            synchronized (this) {
                received.add(requests);
                status = failureStatus != 0 ? failureStatus : 200;
                answer = status == 200 ? gzip(answer(requests).toString()) : new byte[0];
            }
        } catch (JSONException e) {
            status = 400;
            answer = new byte[0];
        }
        if (status == 200) {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONArray answer(JSONArray requests) throws JSONException {
        JSONArray responses = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            JSONObject result = new JSONObject();
            if ("getEvents".equals(request.getString("method"))) {
                if (qualifiedEvents != null) {
                    JSONArray events = new JSONArray();
                    for (Map.Entry<String, Boolean> event : qualifiedEvents.entrySet()) {
                        events.put(new JSONObject().put("eventName", event.getKey()).put("ignoreBatch", event.getValue()));
                    }
                    result.put("qualifiedEvents", events).put("batchInterval", batchInterval).put("expireEvents", expireEvents);
                }
            } else {
                JSONArray eventActions = new JSONArray();
                JSONArray names = request.getJSONObject("params").getJSONArray("events");
                for (int n = 0; n < names.length(); n++) {
                    JSONArray named = actions.get(names.getString(n));
                    for (int a = 0; named != null && a < named.length(); a++) {
                        eventActions.put(named.get(a));
                    }
                }
                result.put("actions", eventActions);
            }
            responses.put(new JSONObject().put("jsonrpc", "2.0").put("id", request.getString("id")).put("result", result));
        }
        return responses;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
