// Stand-in for the vendor's tracking server: its HTTP API, as the app's network package calls it.
// Every answer is computed from ServerState. Errors carry {"content_EN", "content_DE"}; 401 means
// the session (cookie) or the token is unknown, which makes the app renew its session.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles every request while holding the lock on the shared ServerState, so two requests never
 * change it at the same time. route matches the text "METHOD path" and handles requests in this
 * order: sign-in, session by token, the account mails and the catalogue need no session; then GET
 * requests under /firmware/ are answered with the bytes in state.files; any other request must be
 * listed in SESSION_REQUESTS and carry a cookie that names a known session, and the user id of
 * that session goes to the handler. A RuntimeException thrown inside route is answered with 400,
 * and the exchange is closed in every case.
 */
class HttpApi implements HttpHandler {

    private static final List<String> SESSION_REQUESTS = Arrays.asList("DELETE /api/session",
            "GET /api/devices", "POST /api/permissions/ilockit", "DELETE /api/permissions/ilockit",
            "PUT /api/devices/sync", "GET /api/positions", "POST /api/positions");

    private final ServerState state;
    private final PositionFeed feed;
    private final String baseUrl;

    HttpApi(ServerState state, PositionFeed feed, String baseUrl) {
        this.state = state;
        this.feed = feed;
        this.baseUrl = baseUrl;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (state) {
                route(exchange);
            }
        } catch (RuntimeException e) {
            // Malformed JSON, a missing field or a bad number, time or authId; nothing is answered
            // before these are read.
            error(exchange, 400, "The request is malformed: " + e.getMessage(), "Die Anfrage ist fehlerhaft: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = exchange.getRequestMethod() + " " + path;
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        switch (request) {
            case "POST /api/session":
                signIn(exchange);
                return;
            case "GET /api/session":
                ServerState.User user = state.userByToken(query.getOrDefault("token", ""));
                if (user == null) {
                    error(exchange, 401, "Please sign in again.", "Bitte melden Sie sich erneut an.");
                } else {
                    startSession(exchange, user);
                }
                return;
            case "POST /api/password/reset":
            case "POST /api/mail/validation":
                sendMail(exchange, path.substring("/api/".length()));
                return;
            case "GET /data.json":
                json(exchange, 200, ServerState.withBaseUrl(state.catalogue, baseUrl));
                return;
            default:
                break;
        }
        if (request.startsWith("GET /firmware/") && state.files.containsKey(path)) {
            send(exchange, 200, "application/zip", state.files.get(path));
            return;
        }
        if (!SESSION_REQUESTS.contains(request)) {
            error(exchange, 404, "Not found.", "Nicht gefunden.");
            return;
        }
        String sessionId = state.sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
        Long userId = sessionId == null ? null : state.sessions.get(sessionId);
        if (userId == null) {
            error(exchange, 401, "Your session has expired.", "Ihre Sitzung ist abgelaufen.");
            return;
        }
        switch (request) {
            case "DELETE /api/session":
                state.sessions.remove(sessionId);
                state.userById(userId).firebaseTokens.remove(query.get("firebaseToken"));
                send(exchange, 204, null, null);
                break;
            case "GET /api/devices":
                devices(exchange, userId, query);
                break;
            case "POST /api/permissions/ilockit":
                link(exchange, userId);
                break;
            case "DELETE /api/permissions/ilockit":
                unlink(exchange, userId, query);
                break;
            case "PUT /api/devices/sync":
                sync(exchange, userId);
                break;
            case "GET /api/positions":
                positions(exchange, userId, query);
                break;
            default:
                upload(exchange, userId);
                break;
        }
    }

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        ServerState.User user = state.userByEmail(form.getOrDefault("email", ""));
        if (user == null || !user.password.equals(form.get("password"))) {
            error(exchange, 401, "The e-mail address or the password is wrong.", "Die E-Mail-Adresse oder das Passwort ist falsch.");
            return;
        }
        String firebaseToken = form.get("firebaseToken");
        if (firebaseToken != null && !firebaseToken.isEmpty()) {
            user.firebaseTokens.add(firebaseToken);
        }
        startSession(exchange, user);
    }

