// Stand-in for the vendor's tracking server (sessions, devices, positions, firmware catalogue and
// files, live feed) on 127.0.0.1. HTTP is served by the JDK's HttpServer (HttpApi), the live feed
// by Java-WebSocket (PositionFeed); one port in front of both hands each connection to the one its
// request asks for, so one base URL serves every host the app names. The app is pointed at it with
// the system property backend.url (VolleyRequestQueue.BACKEND_URL_PROPERTY) = getBaseUrl().
// State: ServerState, from seed.json. Start on its own: java standin.server.StandInServer [port].
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StandInServer {

    private final ServerState state;
    private final ServerSocket front;
    private final HttpServer http;
    private final PositionFeed feed;

    private StandInServer(int port) throws IOException, InterruptedException {
        state = new ServerState();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        feed = new PositionFeed(state);
        feed.startAndWait();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpApi(state, feed, getBaseUrl()));
        http.start();
        Thread accept = new Thread(this::accept, "stand-in server");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Starts on a free port.
     */
    public static StandInServer start() throws IOException, InterruptedException {
        return new StandInServer(0);
    }

    /**
     * http://127.0.0.1:port, the value for backend.url.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
            http.stop(0);
            feed.stop();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device as stored (all users' attributes), or null.
     */
    public JsonObject getDevice(int deviceId) {
        synchronized (state) {
            JsonObject device = state.devices.get(deviceId);
            return device == null ? null : device.deepCopy();
        }
    }

    public JsonArray getPositions(int deviceId) {
        synchronized (state) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject position : state.positions) {
                if (position.get("deviceId").getAsInt() == deviceId) {
                    found.add(position.deepCopy());
                }
            }
            return ServerState.array(found);
        }
    }

    /**
     * The push tokens the user's phones gave at sign-in and have not signed out with.
     */
    public Set<String> getFirebaseTokens(String email) {
        synchronized (state) {
            return Set.copyOf(state.userByEmail(email).firebaseTokens);
        }
    }

    /**
     * The account mails sent to the user so far, in order: "password/reset" or "mail/validation".
     */
    public List<String> getSentMails(String email) {
        synchronized (state) {
            return List.copyOf(state.userByEmail(email).sentMails);
        }
    }

    /**
     * Ends every session, as when they expire; the app's next request gets 401.
     */
    public void endSessions() {
        synchronized (state) {
            state.sessions.clear();
        }
    }

    /**
     * A fix from the lock's tracker, now; it goes to the live feed as well.
     */
    public void reportPosition(int deviceId, double latitude, double longitude, int sat) {
        synchronized (state) {
            feed.publish("positions", state.addPosition(deviceId, latitude, longitude, sat, "topin", Instant.now()), deviceId);
        }
    }

    /**
     * online, offline or unknown; it goes to the live feed as well.
     */
    public void setStatus(int deviceId, String status) {
        synchronized (state) {
            JsonObject device = state.devices.get(deviceId);
            device.addProperty("status", status);
            feed.publish("devices", PositionFeed.status(device), deviceId);
        }
    }

    /**
     * The GPS subscription is not sold here: only a date before the current day on every time zone
     * is taken.
     */
    public void setExpiryDate(int deviceId, String expiryDate) {
        ServerState.checkNotGranted(expiryDate);
        synchronized (state) {
            state.devices.get(deviceId).addProperty("expiryDate", expiryDate);
        }
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread route = new Thread(() -> route(client), "stand-in connection");
                route.setDaemon(true);
                route.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads the request head and joins the connection to the WebSocket server for an upgrade
     * request, else to the HTTP server.
     */
    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int tail = 0;
            int b;
            while (tail != 0x0D0A0D0A && (b = in.read()) >= 0) {
                head.write(b);
                tail = (tail << 8) | b;
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), upgrade ? feed.getPort() : http.getAddress().getPort());
            backend.getOutputStream().write(head.toByteArray());
            Thread requests = new Thread(() -> pipe(in, backend, client, backend), "stand-in connection");
            requests.setDaemon(true);
            requests.start();
            pipe(backend.getInputStream(), client, client, backend);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(InputStream from, Socket to, Socket client, Socket backend) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        }
        close(client);
        close(backend);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.getBaseUrl() + "; run the app with -Dbackend.url=" + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
