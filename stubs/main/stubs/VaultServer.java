// Stand-in for the SyviNix vault server behind SyviNixApi.API_BASE_URL, which cannot be reached from here:
// an HTTP server on the loopback address that keeps users (token -> userId), PINs, passwords and TOTPs in
// memory and answers the endpoints the app's vault coroutines call from what it holds.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvinix.app.api.SyviNixApi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the vault endpoints over HTTP on the loopback address from static in-memory maps, so
 * every request sees the same data, and only start() wipes it. handle maps the Bearer token to a
 * userId through USERS and answers 401 when the token is unknown. It answers 403 when the userId
 * in the query (GET) or in the JSON body (POST) names another user. Otherwise it dispatches on
 * method and path, with 404 for any other route and 400 when a JSONException is thrown, such as
 * for a body that does not parse. addUser and addTotp seed the data that later requests read.
 */
public final class VaultServer {
    /** The API base setting that SyviNixApi.API_BASE_URL is read from. */
    public static final String API_BASE_PROPERTY = "syvinix.api.base";

    private static final Map<String, String> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> PINS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> TOTPS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static HttpServer server;

    private VaultServer() {
    }

    /** Starts an empty server on a free port, points the API base setting at it and returns its URL. */
    public static synchronized String start() throws IOException {
        stop();
        USERS.clear();
        PINS.clear();
        PASSWORDS.clear();
        TOTPS.clear();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/api/", VaultServer::handle);
        server.start();
        String url = "http://" + loopback.getHostName() + ":" + server.getAddress().getPort();
        System.setProperty(API_BASE_PROPERTY, url);
        SyviNixApi.API_BASE_URL = url;
        return url;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** A signed-up user: the session token the page hands over and the account PIN. */
    public static void addUser(String token, String userId, String pin) {
        USERS.put(token, userId);
        PINS.put(userId, pin);
    }

    /** A TOTP as the web page stores it (fields plain or E2EE-encrypted); returns its id. */
    public static String addTotp(String userId, String issuer, String accountName, String secret) {
        JSONObject totp = new JSONObject();
        try {
            totp.put("id", String.valueOf(NEXT_ID.incrementAndGet())).put("issuer", issuer)
                    .put("accountName", accountName).put("secret", secret);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        entries(TOTPS, userId).add(totp);
        return totp.optString("id");
    }

    private static List<JSONObject> entries(Map<String, List<JSONObject>> store, String userId) {
        return store.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject out = new JSONObject();
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? USERS.get(auth.substring(7)) : null;
            boolean post = "POST".equals(exchange.getRequestMethod());
            JSONObject body = post
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new JSONObject();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String userId = post ? body.optString("userId") : query.get("userId");
            if (user == null) {
                status = 401;
            } else if (!user.equals(userId)) {
                status = 403;
            } else {
                switch ((post ? "POST " : "GET ") + exchange.getRequestURI().getPath()) {
                    case "GET /api/passwords":
                        out.put("passwords", new JSONArray(entries(PASSWORDS, user)));
                        break;
                    case "POST /api/passwords":
                        JSONObject entry = new JSONObject().put("id", String.valueOf(NEXT_ID.incrementAndGet()));
                        for (String field : new String[] {"username", "email", "password", "name", "url"}) {
                            if (body.has(field)) entry.put(field, body.get(field));
                        }
                        entries(PASSWORDS, user).add(entry);
                        out.put("id", entry.get("id"));
                        status = 201;
                        break;
                    case "GET /api/totp":
                        out.put("totps", new JSONArray(entries(TOTPS, user)));
                        break;
                    case "GET /api/totp/search":
                        JSONArray found = new JSONArray();
                        for (JSONObject totp : entries(TOTPS, user)) {
                            if (totp.optString("issuer").equalsIgnoreCase(query.get("issuer"))) found.put(totp);
                        }
                        out.put("totps", found);
                        break;
                    case "POST /api/pin/verify":
                        out.put("valid", body.optString("pin").equals(PINS.get(user)));
                        break;
                    default:
                        status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
