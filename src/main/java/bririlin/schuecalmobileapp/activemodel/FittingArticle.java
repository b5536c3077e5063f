/*
 * A fitting article whose only download is its thumbnail. load queues one request of size 150 on
 * the byte listener, which only caches the data, so onLoadResponse is never reached and the flag
 * is not consulted.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.VolleyError;

import bririlin.schuecalmobileapp.offline.RequestFactory;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class FittingArticle extends ActiveModel {

    public FittingArticle(String id, RequestQueue queue, Context context) {
        super(id, queue, context);
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {

    }

    @Override
    public void onLoadError(VolleyError error) {

    }

    @Override
    public void load(boolean eagerLoading) {
        queue.add(RequestFactory.createFittingArticleThumbnailRequest(getId(), 150, fileResponseListener, errorListener));
    }
}
