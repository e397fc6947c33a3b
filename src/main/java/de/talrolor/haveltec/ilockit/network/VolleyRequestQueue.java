package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * Holds a single Volley queue for the whole process and creates it lazily.
 */
public class VolleyRequestQueue implements RequestQueue.RequestFinishedListener
{
    private static final String        LOG_TAG            = VolleyRequestQueue.class.getName();

    public static final int         SOCKET_TIMEOUT_MS = 5000;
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
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
            // Logs every finished request, whether it succeeded, failed or was cancelled.
            requestQueue.addRequestFinishedListener(this);
        }
        return requestQueue;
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
