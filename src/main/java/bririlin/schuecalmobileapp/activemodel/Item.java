/*
 * Fetches an item and, with eager loading on, its files and fields. load queues the detail and
 * messages requests on the text listener, and the thumbnails, calculation and bulk list on the
 * byte listener. The detail reply is parsed into File and Field children, each loaded on the same
 * queue, so their requests follow the item's. markAsCached passes the item to the queue.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.offline.RequestFactory;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.ItemDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class Item extends ActiveModel {

    /**
     * Filled only when an eager detail reply is parsed; empty otherwise.
     */
    private List<File> files = new ArrayList<>();
    private List<Field> fields = new ArrayList<>();

    public Item(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {
        // The messages reply also arrives here but is only cached. Files are read before fields,
        // so a JSON error in loadFiles also skips the fields.
        if (req instanceof ItemDetailRequest && eagerLoading) {
            try {
                JSONObject responseJson = new JSONObject(response);
                loadFiles(responseJson);
                loadFields(responseJson);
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
        queue.add(RequestFactory.createItemDetailRequest(getId(), responseListener, errorListener));

        // The two thumbnail sizes, 150 and 600, are fetched as separate requests.
        queue.add(RequestFactory.createItemThumbnailRequest(getId(), 150, fileResponseListener, errorListener));

        queue.add(RequestFactory.createItemThumbnailRequest(getId(), 600, fileResponseListener, errorListener));

        queue.add(RequestFactory.createItemMessagesRequest(getId(), responseListener, errorListener));

        queue.add(RequestFactory.createItemCalculationRequest(getId(), fileResponseListener, errorListener));

        queue.add(RequestFactory.createItemBulkListRequest(getId(), fileResponseListener, errorListener));
    }

    private void loadFiles(JSONObject item) throws JSONException {
        if (apiVersion.equals("2")) {
            // In version "2" the list is a bare array under "files". Wrapping it under "file" lets
            // parseObjects read it, so {"files":[{"id":"a"},{"id":"b"}]} gives two File children,
            // and each queues a detail request and a thumbnail request.
            if (item.has("files")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("file", item.getJSONArray("files"));
                List<JSONObject> fileArray = parseObjects(wrapper, "file");

                for (JSONObject file : fileArray) {
                    String fileId = file.getString("id");
                    File f = new File(fileId, queue, context);
                    files.add(f);
                    f.load(eagerLoading);
                }
            }
        } else {
            // Otherwise the reply is wrapped in an "item" object whose "files" entry holds one
            // object or an array under "file". A missing "item" throws and is caught by
            // onLoadResponse.
            if (item.getJSONObject("item").has("files")) {
                List<JSONObject> fileArray = parseObjects(item.getJSONObject("item").getJSONObject("files"), "file");

                for (JSONObject file : fileArray) {
                    String fileId = file.getString("@id");
                    File f = new File(fileId, queue, context);
                    files.add(f);
                    f.load(eagerLoading);
                }
            }
        }
    }

    private void loadFields(JSONObject item) throws JSONException {
        // Fields follow the same two layouts as files, with ids under "id" or "@id". Each Field
        // then queues its detail and fitting-article requests.
        if (apiVersion.equals("2")) {
            if (item.has("fields")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("field", item.getJSONArray("fields"));
                List<JSONObject> fieldArray = parseObjects(wrapper, "field");

                for (JSONObject field : fieldArray) {
                    String fieldId = field.getString("id");
                    Field f = new Field(fieldId, queue, context);
                    fields.add(f);
                    f.load(eagerLoading);
                }
            }
        } else {
            if (item.getJSONObject("item").has("fields")) {
                List<JSONObject> fieldArray = parseObjects(item.getJSONObject("item").getJSONObject("fields"), "field");

                for (JSONObject field : fieldArray) {
                    String fieldId = field.getString("@id");
                    Field f = new Field(fieldId, queue, context);
                    fields.add(f);
                    f.load(eagerLoading);
                }
            }
        }
    }

    public void markAsCached() {
        queue.markAsCached(this);
    }
}
