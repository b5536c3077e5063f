/*
 * Sends the text as a UTF-8 plain-text PUT body with the auth headers plus Accept and the checkout
 * token, then Volley parses the answer in parseNetworkResponse and hands it to the listener in
 * deliverResponse. Unlike the item save, the answer is not written to the HTTP cache.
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

import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * PUT of a text file's content as the body, with the checkout token. The answer is parsed as
 * JSON; a body that is not JSON is delivered as null.
 */
public class SaveTextFileRequest extends Request<JSONObject> {

    protected static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Resolves to "text/plain; charset=utf-8", so the declared charset matches the encoding used
     * in getBody.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("text/plain; charset=%s", PROTOCOL_CHARSET);
    public Map<String, String> responseHeaders;
    private final Context context;
    private final String url;
    private final String text;
    private final Response.Listener<JSONObject> mListener;
    private Map<String, String> headers;

    public SaveTextFileRequest(String token, String text, Context context, String url,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.PUT, url, errorListener);

        this.url = url;
        this.text = text;
        this.context = context;
        mListener = listener;

        // Same header set as the item save: the auth headers for the URL, extended in place with
        // Accept and SchueCalToken.
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", "application/json");
        headers.put("SchueCalToken", token);
        SysUtils.logDebug("REQUEST: " + this.url);
        // One attempt of up to 360000 ms (six minutes) and no retry, so a slow upload is not sent
        // a second time.
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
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
        JSONObject object = null;

        responseHeaders = response.headers;
        try {
            // Decoded explicitly as UTF-8; an empty or non-JSON answer throws here, and the
            // success is then delivered with a null object.
            object = new JSONObject(new String(response.data, PROTOCOL_CHARSET));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null text yields no body at all rather than an empty one.
            return text == null ? null : text.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    text, PROTOCOL_CHARSET);
            return null;
        }
    }
}
