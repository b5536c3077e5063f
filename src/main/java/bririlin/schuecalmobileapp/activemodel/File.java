/*
 * Fetches one file the same way as a document-set file, but through the file request kinds: load
 * queues the detail request and a thumbnail of size 150. With eager loading on, the detail reply
 * gives the id and content type for a content request. Like the thumbnail, its bytes are only
 * cached by fileResponseListener.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.offline.RequestFactory;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.FileDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class File extends ActiveModel {

    public File(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {
        // Only the detail reply, with eager loading on, leads to the content download. A parse
        // error is printed and the content is skipped.
        if (req instanceof FileDetailRequest && eagerLoading) {
            try {
                JSONObject responseJson = new JSONObject(response);
                loadContent(responseJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadError(VolleyError error) {

    }

    @Override
    public void load(boolean eagerLoading) {
        this.eagerLoading = eagerLoading;
        loadDetails();
        loadThumbnail();
    }

    private void loadDetails() {
        queue.add(RequestFactory.createFileDetailRequest(getId(), responseListener, errorListener));
    }

    private void loadThumbnail() {
        queue.add(RequestFactory.createFileThumbnailRequest(getId(), 150, fileResponseListener, errorListener));
    }

    private void loadContent(JSONObject fileDetails) throws JSONException {
        String fileId;
        String contentType;

        // Version "2" reads flat "id" and "contenttype" keys; otherwise both sit in a "file"
        // object, with the id under "@id".
        if (apiVersion.equals("2")) {
            fileId = fileDetails.getString("id");
            contentType = fileDetails.getString("contenttype");
        } else {
            fileId = fileDetails.getJSONObject("file").getString("@id");
            contentType = fileDetails.getJSONObject("file").getJSONObject("contenttype").getString("#");
        }

        queue.add(RequestFactory.createFileContentRequest(fileId, contentType, fileResponseListener, errorListener));
    }
}
