/*
 * GET request for a file detail URL with Accept application/json; the reply text goes to the
 * listener through SchueCalRequest unparsed.
 */
package bririlin.schuecalmobileapp.offline.requests;

import com.android.volley.Response;

public class FileDetailRequest extends SchueCalRequest {

    public FileDetailRequest(String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(Method.GET, url, "application/json", listener, errorListener);
    }
}
