/*
 * Downloads a file's raw bytes with a POST that sends no body, optionally asking for a given
 * content type. In offline mode the constructor takes the bytes stored for the url in the HTTP
 * cache's file store, delivers them to the listener and cancels the request. Online, the reply
 * body is passed through untouched.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.Map;

import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetFileContentRequest extends JsonRequest<byte[]> {

    private final Context context;
    private final String url;
    private final Map<String, String> headers;

    public GetFileContentRequest(Context context, String url, String accept,
                                 Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, null, listener, errorListener);
        this.url = url;
        this.context = context;
        this.headers = HTTPHandler.getInstance().getAuthHeader(url);
        // A null accept leaves whatever Accept header getAuthHeader supplied, if any.
        if (accept != null) {
            this.headers.put("Accept", accept);
        }

        checkForOfflineMode(url);

        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            // This reads getFileItem, the byte store, not the text store that the JSON requests
            // use.
            byte[] cache = new HttpCacheDBHelper(context).getFileItem(url);
            if (cache != null) {
                Response<byte[]> resp = parseNetworkResponse(new NetworkResponse(cache));
                deliverResponse(resp.result);

                cancel();
            }
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // No parsing and no caching happen here. The body bytes are returned as they are, with
        // cache headers taken from the reply.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
