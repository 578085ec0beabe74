/*
 * Stand-in for the DMHub collector server, which can't be had here: an HTTP server on 127.0.0.1 (a
 * free port) that takes the SDK's posts to /v1/batchTrackEvents, /v1/track/deviceInfo and
 * /v1/track/pushInfo (?appid=...), over http or https, and keeps what arrived per path and app id for runs to read.
 */
package com.selmeno.dmhubsdk.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMHubCollector {
    public static final String EVENTS = "/v1/batchTrackEvents";
    public static final String DEVICE_INFO = "/v1/track/deviceInfo";
    public static final String PUSH_INFO = "/v1/track/pushInfo";

    private final HttpServer server;
    private final Map<String, List<JSONObject>> received = new HashMap<>();

    public DMHubCollector(int port) throws IOException {
        this(port, null);
    }

    // with an SSLContext it serves https, as the default endpoint does
    public DMHubCollector(int port, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext(EVENTS, this::handle);
        server.createContext(DEVICE_INFO, this::handle);
        server.createContext(PUSH_INFO, this::handle);
        server.start();
    }

    public String endpoint() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // what arrived at one path (EVENTS, DEVICE_INFO or PUSH_INFO) for one app id, oldest first
    public synchronized List<JSONObject> received(String path, String appId) {
        List<JSONObject> list = received.get(path + "?appid=" + appId);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("appid=")) {
                throw new JSONException("expected a POST with ?appid=");
            }
            List<JSONObject> posted = new ArrayList<>();
            if (EVENTS.equals(path)) {
                JSONArray events = new JSONArray(body);
                for (int i = 0; i < events.length(); i++) {
                    posted.add(events.getJSONObject(i));
                }
                answer = "success";
            } else {
                JSONObject info = new JSONObject(body);
                posted.add(info);
                JSONObject result = new JSONObject();
                if (!info.optString("identityType").isEmpty() && !info.optString("identityValue").isEmpty()) {
                    result.put("customerId", info.getString("identityType") + ":" + info.getString("identityValue"));
                }
                answer = result.toString();
            }
            synchronized (this) {
                String key = path + "?" + query;
                if (!received.containsKey(key)) {
                    received.put(key, new ArrayList<JSONObject>());
                }
                received.get(key).addAll(posted);
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error_code\":40000}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
