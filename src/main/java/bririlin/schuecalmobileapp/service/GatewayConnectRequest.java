/*
 * Sends a GET whose credentials travel as headers and hands the reply text to the listener. The
 * constructor starts from the URL's header map and adds Accept, email, username, the password
 * passed through SecurityUtils.SHA256, a device ID as authkey and the device name. One six-minute
 * attempt is allowed. The reply is not cached; only its headers are kept in responseHeaders.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import bririlin.schuecalmobileapp.utils.SecurityUtils;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GatewayConnectRequest extends Request<String> {

    private final Response.Listener<String> mListener;
    /**
     * Public; null until parseNetworkResponse runs on the network thread.
     */
    public Map<String, String> responseHeaders;
    private final Context context;
    private final String url;
    private Map<String, String> headers;

    public GatewayConnectRequest(String sharedKey, String userName, String password, String emailID, Context context, String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {

        super(Method.GET, url, errorListener);

        this.url = url;
        this.context = context;
        this.mListener = listener;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        headers.put("Accept", "application/json");
        headers.put("email", emailID);
        headers.put("username", userName);
        // The plain password is not put in the map; only the SecurityUtils.SHA256 result is.
        headers.put("password", SecurityUtils.SHA256(password));
        headers.put("authkey", SysUtils.getUniqueDeviceID(context));
        headers.put("devicename", SysUtils.getDeviceName());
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
        responseHeaders = response.headers;
        // Decoded with the platform default charset regardless of the response headers.
        return Response.success(new String(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
