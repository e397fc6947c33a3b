/*
 * Renews the backend session cookie by sending the sign-in token to the session endpoint, and
 * notifies an optional listener when the server replies. The cookie is taken from the response
 * headers inside parseNetworkResponse and stored both in shared preferences and in
 * StartApplication before Volley hands the response to onResponse. Workers call this after an
 * authentication failure and resend their request from newSessionFetched, and that request's
 * headers then read the new cookie.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

/**
 * Class for sending and receiving session requests
 */

public class Session {

    private static final String LOG_TAG = Session.class.getName();

    private Listener listener;

    private VolleyRequestQueue queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());

    /**
     * Production and test endpoints; the token is appended to the query exactly as given.
     */
    private String url = "https://tracking.lock-backend.example/api/session?token=";
    private String debug_url = "https://testserver.lock-backend.example/api/session?token=";


    /**
     * Send a token and request a cookie from the server;
     * the listener is notified as soon as a response is received
     * @param token token from sign in for the server
     */
    public void getSession(String token) {

        String requestURL;

        // Dev users go to the test server, all others to production. getCurrentUser()
        // must already be set.
        if (!StartApplication.getCurrentUser().isDevUser()) {
            requestURL = url + token;
        } else {
            requestURL = debug_url + token;
        }

        // Fires only on success. Errors are only logged, so a listener waiting to resend is never
        // called when the renewal fails.
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(LOG_TAG, "onResponse: " + response);
                if (listener != null) {
                    listener.newSessionFetched();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(LOG_TAG, "onErrorResponse: ", error);
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestURL, responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // If the header is absent, null is saved and set as the current cookie, replacing
                // any earlier one.
                String cookie = response.headers.get("Set-Cookie");
                Log.d(LOG_TAG, "parseNetworkResponse: cookie " + (cookie != null ? "received" : "missing"));

                SharedPreferencesManager.getInstance().save("COOKIE", cookie);
                StartApplication.setCookie(cookie);

                return super.parseNetworkResponse(response);
            }
        };

        // Uses the shared socket timeout together with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(VolleyRequestQueue.SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.addToRequestQueue(stringRequest);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void newSessionFetched();
    }
}
