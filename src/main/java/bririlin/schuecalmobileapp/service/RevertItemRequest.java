/*
 * Posts a request to revert an item. It sends HTTPHandler's signed headers plus a SchueCalToken
 * header holding the caller's token. The response body is never read. A 200 or 204 answer gives
 * the listener an empty JSONObject as the sign of success. The constructor does no offline lookup,
 * so whether it runs depends only on HTTPHandler.execute.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class RevertItemRequest extends Request<JSONObject> {

    public Map<String, String> responseHeaders;
    private final Context context;
    private final String url;
    private final Response.Listener<JSONObject> mListener;
    private Map<String, String> headers;

    public RevertItemRequest(String token, Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        this.url = url;
        this.context = context;
        mListener = listener;
        // getAuthHeader returns a new map, so adding the token here does not leak into other
        // requests.
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", "application/json");
        // The token travels as a header because this POST sends no body.
        headers.put("SchueCalToken", token);
        // A single attempt with a six-minute timeout, so the revert is never posted twice by
        // Volley's retry logic.
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper httpCacheDBHelper = new HttpCacheDBHelper(context);
            String item = httpCacheDBHelper.getCacheItem(url);
            if (item != null) {
                Response<JSONObject> response = parseNetworkResponse(new NetworkResponse(item.getBytes()));
                deliverResponse(response.result);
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

        // Volley's BasicNetwork sends statuses outside 200–299 to the error listener, so only
        // success codes reach this point. For example, 204 yields {} while 201 yields null.
        if(response!=null && (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT || response.statusCode == HttpURLConnection.HTTP_OK)) {
            json = new JSONObject(); // emulate incoming json object
        }

        // The result is always reported as success, even when the JSON object is null.
        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
    }
}
