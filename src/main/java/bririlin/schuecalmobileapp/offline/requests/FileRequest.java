/*
 * Downloads a URL's raw response bytes through a Volley queue. The constructor takes HTTPHandler's
 * header map for the URL, adds an Accept header and allows one six-minute attempt.
 * parseNetworkResponse then records the response headers on the network thread and passes the
 * unchanged byte array on. deliverResponse forwards it to the listener.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import bririlin.schuecalmobileapp.service.HTTPHandler;

public class FileRequest extends Request<byte[]> {

    private Response.Listener<byte[]> responseListener;
    private Map<String, String> responseHeaders;
    private Map<String, String> headers;

    public FileRequest(int method, String url, String contentType,
                       Response.Listener<byte[]> responseListener, Response.ErrorListener listener) {

        super(method, url, listener);

        this.responseListener = responseListener;
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", contentType);
        // 6 × 60 × 1000 = 360000 ms timeout, 0 retries and backoff multiplier 1: a slow download
        // gets one long try and is never resent.
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        responseListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;
        return Response.success(response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    /**
     * Null until a response has been parsed; it is written on Volley's network thread.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