    /**
     * The account mails (password/reset, mail/validation): the form's email must be an account's
     * address; the mail is recorded as sent to it.
     */
    private void sendMail(HttpExchange exchange, String mail) throws IOException {
        String email = form(body(exchange)).getOrDefault("email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error(exchange, 400, "The e-mail address is not valid.", "Die E-Mail-Adresse ist ungültig.");
            return;
        }
        ServerState.User user = state.userByEmail(email);
        if (user == null) {
            error(exchange, 404, "There is no account with this e-mail address.", "Es gibt kein Konto mit dieser E-Mail-Adresse.");
            return;
        }
        user.sentMails.add(mail);
        send(exchange, 204, null, null);
    }

    private void startSession(HttpExchange exchange, ServerState.User user) throws IOException {
        String sessionId = state.newSecret();
        state.sessions.put(sessionId, user.id);
        // One Set-Cookie only: the app keeps one value and sends it back whole.
        exchange.getResponseHeaders().set("Set-Cookie", ServerState.SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
        JsonObject account = new JsonObject();
        account.addProperty("id", user.id);
        account.addProperty("email", user.email);
        account.addProperty("token", user.token);
        json(exchange, 200, account);
    }

    /**
     * All devices of the user, or with ?id= only that one; always an array.
     */
    private void devices(HttpExchange exchange, long userId, Map<String, String> query) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonObject device : state.devices.values()) {
            if (ServerState.hasPermission(device, userId)
                    && (!query.containsKey("id") || device.get("id").getAsString().equals(query.get("id")))) {
                result.add(ServerState.view(device, userId));
            }
        }
        json(exchange, 200, result);
    }

    /**
     * Links a lock to the user: the device with this uniqueId or MAC, or a new one.
     */
    private void link(HttpExchange exchange, long userId) throws IOException {
        JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
        for (String key : new String[]{"deviceName", "authId", "ltk", "mac", "hwId"}) {
            if (!body.has(key)) {
                error(exchange, 400, "Missing: " + key, "Es fehlt: " + key);
                return;
            }
        }
        String authId = ServerState.decimalAuthId(body.get("authId").getAsString());
        String mac = body.get("mac").getAsString();
        JsonObject device = null;
        for (JsonObject candidate : state.devices.values()) {
            JsonObject attributes = candidate.getAsJsonObject("attributes");
            if ((body.has("uniqueId") && body.get("uniqueId").equals(candidate.get("uniqueId")))
                    || (attributes.has("mac") && mac.equalsIgnoreCase(attributes.get("mac").getAsString()))) {
                device = candidate;
                break;
            }
        }
        if (device == null) {
            device = state.newDevice(body.get("deviceName").getAsString(), body.has("uniqueId") ? body.get("uniqueId").getAsString() : null);
        }
        JsonObject attributes = device.getAsJsonObject("attributes");
        attributes.addProperty("mac", mac);
        if (body.has("colorCode")) {
            attributes.add("colorCode", body.get("colorCode"));
        }
        String key = String.valueOf(userId);
        JsonObject own = attributes.has(key) ? attributes.getAsJsonObject(key) : new JsonObject();
        own.addProperty("authId", authId);
        own.add("hwId", body.get("hwId"));
        own.add("ltk", body.get("ltk"));
        attributes.add(key, own);
        JsonObject answer = new JsonObject();
        answer.add("id", device.get("id"));
        answer.add("expiryDate", device.get("expiryDate"));
        json(exchange, 200, answer);
    }

    /**
     * factoryReset=1 drops every user's link to the device, 0 only the caller's.
     */
    private void unlink(HttpExchange exchange, long userId, Map<String, String> query) throws IOException {
        JsonObject device = state.permittedDevice(query.getOrDefault("deviceId", ""), userId);
        if (device == null) {
            notLinked(exchange);
            return;
        }
        JsonObject attributes = device.getAsJsonObject("attributes");
        for (String key : new ArrayList<>(attributes.keySet())) {
            if (attributes.get(key).isJsonObject() && ("1".equals(query.get("factoryReset")) || key.equals(String.valueOf(userId)))) {
                attributes.remove(key);
            }
        }
        send(exchange, 204, null, null);
    }

    /**
     * Key, label, colour code and settings: authId, ltk, label and hwId are the user's own, the
     * rest is shared by all users of the device.
     */
    private void sync(HttpExchange exchange, long userId) throws IOException {
        JsonObject body = JsonParser.parseString(body(exchange)).getAsJsonObject();
        JsonObject device = body.has("deviceId") ? state.permittedDevice(body.get("deviceId").getAsString(), userId) : null;
        if (device == null) {
            notLinked(exchange);
            return;
        }
        String authId = body.has("authId") ? ServerState.decimalAuthId(body.get("authId").getAsString()) : null;
        JsonObject attributes = device.getAsJsonObject("attributes");
        JsonObject own = attributes.getAsJsonObject(String.valueOf(userId));
        for (String key : body.keySet()) {
            switch (key) {
                case "deviceId":
                    break;
                case "authId":
                    own.addProperty(key, authId);
                    break;
                case "ltk":
                case "label":
                case "hwId":
                    own.add(key, body.get(key));
                    break;
                default:
                    attributes.add(key, body.get(key));
                    break;
            }
        }
        json(exchange, 200, ServerState.view(device, userId));
    }

    private void positions(HttpExchange exchange, long userId, Map<String, String> query) throws IOException {
        JsonObject device = state.permittedDevice(query.getOrDefault("deviceId", ""), userId);
        if (device == null) {
            notLinked(exchange);
            return;
        }
        Instant from = query.containsKey("from") ? ServerState.time(query.get("from")) : Instant.MIN;
        Instant to = query.containsKey("to") ? ServerState.time(query.get("to")) : Instant.MAX;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject position : state.positions) {
            Instant fix = ServerState.time(position.get("fixTime").getAsString());
            // The app gives its times to the minute, so "to" covers its whole minute.
            if (position.get("deviceId").getAsInt() == device.get("id").getAsInt()
                    && !fix.isBefore(from) && !fix.truncatedTo(ChronoUnit.MINUTES).isAfter(to)) {
                found.add(position);
            }
        }
        found.sort(Comparator.comparing(position -> position.get("fixTime").getAsString()));
        json(exchange, 200, ServerState.array(found));
    }

    /**
     * Positions the phone cached: [{id, deviceId, latitude, longitude, deviceTime}]. A phone
     * gives no satellite count, so they are stored with sat 0.
     */
    private void upload(HttpExchange exchange, long userId) throws IOException {
        JsonArray body = JsonParser.parseString(body(exchange)).getAsJsonArray();
        for (JsonElement element : body) {
            if (state.permittedDevice(element.getAsJsonObject().get("deviceId").getAsString(), userId) == null) {
                notLinked(exchange);
                return;
            }
        }
        List<JsonObject> added = new ArrayList<>();
        for (JsonElement element : body) {
            JsonObject cache = element.getAsJsonObject();
            Instant time;
            try {
                time = ServerState.time(cache.get("deviceTime").getAsString());
            } catch (RuntimeException e) {
                time = Instant.now();
            }
            // Sign-out sends the cache while the upload worker may send it too: a position that is
            // already stored is kept once.
            if (state.hasAppPosition(cache.get("deviceId").getAsInt(), cache.get("latitude").getAsDouble(),
                    cache.get("longitude").getAsDouble(), time)) {
                continue;
            }
            JsonObject position = state.addPosition(cache.get("deviceId").getAsInt(), cache.get("latitude").getAsDouble(),
                    cache.get("longitude").getAsDouble(), 0, "app", time);
            feed.publish("positions", position, position.get("deviceId").getAsInt());
            added.add(position);
        }
        json(exchange, 200, ServerState.array(added));
    }

    private static void notLinked(HttpExchange exchange) throws IOException {
        error(exchange, 404, "This lock is not linked to your account.", "Dieses Schloss ist nicht mit Ihrem Konto verbunden.");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Query strings and form bodies.
     */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, String english, String german) throws IOException {
        JsonObject content = new JsonObject();
        content.addProperty("content_EN", english);
        content.addProperty("content_DE", german);
        json(exchange, status, content);
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * No caching headers, so Volley asks again each time.
     */
    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
