/*
 * Requests license information with a GET and turns the JSON object into a LicenseInfo through
 * JSONUtils.parseLicenseInfo. In offline mode the constructor answers from the HTTP cache: the
 * cached text is parsed, delivered to the listener at once and the request is cancelled, so it is
 * not sent. Online, the reply is cached under the url before parsing and is also written to the
 * debug log.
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

import bririlin.schuecalmobileapp.model.LicenseInfo;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetLicenseInfoRequest extends JsonRequest<LicenseInfo> {

    private final Context context;
    private final String url;
    private final Map<String, String> headers;

    public GetLicenseInfoRequest(Context context, String url,
                                 Response.Listener<LicenseInfo> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        this.context = context;
        this.url = url;
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);

        checkForOfflineMode(url);

        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        // Without a cached copy, the request is left to go to the network even in offline mode.
        if (SysUtils.isOfflineMode(context)) {
            String cache = new HttpCacheDBHelper(context).getCacheItem(url);
            if (cache != null) {
                // A failed parse here delivers a null result to the listener rather than calling
                // the error listener.
                Response<LicenseInfo> resp = parseNetworkResponse(new NetworkResponse(cache.getBytes()));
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
    protected Response<LicenseInfo> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            helper.insertCacheItem(this.url, jsonString);
            SysUtils.logDebug(jsonString);
            return Response.success(JSONUtils.getInstance(context).parseLicenseInfo(new JSONObject(jsonString)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure while decoding, caching or parsing reaches the error listener as a
            // ParseError. Text cached before the failure stays stored.
            return Response.error(new ParseError(e));
        }
    }
}
