/*
 * Requests the /mobileapi/info endpoint and yields its reply as a JSONObject, with a cache
 * fallback in offline mode. Headers come from getAuthHeaderForFreeVersion rather than
 * getAuthHeader. In offline mode the constructor replays a cached reply to the listener and
 * cancels. Otherwise parseNetworkResponse stores every decoded reply under the endpoint URL before
 * parsing it.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.Map;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class AuthenticationRequest extends JsonRequest<JSONObject> {

    private final Context context;
    private final String url;
    private final Map<String, String> headers = HTTPHandler.getInstance().getAuthHeaderForFreeVersion(HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/info"));

    public AuthenticationRequest(Context context,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/info"), null, listener, errorListener);

        this.context = context;
        this.url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/info");
        SysUtils.logDebug("URL::" + this.url);
        // Runs after context and url are set, since checkForOfflineMode and parseNetworkResponse
        // both read them.
        checkForOfflineMode(this.url);
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            String data = helper.getCacheItem(url);
            if (data != null) {
                // The cached text is wrapped in a header-less NetworkResponse, so parseCharset
                // falls back to utf-8, and parsing writes the same text back to the cache. The
                // listener is called synchronously, inside the constructor.
                deliverResponse(parseNetworkResponse(new NetworkResponse(data.getBytes())).result);
                // Cancelling keeps the queue from delivering a second, network-based answer once
                // this request is added.
                cancel();
            }
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String jsonString = "";
        JSONObject object = null;

        try {
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // The text is cached before JSON parsing, so even a non-JSON reply replaces the cached
            // value.
            helper.insertCacheItem(this.url, jsonString);

            try {
                object = new JSONObject(jsonString);
            } catch (Exception e) {
                // A body that is not JSON still succeeds: for a reply of Unauthorized the listener
                // receives {"ERROR": "Unauthorized"}.
                object = new JSONObject();
                object.put("ERROR", jsonString);
            }

            return Response.success(object,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Reached when the charset lookup, the cache write or the put above fails; the error
            // listener gets a ParseError.
            return Response.error(new ParseError(e));
        }
    }

}
