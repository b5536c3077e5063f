/*
 * Fetches a document as raw PDF bytes through a POST on the shared Volley queue. It uses the
 * signed headers from HTTPHandler, with Accept switched to application/pdf. In offline mode the
 * constructor looks the URL up in the local file cache. On a hit it hands the stored bytes
 * straight to the listener and cancels itself, so no network answer follows.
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

public class GetPDFRequest extends Request<byte[]> {

    public Map<String, String> responseHeaders;
    private final Context context;
    private final Response.Listener<byte[]> mListener;
    private Map<String, String> headers;

    public GetPDFRequest(Context context, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.context = context;
        // Volley's own disk cache is skipped for this request; the offline copy comes from
        // getFileItem instead.
        this.setShouldCache(false);
        mListener = listener;
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        // getAuthHeader builds a fresh map with Accept set to application/json, so overwriting it
        // here changes only this request's headers.
        headers.put("Accept", "application/pdf");
        checkForOfflineMode(url);
        // 360000 ms is a six-minute socket timeout with zero retries, so a slow PDF is waited for
        // once rather than re-posted.
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper httpCacheDBHelper = new HttpCacheDBHelper(context);
            byte[] item = httpCacheDBHelper.getFileItem(url);
            if (item != null) {
                // The cached bytes go through the same parse path as a network answer, which also
                // refreshes responseHeaders.
                Response<byte[]> response = parseNetworkResponse(new NetworkResponse(item));
                deliverResponse(response.result);
                // Cancelling after delivery keeps Volley from also delivering a network result to
                // the listener.
                cancel();
            }

        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers != null) ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

        // The headers of the last parsed answer stay public so callers can read them after the
        // listener fires.
        responseHeaders = response.headers;

        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
