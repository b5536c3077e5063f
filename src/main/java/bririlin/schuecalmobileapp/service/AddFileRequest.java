/*
 * Uploads a local file by PUT as a two-part multipart body and expects a JSON object back. The
 * constructor fetches the URL's header map, allows one six-minute attempt and adds the parts to
 * the builder. The body is built only when Volley calls getBody, which also stores the built
 * entity that getBodyContentType reads. The reply is decoded with the charset from its headers and
 * parsed into a JSONObject for the listener.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.utils.SysUtils;

public class AddFileRequest extends JsonRequest<JSONObject> {

    private final Context context;
    private final String fileId;
    private final Map<String, String> headers;
    private final File file;
    /**
     * Collects the parts; build() is called on it again for every getBody call.
     */
    private MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    /**
     * Set only by getBody, so getBodyContentType must run after getBody or this is still null.
     */
    private HttpEntity httpentity;

    public AddFileRequest(String fileId, String url, Context context,
                          File file, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null request body string is passed because getBody is overridden to write the
        // multipart entity instead.
        super(Method.PUT, url, null, listener, errorListener);
        this.file = file;
        // The file id is also the href suffix in the metadata part.
        this.fileId = fileId;
        this.context = context;

        headers = HTTPHandler.getInstance().getAuthHeader(url);
        setRetryPolicy(new DefaultRetryPolicy(6 * 60 * 1000, 0, 1));

        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        buildMultipartEntity();
    }

    private void buildMultipartEntity() {

        //add the name of the file
        String fileName = HTTPHandler.getInstance().urlEncode(file.getName());
        // The metadata part is added first, as application/xml. The file name goes through
        // urlEncode, while fileId is inserted as given; for fileId 42 the href becomes
        // /mobileapi/files/42.
        entity.addPart("metadata", new StringBody("<file id=\"" + fileId + "\" href=\"/mobileapi/files/" + fileId + "\"><name>" + fileName + "</name></file>", ContentType.APPLICATION_XML));
        FileBody fileBody = new FileBody(file);
        // The file content follows under the part name content; FileBody reads the file when the
        // entity is written, not here.
        entity.addPart("content", fileBody);
        SysUtils.logDebug(entity.toString());
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // An empty or non-JSON reply fails here as a JSONException and reaches the error
            // listener even when the status is a success.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public String getBodyContentType() {
        // Returns the multipart type with its boundary, read from the entity built in getBody so
        // the header and the body bytes carry the same boundary.
        return httpentity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Rebuilds the entity from the builder on each call and keeps it for
            // getBodyContentType.
            httpentity = entity.build();
            httpentity.writeTo(bos);
        } catch (IOException e) {
            // A body that could not be written whole is not sent: the request fails and its
            // error listener is called.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }
}
