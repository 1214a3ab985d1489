// Stand-in of the host's OpenAPI server (token sign-in and web API): a small HTTP server on this machine.
package stubs.openapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers on 127.0.0.1, every reply a JSON body:
 * <ul>
 * <li>{@code POST /kapi/oauth2/getToken} with a JSON body holding {@code client_id} and {@code client_secret}:
 * {@code {"errorCode":"0","data":{"access_token":<fresh token>,"expires_in":<milliseconds>}}}; without them
 * {@code {"errorCode":"400","message":...}}.</li>
 * <li>any other path: HTTP 401 unless the {@code access_token} header holds a token this server issued;
 * otherwise {@code {"errorCode":"0","data":<the request JSON>}}.</li>
 * </ul>
 * {@code main} takes the port; tests call {@code start(0)} for a free port.
 */
public class OpenApiServerStub {

    public static final String TOKEN_PATH = "/kapi/oauth2/getToken";
    public static final long EXPIRES_IN_MILLIS = 2 * 60 * 60 * 1000L;

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private OpenApiServerStub(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        OpenApiServerStub stub = start(Integer.parseInt(args[0]));
        System.out.println("OpenAPI server stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

    /** Starts on the given port of 127.0.0.1; 0 takes a free port. */
    public static OpenApiServerStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OpenApiServerStub stub = new OpenApiServerStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many tokens this server has issued. */
    public int getIssuedTokenCount() {
        return tokens.size();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            send(exchange, 400, error("400", "request body is not JSON: " + e.getMessage()));
            return;
        }
        JsonObject fields = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        String token = exchange.getRequestHeaders().getFirst("access_token");

        if (TOKEN_PATH.equals(path)) {
            // Any values of client_id and client_secret get a token here; a real sign-in server
            // checks them against its registered clients.
            if (!fields.has("client_id") || !fields.has("client_secret")) {
                send(exchange, 200, error("400", "client_id and client_secret are required"));
                return;
            }
            JsonObject data = new JsonObject();
            String newToken = UUID.randomUUID().toString();
            // Tokens stay valid until stop; the expires_in sent is never enforced, while the real
            // server rejects expired tokens.
            tokens.add(newToken);
            data.addProperty("access_token", newToken);
            data.addProperty("expires_in", EXPIRES_IN_MILLIS);
            send(exchange, 200, success(data));
        } else if (token == null || !tokens.contains(token)) {
            send(exchange, 401, error("401", "access_token missing or not issued by this server"));
        } else {
            send(exchange, 200, success(request));
        }
    }

    private static JsonObject success(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", "0");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject error(String errorCode, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", errorCode);
        reply.addProperty("message", message);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
