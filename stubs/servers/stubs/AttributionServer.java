/*
 * Stand-in for the attribution servers, which can't be reached here. It is not the real service:
 * it answers /v0/attribute and /v0/track on 127.0.0.1 from the request and its own counts, and
 * keeps what it received so that a run can show it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionServer {
    private final HttpServer server;
    private final Map<String, Integer> installCounts = new HashMap<>();
    private int attributions = 0;
    /** Requests refused for a missing client id or token. */
    public final AtomicInteger refused = new AtomicInteger();
    public final List<JSONObject> attributeRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> trackedEvents = Collections.synchronizedList(new ArrayList<JSONObject>());

    public AttributionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v0/attribute", exchange -> handle(exchange, true));
        server.createContext("/v0/track", exchange -> handle(exchange, false));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean attribute) throws IOException {
        String clientId = exchange.getRequestHeaders().getFirst("X-CLIENT-ID");
        String token = exchange.getRequestHeaders().getFirst("X-CLIENT-TOKEN");
        try {
            if (clientId == null || token == null || token.isEmpty()) {
                refused.incrementAndGet();
                reply(exchange, 401, new JSONObject().put("error", "missing client id or token"));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, attribute ? attribute(request, clientId) : track(request));
        } catch (JSONException | IllegalArgumentException e) {
            reply(exchange, 400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private synchronized JSONObject attribute(JSONObject request, String clientId) throws JSONException {
        request.getJSONObject("appVersion");
        request.getJSONObject("device");
        String advertiserId = request.getJSONObject("user").getString("advertiserId");
        JSONObject referrer = request.optJSONObject("referrer");
        attributeRequests.add(request);
        installCounts.merge(advertiserId, 1, Integer::sum);
        attributions++;

        Map<String, String> values = referrer == null ? new HashMap<>() : parseQuery(referrer.optString("value"));
        JSONObject attribution = new JSONObject()
                .put("id", attributions)
                .put("type", referrer == null ? "organic" : "install_referrer")
                .put("channel", entity(values.getOrDefault("utm_medium", "organic")))
                .put("network", entity(values.getOrDefault("utm_source", "organic")))
                .put("subId", nullable(values.get("utm_campaign")))
                .put("subAppId", nullable(values.get("utm_content")))
                .put("adSetId", nullable(values.get("utm_term")))
                .put("attributedAt", referrer == null ? format(new Date()) : referrer.getString("clickDate"));
        JSONObject recruiter = referrer == null ? null
                : new JSONObject().put("advertiserId", advertiserId).put("clientId", clientId);
        return new JSONObject()
                .put("user", new JSONObject()
                        .put("id", UUID.nameUUIDFromBytes(advertiserId.getBytes(StandardCharsets.UTF_8)).toString())
                        .put("appInstallCount", installCounts.get(advertiserId)))
                .put("attribution", attribution)
                .put("recruiter", recruiter == null ? JSONObject.NULL : recruiter);
    }

    private JSONObject track(JSONObject request) throws JSONException {
        if (request.getJSONObject("event").optString("name").isEmpty()) {
            throw new JSONException("event has no name");
        }
        trackedEvents.add(request);
        return new JSONObject().put("id", request.getString("id"));
    }

    private static JSONObject entity(String name) throws JSONException {
        return new JSONObject().put("id", name.hashCode() & 0xffff).put("name", name);
    }

    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
