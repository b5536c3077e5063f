/*
 * Tests the settings screen of MainActivity under Robolectric. Each test starts the main activity,
 * opens the settings through the toolbar's options menu, and taps switches or buttons. It then
 * checks the stored preferences through SysUtils, the visible views, and both caches. The helpers
 * all read the `main` field, which each test sets first. openItem and backToMain belong together:
 * backToMain pops exactly the two screens that openItem pushes. tap, backToMain and the test
 * bodies idle the main looper so that posted work runs before the asserts; other waits go through
 * waitFor.
 */
package bririlin.schuecalmobileapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.offline.OfflineCache;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** The settings screen, opened from the main screen's options menu against the stand-in. */
public class SettingsFragmentTest extends AppTestBase {

    /**
     * Key of the project that is marked as cached in the offline cache; the drawer shows that
     * project under its display name.
     */
    private static final String KRUEGER = "Projekte:Neubau Krüger";

    /**
     * Set from startMain at the start of each test, before any helper reads screens through it.
     */
    private MainActivity main;

    /**
     * The fragment currently in the content frame, or null when none is attached.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Chooses "Einstellungen" in the action bar's options menu. */
    private View openSettings() throws Exception {
        Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the localized title rather than an item id; if no title matches, nothing
            // is selected and the wait below fails.
            if (main.getString(R.string.action_settings).equals(menu.getItem(i).getTitle().toString())) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // The fragment transaction is asynchronous, so this waits both for the fragment type and
        // for its view to exist.
        waitFor("the settings", () -> shown() instanceof SettingsFragment && shown().getView() != null);
        return shown().getView();
    }

