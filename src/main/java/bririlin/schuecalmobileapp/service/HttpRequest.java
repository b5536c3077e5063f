/*
 * Sends a general JSON request, by default a GET, with HTTPHandler's signed headers. It parses the
 * body through JSONUtils and stores the raw text per URL in HttpCacheDBHelper. When useCache is
 * set, or the app is offline, the constructor first looks for a stored body. On a hit it delivers
 * that body and cancels, so no network call follows. Otherwise the request goes through the queue
 * as usual.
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

public class HttpRequest extends Request<JSONObject> {

    public Map<String, String> responseHeaders;
    private Context context;
    private Response.Listener<JSONObject> mListener;
    private Map<String, String> headers;
    /**
     * When true, a stored answer is preferred even while online, which saves a request for data
     * that has already been loaded.
     */
    private boolean useCache = false;
    private String url;


    public HttpRequest(boolean useCache, Context context, String url, int method, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // Both constructors share init, so the headers, cache check and retry policy are set the
        // same way whatever the method.
        init(context, url, useCache, listener);
    }

    public HttpRequest(boolean useCache, Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        init(context, url, useCache, listener);
    }

    private void init(Context context, String url, boolean useCache, Response.Listener<JSONObject> listener){
        this.url = url;
        this.context = context;
        mListener = listener;
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        // This must be assigned before checkForOfflineMode, which reads the field to decide
        // whether to look in the cache.
        this.useCache = useCache;
        checkForOfflineMode(url);
        // A six-minute timeout with no retries, the same as the other requests in this package.
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (useCache || SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper httpCacheDBHelper = new HttpCacheDBHelper(context);
            String item = httpCacheDBHelper.getCacheItem(url);
            if (item != null) {
                // The cached string passes through parseNetworkResponse, which also writes the
                // same text back into the cache.
                Response<JSONObject> response = parseNetworkResponse(new NetworkResponse(item.getBytes()));
                deliverResponse(response.result);
                // Cancelling after delivering the cached answer makes Volley drop the request when
                // execute later queues it.
                cancel();
            }

        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers != null) ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        responseHeaders = response.headers;
        JSONObject json = null;
        try {
            // The bytes are decoded with the platform default charset; no charset is read from the
            // response headers.
            String jsonString = new String(response.data);
            json = JSONUtils.getInstance(context).parseJsonResponse(jsonString);
            // update cache
            HttpCacheDBHelper dbHelper = new HttpCacheDBHelper(context);
            // The cache is written only after parsing succeeds, so a body that fails to parse
            // never replaces a stored one.
            dbHelper.insertCacheItem(url, jsonString);

        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure reaches the error listener as a ParseError, and the cache keeps its
            // earlier entry.
            return Response.error(new ParseError(e));
        }

        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
    }
}
