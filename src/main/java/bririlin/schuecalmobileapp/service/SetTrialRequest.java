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

import bririlin.schuecalmobileapp.model.LicenseInfo;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * POSTs the request to start the trial period and parses the answer into LicenseInfo. Unlike
 * GetLicenseInfoRequest nothing is read from or written to the HTTP cache: starting the trial is
 * an action on the server, so its answer is never taken from an earlier call.
 */
public class SetTrialRequest extends JsonRequest<LicenseInfo> {

    private final Context context;
    private final Map<String, String> headers;

    public SetTrialRequest(Context context, String url,
                           Response.Listener<LicenseInfo> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, null, listener, errorListener);
        this.context = context;
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);

        // Six-minute timeout with no retries, so the trial is requested only once.
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<LicenseInfo> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            SysUtils.logDebug(jsonString);
            // Any failure, including one inside parseLicenseInfo, becomes a ParseError.
            return Response.success(JSONUtils.getInstance(context).parseLicenseInfo(new JSONObject(jsonString)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
