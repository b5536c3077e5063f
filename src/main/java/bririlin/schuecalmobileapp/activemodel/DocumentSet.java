/*
 * Fetches a document set's detail and, with eager loading on, creates a DocumentSetFile for each
 * document listed and loads it on the same queue. load records the flag and queues the detail
 * request. The shared listener routes the reply to onLoadResponse, which parses it and calls
 * loadFiles. loadFiles reads one of two JSON layouts, chosen by the API version, and collects the
 * offer, confirm, credit note, delivery and invoice entries before creating the children.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.offline.RequestFactory;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.DocumentSetDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class DocumentSet extends ActiveModel {

    /**
     * Holds the children created from parsed detail replies, in the order their entries were
     * collected.
     */
    private List<DocumentSetFile> files = new ArrayList<>();

    public DocumentSet(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {
        // Only the detail reply, with eager loading on, leads to child files. A parse failure is
        // printed and leaves the set without files.
        if (req instanceof DocumentSetDetailRequest && eagerLoading) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                loadFiles(jsonResponse);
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
        queue.add(RequestFactory.createDocumentSetDetailRequest(getId(), responseListener, errorListener));
    }

    private void loadFiles(JSONObject documentSet) throws JSONException {
        // In version "2" each document sits directly at the top level, deliveries and invoices are
        // read as arrays, and ids are under "id".
        if (apiVersion.equals("2")) {
            List<JSONObject> files = new ArrayList<>();

            if (documentSet.has("offer")) {
                files.add(documentSet.getJSONObject("offer"));
            }

            if (documentSet.has("creditnote")) {
                files.add(documentSet.getJSONObject("creditnote"));
            }

            if (documentSet.has("confirm")) {
                files.add(documentSet.getJSONObject("confirm"));
            }

            if (documentSet.has("deliveries")) {
                JSONArray deliveries = documentSet.getJSONArray("deliveries");

                for (int i = 0; i < deliveries.length(); i++) {
                    files.add(deliveries.getJSONObject(i));
                }
            }

            if (documentSet.has("invoices")) {
                JSONArray invoices = documentSet.getJSONArray("invoices");

                for (int i = 0; i < invoices.length(); i++) {
                    files.add(invoices.getJSONObject(i));
                }
            }

            // Each child queues its own requests with the same flag, so eager loading carries down
            // to the file content.
            for (JSONObject o : files) {
                String fileId = o.getString("id");
                DocumentSetFile file = new DocumentSetFile(fileId, queue, context);
                this.files.add(file);
                file.load(eagerLoading);
            }
        } else {
            // Without this wrapping object the reply lists no documents, and no children are made.
            if (!documentSet.has("documentset")) {
                return;
            }

            JSONObject root = documentSet.getJSONObject("documentset");

            List<JSONObject> files = new ArrayList<>();

            if (root.has("offer")) {
                files.add(root.getJSONObject("offer"));
            }

            if (root.has("confirm")) {
                files.add(root.getJSONObject("confirm"));
            }

            if (root.has("creditnote")) {
                files.add(root.getJSONObject("creditnote"));
            }

            // Invoices and deliveries may be a single object or an array here, so parseObjects
            // accepts both; ids are under "@id".
            if (root.has("invoice")) {
                files.addAll(parseObjects(root, "invoice"));
            }

            if (root.has("delivery")) {
                files.addAll(parseObjects(root, "delivery"));
            }

            for (JSONObject o : files) {
                String fileId = o.getString("@id");
                DocumentSetFile file = new DocumentSetFile(fileId, queue, context);
                this.files.add(file);
                file.load(eagerLoading);
            }
        }
    }
}
