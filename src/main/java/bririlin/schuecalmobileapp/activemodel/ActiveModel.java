/*
 * Base for models that fetch a server record and its dependents through a shared RequestQueue.
 * Subclasses queue requests in load. The shared listeners cache each response, hand text responses
 * to onLoadResponse, and then advance the queue with executeNext; byte responses are only cached.
 * With eager loading on, a subclass parses a detail response and creates child models that load on
 * the same queue, so a whole tree is fetched. The API version read at construction decides which
 * JSON layout the subclasses parse.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;
import bririlin.schuecalmobileapp.utils.SysUtils;

public abstract class ActiveModel {

    private String id;

    protected static String apiVersion;
    protected Context context;
    protected RequestQueue queue;
    protected boolean eagerLoading;

    public ActiveModel(String _id, RequestQueue _queue, Context context) {
        id = _id;
        queue = _queue;
        this.context = context;
        apiVersion = SysUtils.getApiVersion(context);

    }

    public String getId() {
        return id;
    }

    /**
     * Reads the entry as a list of objects, accepting either an array or a single object.
     */
    protected List<JSONObject> parseObjects(JSONObject obj, String listEntryName) {
        // A missing entry gives an empty list. If the value is not an array, getJSONArray throws
        // and the fallback wraps the single object, so {"file": {...}} gives a one-element list.
        // If neither read works, the error is printed and the list built so far is returned.
        List<JSONObject> arr = new ArrayList<>();

        if (obj.has(listEntryName)) {
            try {
                JSONArray items = obj.getJSONArray(listEntryName);
                for (int i = 0; i < items.length(); i++) {
                    arr.add(items.getJSONObject(i));
                }
            } catch (JSONException e) {
                try {
                    arr = Arrays.asList(obj.getJSONObject(listEntryName));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return arr;
    }

    protected Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String response) {
            // The response is cached before dispatch and executeNext runs last, so any child
            // requests that onLoadResponse queues are added before the queue moves on.
            queue.cacheStringResponse(response);
            // A model can use this one listener for several requests, so the queue's current
            // request is passed along to show which one answered.
            SchueCalRequest req = (SchueCalRequest) queue.getCurrentRequest();
            onLoadResponse(req, response);
            queue.executeNext();
        }
    };

    protected Response.Listener<byte[]> fileResponseListener = new Response.Listener<byte[]>() {
        @Override
        public void onResponse(byte[] data) {
            queue.cacheFileResponse(data);
            queue.executeNext();
        }
    };

    protected Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            SysUtils.logError("Request failed", error);
            onLoadError(error);
            if (queue != null) {
                queue.executeNext();
            }
        }
    };

    public abstract void load(boolean eagerLoading);

    public abstract void onLoadResponse(SchueCalRequest req, String response);

    public abstract void onLoadError(VolleyError error);
}
