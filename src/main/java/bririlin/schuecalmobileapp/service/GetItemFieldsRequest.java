/*
 * Fetches an item's fields as a JSONObject with a GET that asks for JSON. The constructor tries
 * the HTTP cache first when useCache is set or the app is offline. A hit is parsed, delivered to
 * the listener at once and the request is cancelled, while a miss lets the request go to the
 * network. Replies are cached only once they parse as a JSON object, and the reply headers are
 * kept in responseHeaders.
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

public class GetItemFieldsRequest extends Request<JSONObject> {

    private final Context context;
    private final String url;
    private final Response.Listener<JSONObject> mListener;
    public Map<String, String> responseHeaders;
    private Map<String, String> headers;
    private boolean useCache = false;

    public GetItemFieldsRequest(boolean useCache, Context context, String url,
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
        // useCache makes an online request prefer a cached copy too, so with it set a stored body
        // means no network call is made.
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
            // headers is ignored.
            String json = new String(response.data);
            obj = new JSONObject(json);
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, json);
        } catch (Exception e) {
            e.printStackTrace();
            // A body that is not a JSON object goes to the error listener and is not cached. On a
            // cache replay the same failure delivers a null result to the listener.
            return Response.error(new ParseError(e));
        }

        return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
    }
}
