/*
 * Part of the backend stand-in (see BackendServer): the services that hold users and what they send,
 * kept in memory for the life of the server. They grant no entitlements.
 *
 * IFS (subscriptions service), root /ifs:
 *   POST /ifs/api/Authentication/RegisterAnonymousUser            registers a user, answers its id in quotes
 *   GET  /ifs/api/Purchase/GetUserIdForSellerReceipt?sellerReceipt=t  the user who registered purchase token t (404 if none)
 *   GET  /ifs/api/ContentAccess/MergedFromAllSellers/<user>/<magazine> the user's entitlements: none (404 for an unknown user)
 *   POST /ifs/api/Purchase/StoreGooglePurchase                    keeps a purchase {UserId, MagazineId, ProductId,
 *                                                                 PurchaseToken, PurchaseDate} of a known user; answers
 *                                                                 it with SubscriptionEndDate null (nothing verified)
 *   GET  /ifs/registrations                                       the users and purchases kept
 * DSB (log-in service), users from stubs/data/backend/dsb/users.json; bodies form-encoded or JSON:
 *   POST /dsb/login        email, password  -> 200 {username, token} or 401
 *   POST /dsb/b2b/login    userId           -> 200 {username, token} or 401
 *   GET  /dsb/entitlements?token=t         -> 200 {username, entitlements: []} or 401
 * Data capture:
 *   POST /datacapture      the form (form-encoded); needs an email -> 200, else 400
 *   GET  /datacapture      the forms kept, as a JSON array
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts {

    private static final String JSON = "application/json; charset=utf-8";

    private final File usersFile;
    private final Set<String> ifsUsers = new LinkedHashSet<>();
    private final List<JsonObject> ifsPurchases = new ArrayList<>();
    private final Map<String, String> dsbTokens = new LinkedHashMap<>();
    private final JsonArray dataCaptureForms = new JsonArray();

    Accounts(File usersFile) {
        this.usersFile = usersFile;
    }

    synchronized void handleIfs(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ifs/".length());
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("api/Authentication/RegisterAnonymousUser")) {
            String id = UUID.randomUUID().toString();
            ifsUsers.add(id);
            BackendServer.send(exchange, 200, JSON, "\"" + id + "\"");
        } else if (method.equals("GET") && path.equals("api/Purchase/GetUserIdForSellerReceipt")) {
            String token = BackendServer.query(exchange.getRequestURI()).get("sellerReceipt");
            for (JsonObject purchase : ifsPurchases) {
                if (purchase.get("PurchaseToken").getAsString().equals(token)) {
                    BackendServer.send(exchange, 200, JSON, "\"" + purchase.get("UserId").getAsString() + "\"");
                    return;
                }
            }
            BackendServer.send(exchange, 404, JSON, "\"No user for this receipt\"");
        } else if (method.equals("GET") && path.startsWith("api/ContentAccess/MergedFromAllSellers/")) {
            String[] parts = path.split("/");
            if (parts.length != 5 || !ifsUsers.contains(parts[3])) {
                BackendServer.send(exchange, 404, JSON, "\"Unknown user\"");
                return;
            }
            JsonObject access = new JsonObject();
            access.add("PurchasedSubscriptions", new JsonArray());
            access.add("PurchasedSingleIssues", new JsonArray());
            access.add("AllowedIssuesIds", new JsonArray());
            BackendServer.send(exchange, 200, JSON, access.toString());
        } else if (method.equals("POST") && path.equals("api/Purchase/StoreGooglePurchase")) {
            JsonObject purchase = jsonBody(exchange);
            if (purchase == null || !purchase.has("UserId") || !ifsUsers.contains(purchase.get("UserId").getAsString())
                    || !purchase.has("ProductId") || !purchase.has("PurchaseToken")) {
                BackendServer.send(exchange, 400, JSON, "\"A purchase needs a known UserId, a ProductId and a PurchaseToken\"");
                return;
            }
            ifsPurchases.add(purchase);
            JsonObject answer = purchase.deepCopy();
            answer.add("SubscriptionEndDate", JsonNull.INSTANCE);
            BackendServer.send(exchange, 200, JSON, answer.toString());
        } else if (method.equals("GET") && path.equals("registrations")) {
            JsonObject all = new JsonObject();
            JsonArray users = new JsonArray();
            ifsUsers.forEach(users::add);
            JsonArray purchases = new JsonArray();
            ifsPurchases.forEach(purchases::add);
            all.add("users", users);
            all.add("purchases", purchases);
            BackendServer.send(exchange, 200, JSON, all.toString());
        } else {
            BackendServer.send(exchange, 404, JSON, "\"Not found\"");
        }
    }

    synchronized void handleDsb(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && (path.equals("/dsb/login") || path.equals("/dsb/b2b/login"))) {
            Map<String, String> params = params(exchange);
            JsonObject users = JsonParser.parseString(Files.readString(usersFile.toPath())).getAsJsonObject();
            String username = null;
            if (path.equals("/dsb/login")) {
                for (JsonElement account : users.getAsJsonArray("accounts")) {
                    JsonObject a = account.getAsJsonObject();
                    if (a.get("email").getAsString().equalsIgnoreCase(params.getOrDefault("email", ""))
                            && a.get("password").getAsString().equals(params.get("password"))) {
                        username = a.get("email").getAsString();
                    }
                }
            } else {
                for (JsonElement id : users.getAsJsonArray("businessIds")) {
                    if (id.getAsString().equals(params.get("userId"))) {
                        username = id.getAsString();
                    }
                }
            }
            if (username == null) {
                BackendServer.send(exchange, 401, JSON, "{\"error\":\"Unknown user or wrong password\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            dsbTokens.put(token, username);
            JsonObject answer = new JsonObject();
            answer.addProperty("username", username);
            answer.addProperty("token", token);
            BackendServer.send(exchange, 200, JSON, answer.toString());
        } else if (method.equals("GET") && path.equals("/dsb/entitlements")) {
            String username = dsbTokens.get(BackendServer.query(exchange.getRequestURI()).get("token"));
            if (username == null) {
                BackendServer.send(exchange, 401, JSON, "{\"error\":\"Not logged in\"}");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("username", username);
            answer.add("entitlements", new JsonArray());
            BackendServer.send(exchange, 200, JSON, answer.toString());
        } else {
            BackendServer.send(exchange, 404, JSON, "{\"error\":\"Not found\"}");
        }
    }

    synchronized void handleDataCapture(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            Map<String, String> form = params(exchange);
            if (form.getOrDefault("email", "").isBlank()) {
                BackendServer.send(exchange, 400, "text/plain", "An email address is needed");
                return;
            }
            JsonObject kept = new JsonObject();
            form.forEach(kept::addProperty);
            dataCaptureForms.add(kept);
            BackendServer.send(exchange, 200, "text/plain", "OK");
        } else if (method.equals("GET")) {
            BackendServer.send(exchange, 200, JSON, dataCaptureForms.toString());
        } else {
            BackendServer.send(exchange, 405, "text/plain", "Method not allowed");
        }
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        try {
            JsonElement body = JsonParser.parseString(new String(BackendServer.readBody(exchange), StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // A form-encoded or JSON object body as a map of strings.
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String body = new String(BackendServer.readBody(exchange), StandardCharsets.UTF_8);
        if (!body.trim().startsWith("{")) {
            return BackendServer.form(body);
        }
        Map<String, String> result = new LinkedHashMap<>();
        try {
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e ->
                    result.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        } catch (RuntimeException ignored) {
            // not JSON after all: no parameters
        }
        return result;
    }
}
