/*
 * POST request to a fitting articles URL with Accept application/json; the class adds no request
 * body of its own.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.Response;

public class FittingArticlesRequest extends SchueCalRequest {
    public FittingArticlesRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, "application/json", listener, errorListener);
    }
}
