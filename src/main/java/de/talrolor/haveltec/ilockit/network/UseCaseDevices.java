/*
 * Wraps the backend's device calls: linking a lock to the account, fetching one device or all
 * devices, and uploading a new long term key. Each method picks the production or test server from
 * the current user's dev flag, sends the stored session cookie as a header, and reports the JSON
 * answer or the error to one registered Listener. The listener must be set before a request is
 * queued, because every callback uses it without a null check. Errors pass a counter shared by all
 * four requests, which callers use to limit session renewals and resends.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set devices to the server and get devices from the server
 */

public class UseCaseDevices {

    private static final String LOG_TAG = UseCaseDevices.class.getName();

    private Listener listener;

    private VolleyRequestQueue queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());

    /**
     * Post-incremented in each error listener, so the listener sees the count from before this
     * failure: the first error reports 0, the second 1. It is never reset, so a later success does
     * not clear earlier failures.
     */
    private int errorTries = 0;

    /**
     * Each endpoint has a production and a test variant, and every call chooses between them using
     * the dev flag.
     */
    private String urlSetDevice = "https://tracking.lock-backend.example/api/permissions/ilockit";
    private String debug_urlSetDevice = "https://testserver.lock-backend.example/api/permissions/ilockit";

    private String urlGetDevice = "https://tracking.lock-backend.example/api/devices";
    private String debug_urlGetDebice = "https://testserver.lock-backend.example/api/devices";

    private String urlPutKey = "https://tracking.lock-backend.example/api/devices/sync";
    private String debug_urlPutKey = "https://testserver.lock-backend.example/api/devices/sync";

    /**
     * Post a device to the server to add a new device
     *
     * @param deviceName name fo the device to link
     * @param unqueId uniqe id of the device as string
     * @param authId uniqe id of the device as string
     * @param mac mac address of the lock
     * @param ltk long term key of the device
     * @param persCode persional color pin of the lock
     */
    public void setDevice(String deviceName, String unqueId, String authId, String mac, String ltk,String persCode) {

        JsonObjectRequest setDevice;

        String url;
        if (!StartApplication.getCurrentUser().isDevUser()) {
            url = urlSetDevice;
        } else {
            url = debug_urlSetDevice;
        }

        // If a put fails, the exception is only logged and the request is still sent with the
        // fields added so far.
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("deviceName", deviceName);
            jsonBody.put("uniqueId", unqueId);
            jsonBody.put("authId", authId);
            jsonBody.put("ltk", ltk);
            jsonBody.put("mac", mac);
            // hwId is the byte array from Utils.getUniqeHexID, written out as hex.
            jsonBody.put("hwId", Utils.byteArrayToHex(Utils.getUniqeHexID()));
            jsonBody.put("colorCode",persCode);

            Log.d(LOG_TAG, "setDevice: " + deviceName);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        setDevice = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The linking worker reads the id and expiryDate fields from this response object.
                listener.onDeviceLinked(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                listener.onError(error, errorTries++);
            }     }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The cookie is read when the request is sent, so a request queued after a session
                // renewal carries the new cookie.
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        // No retries and no backoff: a timeout goes straight to onError, and the request is only
        // sent again through the caller's session renewal path.
        setDevice.setRetryPolicy(new DefaultRetryPolicy(VolleyRequestQueue.SOCKET_TIMEOUT_MS, 0, 0));
        Log.d(LOG_TAG, "setDevice: " + setDevice.toString());

        queue.addToRequestQueue(setDevice);
    }

    /**
     * get specific device from server
     *
     * @param deviceID id of the device to get from server
     */
    public void getDevice(final String deviceID) {

        String url;
        if (!StartApplication.getCurrentUser().isDevUser()) {
            // deviceID goes into the query string as given.
            url = urlGetDevice + "?id=" + deviceID;
        } else {
            url = debug_urlGetDebice + "?id=" + deviceID;
        }

        final Response.Listener responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // The server answers with an array even when one id is requested, hence
                // onDeviceFetched takes a JSONArray.
                listener.onDeviceFetched(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                listener.onError(error, errorTries++);
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("id", deviceID);
                return params;
            }
        };

        jsonArrayRequest.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(jsonArrayRequest);
    }

    /**
     * get the devices from the server
     */
    public void getDevices() {

        JsonArrayRequest getDevices;

        String url;
        if (!StartApplication.getCurrentUser().isDevUser()) {
            url = urlGetDevice;
        } else {
            url = debug_urlGetDebice;
        }
        // Same request as getDevice but without the id in the query; the resulting array goes to
        // onDevicesFetched.
        getDevices = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                listener.onDevicesFetched(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                listener.onError(error, errorTries++);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };
        getDevices.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(getDevices);
    }

    /**
     * send the new long term key to the backend server
     *
     * @param deviceId device identifier
     * @param authId device identifier
     * @param mac mac address of lock
     * @param ltk new long term key
     */
    public void putKey(String deviceId, String authId, String mac, String ltk) {

        JsonObjectRequest jsonObjectRequest;

        String url;
        if (!StartApplication.getCurrentUser().isDevUser()) {
            url = urlPutKey;
        } else {
            url = debug_urlPutKey;
        }

        JSONObject jsonObject = new JSONObject();

        // If a put fails, the exception is only logged and the PUT is sent with the fields added
        // so far.
        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("authId", authId);
            jsonObject.put("mac", mac);
            jsonObject.put("ltk", ltk);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d(LOG_TAG, "onResponse: " + response);
                // The response body is only logged; onKeySync carries no data.
                listener.onKeySync();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(LOG_TAG, "onErrorResponse: ", error);
                listener.onError(error, errorTries++);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        Log.d(LOG_TAG, "putKey: " + jsonObjectRequest.toString());
        // Unlike setDevice, the fetches and this key upload use the shared default retry policy.
        jsonObjectRequest.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(jsonObjectRequest);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Volley delivers either a response or an error for each request, so each call ends in exactly
     * one callback: the success method for that call, or onError.
     */
    public interface Listener {

        void onDeviceLinked(JSONObject response);

        void onDevicesFetched(JSONArray response);

        void onDeviceFetched(JSONArray response);

        void onKeySync();

        void onError(VolleyError error, int errorTries);
    }
}
