/*
 * Downloads a drawer project and, in a second test, a single item for offline use with premium
 * switched on. It then checks the offline marks on the rows and the state OfflineCache reports.
 * Both tests go through download, which confirms the question dialog, follows
 * DownloadHTTPTreeActivity and waits until that screen finishes with a full progress bar.
 */
package bririlin.schuecalmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.offline.OfflineCache;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** Downloading a project from the drawer, and one item from the project's list, for offline use. */
public class DownloadHTTPTreeActivityTest extends AppTestBase {

    /**
     * Offline cache key of the project, made of folder and name joined by a colon; an item's key
     * appends its own name, as in KRUEGER + ":Pos. 3 Terrasse".
     */
    private static final String KRUEGER = "Projekte:Neubau Krüger";

    /** Answers the download question and follows the download screen until it has finished. */
    private void download(MainActivity main, String name) throws Exception {
        assertTrue(dialogTexts(), dialogTexts().contains("\"" + name + "\" " + context.getString(R.string.question_download)));
        confirm();
        final DownloadHTTPTreeActivity screen = follow(main, DownloadHTTPTreeActivity.class);
        // Right after setup the progress text already reads "n von m", followed by the rest of the
        // screen's texts.
        assertTrue(texts(screen.getWindow().getDecorView()), texts(screen.getWindow().getDecorView()).matches("(?s)\\d+ von \\d+\n.*"));
        waitFor("the download", screen::isFinishing);
        ProgressBar progress = screen.findViewById(R.id.downloadProgressBar);
        // Finished means every step was counted: progress equals max, and the label shows, for
        // example, "12 von 12".
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(progress.getMax() + " von " + progress.getMax(), ((TextView) screen.findViewById(R.id.txtDownloadProgress)).getText().toString());
    }

    /**
     * The view that marks a row as available offline; GONE means the row has not been downloaded.
     */
    private static View mark(View row) {
        return row.findViewById(R.id.imgOfflineAvailable);
    }

    @Test
    public void projectFromTheDrawer() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = startMain();
        // The row is looked up again each time because drawerRow reads the list as it is laid out
        // at that moment.
        assertEquals(View.GONE, mark(drawerRow(main, "Neubau Krüger")).getVisibility());
        chooseDownload(drawerRow(main, "Neubau Krüger"));
        download(main, "Neubau Krüger");

        assertEquals(View.VISIBLE, mark(drawerRow(main, "Neubau Krüger")).getVisibility());
        assertEquals(View.GONE, mark(drawerRow(main, "Praxis Dr. Öztürk")).getVisibility());
        OfflineCache cache = new OfflineCache(context);
        // A full project download also leaves each of its items fully cached.
        assertEquals(OfflineCache.CacheState.FULL, cache.getCacheState(KRUEGER + ":Pos. 3 Terrasse", false));
    }

    @Test
    public void itemFromTheItemRowsMenu() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        final MainActivity main = startMain();
        drawerRow(main, "Neubau Krüger").performClick();
        waitFor("the items", () -> ((ListView) main.findViewById(R.id.listViewItems)).getAdapter().getCount() > 1);
        ListView list = main.findViewById(R.id.listViewItems);
        ListAdapter items = list.getAdapter();
        int kitchen = 0;
        // Finds the kitchen item's position by its name rather than assuming an order.
        while (!"Pos. 2 Küche".equals(((BaseItem) items.getItem(kitchen)).name)) {
            kitchen++;
        }
        // getView with a null convertView builds a fresh row, so its mark reflects the current
        // offline state.
        assertEquals(View.GONE, mark(items.getView(kitchen, null, list)).getVisibility());
        chooseDownload(items.getView(kitchen, null, list));
        download(main, "Pos. 2 Küche");

        assertEquals(View.VISIBLE, mark(items.getView(kitchen, null, list)).getVisibility());
        // Another row stays unmarked: position 1 if the kitchen is at 0, otherwise position 0.
        assertEquals(View.GONE, mark(items.getView(kitchen == 0 ? 1 : 0, null, list)).getVisibility());
        // Downloading one item does not mark its project as cached.
        assertEquals(OfflineCache.CacheState.NONE, new OfflineCache(context).getCacheState(KRUEGER, false));
    }
}
