/*
 * A Volley request that delivers the raw response body as a byte array to the given listener, with
 * caching turned off for every instance. parseNetworkResponse runs first, on Volley's worker
 * thread, and stores the response headers in the public responseHeaders field. deliverResponse
 * then hands the bytes to the listener, so the headers can be read from inside that callback. The
 * params map is returned as the request's form parameters, which Volley sends as the body of POST
 * and PUT requests.
 */
package de.talrolor.haveltec.ilockit.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class DownloadHelper extends Request<byte[]> {

    private static final String LOG_TAG = DownloadHelper.class.getSimpleName();
    private final Response.Listener<byte[]> mListener;
    private Map<String, String> mParams;
    public Map<String, String> responseHeaders;

    public DownloadHelper(int method, String url, Response.ErrorListener listener,
                          Response.Listener<byte[]> responseListener, HashMap<String, String> params) {
        super(method, url, listener);
        setShouldCache(false);
        mListener = responseListener;
        mParams = params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }


    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }
}
