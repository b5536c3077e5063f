/*
 * Requests server information with a GET and turns the JSON object into a SchueCalInfo through
 * JSONUtils.parseSchueCalInfo. In offline mode the constructor answers from the HTTP cache: the
 * cached text is parsed, delivered to the listener at once and the request is cancelled. Online,
 * the reply is cached under the url before it is parsed.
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

import bririlin.schuecalmobileapp.model.SchueCalInfo;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetInfoRequest extends JsonRequest<SchueCalInfo> {

    private final Context context;
    private final String url;
    private final Map<String, String> headers;

    public GetInfoRequest(Context context, String url,
                          Response.Listener<SchueCalInfo> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        this.context = context;
        this.url = url;
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);

        checkForOfflineMode(url);

        // Six-minute timeout (360000 ms) and a single attempt, since the retry count is 0.
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            String cache = new HttpCacheDBHelper(context).getCacheItem(url);
            if (cache != null) {
                // This response has no headers, so the charset falls back to utf-8. A failed parse
                // delivers a null result to the listener.
                Response<SchueCalInfo> resp = parseNetworkResponse(new NetworkResponse(cache.getBytes()));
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
    protected Response<SchueCalInfo> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // The body is stored before parsing, so unparseable text is cached too. The body is
            // also written to the debug log.
            helper.insertCacheItem(this.url, jsonString);
            SysUtils.logDebug(jsonString);
            return Response.success(JSONUtils.getInstance(context).parseSchueCalInfo(new JSONObject(jsonString)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
