/*
 * Volley calls the members in a fixed sequence: getHeaders and getBody while sending,
 * parseNetworkResponse on a worker thread once the answer arrives, then deliverResponse, which
 * hands the parsed object to the listener given to the constructor. Everything sent, the headers,
 * the serialized body and the URL that is also the cache key, is fixed in the constructor.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * PUT that sends the item's JSON body with the checkout token and returns the stored item as a
 * JSONObject, caching it under the request URL.
 */
public class SaveItemRequest extends Request<JSONObject> {

    protected static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/json";
    private final String url;
    private final Response.Listener<JSONObject> mListener;
    /**
     * Set by parseNetworkResponse to the headers of the answer, so it stays null until a response
     * has been parsed.
     */
    public Map<String, String> responseHeaders;
    private final Context context;
    private final String requestBody;
    private Map<String, String> headers;

    public SaveItemRequest(String token, JSONObject requestBody, Context context, String url,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.PUT, url, errorListener);

        this.url = url;
        // The JSON is turned into a string once here, so later changes to the JSONObject do not
        // reach the body.
        this.requestBody = requestBody.toString();
        this.context = context;
        this.mListener = listener;

        // The map from getAuthHeader is extended in place with Accept and the checkout token, and
        // getHeaders returns that same map.
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", "application/json");
        headers.put("SchueCalToken", token);
        SysUtils.logDebug("REQUEST: " + this.url);
        // 6 * 60 * 1000 = 360000 ms, six minutes per attempt, the same as the multipart upload's
        // timeouts; with 0 retries the multiplier of 1 has no effect.
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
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
        JSONObject object = null;

        responseHeaders = response.headers;
        try {
            String data = new String(response.data);
            // An empty or non-JSON body leaves object null, which is still delivered as success.
            object = new JSONObject(data);

            // The raw body is cached only after it parsed as JSON, because a parse failure jumps
            // to the catch before this line; a failure in the cache write still leaves object set
            // and delivered.
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Response.success(object,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
