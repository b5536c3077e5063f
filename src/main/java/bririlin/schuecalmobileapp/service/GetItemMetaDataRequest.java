/*
 * Fetches an item's metadata as a JSONObject with a GET that asks for JSON. When useCache is set
 * or the app is offline, the constructor settles the request from the HTTP cache alone: a hit is
 * parsed and delivered, a miss delivers null, and in both cases the request is cancelled.
 * Otherwise the reply is parsed, cached under the url if it is a JSON object, and its headers are
 * kept in responseHeaders.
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

import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetItemMetaDataRequest extends Request<JSONObject> {

    private final Context context;
    private final String url;
    private final Response.Listener<JSONObject> mListener;
    public Map<String, String> responseHeaders;
    private Map<String, String> headers;
    private boolean useCache = false;

    public GetItemMetaDataRequest(boolean useCache, Context context, String url,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.url = url;
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", "application/json");

        this.useCache = useCache;

        checkForOfflineMode(url);

        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (useCache || SysUtils.isOfflineMode(context)) {
            String cache = new HttpCacheDBHelper(context).getCacheItem(url);
            if (cache != null) {
                Response<JSONObject> resp = parseNetworkResponse(new NetworkResponse(cache.getBytes()));
                deliverResponse(resp.result);
            } else {
                // A cache miss gets no network fallback, so the listener receives null.
                deliverResponse(null);
            }
            // Cancelling in both branches means that adding the request to a queue afterwards
            // sends nothing.
            cancel();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;

        JSONObject obj = null;
        try {
            String json = new String(response.data);
            obj = new JSONObject(json);
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, json);
        } catch (Exception e) {
            // A parse failure is only printed. Nothing is cached, and the method still returns
            // success with a null object, so the listener, not the error listener, receives null.
            e.printStackTrace();
        }

        return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
    }
}
