/*
 * Reads a device's tracked positions from the server and uploads cached positions, reporting both
 * through one registered listener. getPositions sends a GET with a time window and device id as
 * query parameters and passes the returned JSON array on. uploadPosition POSTs a list of Cache
 * objects, serialized by Gson, as the JSON body. Both requests carry the session cookie, use the
 * debug_url base for dev users, and share the errorTries counter, so failures of either request
 * add to one count. registerListener must be set before any response comes back.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class UseCasePositions
{
    /**
     * Passed to the listener and then incremented, so the first failure on this instance reports
     * 0, whichever of the two requests failed.
     */
    private       int                       errorTries = 0;
    private       Listener                  listener;
    private       String                    url        = "https://tracking.sample-vendor.example/api/positions";
    private String debug_url ="https://testserver.sample-vendor.example/api/positions";

    private       VolleyRequestQueue        queue;

    public UseCasePositions()
    {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    public void getPositions(String deviceId, String from, String to)
    {

        // The default window applies only when both bounds are null. It covers the last two weeks
        // up to now in UTC, formatted to the minute with a literal Z, in the form
        // yyyy-MM-ddTHH:mmZ.
        if (from == null && to == null)
        {
            from = ZonedDateTime.now(ZoneOffset.UTC).minusWeeks(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
            to = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
        }
        String fullUrl;

        if (StartApplication.getCurrentUser().isDevUser())
        {
            // The query is built by plain concatenation in the order from, to, deviceId. For
            // example, it reads ?from=<two weeks ago>&to=<now>&deviceId=<id> when the default
            // window is used.
            fullUrl = debug_url + "?from=" + from + "&to=" + to + "&deviceId=" + deviceId;
        }
        else
        {
            fullUrl = url + "?from=" + from + "&to=" + to + "&deviceId=" + deviceId;
        }

        // The listener receives the parsed JSON array as Volley delivers it, without further
        // checks.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray positions)
            {
                listener.onPositionsFetched(positions);

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.onError(error, errorTries++);
            }
        };
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, fullUrl, null, responseListener, errorListener)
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
        // Logs the full URL, including the time window, for checking which bounds were sent.
        Log.d("UseCasePositions", "getPositions: " + request.getUrl());
        request.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(request);
    }

    /**
     * The whole list goes out in one request. The server's response text is ignored and only
     * onPositionUploaded is called.
     */
    public void uploadPosition(final List<Cache> cache) throws JSONException
    {
        final Gson gson = new Gson();

        String fullUrl;

        if (StartApplication.getCurrentUser().isDevUser())
        {
            fullUrl = debug_url;
        }
        else
        {
            fullUrl = url;
        }

        StringRequest request;
        request = new StringRequest(Request.Method.POST, fullUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                listener.onPositionUploaded();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.onError(error, errorTries++);
            }
        })
        {
            @Override
            public byte[] getBody() throws AuthFailureError
            {
                try
                {
                    // Volley calls getBody when it sends the request, so the list's contents at
                    // that moment are what Gson serializes into the JSON array.
                    return gson.toJson(cache).getBytes("utf-8");

                }
                catch (UnsupportedEncodingException uee)
                {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", gson.toJson(cache), "utf-8");
                    // Returning null sends the POST without a body.
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());
                return headers;
            }

            @Override
            public String getBodyContentType()
            {
                // Replaces StringRequest's form content type so the body is declared as JSON in
                // UTF-8.
                return "application/json; charset=utf-8";
            }
        };


        Log.d("USE_CASE_POSITIONS", "uploadPosition: " + queue.toString());
        // No retry policy is set here, so this POST keeps the policy Volley gives each request by
        // default, not the one from createDefaultRetryPolicy that getPositions uses.
        queue.addToRequestQueue(request);
    }

    public void registerListener(Listener listener)
    {
        this.listener = listener;
    }

    public interface Listener
    {
        void onPositionsFetched(JSONArray positions);

        void onPositionUploaded();

        void onError(VolleyError error, int errorTries);
    }
}
