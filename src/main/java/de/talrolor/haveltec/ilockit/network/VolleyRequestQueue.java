package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds a single Volley queue for the whole process and creates it lazily.
 */
public class VolleyRequestQueue implements RequestQueue.RequestFinishedListener
{
    private static final String        LOG_TAG            = VolleyRequestQueue.class.getName();

    public static final int         SOCKET_TIMEOUT_MS = 5000;
    /**
     * System property with the base URL of the server to use instead of the hosts named in the
     * requests, e.g. http://127.0.0.1:8080 (no trailing slash). Unset, requests go to the hosts as named.
     */
    private static final String     BACKEND_URL_PROPERTY = "backend.url";
    private static      Context         ctx;
    private             RequestQueue    requestQueue;
    private static      VolleyRequestQueue instance;

    /**
     * Only the context from the first call is kept. Contexts passed in later calls are ignored.
     */
    public static VolleyRequestQueue getInstance(Context context){
        if ( instance == null ){
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }
    /**
     * The first attempt times out after 5000 ms. With Volley's defaults of one retry and a backoff
     * multiplier of 1, the retry waits 10000 ms.
     */
    public static RetryPolicy createDefaultRetryPolicy()
    {
        return new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    private VolleyRequestQueue(Context context){
        ctx = context;
    }
    public RequestQueue getRequestQueue(){
        if ( requestQueue == null ){
            // Uses the application context so the queue does not keep an Activity alive.
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return toBackend(originalUrl);
                }
            }));
            // Logs every finished request, whether it succeeded, failed or was cancelled.
            requestQueue.addRequestFinishedListener(this);
        }
        return requestQueue;
    }
    /**
     * Swaps scheme, host and port of url for those of the backend.url property when it is set;
     * path and query stay. ws and wss URLs get ws or wss in place of http or https.
     */
    public static String toBackend(String url)
    {
        String backend = System.getProperty(BACKEND_URL_PROPERTY);
        if (backend == null || backend.isEmpty()) {
            return url;
        }
        if (url.startsWith("ws")) {
            backend = backend.replaceFirst("^http", "ws");
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return backend + (path < 0 ? "" : url.substring(path));
    }
    public <T> void addToRequestQueue(Request<T> request)
    {
        getRequestQueue().add(request);
    }

    @Override
    public void onRequestFinished(Request request)
    {
        Log.d(LOG_TAG, "onRequestFinished: "+request.toString());
    }
}
