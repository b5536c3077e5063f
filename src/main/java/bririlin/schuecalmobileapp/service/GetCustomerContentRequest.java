/*
 * Posts to a customer content URL and returns the reply as a JSONObject, with an offline fallback.
 * The constructor stores the URL's header map; in offline mode it replays a cached reply to the
 * listener and then cancels. Otherwise parseNetworkResponse decodes the reply with the charset
 * from its headers, parses it and caches the text under the URL.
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

import bririlin.schuecalmobileapp.model.Contact;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetCustomerContentRequest extends JsonRequest<JSONObject> {

    private final Context context;
    private final Contact customer;
    private final String url;
    private final Map<String, String> headers;

    public GetCustomerContentRequest(Context context, String url, Contact customer,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {

        // JsonRequest gets a null body string, so the POST carries no body from this class.
        super(Method.POST, url, null, listener, errorListener);
        this.customer = customer;
        this.context = context;
        this.url = url;
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        // Called after context and url are assigned, which the offline path needs; it may call the
        // listener before the constructor returns.
        checkForOfflineMode(this.url);
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            String data = helper.getCacheItem(url);
            if (data != null) {
                // This request caches only text that parsed as JSON.
                deliverResponse(parseNetworkResponse(new NetworkResponse(data.getBytes())).result);
                // Cancelled so that, once queued, the request is finished without a network call
                // or a second delivery.
                cancel();
            }
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String jsonString = "";

        try {
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            JSONObject json = new JSONObject(jsonString);
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // Cached only after the body parses as JSON, so an invalid body never replaces it.
            helper.insertCacheItem(this.url, jsonString);
            SysUtils.logDebug(jsonString);
            return Response.success(json,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Decoding, JSON and cache failures all reach the error listener; an empty body fails
            // as JSON.
            return Response.error(new ParseError(e));
        }
    }
}
