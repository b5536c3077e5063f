package bririlin.schuecalmobileapp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.service.GetIconRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Loads the thumbnail of one list row in the background and shows it in the row's ImageView. The
 * image comes from HTTPHandler's memory and disk cache, otherwise from the server through a
 * GetIconRequest, and is then put into the cache. Without an image the default icon of the row's
 * type is shown. The delegate is told when the image is shown, not when the task is cancelled.
 */
public class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {

    private final MainActivity mainActivity;
    private final Context context;
    private final String url;
    private final int position;
    private final int type;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private ThumbnailLoaderOutput delegate;
    private GetIconRequest iconRequest;

    public ThumbnailLoader(MainActivity mainActivity, Context context, String url, int position, int type, ImageView imageView, ProgressBar progressBar) {
        this.mainActivity = mainActivity;
        this.context = context;
        this.url = url;
        this.position = position;
        this.type = type;
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    public void setDelegate(ThumbnailLoaderOutput delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows or hides the row's load indicator (View.VISIBLE, View.GONE ...).
     */
    public void displayLoadIndicator(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Stops the task and its pending request. onPostExecute then does not run, so the delegate is
     * not told.
     */
    public void cancelTask() {
        cancel(true);
        if (iconRequest != null) {
            iconRequest.cancel();
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        SysUtils.logDebug("Loading thumbnail for row " + position + ": " + url);
        Bitmap cachedImage = HTTPHandler.getInstance().getImageFromCache(url);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (isCancelled()) {
            return null;
        }

        // Offline, the request answers from the file cache while it is built, and it is not sent.
        RequestFuture<byte[]> future = RequestFuture.newFuture();
        iconRequest = new GetIconRequest(context, url, future, future);
        try {
            byte[] data;
            if (SysUtils.isOfflineMode(context)) {
                data = future.get(0, TimeUnit.SECONDS);
            } else {
                HTTPHandler.getInstance().execute(iconRequest);
                data = future.get(10, TimeUnit.SECONDS);
            }
            HTTPHandler.getInstance().putImageToCache(data, url);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (InterruptedException e) {
            SysUtils.logDebug("Thumbnail load interrupted for row " + position);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            SysUtils.logDebug("No thumbnail for row " + position + ": " + url);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The row belongs to the main screen; once it is gone there is nothing to show.
        if (mainActivity != null && mainActivity.isFinishing()) {
            return;
        }
        if (bitmap == null) {
            bitmap = SysUtils.getDefaultIcon(context, type);
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        displayLoadIndicator(View.GONE);

        if (delegate != null) {
            delegate.didThumbnailLoad(this);
        }
    }
}
