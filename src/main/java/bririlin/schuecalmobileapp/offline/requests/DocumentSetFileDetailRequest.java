/*
 * Fetches a document set file detail URL by GET and delivers the unparsed reply text, asking for
 * application/json.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.Response;

public class DocumentSetFileDetailRequest extends SchueCalRequest {
    public DocumentSetFileDetailRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, "application/json", listener, errorListener);
    }
}
