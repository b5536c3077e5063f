/*
 * Builds the full image URL from the items endpoint plus the "image-url" extra and shows the
 * bitmap. It takes the image from HTTPHandler's image cache when present and otherwise fetches it
 * with a GetIconRequest whose answer fills that cache. The app bar's up button just finishes the
 * activity.
 */
package bririlin.schuecalmobileapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import bririlin.schuecalmobileapp.service.GetIconRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Shows an item's big image. Extras read: "image-url" (the encoded item id with its size query,
 * appended to the items endpoint) and "displayName" (the title).
 */
public class ImageActivity extends AppCompatActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // activate backbutton in appbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle(this.getIntent().getStringExtra("displayName"));

        imageView = (ImageView) findViewById(R.id.imageViewBig);

        // The context-taking getInstance is used here, and loadImage then uses the no-argument
        // form; a missing extra appends the text "null" to the endpoint.
        final String url = HTTPHandler.getInstance(this).prepareApiEndpointUri("/mobileapi/items/")
                + this.getIntent().getStringExtra("image-url");
        loadImage(url);
    }

    /**
     * Shows the image from the memory or disk cache, or else downloads it and caches it under the
     * same URL.
     */
    private void loadImage(final String url) {
        // A cache hit returns before any request is built, so an image shown before needs no
        // network call.
        Bitmap cached = HTTPHandler.getInstance().getImageFromCache(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        GetIconRequest request = new GetIconRequest(this, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // A null body, or bytes that BitmapFactory cannot decode, leave the view empty and
                // are not cached, so only decodable images enter the cache.
                if (response == null) return;
                Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                if (bitmap != null) {
                    // The raw bytes, not the bitmap, are cached under the same URL key that
                    // getImageFromCache looks up.
                    HTTPHandler.getInstance().putImageToCache(response, url);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the error is logged and shown in a dialog, and the image view stays
                // empty.
                error.printStackTrace();
                SysUtils.showNetworkErrorDialog(error, ImageActivity.this);
            }
        });
        HTTPHandler.getInstance().execute(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the app bar's home button is handled here; every other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
