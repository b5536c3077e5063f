/*
 * Fetches a field detail URL by GET, with Accept application/json, and hands the reply body as
 * text to the listener.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.Response;

public class FieldDetailRequest extends SchueCalRequest {
    public FieldDetailRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, "application/json", listener, errorListener);
    }
}
