/*
 * Part of the backend stand-in (see BackendServer): the Flex ids (subscriber numbers) IFS gives for
 * its users. The stand-in grants no subscriptions, so it holds none; only test code gives a user one.
 *   GET /ifs/api/Flex/GetFlexIdForUser/<ifsUser>   the user's Flex id in quotes, 404 if it has none
 *   PUT /ifs/api/Flex/GetFlexIdForUser/<ifsUser>   (test code only) the body becomes the user's Flex id
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FlexIds {

    static final String PATH = "/ifs/api/Flex/GetFlexIdForUser/";

    private final Map<String, String> flexIds = new ConcurrentHashMap<>();

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String user = path.startsWith(PATH) ? path.substring(PATH.length()) : "";
        String method = exchange.getRequestMethod();
        if (user.isEmpty() || user.contains("/")) {
            send(exchange, 404, "\"Not found\"");
        } else if (method.equals("PUT")) {
            try (InputStream in = exchange.getRequestBody()) {
                flexIds.put(user, new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
            send(exchange, 200, "\"" + flexIds.get(user) + "\"");
        } else if (method.equals("GET") && flexIds.containsKey(user)) {
            send(exchange, 200, "\"" + flexIds.get(user) + "\"");
        } else {
            send(exchange, 404, "\"No Flex id for this user\"");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
