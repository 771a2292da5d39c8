// Stand-in for the app's backend HTTP API (not served here): a small server on 127.0.0.1 only.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on the loopback address and sends every request under /api/main to one handler, which
 * picks a reply by exact path and method. GET /api/main/timestamp returns the current epoch
 * milliseconds as a JSON string, PATCH stores the first user and token form fields in tokens, POST
 * appends the users values to pushes, and anything else gets 404. Form bodies are decoded as
 * UTF-8, and each exchange is closed in a finally block.
 */
public class ApiServer {
    /** Push token by user id (PATCH /api/main). */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The users of each push request (POST /api/main), in order. */
    public final List<List<String>> pushes = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1:port (0: any free port). */
    public static ApiServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ApiServer api = new ApiServer(server);
            server.createContext("/api/main", api::handle);
            server.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/main";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/main/timestamp") && method.equals("GET")) {
                send(exchange, 200, "application/json", "{\"timestamp\": \"" + System.currentTimeMillis() + "\"}");
            } else if (path.equals("/api/main") && method.equals("PATCH")) {
                Map<String, List<String>> form = readForm(exchange);
                String user = first(form, "user");
                String token = first(form, "token");
                if (user == null || token == null) {
                    send(exchange, 400, "text/plain", "user and token required");
                } else {
                    tokens.put(user, token);
                    send(exchange, 200, "text/plain", "ok");
                }
            } else if (path.equals("/api/main") && method.equals("POST")) {
                List<String> users = readForm(exchange).get("users");
                pushes.add(Collections.unmodifiableList(users == null ? new ArrayList<>() : users));
                send(exchange, 200, "text/plain", "ok");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    /** Parses an application/x-www-form-urlencoded body; a repeated field keeps every value. */
    private static Map<String, List<String>> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server by hand: java apiserver.ApiServer [port] (default 7127). */
    public static void main(String[] args) {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 7127);
        System.out.println("API server at " + api.getUrl());
    }
}
