/*
 * Tests offline use of a project. A premium download runs through DownloadHTTPTreeActivity, then a
 * restart in offline mode must show the project, item, field, messages, PDFs and text file from
 * stored data without logging any sent request. Further tests cover RequestQueue's order, progress
 * and completion reports, and OfflineCache's marks. The helpers act on the `main` field set by
 * each test. shown and view look up the fragment currently in the content frame, so they follow
 * the navigation.
 */
package bririlin.schuecalmobileapp.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.volley.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.DownloadHTTPTreeActivity;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.TextFileActivity;
import bririlin.schuecalmobileapp.fragments.FieldFragment;
import bririlin.schuecalmobileapp.fragments.FilesFragment;
import bririlin.schuecalmobileapp.fragments.ItemFragment;
import bririlin.schuecalmobileapp.fragments.MessagesFragment;
import bririlin.schuecalmobileapp.fragments.ProjectFragment;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** A downloaded project used offline, and the rules of the download queue and the offline marks. */
public class OfflineTest extends AppTestBase {

    /**
     * Replaced when a test restarts the activity; the helpers then act on the new one.
     */
    private MainActivity main;

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks inside the current fragment's view, so the same id can resolve to a different view
     * after navigation.
     */
    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** Opens the screen's "more" popup and chooses that entry. */
    private void more(int entry) {
        // Calls the fragment's handler directly with the toolbar's "more" item, then clicks the
        // entry in the latest popup Robolectric recorded.
        shown().onOptionsItemSelected(((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_more));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
    }

    /** Follows the PDF viewer the screen started and waits for its first page. */
    private void pdfOpens() throws Exception {
        final PDFActivity viewer = follow(main, PDFActivity.class);
        waitFor("a PDF page", () -> ((LinearLayout) viewer.findViewById(R.id.pdfPages)).getChildCount() > 0);
    }

    /** The width of the picture an image view shows: the stand-in's are as wide as asked, the app's own 96. */
    private static int width(View image) {
        // Pixel width of the bitmap behind the image view's drawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    private void back() {
        main.onBackPressed();
        // Lets the fragment manager pop the screen before the next lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedProjectOpensOfflineAndNoRequestIsSent() throws Exception {
        // Premium must be on before start-up for the drawer to offer the download.
        SysUtils.setPremiumVersion(context, true);
        main = startMain();
        chooseDownload(drawerRow(main, "Neubau Krüger"));
        confirm();
        final DownloadHTTPTreeActivity download = follow(main, DownloadHTTPTreeActivity.class);
        // The download activity finishes itself when done, which isFinishing reports.
        waitFor("the download", download::isFinishing);

        SysUtils.setOfflineMode(context, true);
        // what the screens show must come from the download, not from pictures seen online
        HTTPHandler.getInstance().clearImageCache(context);
        // Clears the log so the final check sees only what the offline run logged.
        ShadowLog.clear();
        // A fresh activity reads offline mode at start and shows the offline marker.
        main = startMain();
        assertTrue(main.findViewById(R.id.txtOfflineMode).isShown());
        drawerRow(main, "Neubau Krüger").performClick();
        waitFor("the items", () -> ((ListView) view(R.id.listViewItems)).getAdapter().getCount() > 0);
        String project = texts(shown().getView());
        assertTrue(project, project.contains("Dokumente (2)") && project.contains("Pos. 1 Wohnzimmer"));
        // Server pictures are as wide as asked and the app's own are 96, so 150 proves the
        // downloaded picture is shown.
        assertEquals(150, width(view(R.id.imageViewProject)));
        more(R.id.action_calculation);
        pdfOpens();

        ListView items = (ListView) view(R.id.listViewItems);
        // Finds the row by its BaseItem name instead of assuming its position; if no row has that
        // name, the loop runs past the adapter's end.
        int first = 0;
        while (!"Pos. 1 Wohnzimmer".equals(((BaseItem) items.getAdapter().getItem(first)).name)) {
            first++;
        }
        // The found position is passed as both position and id.
        items.performItemClick(items.getAdapter().getView(first, null, items), first, first);
        waitFor("the item with its messages and picture", () -> shown() instanceof ItemFragment
                && view(R.id.btnMessages).isShown() && ((ImageView) view(R.id.imgItemBigImage)).getDrawable() != null);
        String item = texts(shown().getView());
        // The label and its value sit on consecutive lines of the collected text.
        assertTrue(item, item.contains("Kalkulierter Preis\n1063.00") && item.contains("Meldungen (3)") && item.contains("Flügel links"));
        // 600 again comes from the downloaded picture, not the app's own 96.
        assertEquals(600, width(view(R.id.imgItemBigImage)));

        ((LinearLayout) view(R.id.containerItemFields)).getChildAt(0).performClick();
        waitFor("the field's fittings", () -> shown() instanceof FieldFragment && texts(shown().getView()).contains("Sicherheitszapfen"));
        back();
        // Going back returns to the item; waiting for the messages button ensures it is laid out
        // again.
        waitFor("the item", () -> shown() instanceof ItemFragment && view(R.id.btnMessages).isShown());
        view(R.id.btnMessages).performClick();
        waitFor("the messages", () -> shown() instanceof MessagesFragment
                && texts(shown().getView()).contains("Stulpflügel: Breite des Gehflügels über 800 mm."));
        back();
        waitFor("the item", () -> shown() instanceof ItemFragment && view(R.id.btnMessages).isShown());
        more(R.id.action_calculation_item);
        pdfOpens();

        ((LinearLayout) view(R.id.containerDocumentsButton)).getChildAt(0).performClick();
        waitFor("the item's documents", () -> shown() instanceof FilesFragment);
        final ListView files = (ListView) view(R.id.listViewConditions);
        // Makes the shadow create the rows, so the click at position 0 reaches the listener even
        // with a null view.
        shadowOf(files).populateItems();
        files.performItemClick(null, 0, 0);
        waitFor("the text file", () -> shadowOf(main).peekNextStartedActivity() != null);
        TextFileActivity text = follow(main, TextFileActivity.class);
        assertTrue(texts(text.findViewById(R.id.txtFileContent)).startsWith("Stulpflügel zuerst einhängen.\n"));
        // offline, taps on the text never open the editor
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Tapped twice, and after each tap the editor must still be gone.
        for (int tap = 0; tap < 2; tap++) {
            text.findViewById(R.id.pdfContainer).performClick();
            assertEquals(View.GONE, text.findViewById(R.id.txtFileContentEditor).getVisibility());
        }

        // a project that was not downloaded shows the error on its screen, which a pull can load
        // again, and its request is not sent
        drawerRow(main, "Praxis Dr. Öztürk").performClick();
        // Runs the failed load so its screen and error dialog exist before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof ProjectFragment);
        assertTrue(view(R.id.swipe_container).isShown());
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.error_network)));

        // A log line of the form word, colon, upper-case method, then an http URL means a request
        // was sent, which must not happen offline.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("SchüCal")) {
            assertFalse("sent offline: " + log.msg, log.msg.matches("\\w+: [A-Z]+ http.*"));
        }
    }

    @Test
    public void queueRunsOneAfterAnotherCountsAndCompletesOnceEmpty() throws Exception {
        storeLogin();
        // Creates the handler with the stored login before the queue uses it.
        HTTPHandler.getInstance(context);
        // offline, HTTPHandler sends nothing: the test finishes each request in the queue's place
        SysUtils.setOfflineMode(context, true);
        final StringBuilder reports = new StringBuilder();
        // The queue starts a request as soon as nothing is running; progress is reported as the
        // started request's number over the number added so far.
        RequestQueue queue = new RequestQueue(context);
        queue.setDownloadDelegate(new DownloadDelegate() {
            @Override
            public void onProgress(int current, int total) {
                reports.append(current).append('/').append(total).append(' ');
            }

            @Override
            public void onCompletion() {
                reports.append("done ");
            }
        });
        Request first = RequestFactory.createProjectDetailRequest("P:1", null, null);
        Request second = RequestFactory.createItemDetailRequest("P:1:I 1", null, null);
        queue.add(first);
        queue.add(second);
        // The first added request starts at once and becomes current.
        assertEquals(first, queue.getCurrentRequest());
        // Stores the response for the current request; it is found below under the URL with ':'
        // encoded as %3A.
        queue.cacheStringResponse("{\"id\":\"P:1\"}");
        // Moves on to the next request, which triggers its progress report.
        queue.executeNext();
        assertEquals(second, queue.getCurrentRequest());
        // added while the download runs: it waits for the running one
        Request third = RequestFactory.createFieldDetailRequest("P:1:I 1:F", null, null);
        queue.add(third);
        // The new request only raises the total; the running one stays current.
        assertEquals(second, queue.getCurrentRequest());
        queue.executeNext();
        queue.executeNext();
        // The trace: adding first gives 1/1, the step to second gives 2/2, third raises the total
        // so its start gives 3/3, and a step with nothing left gives done.
        assertEquals("1/1 2/2 3/3 done ", reports.toString());
        // Once the queue is empty, there is no current request.
        assertNull(queue.getCurrentRequest());
        assertEquals("{\"id\":\"P:1\"}", new HttpCacheDBHelper(context)
                .getCacheItem(SERVER + "/7070/mobileapi/projects/P%3A1"));
    }

    @Test
    public void offlineCacheMarksReportsAndClears() {
        OfflineCache cache = new OfflineCache(context);
        // An unmarked key starts out with no cache.
        assertEquals(OfflineCache.CacheState.NONE, cache.getCacheState("P:1", false));
        cache.markAsCached("P:1");
        cache.markAsCached("P:1:I 1");
        assertEquals(OfflineCache.CacheState.FULL, cache.getCacheState("P:1", false));
        // A new instance sees the marks too, so they are stored rather than kept in one instance.
        assertEquals(OfflineCache.CacheState.FULL, new OfflineCache(context).getCacheState("P:1:I 1", false));
        // A key that is only a prefix of a marked key counts as not cached.
        assertEquals(OfflineCache.CacheState.NONE, cache.getCacheState("P:1:I", false));
        // clear removes every mark.
        cache.clear();
        assertEquals(OfflineCache.CacheState.NONE, cache.getCacheState("P:1", false));
        assertEquals(OfflineCache.CacheState.NONE, cache.getCacheState("P:1:I 1", false));
    }
}
