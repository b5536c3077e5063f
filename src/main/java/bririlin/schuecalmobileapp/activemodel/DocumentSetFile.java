/*
 * Fetches one document-set file. load queues its detail request on the text listener and a
 * thumbnail request of size 150 on the byte listener. With eager loading on, the detail reply
 * reaches onLoadResponse, which reads the file id and content type and queues a content request.
 * Thumbnail and content bytes are only cached and never reach onLoadResponse.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.offline.RequestFactory;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.DocumentSetFileDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class DocumentSetFile extends ActiveModel {

    public DocumentSetFile(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {
        if (req instanceof DocumentSetFileDetailRequest && eagerLoading) {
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
        queue.add(RequestFactory.createDocumentSetFileDetailRequest(getId(), responseListener, errorListener));
    }

    private void loadThumbnail() {
        queue.add(RequestFactory.createDocumentSetFileThumbnailRequest(getId(), 150, fileResponseListener, errorListener));
    }

    private void loadContent(JSONObject fileDetails) throws JSONException {
        String fileId;
        String contentType;

        // Version "2" gives the id and content type as flat strings. Otherwise they sit inside a
        // "file" object, with the id under "@id" and the type under a nested "#" key. A missing
        // key throws; onLoadResponse catches it, and no content request is queued.
        if (apiVersion.equals("2")) {
            fileId = fileDetails.getString("id");
            contentType = fileDetails.getString("contenttype");
        } else {
            fileId = fileDetails.getJSONObject("file").getString("@id");
            contentType = fileDetails.getJSONObject("file").getJSONObject("contenttype").getString("#");
        }

        queue.add(RequestFactory.createDocumentSetFileContentRequest(fileId, contentType, fileResponseListener, errorListener));
    }
}
