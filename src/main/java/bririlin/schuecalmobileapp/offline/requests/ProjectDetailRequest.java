/*
 * GET request for a project detail URL that sends Accept application/json and delivers the reply
 * body as text.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.Response;

public class ProjectDetailRequest extends SchueCalRequest {
    public ProjectDetailRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, "application/json", listener, errorListener);
    }
}
