// Stand-in for the vendor's tracking server: its in-memory state. Users, sessions (cookie value ->
// user), devices with shared and per-user attributes, positions, the firmware catalogue and the
// firmware ZIP files. It starts from seed.json beside this file. A user may use a device while the
// device's attributes hold an object under the user's id (the permission). Callers hold the
// object's lock while they read or change it.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ServerState {

    /**
     * Times the server hands out, e.g. 2023-05-19T10:43:27.000+0000; the app reads the first 19
     * characters as UTC.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);

    static final String SESSION_COOKIE = "session";

    static class User {
        long id;
        String email;
        String password;
        /** Returned at sign-in; the app trades it for a new session. */
        String token;
        final Set<String> firebaseTokens = new LinkedHashSet<>();
        /** The account mails sent to the user, in order: password/reset or mail/validation. */
        final List<String> sentMails = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();

    final List<User> users = new ArrayList<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    final List<JsonObject> positions = new ArrayList<>();
    /** data.json as served, with paths of this server in its download_url* fields. */
    final JsonObject catalogue;
    /** Firmware ZIPs by path. */
    final Map<String, byte[]> files = new HashMap<>();

    private int nextDeviceId = 1;
    private int nextPositionId = 1;

    ServerState() throws IOException {
        JsonObject seed;
        try (InputStream in = ServerState.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject seedUser = element.getAsJsonObject();
            User user = new User();
            user.id = seedUser.get("id").getAsLong();
            user.email = seedUser.get("email").getAsString();
            user.password = seedUser.get("password").getAsString();
            user.token = newSecret();
            users.add(user);
        }
        for (JsonElement element : seed.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject().deepCopy();
            checkNotGranted(device.get("expiryDate").getAsString());
            devices.put(device.get("id").getAsInt(), device);
            nextDeviceId = Math.max(nextDeviceId, device.get("id").getAsInt() + 1);
        }
        Instant now = Instant.now();
        for (JsonElement element : seed.getAsJsonArray("positions")) {
            JsonObject seedPosition = element.getAsJsonObject();
            addPosition(seedPosition.get("deviceId").getAsInt(), seedPosition.get("latitude").getAsDouble(),
                    seedPosition.get("longitude").getAsDouble(), seedPosition.get("sat").getAsInt(),
                    seedPosition.get("protocol").getAsString(), now.minusSeconds(60 * seedPosition.get("minutesAgo").getAsLong()));
        }
        catalogue = seed.getAsJsonObject("firmware");
        addFirmwareFiles(catalogue);
    }

    /**
     * The GPS subscription is a paid service that this server does not sell: an expiry date it
     * hands out must lie before the current day on every time zone, the app reading the date as
     * written ("null" would count as no expiry, so it is refused as well).
     */
    static void checkNotGranted(String expiryDate) {
        if (!LocalDate.parse(expiryDate.substring(0, 10)).isBefore(LocalDate.now(ZoneOffset.ofHours(-12)))) {
            throw new IllegalArgumentException("The stand-in grants no subscription: " + expiryDate);
        }
    }

    String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The session id in a Cookie header. The app sends back the whole Set-Cookie value, e.g.
     * "session=<id>; Path=/; HttpOnly".
     */
    String sessionId(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /**
     * The user of the session in a Cookie header, or null.
     */
    Long sessionUser(String cookieHeader) {
        String sessionId = sessionId(cookieHeader);
        return sessionId == null ? null : sessions.get(sessionId);
    }

    User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    User userByToken(String token) {
        for (User user : users) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    User userById(long id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    static boolean hasPermission(JsonObject device, long userId) {
        return device != null && device.getAsJsonObject("attributes").has(String.valueOf(userId));
    }

    JsonObject permittedDevice(String deviceId, long userId) {
        try {
            JsonObject device = devices.get(Integer.parseInt(deviceId));
            return hasPermission(device, userId) ? device : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The device as one user sees it: the shared attributes and only this user's own object.
     */
    static JsonObject view(JsonObject device, long userId) {
        JsonObject copy = device.deepCopy();
        JsonObject attributes = copy.getAsJsonObject("attributes");
        for (String key : new ArrayList<>(attributes.keySet())) {
            if (attributes.get(key).isJsonObject() && !key.equals(String.valueOf(userId))) {
                attributes.remove(key);
            }
        }
        return copy;
    }

    JsonObject newDevice(String name, String uniqueId) {
        JsonObject device = new JsonObject();
        device.addProperty("id", nextDeviceId);
        device.addProperty("name", name);
        device.addProperty("uniqueId", uniqueId);
        device.addProperty("status", "offline");
        // No subscription is sold here: it ended two days before the device was linked.
        device.addProperty("expiryDate", TIME.format(Instant.now().minus(Duration.ofDays(2))));
        device.add("attributes", new JsonObject());
        devices.put(nextDeviceId++, device);
        return device;
    }

    JsonObject addPosition(int deviceId, double latitude, double longitude, int sat, String protocol, Instant time) {
        JsonObject position = new JsonObject();
        position.addProperty("id", nextPositionId++);
        position.addProperty("deviceId", deviceId);
        position.addProperty("protocol", protocol);
        position.addProperty("fixTime", TIME.format(time));
        position.addProperty("deviceTime", TIME.format(time));
        position.addProperty("latitude", latitude);
        position.addProperty("longitude", longitude);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("sat", sat);
        position.add("attributes", attributes);
        positions.add(position);
        return position;
    }

    boolean hasAppPosition(int deviceId, double latitude, double longitude, Instant time) {
        for (JsonObject position : positions) {
            if (position.get("deviceId").getAsInt() == deviceId && position.get("protocol").getAsString().equals("app")
                    && position.get("latitude").getAsDouble() == latitude && position.get("longitude").getAsDouble() == longitude
                    && position.get("deviceTime").getAsString().equals(TIME.format(time))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The latest position of the device, or null.
     */
    JsonObject lastPosition(int deviceId) {
        JsonObject last = null;
        for (JsonObject position : positions) {
            if (position.get("deviceId").getAsInt() == deviceId
                    && (last == null || time(position.get("fixTime").getAsString()).isAfter(time(last.get("fixTime").getAsString())))) {
                last = position;
            }
        }
        return last;
    }

    /**
     * Reads a time given with an offset (2024-05-01T10:00Z, ...+0000, ...+02:00) or without one
     * (then UTC). A '+' that arrived as a space in a query is read as '+'.
     */
    static Instant time(String text) {
        String value = text.trim().replace(' ', '+');
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (RuntimeException e) {
            try {
                return OffsetDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z")).toInstant();
            } catch (RuntimeException e2) {
                return LocalDateTime.parse(value.length() > 19 ? value.substring(0, 19) : value).toInstant(ZoneOffset.UTC);
            }
        }
    }

    /**
     * Sign-in reads authId back as a decimal signed byte; the app sends it as hex (link, key
     * upload) or Base64 (colour code sync).
     */
    static String decimalAuthId(String authId) {
        byte[] bytes;
        if (authId.matches("([0-9A-Fa-f]{2})+")) {
            bytes = new byte[authId.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(authId.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            bytes = Base64.getMimeDecoder().decode(authId.trim());
        }
        if (bytes.length != 1) {
            throw new IllegalArgumentException("authId must be one byte: " + authId);
        }
        return String.valueOf(bytes[0]);
    }

    /**
     * One ZIP for each download_url* of each catalogue entry: manifest.json names the part
     * (application, or bootloader for download_url_bootloader), its .bin and .dat files and the
     * entry's firmware_version, which the update installs.
     */
    private void addFirmwareFiles(JsonObject entry) throws IOException {
        for (String key : entry.keySet()) {
            JsonElement value = entry.get(key);
            if (value.isJsonObject()) {
                addFirmwareFiles(value.getAsJsonObject());
            } else if (key.startsWith("download_url") && entry.has("firmware_version")) {
                String part = key.equals("download_url_bootloader") ? "bootloader" : "application";
                files.put(value.getAsString(), firmwareZip(part, entry.get("firmware_version").getAsInt()));
            }
        }
    }

    private static byte[] firmwareZip(String part, int version) throws IOException {
        byte[] image = new byte[16 * 1024];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + version);
        }
        byte[] init = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(version).putInt(image.length).array();
        String manifest = "{\"manifest\":{\"" + part + "\":{\"bin_file\":\"" + part + ".bin\",\"dat_file\":\"" + part
                + ".dat\"}},\"firmware_version\":" + version + "}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(part + ".dat"));
            zip.write(init);
            zip.putNextEntry(new ZipEntry(part + ".bin"));
            zip.write(image);
        }
        return bytes.toByteArray();
    }

    /**
     * data.json with each download_url* made absolute for this server.
     */
    static JsonObject withBaseUrl(JsonObject entry, String baseUrl) {
        JsonObject copy = entry.deepCopy();
        for (String key : new ArrayList<>(copy.keySet())) {
            if (copy.get(key).isJsonObject()) {
                copy.add(key, withBaseUrl(copy.getAsJsonObject(key), baseUrl));
            } else if (key.startsWith("download_url")) {
                copy.addProperty(key, baseUrl + copy.get(key).getAsString());
            }
        }
        return copy;
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }
}
