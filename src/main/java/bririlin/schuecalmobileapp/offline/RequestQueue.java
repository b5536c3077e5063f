package bririlin.schuecalmobileapp.offline;

import android.content.Context;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import bririlin.schuecalmobileapp.activemodel.ActiveModel;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * RequestQueue executes all defined {@link Request}s in sequential order and calls the according callbacks.
 * After each request the queue also caches the responses and marks all involved items as offline cached.
 */
public class RequestQueue {
    /**
     * The running request stays at index 0 until the next executeNext removes it, so an empty
     * queue means nothing is running.
     */
    private List<Request> queue = new ArrayList<>();
    private Request currentRequest;
    private DownloadDelegate downloadDelegate;
    private Context context;
    private Date currentRequestStart;
    private int totalRequestsQueued, totalRequestsStarted;

    public RequestQueue(Context context) {
        this.context = context;
    }

    /**
     * Start executing the next queued request when there is one
     */
    public void executeNext() {
        if (currentRequest != null) {
            queue.remove(currentRequest);
            // For example, 2500 ms is logged as 2.5 sec.
            long durationMillis = new Date().getTime() - currentRequestStart.getTime();

            SysUtils.logDebug(currentRequest.getClass().getSimpleName() + ": Completed after " + durationMillis / (double) 1000 + " sec");
            currentRequest = null;
        }

        // Fires whenever executeNext finds the queue empty, including after clear(), and again on
        // repeated calls.
        if (queue.size() == 0) {
            if (downloadDelegate != null) {
                downloadDelegate.onCompletion();
            }
        }

        if (queue.size() > 0) {
            currentRequest = queue.get(0);
            totalRequestsStarted++;
            SysUtils.logDebug("Starting request " + totalRequestsStarted + " of " + totalRequestsQueued);

            if (downloadDelegate != null) {
                // total includes requests added during the download, so progress (2, 3) may be
                // followed by (3, 6).
                downloadDelegate.onProgress(totalRequestsStarted, totalRequestsQueued);
            }

            currentRequestStart = new Date();
            HTTPHandler.getInstance().execute(currentRequest);
        }
    }

    /**
     * Caches the response of the just finished {@link com.android.volley.Request} for later GET requests in the local
     * {@link HttpCacheDBHelper}
     */
    public void cacheStringResponse(String content) {
        HttpCacheDBHelper dbHelper = new HttpCacheDBHelper(context);
        // Uses the current request's URL, so call this before executeNext clears currentRequest.
        dbHelper.insertCacheItem(currentRequest.getUrl(), content);
    }

    /**
     * Caches the response of the just finished {@link com.android.volley.Request} for later GET requests in the local
     * {@link HttpCacheDBHelper}
     */
    public void cacheFileResponse(byte[] content) {
        HttpCacheDBHelper dbHelper = new HttpCacheDBHelper(context);
        // Same rule: call this before executeNext, while currentRequest still points at the
        // finished request.
        dbHelper.insertFileItem(currentRequest.getUrl(), content);
    }

    /**
     * Marks the passed {@link ActiveModel} in the {@link OfflineCache}, meaning that all its content is
     * available offline
     */
    public void markAsCached(ActiveModel object) {
        OfflineCache offlineCache = new OfflineCache(context);
        offlineCache.markAsCached(object.getId());
    }

    /**
     * Adds the request to the end of the queue to be executed
     */
    public void add(Request request) {
        totalRequestsQueued++;
        queue.add(request);

        //If it's the first request, kick off the queue
        if (queue.size() == 1) {
            executeNext();

        }
    }

    public void clear() {
        // Leaves currentRequest and both counters unchanged.
        queue.clear();
    }

    public void setDownloadDelegate(DownloadDelegate downloadDelegate) {
        this.downloadDelegate = downloadDelegate;
    }

    public Request getCurrentRequest() {
        return currentRequest;
    }


}
