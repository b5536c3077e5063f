/*
 * GET request for a document set detail URL that sends Accept application/json and passes the
 * reply text to the listener.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.Response;

public class DocumentSetDetailRequest extends SchueCalRequest {
    public DocumentSetDetailRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, "application/json", listener, errorListener);
    }
}
