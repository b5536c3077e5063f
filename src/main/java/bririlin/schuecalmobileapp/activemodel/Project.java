/*
 * Fetches a project and, with eager loading on, the tree below it: contacts, files, document sets
 * and items. Each child is created from the project detail reply and loaded on the same queue with
 * the same flag. load queues the detail request on the text listener, and the thumbnail,
 * calculation and bulk list on the byte listener. onLoadResponse parses the detail reply and calls
 * the loaders in a fixed order. markAsCached hands the project and its loaded items to the queue.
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
import bririlin.schuecalmobileapp.offline.requests.ProjectDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class Project extends ActiveModel {

    private List<Contact> contacts = new ArrayList<>();
    /**
     * These lists fill only when an eager detail reply is parsed; until then they stay empty.
     */
    private List<File> files = new ArrayList<>();
    private List<DocumentSet> documentSets = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    public Project(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {
        if (req instanceof ProjectDetailRequest && eagerLoading) {
            try {
                JSONObject responseJson = new JSONObject(response);

                // Contacts are requested only for API versions other than "2". The loaders run in
                // order, so a JSON error in one, such as a missing "project" object, skips the
                // loaders after it and leaves their lists empty.
                if (!apiVersion.equals("2")) {
                    loadContacts(responseJson);
                }

                loadFiles(responseJson);
                loadDocumentSets(responseJson);
                loadItems(responseJson);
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
        queue.add(RequestFactory.createProjectDetailRequest(getId(), responseListener, errorListener));

        queue.add(RequestFactory.createProjectThumbnailRequest(getId(), 150, fileResponseListener, errorListener));

        queue.add(RequestFactory.createProjectCalculationRequest(getId(), fileResponseListener, errorListener));

        queue.add(RequestFactory.createProjectBulkListRequest(getId(), fileResponseListener, errorListener));
    }

    /**
     * The JSON is not read. One customer contact is requested using the project's own id, and that
     * request goes through the shared listeners.
     */
    private void loadContacts(JSONObject project) {
        Contact contact = new Contact(getId(), "customer", queue, context);
        contact.load(eagerLoading);
    }

    private void loadFiles(JSONObject project) throws JSONException {
        if (apiVersion.equals("2")) {
            // Version "2" lists files as a bare array. Wrapping it under "file" lets parseObjects
            // turn it into one File per entry, keyed by "id".
            if (project.has("files")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("file", project.getJSONArray("files"));
                List<JSONObject> fileArray = parseObjects(wrapper, "file");

                for (JSONObject file : fileArray) {
                    String fileId = file.getString("id");
                    File f = new File(fileId, queue, context);
                    files.add(f);
                    f.load(eagerLoading);
                }
            }
        } else {
            // Otherwise the list sits inside "project"."files" and may be a single object or an
            // array under "file", keyed by "@id".
            if (project.getJSONObject("project").has("files")) {
                List<JSONObject> fileArray = parseObjects(project.getJSONObject("project").getJSONObject("files"), "file");

                for (JSONObject file : fileArray) {
                    String fileId = file.getString("@id");
                    File f = new File(fileId, queue, context);
                    files.add(f);
                    f.load(eagerLoading);
                }
            }
        }
    }

    private void loadDocumentSets(JSONObject project) throws JSONException {
        if (apiVersion.equals("2")) {
            // Document sets follow the same two layouts. Each DocumentSet then queues its detail
            // request and, with eager loading on, its files.
            if (project.has("documentsets")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("documentset", project.getJSONArray("documentsets"));
                List<JSONObject> docSetArray = parseObjects(wrapper, "documentset");

                for (JSONObject docSet : docSetArray) {
                    String docId = docSet.getString("id");
                    DocumentSet d = new DocumentSet(docId, queue, context);
                    documentSets.add(d);
                    d.load(eagerLoading);
                }
            }
        } else {
            if (project.getJSONObject("project").has("documentsets")) {
                List<JSONObject> docSetArray = parseObjects(project.getJSONObject("project").getJSONObject("documentsets"), "documentset");

                for (JSONObject docSet : docSetArray) {
                    String docId = docSet.getString("@id");
                    DocumentSet d = new DocumentSet(docId, queue, context);
                    documentSets.add(d);
                    d.load(eagerLoading);
                }
            }
        }
    }

    private void loadItems(JSONObject project) throws JSONException {
        if (apiVersion.equals("2")) {
            if (project.has("items")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("item", project.getJSONArray("items"));
                List<JSONObject> itemArray = parseObjects(wrapper, "item");

                for (JSONObject item : itemArray) {
                    String itemId = item.getString("id");
                    Item i = new Item(itemId, queue, context);
                    // Each Item is added to items before it loads, so markAsCached can reach it.
                    // With two entries, two Items each queue six requests.
                    items.add(i);
                    i.load(eagerLoading);
                }
            }
        } else {
            if (project.getJSONObject("project").has("items")) {
                List<JSONObject> itemArray = parseObjects(project.getJSONObject("project").getJSONObject("items"), "item");

                for (JSONObject item : itemArray) {
                    String itemId = item.getString("@id");
                    Item i = new Item(itemId, queue, context);
                    items.add(i);
                    i.load(eagerLoading);
                }
            }
        }
    }

    /**
     * Covers the project and the items created so far. If this is called before the eager detail
     * reply is parsed, only the project is passed. Files and document sets are not passed.
     */
    public void markAsCached() {
        queue.markAsCached(this);

        for (Item item : items) {
            queue.markAsCached(item);
        }
    }
}
