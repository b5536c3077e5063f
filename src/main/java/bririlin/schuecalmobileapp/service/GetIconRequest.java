/*
 * Fetches an icon as PNG bytes with a GET carrying headers from HTTPHandler.getAuthHeader. In
 * offline mode the constructor reads the bytes for the url from the HTTP cache's file store. On a
 * hit it delivers them straight to the listener and cancels the request. Otherwise the reply body
 * is passed through unchanged, and its headers are kept for the caller.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetIconRequest extends Request<byte[]> {

    private final Context context;
    private final Response.Listener<byte[]> mListener;
    private Map<String, String> headers;
    /**
     * Set by parseNetworkResponse. After an offline replay it holds the empty header map of the
     * locally built response.
     */
    public Map<String, String> responseHeaders;

    public GetIconRequest(Context context, String url,
                          Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);

        // This requires getAuthHeader to return a non-null, modifiable map.
        this.headers.put("Accept", "image/png");

        checkForOfflineMode(url);

        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            byte[] cache = new HttpCacheDBHelper(context).getFileItem(url);
            if (cache != null) {
                Response<byte[]> resp = parseNetworkResponse(new NetworkResponse(cache));
                deliverResponse(resp.result);

                cancel();
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;
        // Nothing is written to the cache here.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
