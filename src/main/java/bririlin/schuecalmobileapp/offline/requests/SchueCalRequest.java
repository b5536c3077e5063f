/*
 * Base text request that the offline detail requests extend, each choosing the HTTP method and the
 * Accept value. The constructor takes HTTPHandler's header map for the URL, adds Accept and allows
 * a single six-minute attempt. parseNetworkResponse keeps the response headers and turns the body
 * into a String. deliverResponse hands that String to the listener, and getHeaders supplies the
 * stored map when Volley sends the request.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import bririlin.schuecalmobileapp.service.HTTPHandler;

public class SchueCalRequest extends Request<String> {

    private Response.Listener<String> responseListener;
    private Map<String, String> responseHeaders;
    private Map<String, String> headers;

    public SchueCalRequest(int method, String url, String contentType,
                           Response.Listener<String> responseListener, Response.ErrorListener listener) {

        super(method, url, listener);

        this.responseListener = responseListener;
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", contentType);
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));
    }

    @Override
    protected void deliverResponse(String response) {
        responseListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;
        // Decodes with the platform default charset; any charset named in the Content-Type header
        // is ignored.
        return Response.success(new String(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    /**
     * Returns null before parseNetworkResponse has run.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }


}
