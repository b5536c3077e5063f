/*
 * Fetches a document set with a GET carrying headers from HTTPHandler.getAuthHeader, and turns the
 * JSON body into a DocumentSet. In offline mode the constructor looks the url up in the HTTP
 * cache, runs the cached text through parseNetworkResponse, hands the result to the listener on
 * the constructing thread and cancels the request, so a queue it is later added to discards it.
 * Online, Volley calls parseNetworkResponse on the reply and the parsed body is kept for later
 * offline use.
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

import bririlin.schuecalmobileapp.model.DocumentSet;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetDocumentSetDetailsRequest extends JsonRequest<DocumentSet> {

    private final Context context;
    private final String url;
    private final Map<String, String> headers;

    public GetDocumentSetDetailsRequest(Context context, String url,
                                        Response.Listener<DocumentSet> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        this.context = context;
        this.url = url;
        SysUtils.logDebug("DOC SET: " + url);
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);

        checkForOfflineMode(url);

        // 360000 ms is a six-minute timeout, and 0 retries means a single attempt, so the backoff
        // multiplier of 1 never applies.
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            String cache = new HttpCacheDBHelper(context).getCacheItem(url);
            if (cache != null) {
                // A NetworkResponse built from bytes alone has no headers, so the charset lookup
                // in parseNetworkResponse falls back to utf-8. If the text fails to parse, resp is
                // an error, and its null result is what gets delivered.
                Response<DocumentSet> resp = parseNetworkResponse(new NetworkResponse(cache.getBytes()));
                // This request caches only text that parsed as a document set.
                deliverResponse(resp.result);
                cancel();
            }
        }
    }

    @Override
    protected Response<DocumentSet> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            DocumentSet documentSet = JSONUtils.getInstance(context).parseDocumentSet(new JSONObject(jsonString));
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // The body is stored only after it parses, so text that is not a valid document set
            // is never cached. Reading a cached copy writes it back under the same url.
            helper.insertCacheItem(this.url, jsonString);
            return Response.success(documentSet, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
