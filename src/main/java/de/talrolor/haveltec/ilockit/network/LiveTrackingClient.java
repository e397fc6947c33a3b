/*
 * Receives live position and online-state updates for one device over a web socket and forwards
 * them to a single registered Listener. onMessage parses each text frame as JSON, scans its
 * positions array and then its devices array for the entry whose id equals deviceId, and reports
 * only the first match from each. registerListener must be called before the connection opens,
 * because onOpen, onMessage and onClose call the listener without a null check. setDeviceId
 * changes which device later messages are matched against.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class LiveTrackingClient extends WebSocketClient {

    private static final String LOG_TAG = LiveTrackingClient.class.getName();

    /**
     * Decimal id string, compared with the deviceId field of positions and the id field of
     * devices; it can be changed through setDeviceId while the socket is connected.
     */
    private String deviceId;

    private Listener listener;

    /**
     * deviceId must be a decimal integer string, because every message compares it with
     * Integer.valueOf(deviceId), and only JSONException is caught below. serverUri goes through
     * VolleyRequestQueue.toBackend, like every request.
     */
    public LiveTrackingClient(URI serverUri, Map<String, String> headers, String deviceId) {
        super(URI.create(VolleyRequestQueue.toBackend(serverUri.toString())), headers);
        this.deviceId = deviceId;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {

        Log.d(LOG_TAG, "web socket connection open");
        listener.onOpen();
    }

    @Override
    public void onMessage(String message) {

        try {

            // Any JSONException here or further down drops the rest of the message, so a bad
            // position entry also skips the devices section that follows it.
            JSONObject jsonObject = new JSONObject(message);
            Log.d(LOG_TAG, "onMessage: " + jsonObject);

            if (jsonObject.has("positions")) {

                for (int i = 0; i < jsonObject.getJSONArray("positions").length(); i++) {

                    // Integer.valueOf gives a boxed Integer, which is unboxed for the == against
                    // the int from getInt, so this is a numeric comparison and not a reference
                    // one.
                    if (jsonObject.getJSONArray("positions").getJSONObject(i).getInt("deviceId")
                            == Integer.valueOf(deviceId)) {

                        // deviceTime is cut to its first 19 characters, the yyyy-MM-ddTHH:mm:ss
                        // part, which drops fractions and any offset; that local time is read as
                        // UTC and moved to the phone's zone, so 12:00:00 shows as 14:00:00 in a
                        // zone two hours ahead. A missing attributes object or sat value throws
                        // and loses this update.
                        listener.onLocationChanged(new LiveTrackingData(
                                jsonObject.getJSONArray("positions").getJSONObject(i).getDouble("latitude"),
                                jsonObject.getJSONArray("positions").getJSONObject(i).getDouble("longitude"),
                                jsonObject.getJSONArray("positions").getJSONObject(i).getJSONObject("attributes").getInt("sat"),
                                ZonedDateTime.ofInstant(LocalDateTime.parse(jsonObject.getJSONArray("positions").getJSONObject(i).getString("deviceTime").substring(0, 19)), ZoneOffset.UTC, ZonedDateTime.now().getZone()),
                                jsonObject.getJSONArray("positions").getJSONObject(i).getString("protocol")
                        ));

                        // Only the first matching position in a message is reported.
                        break;
                    }
                }
            }

            if (jsonObject.has("devices")) {

                for (int i = 0; i < jsonObject.getJSONArray("devices").length(); i++) {

                    if (jsonObject.getJSONArray("devices").getJSONObject(i).getInt("id")
                            == Integer.valueOf(deviceId)) {

                        String states = jsonObject.getJSONArray("devices").getJSONObject(i).getString("status");

                        // Any status other than exactly online, such as offline or unknown,
                        // reports the device as offline.
                        if (states.equals("online")) {
                            listener.onDeviceStateChanged(true);
                        } else {
                            listener.onDeviceStateChanged(false);
                        }

                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {

        Log.w(LOG_TAG, "web socket connection closed \n" + "code: " + code + "\nreason: " + reason);
        listener.onClosed();
    }

    @Override
    public void onError(Exception ex) {

    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onOpen();

        void onLocationChanged(LiveTrackingData liveTrackingData);

        void onClosed();

        void onDeviceStateChanged(boolean isOnline);
    }
}
