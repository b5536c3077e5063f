/*
 * Starts a BatchDownloader run for the id and type passed in the intent and serves as its
 * DownloadDelegate, so the downloader reports back through onProgress and onCompletion. The
 * project or item returned by the download call is kept, and onCompletion marks it as cached,
 * broadcasts the offline-state change and closes the screen.
 */
package bririlin.schuecalmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import bririlin.schuecalmobileapp.activemodel.Item;
import bririlin.schuecalmobileapp.activemodel.Project;
import bririlin.schuecalmobileapp.offline.BatchDownloader;
import bririlin.schuecalmobileapp.offline.DownloadDelegate;

/**
 * Downloads a project ("Projekt") or an item ("Position") with everything below it for offline
 * use, shows the progress, marks the element as cached when done and tells the app by the
 * broadcast SchueCalOfflineStateChanged.
 */
public class DownloadHTTPTreeActivity extends AppCompatActivity implements DownloadDelegate {

    private ProgressBar progressBar;
    private TextView txtProgress;
    private Project project;
    private Item item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setTitle(R.string.downloading);
        progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        txtProgress = (TextView) findViewById(R.id.txtDownloadProgress);

        String id = getIntent().getStringExtra("id");
        // Any type other than "Projekt", including a missing extra, is downloaded as an item.
        if ("Projekt".equals(getIntent().getStringExtra("type"))) {
            project = BatchDownloader.downloadProject(this, id, this);
        } else {
            item = BatchDownloader.downloadItem(this, id, this);
        }
    }

    @Override
    public void onProgress(int current, int total) {
        // The maximum is set on every call, so a total that changes during the download is
        // followed; e.g. current 3 and total 12 fill a quarter of the bar.
        progressBar.setMax(total);
        progressBar.setProgress(current);
        txtProgress.setText(getString(R.string.download_progress, current, total));
    }

    @Override
    public void onCompletion() {
        // The project is checked first; with neither element set nothing is marked, but the
        // broadcast is still sent.
        if (project != null) {
            project.markAsCached();
        } else if (item != null) {
            item.markAsCached();
        }
        // MainActivity registers a receiver for this action and redraws its drawer list on it.
        Intent offlineStateChanged = new Intent();
        offlineStateChanged.setAction("SchueCalOfflineStateChanged");
        sendBroadcast(offlineStateChanged);
        finish();
    }
}
