/*
 * Loads the top-level folder listing from the fixed /mobileapi/folders/ endpoint with a GET and
 * returns it as a list of BaseItem. When the app is offline the constructor tries the HTTP cache
 * first: on a hit the text is parsed, delivered to the listener at once and the request is
 * cancelled. Online, parseNetworkResponse caches the raw text under the endpoint and then parses
 * it with JSONUtils.parseFoldersAndProjects, passing a new Folder as the first argument.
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

import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Folder;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetFoldersRequest extends JsonRequest<ArrayList<BaseItem>> {

    private final Map<String, String> headers;
    /**
     * Field initializers run only after the superclass constructor returns, so the super call has
     * to build the endpoint itself. This copy is the one used for the auth header and as the cache
     * key.
     */
    private final String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/folders/");
    private Context context;

    public GetFoldersRequest(Context context, Response.Listener<ArrayList<BaseItem>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/folders/"), null, listener, errorListener);
        this.context = context;
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);

        checkForOfflineMode(url);

        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            String cache = new HttpCacheDBHelper(context).getCacheItem(url);
            if (cache != null) {
                Response<ArrayList<BaseItem>> resp = parseNetworkResponse(new NetworkResponse(cache.getBytes()));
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
    protected Response<ArrayList<BaseItem>> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            HttpCacheDBHelper helper = new HttpCacheDBHelper(context);
            // The text is stored before any parsing, so even a body that is not an object is
            // cached and later replayed offline.
            helper.insertCacheItem(this.url, jsonString);
            SysUtils.logDebug("Get folders: " + jsonString);

            JSONObject tmpObj = null;
            try {
                // A body that is not a JSON object does not fail the request. It is replaced by an
                // empty object, so the parser is handed that object and no error is returned.
                tmpObj = new JSONObject(jsonString);
            } catch (Exception e) {
                tmpObj = new JSONObject();
            }

            ArrayList<BaseItem> newList = JSONUtils.getInstance(context).parseFoldersAndProjects(new Folder(), tmpObj);

            BaseItem backButton = new Folder();
            if (SysUtils.isOfflineMode(context)) {
                backButton.name = context.getString(R.string.projects_offline);
            } else {
                backButton.name = context.getString(R.string.projects_online);
            }

            backButton.href = "";
            backButton.id = "";
            backButton.isBackButton = true;
            backButton.isRootButton = true;

            BaseItem searchItem = new Folder();
            searchItem.name = "";
            searchItem.href = "";
            searchItem.id = "";
            searchItem.isSearchViewItem = true;

            SysUtils.logDebug("parseNetworkResponse::success::returning::" + newList.size());

            return Response.success(newList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // This is reached when decoding, caching or parseFoldersAndProjects throws. The stack
            // trace is printed and the error becomes a ParseError.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }
}
