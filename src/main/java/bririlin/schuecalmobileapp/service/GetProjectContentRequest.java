/*
 * Loads a project's content as JSON with a GET. The body is parsed into a ProjectContent tied to
 * the given Project through JSONUtils. Each successfully parsed body is stored per URL in
 * HttpCacheDBHelper. In offline mode the constructor answers from that store at once: it delivers
 * the cached content, or an error when the project was never stored. JsonRequest supplies the
 * listener delivery.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.Map;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.model.Project;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class GetProjectContentRequest extends JsonRequest<ProjectContent> {

    private final Context context;
    private final Map<String, String> headers;
    private final Project project;
    private final String url;

    public GetProjectContentRequest(Context context, String url, Project project, Response.Listener<ProjectContent> listener, Response.ErrorListener errorListener) {
        // The null body means nothing is sent with the GET; JsonRequest keeps the listener and
        // passes results to it.
        super(Method.GET, url, null, listener, errorListener);
        this.project = project;
        this.context = context;
        this.url = url;
        // The headers are used unchanged, so Accept stays application/json as built in
        // HTTPHandler.
        headers = HTTPHandler.getInstance().getAuthHeader(url);
        // This runs inside the constructor, so in offline mode the listener or error listener can
        // fire before the caller even holds the new request object.
        checkForOfflineMode(url);
        setRetryPolicy(new DefaultRetryPolicy(360000, 0, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers != null) ? headers : super.getHeaders();
    }

    private void checkForOfflineMode(String url) {
        if (SysUtils.isOfflineMode(context)) {
            HttpCacheDBHelper httpCacheDBHelper = new HttpCacheDBHelper(context);
            String item = httpCacheDBHelper.getCacheItem(url);
            if (item != null) {
                Response<ProjectContent> response = parseNetworkResponse(new NetworkResponse(item.getBytes()));
                deliverResponse(response.result);
                // Cancelling stops a later queue add from producing a second delivery.
                cancel();
            } else {
                // a project that was not downloaded: its screen shows the error
                deliverError(new VolleyError("not available offline: " + url));
            }

        }
    }

    @Override
    protected Response<ProjectContent> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; when none is present, JsonRequest's
            // PROTOCOL_CHARSET (UTF-8) is used, which is also the case for the header-less cached
            // responses.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            SysUtils.logDebug(jsonString);

            JSONObject json = new JSONObject(jsonString);

            // The project is passed along so the parsed content belongs to the project this
            // request was made for.
            ProjectContent content = JSONUtils.getInstance(context).parseProjectContent(project, json);

            // cached only once the body parsed, so a bad answer keeps the good offline copy
            HttpCacheDBHelper dbHelper = new HttpCacheDBHelper(context);
            // The raw JSON string is stored, not the parsed object, so an offline read parses it
            // again through this same method.
            dbHelper.insertCacheItem(url, jsonString);

            return Response.success(content, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, whether JSON syntax or content parsing, reaches the error listener as a
            // ParseError and leaves the cache untouched.
            return Response.error(new ParseError(e));
        }

    }


}
