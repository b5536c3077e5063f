/*
 * Posts to a URL, sending the URL's header map plus Accept application/json, and turns the reply
 * into a JSONObject for the listener; the class supplies no request body. On Volley's network
 * thread, parseNetworkResponse records the response headers, parses the body and stores the raw
 * text in HttpCacheDBHelper under the request URL. deliverResponse then forwards the object. One
 * attempt with a six-minute timeout is allowed.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class CheckoutItemRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> mListener;
    /**
     * Public and null until a response is parsed; it is written on the network thread.
     */
    public Map<String, String> responseHeaders;
    private final Context context;
    private final String url;
    private Map<String, String> headers;

    public CheckoutItemRequest(Context context, String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {

        super(Method.POST, url, errorListener);

        this.url = url;
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", "application/json");
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            String data = helper.getCacheItem(url);
            if (data != null) {
                deliverResponse(parseNetworkResponse(new NetworkResponse(data.getBytes())).result);
                cancel();
            }
        }
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject object = null;

        responseHeaders = response.headers;
        try {
            // Decoded with the platform default charset; response charset headers are not
            // consulted.
            String data = new String(response.data);
            // The cache is written only when the body parses as JSON; a failure goes to the error
            // listener.
            object = new JSONObject(data);

            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, data);
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached when the cache write throws after a successful parse, so the listener
            // then gets no object at all.
            return Response.error(new ParseError(e));
        }

        // Reached only with a parsed object; the cache entry for url now holds this reply.
        return Response.success(object,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
