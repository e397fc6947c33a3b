/*
 * Sends a DELETE request that unlinks a device, with a factoryReset option, and reports the result
 * to one registered listener. unlinkDevice builds the URL, attaches the session cookie and queues
 * the request on the shared Volley queue. Volley then calls onDeviceUnlink with the raw response
 * text or onError with a running failure count. registerListener has to be called before a
 * response arrives, because the callbacks use the listener field directly.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import java.util.HashMap;
import java.util.Map;

public class UseCaseFactoryReset
{
    private static final String           LOG_TAG   = UseCaseFactoryReset.class.getName();
    /**
     * Counts failures across all unlinkDevice calls on this instance. The count is handed to the
     * listener and then incremented, so the first failure reports 0 and the second reports 1.
     */
    private       int  errorTries = 0;
    private Listener   listener;
    private String     url       = "https://tracking.sample-vendor.example/api/permissions/ilockit?deviceId=";
    private String debug_url ="https://testserver.sample-vendor.example/api/permissions/ilockit?deviceId=";
    private VolleyRequestQueue queue;

    public UseCaseFactoryReset()
    {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    public void unlinkDevice(final String deviceId, int option)
    {
        String fullUrl;
        Log.d(LOG_TAG, "unlinkDevice: "+deviceId);
        // Dev users get the debug_url base and everyone else gets url. For deviceId "abc" and
        // option 1, the URL ends in "?deviceId=abc&factoryReset=1".
        if (StartApplication.getCurrentUser().isDevUser())
        {
            fullUrl = debug_url + deviceId + "&factoryReset=" + option;
        }
        else
        {
            fullUrl = url + deviceId + "&factoryReset=" + option;
        }

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                listener.onDeviceUnlink(response);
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
        StringRequest request = new StringRequest(Request.Method.DELETE, fullUrl, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // Volley reads the cookie when it builds the headers for sending, not when
                // unlinkDevice runs, so a session cookie stored in between is the one that goes
                // out.
                headers.put("Cookie", StartApplication.getCookie());
                return headers;
            }
        };

        request.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(request);
    }

    public void registerListener(Listener listener)
    {
        this.listener = listener;
    }

    public interface Listener
    {
        void onDeviceUnlink(String deviceUnlinked);

        void onError(VolleyError error, int errorTries);
    }


}
