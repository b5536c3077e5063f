/*
 * Lists the content of one folder. A GET returns a JSON object, which
 * JSONUtils.parseFoldersAndProjects turns into a list of BaseItem. In offline mode the constructor
 * replays the cached text for the url through the same parser, delivers the list to the listener
 * at once and cancels the request. Online replies are cached before they are parsed.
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

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetFolderContentRequest extends JsonRequest<ArrayList<BaseItem>> {

    private final Context context;
    private final String url;
    private final Map<String, String> headers;

    public GetFolderContentRequest(Context context, String url,
                                   Response.Listener<ArrayList<BaseItem>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        this.context = context;
        this.url = url;
        SysUtils.logDebug("FOLDER: " + url);
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);

        checkForOfflineMode(url);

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
                // On a failed parse resp.result is null, and that null reaches the listener.
                Response<ArrayList<BaseItem>> resp = parseNetworkResponse(new NetworkResponse(cache.getBytes()));
                deliverResponse(resp.result);

                cancel();
            }
        }
    }

    @Override
    protected Response<ArrayList<BaseItem>> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // Caching comes before parsing, so a body that is not a JSON object is still stored
            // and is replayed as a parse failure when offline. A replay also writes the same text
            // back under the url.
            helper.insertCacheItem(this.url, jsonString);
            // null is passed as the first argument here, whereas GetFoldersRequest passes a new
            // Folder.
            return Response.success(JSONUtils.getInstance(context).parseFoldersAndProjects(null, new JSONObject(jsonString)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
