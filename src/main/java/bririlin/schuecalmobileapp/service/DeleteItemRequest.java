/*
 * Sends a DELETE with the URL's header map plus a SchueCalToken header, and passes the reply text
 * to the listener. parseNetworkResponse records the response headers and stores the raw text in
 * HttpCacheDBHelper under the request URL before returning it.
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

public class DeleteItemRequest extends Request<String> {

    private final Response.Listener<String> mListener;
    /**
     * Public; null until a response has been parsed on the network thread.
     */
    public Map<String, String> responseHeaders;
    private final Context context;
    private final String url;
    private Map<String, String> headers;

    public DeleteItemRequest(String schueCalToken, Context context, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {

        super(Method.DELETE, url, errorListener);

        this.url = url;
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("SchueCalToken", schueCalToken);
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String jsonString = "";

        responseHeaders = response.headers;
        try {
            jsonString = new String(response.data);
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // Every reply, including an empty one, is cached under url.
            helper.insertCacheItem(this.url, jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while decoding or caching is swallowed. The listener still gets a
            // success, but with an empty string, so the reply text is lost even if only the cache
            // write failed.
            jsonString = "";
        }

        return Response.success(jsonString,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
