/*
 * Fetches fitting articles with a POST that sends no body, and hands the listener a JSONObject.
 * When useCache is set or the app is offline and a cached body exists, the constructor answers
 * instead: it parses that body, delivers it to the listener at once and cancels the request.
 * Otherwise Volley calls parseNetworkResponse on the reply, which reshapes the body when needed
 * and caches the raw text under the url.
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

import org.json.JSONArray;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetFieldFittingsRequest extends Request<JSONObject> {

    private final Context context;
    private final String url;
    private final Response.Listener<JSONObject> mListener;
    public Map<String, String> responseHeaders;
    private Map<String, String> headers;
    private boolean useCache = false;

    public GetFieldFittingsRequest(boolean useCache, Context context, String url,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.url = url;
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        // Adding the Accept header requires getAuthHeader to return a non-null, modifiable map.
        headers.put("Accept", "application/json");

        // This must be set before checkForOfflineMode, which reads it. mListener must also be set
        // first, because deliverResponse uses it.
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

                cancel();
            }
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
            // The body is decoded with the platform default charset, and any charset in the
            // response headers is ignored.
            String json = new String(response.data);

            // API version "2" returns a bare array, which is wrapped so callers get an object
            // either way: [{...}] becomes {"fittingarticles":[{...}]}. The raw array text is what
            // gets cached, so an offline replay is wrapped the same way.
            if (SysUtils.getApiVersion(context).equals("2")) {
                obj = new JSONObject();
                JSONArray array = new JSONArray(json);
                obj.put("fittingarticles", array);
            } else {
                obj = new JSONObject(json);
            }
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, json);
        } catch (Exception e) {
            e.printStackTrace();
            // a body that does not parse goes to the error listener
            return Response.error(new ParseError(e));
        }
        return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
    }
}
