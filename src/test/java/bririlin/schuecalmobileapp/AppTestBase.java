package bririlin.schuecalmobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.JSONUtils;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Runs the app in Robolectric against the stand-in server of stubs/ (started by stubs/start.sh on
 * 127.0.0.1:80) and waits on the main looper for the answers that Volley and AsyncTasks post.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String SERVER = System.getProperty("stub.server", "http://127.0.0.1");
    public static final String USER = "monteur";
    public static final String PASSWORD = "fenster1";

    protected Context context;

    @Before
    public void resetSingletons() throws Exception {
        context = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{HTTPHandler.class, JSONUtils.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** FileProvider keeps the folders of the first test's app in a static cache: forget them. */
    @Before
    public void resetFileProviderCache() throws Exception {
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Stores a login as LoginActivity does after the server accepted it. */
    protected void storeLogin() {
        SysUtils.setGatewayInstance(context, SERVER);
        SysUtils.setGatewayUser(context, USER);
        SysUtils.setGatewayPassword(context, PASSWORD);
        SysUtils.setApiVersion(context, "2");
        SysUtils.setSchuecalBuildNumber(context, 5401);
        SysUtils.setSupportPremiumVersion(context, true);
        SysUtils.setHasValidLogin(context, true);
    }

    /**
     * Idles the main looper until the condition holds, for at most 60 seconds: a file row that
     * waits on a dropped answer holds up later loads for up to 30 seconds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean done;
            try {
                done = condition.call();
            } catch (RuntimeException e) {
                done = false;
            }
            if (Boolean.TRUE.equals(done)) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, next != null);
        assertTrue("started " + next.getComponent() + ", expected " + type.getName(),
                type.getName().equals(next.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, next);
        return controller.setup().get();
    }

    /** The texts of the dialog shown last, or null while none is showing. */
    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : null;
    }

    /** All texts shown in a view tree, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Logs in, starts the main screen and waits until the drawer shows its rows with their icons
     * (a project screen then finds its icon in the image cache instead of waiting for it).
     */
    protected MainActivity startMain() throws Exception {
        storeLogin();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup list = main.getMenuList();
        waitFor("the drawer's rows", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((android.widget.ImageView) list.getChildAt(i).findViewById(R.id.imageViewMenuItems)).getDrawable() == null) {
                    return false;
                }
            }
            return list.getChildCount() > 0;
        });
        return main;
    }

    /** Chooses "Herunterladen" in the popup menu of a drawer or item row. */
    protected static void chooseDownload(View row) {
        row.findViewById(R.id.popUpMenu).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem download = popup.getMenu().findItem(R.id.popupMenuDownload);
        assertTrue(download.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(download);
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the trial questions of a premium feature's licence check with yes and waits for the
     * stand-in's refusal (403), which is then closed.
     */
    protected void refuseTrial() throws Exception {
        assertTrue(dialogTexts(), dialogTexts().contains(context.getString(R.string.switch_to_premium_text)));
        confirm();
        // the licence answer has no trial date: the app asks once more before it starts the trial
        waitFor("the trial question", () -> dialogTexts() != null
                && dialogTexts().contains(context.getString(R.string.switch_to_premium_confirmation_text)));
        confirm();
        waitFor("the refusal", () -> dialogTexts() != null && dialogTexts().contains(context.getString(R.string.trial_switch_error)));
        assertTrue(dialogTexts(), dialogTexts().contains(context.getString(R.string.state_code) + ": 403"));
        confirm();
    }

    /** The drawer row that shows the given name, as the list has laid it out; null if none. */
    protected static View drawerRow(MainActivity main, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = main.getMenuList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
