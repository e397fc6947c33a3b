package de.talrolor.haveltec.ilockit.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request to the backend with the headers every backend request carries: Accept and the
 * session cookie from the latest sign-in or session refresh.
 */
public class DefaultJsonObjectRequest extends JsonObjectRequest
{
    public DefaultJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Cookie", StartApplication.getCookie());
        return headers;
    }
}