    /** A finger's tap: down and up on the view. */
    private static void tap(View view) {
        // Both events share one downTime, so the view treats them as one gesture; the up event
        // comes 50 ms later, at (5,5) in view coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs the click handlers posted by the switch before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the first item of Neubau Krüger from the drawer and waits for its values. */
    private View openItem() throws Exception {
        drawerRow(main, "Neubau Krüger").performClick();
        // Items load asynchronously; an adapter count above zero signals that the list has been
        // filled.
        waitFor("the items", () -> ((ListView) main.findViewById(R.id.listViewItems)).getAdapter().getCount() > 0);
        ListView items = main.findViewById(R.id.listViewItems);
        // Builds the row through the adapter because the list is not laid out; position and id are
        // both 0.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // A visible swipe container is taken as the sign that the item's values have arrived.
        waitFor("the item's values", () -> shown() instanceof ItemFragment
                && shown().getView().findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE);
        return shown().getView();
    }

    /** Back from the item and from the project to the empty main screen, whose menu has the settings. */
    private void backToMain() {
        // Two presses match the two screens openItem pushes; called from anywhere else, this would
        // land on a different screen.
        main.onBackPressed();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the licence service's answer: no licence, so the free state with the premium mark. */
    private static void freeVersionShown(final View settings) throws Exception {
        // the licence answer ends the progress indicator
        waitFor("the licence answer", () -> !settings.findViewById(R.id.premiumExpirationDateProgressIndicator).isShown());
        // Once the answer arrives, the premium mark and an unchecked premium switch show, and the
        // expiration date stays hidden.
        assertTrue(settings.findViewById(R.id.imageViewOfflinePremiumMark).isShown());
        assertTrue(settings.findViewById(R.id.switchPremium).isShown());
        assertFalse(((Switch) settings.findViewById(R.id.switchPremium)).isChecked());
        assertFalse(settings.findViewById(R.id.premiumExpirationDate).isShown());
    }

    @Test
    public void switchesPriceAndPremiumAsksForTheTrial() throws Exception {
        main = startMain();
        View settings = openSettings();
        // Version name followed by the version code in parentheses, as the test build reports
        // them.
        assertEquals("1.0(1)", ((TextView) settings.findViewById(R.id.txtSettingsAppVersion)).getText().toString());
        freeVersionShown(settings);

        // The price preference starts on, so one tap turns it off.
        tap(settings.findViewById(R.id.switchPrice));
        assertFalse(SysUtils.isDisplayItemPrice(context));
        View item = openItem();
        // While the preference is off, both the calculated price and the price are hidden on the
        // item.
        assertFalse(item.findViewById(R.id.txtItemPriceCalculated).isShown());
        assertFalse(item.findViewById(R.id.txtItemPrice).isShown());
        backToMain();
        // backToMain left the settings, so they are reopened; the second tap restores the
        // preference.
        tap(openSettings().findViewById(R.id.switchPrice));
        assertTrue(SysUtils.isDisplayItemPrice(context));

        // premium and offline mode both ask for the trial, which the stand-in refuses
        settings = openSettings();
        freeVersionShown(settings);
        View marker = main.findViewById(R.id.txtOfflineMode);
        // The same steps run for both switches: refuseTrial declines the prompt, so both switches,
        // both preferences and the offline marker must stay off.
        for (int id : new int[]{R.id.switchPremium, R.id.switchOfflineMode}) {
            tap(settings.findViewById(id));
            refuseTrial();
            assertFalse(((Switch) settings.findViewById(id)).isChecked());
            assertFalse(SysUtils.isPremiumVersion(context));
            assertFalse(SysUtils.isOfflineMode(context));
            assertFalse(marker.isShown());
        }
    }

    @Test
    public void deleteOfflineDataAsksClearsBothCachesAndTheMarks() throws Exception {
        // Marked before the activity starts, so the drawer row shows the offline icon.
        new OfflineCache(context).markAsCached(KRUEGER);
        main = startMain();
        assertEquals(View.VISIBLE, drawerRow(main, "Neubau Krüger").findViewById(R.id.imgOfflineAvailable).getVisibility());
        // The start-up folder request was cached under its full URL.
        String folders = SERVER + "/7070/mobileapi/folders/";
        assertTrue(new HttpCacheDBHelper(context).getCacheItem(folders) != null);

        // The button only asks first; the dialog text doubles as the assertion message.
        openSettings().findViewById(R.id.btnResetOfflineData).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains(context.getString(R.string.deleteOfflineDataConfirmation)));
        confirm();
        // Clearing finishes asynchronously and reports through an info dialog.
        waitFor("the info", () -> dialogTexts() != null && dialogTexts().contains(context.getString(R.string.cache_cleared)));

        // Afterwards the HTTP cache, the offline mark and the drawer icon are all gone.
        assertNull(new HttpCacheDBHelper(context).getCacheItem(folders));
        assertEquals(OfflineCache.CacheState.NONE, new OfflineCache(context).getCacheState(KRUEGER, false));
        assertEquals(View.GONE, drawerRow(main, "Neubau Krüger").findViewById(R.id.imgOfflineAvailable).getVisibility());
    }

    /** Needs the stand-in on port 80: downloads.example is this machine by the JVM's hosts file. */
    @Test
    public void privacyPolicyOpensInThePdfViewer() throws Exception {
        main = startMain();
        openSettings().findViewById(R.id.btnPrivacyPolicy).performClick();
        // peek does not consume the recorded start, so follow can still take it.
        waitFor("the viewer to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The intent's extra carries the policy's file name.
        assertEquals("PrivacyPolicy_SchueCal_mobile.pdf", shadowOf(main).peekNextStartedActivity().getStringExtra("PDFPath"));
        final PDFActivity viewer = follow(main, PDFActivity.class);
        waitFor("the policy's page", () -> ((LinearLayout) viewer.findViewById(R.id.pdfPages)).getChildCount() > 0);
    }

    @Test
    public void leavingTheSettingsDuringThePolicyDownloadOpensNothingAndDoesNotCrash() throws Exception {
        main = startMain();
        // a server without premium: the settings ask for no licence, whose answer would come after leaving
        SysUtils.setSupportPremiumVersion(context, false);
        View settings = openSettings();
        final CountDownLatch left = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back the download
        // the button queues until the latch opens after leaving.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await(); // the download starts once the user has left the settings
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        // Kept so the handler can be restored in the finally block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            settings.findViewById(R.id.btnPrivacyPolicy).performClick();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shown() instanceof SettingsFragment);

            // From here on, an uncaught exception on any thread is recorded in crash instead of
            // ending the run.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
            left.countDown();
            final AtomicBoolean done = new AtomicBoolean();
            // Queued behind the download, so the flag only turns true after the download task has
            // finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor("the download", done::get);
        } finally {
            // A second countDown does nothing at zero, but if an assert failed earlier it unblocks
            // the shared executor.
            left.countDown(); // later tests' tasks run on the same executor
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No exception was thrown and no viewer was started for the detached screen.
        assertNull(crash.get());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
