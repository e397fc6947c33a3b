/*
 * Pushes per-device settings to a sync endpoint with PUT requests and tells every registered
 * observer the result. Each public method builds a JSON body keyed by deviceId, picks the debug or
 * production sync URL from whether the user is a dev user, and queues the request on the shared
 * Volley queue. Success calls the matching on...Synchronized callback and failure calls onError.
 * Observers come from the inherited BaseObservable and are read when the response arrives. The
 * errorTries counter is shared by all three methods of one instance.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UseCaseSync extends BaseObservable<UseCaseSync.Listener>
{
    private static final String           LOG_TAG               = UseCaseSync.class.getName();
    private static final String           DEVICE_ID_ATTR_NAME   = "deviceId";
    /**
     * These public names are JSON keys that callers can use in the settings map for putSettings.
     * putSettings adds the deviceId key itself.
     */
    public static final  String           LABEL_ATTR_NAME       = "label";
    public static final  String           ALARM_MODE_ATTR_NAME  = "alarmMode";
    public static final  String           ALARM_ARMED_ATTR_NAME = "alarmArmed";
    public static final  String           SOUND_ATTR_NAME       = "sound";
    public static final  String           AUTO_OPEN_ATTR_NAME   = "autoOpen";
    public static final  String           DND_ACTIVE_ATTR_NAME  = "dndActive";
    public static final  String           RSSI_CLOSE_ATTR_NAME  = "rssiClose";
    public static final  String           RSSI_OPEN_ATTR_NAME   = "rssiOpen";
    public static final  String           FIRMWARE_VERSION_ATTR_NAME  = "firmwareVersion";
    public static final  String           URL_SYNC_DEVICES      = "https://tracking.sample-vendor.example/api/devices/sync";
    public static final  String           DEBUG_URL_SYNC_DEVICES      = "https://testserver.sample-vendor.example/api/devices/sync";
    /**
     * Incremented once per observer for each failure. With two observers, the first failure
     * reaches them as 0 and 1, and the next as 2 and 3.
     */
    private              int              errorTries            = 0;

    private final VolleyRequestQueue queue;

    public UseCaseSync()
    {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }
    /**
     * Lets an observer implement only onError, because the three success callbacks do nothing. As
     * a non-static inner class, each instance needs an enclosing UseCaseSync, as in sync.new
     * Adapter() {...}.
     */
    public abstract class Adapter implements Listener
    {
        @Override
        public abstract void onError(VolleyError error, int errorTries);

        @Override
        public void onNickNameSynchronized()
        {
        }

        @Override
        public void onSettingsSynchronized()
        {
        }

        @Override
        public void onColorCodeSynchronized()
        {
        }


    }

    public interface Listener
    {
        void onNickNameSynchronized();

        void onSettingsSynchronized();

        void onError(VolleyError error, int errorTries);

        void onColorCodeSynchronized();
    }

    /**
     * Sends deviceId, authId and colorCode as given. With Android's org.json, putting a null value
     * removes the key, so a null argument leaves that key out of the body.
     */
    public void syncColorCode(String deviceId, String authId, String colorcode){

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(DEVICE_ID_ATTR_NAME, deviceId);
            jsonObject.put("authId", authId);
            jsonObject.put("colorCode",colorcode);

        }
        catch (JSONException e)
        {
            // The exception is only printed, and the request is still sent with whatever keys were
            // added before it.
            e.printStackTrace();
        }

        JsonObjectRequest request;
        // Here the URL depends on the global current user, while putSettings uses its user
        // argument.
        request = new JsonObjectRequest(Request.Method.PUT, StartApplication.getCurrentUser().isDevUser() ?
                DEBUG_URL_SYNC_DEVICES : URL_SYNC_DEVICES,
                jsonObject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        for (Listener listener : getListeners())
                        {
                            // The response body is not read; each observer only learns that the
                            // color code was stored.
                            listener.onColorCodeSynchronized();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                for (Listener listener : getListeners())
                {
                    listener.onError(error, errorTries++);
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());
                return headers;
            }
        };
        request.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(request);
}
    /**
     * The checks run in order: a null lock or a non-GPS lock throws IllegalArgumentException, and
     * a null nickname throws NullPointerException. An empty nickname passes and is sent. The body
     * holds only deviceId and label.
     */
    public void putLabel(final Lock lock)
    {
        if(lock==null){
            throw new IllegalArgumentException("lock cannot be null!");
        }
        if(!lock.isGPS()){
            throw new IllegalArgumentException("Setting label only possible for GPS lock!");
        }
        if (lock.getNickName()==null)
        {
            throw new NullPointerException("label cannot be null!");
        }

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(DEVICE_ID_ATTR_NAME, lock.getLockId());
            jsonObject.put(LABEL_ATTR_NAME, lock.getNickName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JsonObjectRequest request;
        request = new JsonObjectRequest(Request.Method.PUT,
                                        StartApplication.getCurrentUser().isDevUser() ? DEBUG_URL_SYNC_DEVICES : URL_SYNC_DEVICES,
                                        jsonObject,
                                        new Response.Listener<JSONObject>()
                                        {
                                            @Override
                                            public void onResponse(JSONObject response)
                                            {
                                                Log.d(LOG_TAG, "onResponse: "+response);
                                                for (Listener listener : getListeners())
                                                {
                                                    listener.onNickNameSynchronized();
                                                }
                                            }
                                        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(LOG_TAG, "onErrorResponse: ", error);
                for (Listener listener : getListeners())
                {
                    // The callback count increases here as well, so a retry through putLabel after
                    // a session refresh continues from the previous count instead of starting at
                    // 0.
                    listener.onError(error, errorTries++);
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", StartApplication.getCookie());
                return headers;
            }
        };
        Log.d(LOG_TAG, "putLabel: "+request.toString());
        request.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(request);
    }



    /**
     * The settings map is changed in place. Its deviceId entry is set to the lock id, overwriting
     * any deviceId the caller put there, and the map then becomes the JSON body. For example,
     * {"sound": true} turns into {"sound": true, "deviceId": <lock id>}. The dev check calls
     * user.isDevUser(), so user cannot be null.
     */
    public void putSettings(final Lock lock, User user, Map<String, Object> settings)
    {
        if(lock==null){
            throw new IllegalArgumentException("lock cannot be null!");
        }
        if(!lock.isGPS()){
            throw new IllegalArgumentException("Put settings only possible for GPS lock!");
        }
        if (settings == null)
        {
            throw new NullPointerException("Map of values cannot be null!");
        }
        Log.d(LOG_TAG, "putSettings: "+settings.toString() +", id: "+lock.getLockId());
        // Runs after the logging line, so the log shows the settings as the caller passed them,
        // without deviceId.
        settings.put(DEVICE_ID_ATTR_NAME, lock.getLockId());
        JSONObject jsonObject = new JSONObject(settings);
        JsonObjectRequest request;
        // DefaultJsonObjectRequest is used as is, with no header override here, so any cookie or
        // headers come from that class.
        request = new DefaultJsonObjectRequest(Request.Method.PUT, user.isDevUser() ? DEBUG_URL_SYNC_DEVICES : URL_SYNC_DEVICES, jsonObject, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.d(LOG_TAG, "onResponse: "+response);
                for (Listener listener : getListeners())
                {
                    listener.onSettingsSynchronized();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(LOG_TAG, "onErrorResponse: "+error.toString(), error);
                for (Listener listener : getListeners())
                {
                    listener.onError(error, errorTries++);
                }
            }
        });

        Log.d(LOG_TAG, "putSettings: "+request.toString());
        request.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(request);
    }
}
