/*
 * Posts a JSON object to a URL and returns the reply as text. The body is serialized once in the
 * constructor and encoded as utf-8 on each getBody call, with content type application/json; the
 * deprecated getPost methods delegate to the same pair. The reply's raw text is logged, cached in
 * HttpCacheDBHelper under the URL and passed to the listener.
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

public class DuplicateItemRequest extends Request<String> {

    /**
     * Used by getBody to encode the body; responses are decoded with the platform default charset
     * instead.
     */
    protected static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/json";
    private final String url;
    private final Response.Listener<String> mListener;
    public Map<String, String> responseHeaders;
    private final Context context;
    private final String requestBody;
    private Map<String, String> headers;

    public DuplicateItemRequest(Context context, JSONObject requestBody, String url, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        this.url = url;
        // Serialized here, so later changes to the caller's JSONObject do not reach the body; a
        // null requestBody throws at this line.
        this.requestBody = requestBody.toString();
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        SysUtils.logDebug("REQUEST: " + this.url);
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
            SysUtils.logDebug(jsonString);
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            // Decoding or caching failures are swallowed, and the listener gets an empty string as
            // a success.
            jsonString = "";
        }

        return Response.success(jsonString,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getPostBodyContentType() {
        // Keeps the older Volley API paths sending the same content type and bytes as getBody.
        return getBodyContentType();
    }

    public byte[] getPostBody() {
        return getBody();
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
            // Java guarantees utf-8 support, so this branch does not run in practice; null would
            // mean the POST has no body.
            return null;
        }
    }

}
