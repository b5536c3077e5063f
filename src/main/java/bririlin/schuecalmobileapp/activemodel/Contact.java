/*
 * Queues a contact detail request for an id and a contact type on the shared listeners. Its
 * response and error handlers do nothing, so no child models are created from the reply.
 */
package bririlin.schuecalmobileapp.activemodel;

import android.content.Context;

import com.android.volley.VolleyError;

import bririlin.schuecalmobileapp.offline.RequestFactory;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;

public class Contact extends ActiveModel {

    private String type;

    public Contact(String id, String type, RequestQueue queue, Context context) {
        super(id, queue, context);
        this.type = type;
    }

    @Override
    public void onLoadResponse(SchueCalRequest req, String response) {

    }

    @Override
    public void onLoadError(VolleyError error) {

    }

    @Override
    public void load(boolean eagerLoading) {
        queue.add(RequestFactory.createProjectContactDetailRequest(getId(), this.type, responseListener, errorListener));
    }
}
