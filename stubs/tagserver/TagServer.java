/*
 * Stand-in for the tag server, which can't be had here. It serves on 127.0.0.1, port 8280, what
 * SyncEventSpiceRequest sends: a POST to /tags whose body is a JSON array of JSON-RPC 2.0
 * requests. It answers each one from its settings (stubs/tagserver.json, or the tests' own), in
 * one gzip-compressed JSON array, and records and prints each syncEvent. A request whose siteId
 * it doesn't know gets status 400. Kept out of the SDK's jar.
 *
 * Settings, by site id: "qualifiedEvents" ([{eventName, ignoreBatch}]), "batchInterval" and
 * "expireEvents" (ms) answer getEvents; "actions" ({eventName: [{actionName, actionData}]})
 * answers syncEvent.
 */
package tagserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TagServer {
    public static final int PORT = 8280;
    public static final String SETTINGS_FILE = "stubs/tagserver.json";

    private final HttpServer server;
    private final JSONObject settings;
    private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

    private TagServer(JSONObject settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/tags", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                TagServer.this.handle(exchange);
            }
        });
        server.start();
    }

    public static TagServer start(JSONObject settings) throws IOException {
        return new TagServer(settings);
    }

    public static JSONObject readSettings(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    /** The params of each syncEvent received, in order. */
    public List<JSONObject> received() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, exchange.getRequestMethod() + " not allowed");
                return;
            }
            JSONArray requests = new JSONArray(read(exchange.getRequestBody()));
            JSONArray replies = new JSONArray();
            List<JSONObject> events = new ArrayList<JSONObject>();
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                String method = request.getString("method");
                JSONObject params = request.getJSONObject("params");
                JSONObject site = settings.optJSONObject(params.getString("siteId"));
                if (site == null) {
                    reply(exchange, 400, "unknown siteId " + params.getString("siteId"));
                    return;
                }
                JSONObject result = new JSONObject();
                if ("getEvents".equals(method)) {
                    result.putOpt("qualifiedEvents", site.opt("qualifiedEvents"));
                    result.putOpt("batchInterval", site.opt("batchInterval"));
                    result.putOpt("expireEvents", site.opt("expireEvents"));
                } else if ("syncEvent".equals(method)) {
                    result.put("actions", actions(site.optJSONObject("actions"), params.getJSONArray("events")));
                    events.add(params);
                } else {
                    reply(exchange, 400, "unknown method " + method);
                    return;
                }
                replies.put(new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id")).put("result", result));
            }
            for (JSONObject params : events) {
                received.add(params);
                System.out.println("tag server received syncEvent: " + params);
            }
            reply(exchange, 200, replies.toString());
        } catch (JSONException e) {
            reply(exchange, 400, e.getMessage());
        }
    }

    /** The actions that the settings give for any of the event's names. */
    private static JSONArray actions(JSONObject byEvent, JSONArray eventNames) throws JSONException {
        JSONArray actions = new JSONArray();
        for (int i = 0; byEvent != null && i < eventNames.length(); i++) {
            JSONArray forName = byEvent.optJSONArray(eventNames.getString(i));
            for (int j = 0; forName != null && j < forName.length(); j++) {
                actions.put(forName.get(j));
            }
        }
        return actions;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Status 200 carries a gzip-compressed JSON body; other statuses a plain text one. */
    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (status == 200) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
