/*
 * Fetches firmware version data as a JSON object from a fixed address and passes it to one
 * registered listener. getFirmwareVersion queues a GET with no body and no cookie on the shared
 * Volley queue. The options argument is not sent; it comes back unchanged with the result, so the
 * caller can tell what the response was requested for.
 */
package de.talrolor.haveltec.ilockit.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import org.json.JSONObject;

public class UseCaseFirmwareVersions
{

    private       VolleyRequestQueue queue;
    private Listener listener;

    public UseCaseFirmwareVersions()
    {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    public interface Listener
    {
        void onFirmwareVersionFetched(JSONObject response, FirmwareVersionOptions option);

        void onFirmwareVersionError(VolleyError error);
    }



    public void getFirmwareVersion(final FirmwareVersionOptions options)
    {
        String fullUrl;
        fullUrl="https://info.sample-vendor.example/data.json";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, fullUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                listener.onFirmwareVersionFetched(response,options);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors here carry no retry count, unlike the other use cases in this package.
                listener.onFirmwareVersionError(error);
            }
        });
        request.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(request);
    }


    public void registerListener(Listener listener)
    {
        this.listener = listener;
    }
}
