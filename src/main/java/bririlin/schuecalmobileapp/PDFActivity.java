package bririlin.schuecalmobileapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Shows a PDF from the app's files directory, one image per page below each other, and offers to
 * share it. Extras read: PDFPath (the file name inside getFilesDir()) and displayName (the title).
 * Leaving the viewer returns RESULT_OK to the caller.
 */
public class PDFActivity extends AppCompatActivity {

    private File pdfFile;
    private LinearLayout pdfPages;
    private ProgressBar pdfProgressBar;
    private RenderPagesTask renderTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pdfbox reads its fonts and other resources from the app's assets
        PDFBoxResourceLoader.init(getApplicationContext());

        setContentView(R.layout.activity_pdf);

        // activate backbutton in appbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Without a display name the activity keeps its default title.
        String displayName = getIntent().getStringExtra("displayName");
        if (displayName != null) {
            getSupportActionBar().setTitle(displayName);
        }

        pdfFile = new File(getFilesDir(), getIntent().getStringExtra("PDFPath"));
        SysUtils.logDebug("opening pdf: " + pdfFile.getAbsolutePath());

        pdfPages = (LinearLayout) findViewById(R.id.pdfPages);
        pdfProgressBar = (ProgressBar) findViewById(R.id.pdfProgressBar);

        renderTask = new RenderPagesTask();
        renderTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        renderTask.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            SysUtils.shareFile(this, pdfFile);
            return true;
        }

        if (id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Renders the pages one after another, each scaled to the screen width, and adds every page
     * to the layout as soon as it is ready.
     */
    private class RenderPagesTask extends AsyncTask<Void, Bitmap, String> {

        @Override
        protected String doInBackground(Void... params) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            PDDocument document = null;
            try {
                document = PDDocument.load(pdfFile);
                PDFRenderer renderer = new PDFRenderer(document);
                for (int i = 0; i < document.getNumberOfPages() && !isCancelled(); i++) {
                    float scale = screenWidth / document.getPage(i).getCropBox().getWidth();
                    publishProgress(renderer.renderImage(i, scale));
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return e.getMessage();
            } finally {
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... pages) {
            ImageView page = new ImageView(PDFActivity.this);
            page.setAdjustViewBounds(true);
            page.setImageBitmap(pages[0]);
            pdfPages.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            pdfProgressBar.setVisibility(View.GONE);
            // a file that is missing or no PDF
            if (errorMessage != null) {
                SysUtils.showErrorDialog("Fehler beim Laden der Datei. " + errorMessage, PDFActivity.this);
            }
        }
    }
}
