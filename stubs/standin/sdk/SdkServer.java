/*
 * Stand-in for the SDK's servers (com.welredor.android: the analytics API and the CDN), which
 * cannot be had. One HTTP server on 127.0.0.1: under /cdn/ it serves the project's configuration,
 * script and lookalike models from stubs/data/sdk/; under /api/v2.0/ it takes events, aliases,
 * alias properties, errors and metrics and keeps them, answers a user's event history from the
 * events it was sent, resolves aliases to user ids, and matches aliases with its third-party data.
 * API requests without an X-API-Key header are refused (401). Point the SDK at it with the
 * Welredor constructor's baseUrl = apiUrl() and cdnBaseUrl = cdnUrl().
 */
package standin.sdk;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SdkServer implements Closeable {
    private static final Pattern CDN_FILE = Pattern.compile("/cdn/(config|script|lookalike)/([^/]+)\\.(json|js)");
    private static final Pattern USER_EVENTS = Pattern.compile("/api/v2\\.0/users/([^/]+)/events");
    private static final Pattern ALIAS_PROPERTIES = Pattern.compile("/api/v2\\.0/aliases/([^/]+)/properties");

    private final HttpServer server;
    private final File dataDir;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private volatile String config;

    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> aliases = new ArrayList<>();
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private final List<Map<String, Object>> errors = new ArrayList<>();
    private final List<Map<String, Object>> metrics = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> apiKeys = new ArrayList<>();
    /** "tag identity" to the user id the alias was first sent with. */
    private final Map<String, String> aliasUsers = new HashMap<>();

    /** Serves the data in stubs/data/sdk (relative to the working directory, the project's). */
    public SdkServer(int port) throws IOException {
        this(port, new File("stubs/data/sdk"));
    }

    public SdkServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.config = read("config.json");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2.0/";
    }

    public String cdnUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/";
    }

    /** Replaces the configuration the CDN serves (JSON). */
    public void setConfig(String configJson) {
        config = configJson;
    }

    public String config() {
        return config;
    }

    public synchronized List<Map<String, Object>> events() { return new ArrayList<>(events); }
    public synchronized List<Map<String, Object>> aliases() { return new ArrayList<>(aliases); }
    public synchronized Map<String, Map<String, Object>> properties() { return new LinkedHashMap<>(properties); }
    public synchronized List<Map<String, Object>> errors() { return new ArrayList<>(errors); }
    public synchronized List<Map<String, Object>> metrics() { return new ArrayList<>(metrics); }
    /** "METHOD path" of every request, in order. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized List<String> apiKeys() { return new ArrayList<>(apiKeys); }

    @Override
    public void close() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(method + " " + path);
        }
        try {
            if (path.startsWith("/cdn/")) {
                Matcher m = CDN_FILE.matcher(path);
                if (!"GET".equals(method) || !m.matches()) {
                    send(exchange, 404, "{\"code\":404,\"message\":\"Not found\"}");
                } else if (m.group(1).equals("config")) {
                    send(exchange, 200, config);
                } else {
                    send(exchange, 200, read(m.group(1) + "." + m.group(3)));
                }
                return;
            }
            String apiKey = exchange.getRequestHeaders().getFirst("X-API-Key");
            if (apiKey == null || apiKey.isEmpty()) {
                send(exchange, 401, "{\"code\":401,\"message\":\"API key missing\"}");
                return;
            }
            synchronized (this) {
                apiKeys.add(apiKey);
            }
            send(exchange, 200, api(exchange, method, path, body));
        } catch (NotFound e) {
            send(exchange, 404, "{\"code\":404,\"message\":\"Not found\"}");
        } catch (Exception e) {
            send(exchange, 400, json.toJson(map("code", 400, "message", String.valueOf(e.getMessage()))));
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized String api(HttpExchange exchange, String method, String path, String body) throws IOException {
        Matcher m;
        if ("POST".equals(method) && path.equals("/api/v2.0/events")) {
            for (Object event : (List<Object>) json.fromJson(body)) events.add((Map<String, Object>) event);
            return "";
        }
        if ("GET".equals(method) && (m = USER_EVENTS.matcher(path)).matches()) {
            String since = query(exchange, "since");
            List<Object> history = new ArrayList<>();
            for (Map<String, Object> event : events) {
                if (m.group(1).equals(event.get("user_id"))
                        && (since == null || String.valueOf(event.get("time")).compareTo(since) > 0)) {
                    history.add(event);
                }
            }
            return json.toJson(history);
        }
        if ("GET".equals(method) && path.equals("/api/v2.0/geo")) {
            Object geo = ((Map<String, Object>) json.fromJson(read("geo.json")))
                    .get(exchange.getRemoteAddress().getAddress().getHostAddress());
            return json.toJson(geo != null ? geo : new HashMap<>());
        }
        if ("POST".equals(method) && path.equals("/api/v2.0/aliases")) {
            Map<String, Object> alias = (Map<String, Object>) json.fromJson(body);
            aliases.add(alias);
            String userId = (String) alias.get("user_id");
            String key = alias.get("tag") + " " + alias.get("identity");
            if (alias.get("identity") != null) {
                String known = aliasUsers.get(key);
                if (known != null) userId = known; else aliasUsers.put(key, userId);
            }
            return json.toJson(map("welredor_id", userId));
        }
        if ("PUT".equals(method) && (m = ALIAS_PROPERTIES.matcher(path)).matches()) {
            Map<String, Object> sent = (Map<String, Object>) ((Map<String, Object>) json.fromJson(body)).get("properties");
            Map<String, Object> kept = properties.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>());
            kept.putAll(sent);
            return json.toJson(map("updated", sent.size()));
        }
        if ("POST".equals(method) && path.equals("/api/v2.0/errors")) {
            errors.add((Map<String, Object>) json.fromJson(body));
            return "";
        }
        if ("POST".equals(method) && path.equals("/api/v2.0/metrics")) {
            for (Object metric : (List<Object>) json.fromJson(body)) metrics.add((Map<String, Object>) metric);
            return "";
        }
        if ("POST".equals(method) && path.equals("/api/v2.0/thirdparty")) {
            // provider segments of every alias identity the data knows
            Map<String, Object> data = (Map<String, Object>) json.fromJson(read("thirdparty.json"));
            Map<String, List<Object>> result = new LinkedHashMap<>();
            Map<String, Object> request = (Map<String, Object>) ((Map<String, Object>) json.fromJson(body)).get("aliases");
            for (Object identity : request.values()) {
                Map<String, Object> providers = (Map<String, Object>) data.get(String.valueOf(identity));
                if (providers == null) continue;
                for (Map.Entry<String, Object> provider : providers.entrySet()) {
                    result.computeIfAbsent(provider.getKey(), k -> new ArrayList<>()).addAll((List<Object>) provider.getValue());
                }
            }
            return json.toJson(result);
        }
        throw new NotFound();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String part : query.split("&")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static final class NotFound extends RuntimeException {
    }
}
