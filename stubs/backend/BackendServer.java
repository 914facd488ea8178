// Stand-in for the app's backend server, which is not part of this code: a small HTTP server on this machine that
// serves the URL list and keeps, in memory, the FCM tokens that the app saves. Start it with a port (8080 unless
// given another) and read each change that it prints.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    // The saved tokens by token_saved_id
    public final Map<String, JSONObject> records = new ConcurrentHashMap<>();

    private final AtomicInteger lastId = new AtomicInteger();
    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/urls", this::urls);
        server.createContext("/save-fcm-token", this::saveFcmToken);
        server.createContext("/update-user-id", this::updateUserId);
        server.start();
        System.out.println("Backend stand-in at " + baseUrl());
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void urls(HttpExchange exchange) throws IOException {
        Map<String, String> urls = Map.of(
                "saveFcmUrl", baseUrl() + "/save-fcm-token",
                "updateUserIdToFcmUrl", baseUrl() + "/update-user-id");
        answer(exchange, 200, new JSONObject(urls));
    }

    // A known token_saved_id has its record updated; any other gets a new record with a new id
    private void saveFcmToken(HttpExchange exchange) throws IOException {
        try {
            JSONObject record = body(exchange);
            String id = record.optString("token_saved_id");
            if (!records.containsKey(id)) {
                id = String.valueOf(lastId.incrementAndGet());
            }
            record.put("token_saved_id", id);
            records.put(id, record);
            System.out.println("Saved " + record);
            answer(exchange, 200, new JSONObject().put("token_saved_id", id));
        } catch (JSONException e) {
            answer(exchange, 400, new JSONObject(Map.of("error", e.getMessage())));
        }
    }

    private void updateUserId(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = body(exchange);
            JSONObject record = records.get(request.optString("token_saved_id"));
            if (record == null) {
                answer(exchange, 404, new JSONObject(Map.of("error", "unknown token_saved_id")));
                return;
            }
            record.put("user_id", request.getString("user_id"));
            System.out.println("Updated " + record);
            answer(exchange, 200, new JSONObject().put("token_saved_id", record.getString("token_saved_id")));
        } catch (JSONException e) {
            answer(exchange, 400, new JSONObject(Map.of("error", e.getMessage())));
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
