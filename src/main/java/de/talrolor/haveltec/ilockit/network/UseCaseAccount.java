/*
 * Signs the user in to and out of the tracking backend and reports each result to one registered
 * Listener. signIn posts the email, password and Firebase token as a form, then takes the session
 * cookie from the response headers and stores it in shared preferences and in StartApplication for
 * later requests. signOut sends a DELETE with the stored Firebase token in the query and that
 * cookie as a header. Both calls pick the production or test server from the current user's dev
 * flag, so a current user must already be set.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Use Case to sign in to and out of the backend
 */

public class UseCaseAccount {

    private static final String LOG_TAG = UseCaseAccount.class.getName();

    private Listener listener;

    private VolleyRequestQueue queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());

    /**
     * Shared by signIn and signOut and never reset, so failures from both calls add up over the
     * life of this instance.
     */
    private int errorTries = 0;

    private String urlSignIn = "https://tracking.lock-backend.example/api/session";
    private String debug_urlSignIn = "https://testserver.lock-backend.example/api/session";

    private String urlSignOut = "https://tracking.lock-backend.example/api/session?firebaseToken=";
    private String debug_urlSignOut = "https://testserver.lock-backend.example/api/session?firebaseToken=";


    /**
     * Sign in the own account at the backend server
     * @param user user credentials to use server feature
     * @param firebaseToken an authentication token for the firebase interface
     */
    public void signIn(User user, String firebaseToken) {

        StringRequest stringRequest;

        String requestUrl;

        if (!StartApplication.getCurrentUser().isDevUser()) {
            requestUrl = urlSignIn;
        } else {
            requestUrl = debug_urlSignIn;
        }

        // The listener must be registered before the response arrives, because it is called
        // without a null check.
        stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onSignIn(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Pre-increment: the first failure is reported as 1, whereas UseCaseDevices
                // reports its first failure as 0.
                errorTries++;
                listener.onError(error, RequestCase.SIGN_IN, errorTries);
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Runs before onResponse, so the cookie is already stored when onSignIn fires; a
                // missing header stores null.
                String cookie = response.headers.get("Set-Cookie");
                Log.d(LOG_TAG, "parseNetworkResponse: cookie " + (cookie != null ? "received" : "missing"));

                SharedPreferencesManager.getInstance().save("COOKIE", cookie);
                StartApplication.setCookie(cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("email", user.getEmail());
                params.put("password", user.getPassword());
                // Volley encodes these values as the form body that getBodyContentType describes.
                params.put("firebaseToken", firebaseToken);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // One retry with a multiplier of 1.0: after a first timeout of T the second attempt waits
        // 2T, so a sign-in can take about 3T before onError.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(VolleyRequestQueue.SOCKET_TIMEOUT_MS,1,1.0f));
        queue.addToRequestQueue(stringRequest);
    }

    /**
     * simple workflow to get signed out of the backend server
     */
    public void signOut() {

        String url;

        if (!StartApplication.getCurrentUser().isDevUser()) {
            // An empty token is used when none has been saved, and the token is appended to the
            // query exactly as stored.
            url = urlSignOut + SharedPreferencesManager.getInstance().load("FIREBASE_TOKEN", "");
        } else {
            url = debug_urlSignOut + SharedPreferencesManager.getInstance().load("FIREBASE_TOKEN", "");
        }

        // This local variable shadows the field of the same name, which is why the callbacks below
        // call UseCaseAccount.this.listener.
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UseCaseAccount.this.listener.onSignOut(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorTries++;
                UseCaseAccount.this.listener.onError(error, RequestCase.SIGN_OUT, errorTries);
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Sends whichever cookie signIn or a session renewal stored last.
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };
        // No retry policy is set here, so Volley's default policy applies.
        queue.addToRequestQueue(stringRequest);
    }

    public enum RequestCase {
        SIGN_IN,
        SIGN_OUT
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSignIn(String signInMessage);

        void onSignOut(String signOutMessage);

        void onError(VolleyError error, RequestCase request, int errorTries);
    }
}
