/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1:8765
 * (the app's backend URL resources, res/values/backend_urls.xml, point at it). It serves the sample
 * data under stubs/data/backend (interface feed, carousel, SFIS and superfeed, images, web pages,
 * "more from us" apps), the sample issue folders under stubs/data/issues as zip archives and as
 * streaming manifests with their page packages (IssueArchives), the IFS and DSB services
 * (Accounts) and the data-capture form (Accounts). Feed files can be published over HTTP (PUT) to
 * replace a file for the life of the server, and removed again (DELETE).
 *
 * Start it once per JVM with BackendServer.start(), or on its own with main().
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class BackendServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    private static final String PING_ANSWER = "standin.backend";

    private static HttpServer server;

    /** Feed files published over HTTP, by path; they take the place of the files on disk. */
    private static final Map<String, byte[]> published = new ConcurrentHashMap<>();

    private BackendServer() {
    }

    /**
     * Starts the server unless it already runs in this JVM (also when another class loader, e.g.
     * another Robolectric sandbox, started it).
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            if (isRunning()) {
                return;
            }
            throw new IllegalStateException("Port " + PORT + " is taken by something other than the backend stand-in", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        IssueArchives issues = new IssueArchives(new File(dataDir(), "issues"));
        Accounts accounts = new Accounts(new File(dataDir(), "backend/dsb/users.json"));
        s.createContext("/", BackendServer::serveFile);
        s.createContext("/standin", exchange -> send(exchange, 200, "text/plain", PING_ANSWER));
        s.createContext("/morefromus/", BackendServer::serveMoreFromUs);
        s.createContext("/issues/", issues::handle);
        s.createContext("/ifs/", accounts::handleIfs);
        s.createContext(FlexIds.PATH, new FlexIds()::handle);
        s.createContext("/dsb/", accounts::handleDsb);
        s.createContext("/datacapture", accounts::handleDataCapture);
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in serving " + dataDir() + " at " + BASE_URL + "/ (Ctrl-C stops it)");
    }

    private static boolean isRunning() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "/standin").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() == 200 && PING_ANSWER.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** The sample data folder: the system property standin.data, else stubs/data from the working directory up. */
    static File dataDir() {
        String configured = System.getProperty("standin.data");
        if (configured != null) {
            return new File(configured);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return new File("stubs/data");
    }

    // GET a file under stubs/data/backend (or its published replacement); PUT/DELETE publish feed files.
    private static void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean feedPath = path.startsWith("/feeds/") || path.startsWith("/channels/");
        if (path.contains("..")) {
            send(exchange, 400, "text/plain", "Bad path");
        } else if (method.equals("PUT") && feedPath) {
            published.put(path, readBody(exchange));
            send(exchange, 201, "text/plain", "Published " + path);
        } else if (method.equals("DELETE") && feedPath) {
            boolean removed = published.remove(path) != null;
            send(exchange, removed ? 204 : 404, "text/plain", removed ? "" : "Not published");
        } else if (!method.equals("GET")) {
            send(exchange, 405, "text/plain", "Method not allowed");
        } else {
            byte[] body = published.get(path);
            File file = new File(dataDir(), "backend" + path);
            if (body == null && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            if (body == null) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            } else {
                send(exchange, 200, contentType(path), body);
            }
        }
    }

    // The publisher's other apps, without the asking app (its id is appended to the URL as ?exclude=<appId>).
    private static void serveMoreFromUs(HttpExchange exchange) throws IOException {
        String exclude = query(exchange.getRequestURI()).get("exclude");
        File file = new File(dataDir(), "backend/morefromus/apps.json");
        JsonArray apps = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray();
        JsonArray result = new JsonArray();
        for (JsonElement app : apps) {
            if (exclude == null || !exclude.equals(app.getAsJsonObject().get("appId").getAsString())) {
                result.add(app);
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", result.toString());
    }

    static String contentType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the whole body with its Content-Length (DownloadManager progress is counted from it). */
    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = code == 204 || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Query string or form-encoded body as a map. */
    static Map<String, String> form(String encoded) {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static Map<String, String> query(URI uri) {
        return form(uri.getRawQuery());
    }
}
