/*
 * Fetches a field's detail and its fitting articles. load queues both as text requests on the
 * shared listener, and onLoadResponse tells the two replies apart by request type; with eager
 * loading off, neither reply is parsed. The detail reply gives the opening id for a thumbnail
 * request. The fitting-article reply gives article ids, and each one is loaded through a new
 * FittingArticle that queues its thumbnail.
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
import bririlin.schuecalmobileapp.offline.requests.FieldDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.FittingArticlesRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class Field extends ActiveModel {

    private List<FittingArticle> fittingArticles = new ArrayList<>();

    public Field(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {
        // Both replies arrive through the same listener, so the request type picks the parser. A
        // JSON error in one reply is printed and does not stop the other.
        if (eagerLoading) {
            if (req instanceof FieldDetailRequest) {
                try {
                    JSONObject root = new JSONObject(response);
                    loadOpeningThumbnail(root);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (req instanceof FittingArticlesRequest) {
                try {
                    loadFittingArticleThumbnails(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLoadError(VolleyError error) {

    }

    @Override
    public void load(boolean eagerLoading) {
        this.eagerLoading = eagerLoading;
        queue.add(RequestFactory.createFieldDetailRequest(getId(), responseListener, errorListener));
        queue.add(RequestFactory.createFittingArticlesRequest(getId(), responseListener, errorListener));
    }

    private void loadOpeningThumbnail(JSONObject fieldDetails) throws JSONException {
        String openingId;

        // Version "2" keeps the opening at the top level with "id"; otherwise it sits under
        // "field" with "@id". The thumbnail size is 150, and its bytes are only cached.
        if (apiVersion.equals("2")) {
            openingId = fieldDetails.getJSONObject("opening").getString("id");
        } else {
            openingId = fieldDetails.getJSONObject("field").getJSONObject("opening").getString("@id");
        }

        queue.add(RequestFactory.createOpeningThumbnailRequest(openingId, 150, fileResponseListener, errorListener));
    }

    private void loadFittingArticleThumbnails(String response) throws JSONException {
        if (apiVersion.equals("2")) {
            // In version "2" the whole reply is a bare array, so it is wrapped under
            // "fittingarticle" to reuse parseObjects. A reply with two entries becomes
            // {"fittingarticle":[a,b]} and yields two objects.
            JSONArray fittingArticleResponse = new JSONArray(response);
            JSONObject wrapper = new JSONObject();
            wrapper.put("fittingarticle", fittingArticleResponse);
            List<JSONObject> fittingArticles = parseObjects(wrapper, "fittingarticle");

            for (JSONObject fa : fittingArticles) {
                String articleId = fa.getJSONObject("article").getString("id");
                FittingArticle fittingArticle = new FittingArticle(articleId, queue, context);
                fittingArticle.load(eagerLoading);
            }
        } else {
            JSONObject fieldFittingArticles = new JSONObject(response);

            // Otherwise the list sits inside a "fittingarticles" object and may be a single object
            // or an array. Without that key, nothing is loaded.
            if (fieldFittingArticles.has("fittingarticles")) {
                List<JSONObject> fittingArticles = parseObjects(fieldFittingArticles.getJSONObject("fittingarticles"), "fittingarticle");

                for (JSONObject fa : fittingArticles) {
                    String articleId = fa.getJSONObject("article").getString("@id");
                    FittingArticle fittingArticle = new FittingArticle(articleId, queue, context);
                    fittingArticle.load(eagerLoading);
                }
            }
        }
    }
}
