/*
 * Checks where SplashScreen leads: to LoginActivity without a stored login and to MainActivity
 * with one. It also checks that a back press and a rotation during the splash wait still start the
 * next screen only once.
 */
package bririlin.schuecalmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

public class LaunchTest extends AppTestBase {

    /**
     * Builds the splash screen, idles the looper until it has started something, and returns that
     * activity's class name.
     */
    private String launch() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor("the splash screen to start the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutLoginOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void withLoginOpensMainScreen() throws Exception {
        storeLogin();
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void backOrRotationDuringTheWaitOpensTheNextScreenOnce() throws Exception {
        // The first splash screen is left with back, and the second is recreated as on rotation,
        // so several instances have begun their wait.
        Robolectric.buildActivity(SplashScreen.class).setup().get().onBackPressed();
        ActivityController<SplashScreen> rotated = Robolectric.buildActivity(SplashScreen.class).setup();
        rotated.recreate();
        // the splash screens wait one after another: this runs once all of them are done
        final AtomicBoolean waited = new AtomicBoolean();
        // The serial executor runs tasks in order, so this task runs only after the waits queued
        // before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> waited.set(true));
        waitFor("the splash screens' waits", waited::get);
        assertEquals(LoginActivity.class.getName(), shadowOf(rotated.get()).getNextStartedActivity().getComponent().getClassName());
        // A second pull returns null, so the recreated screen started exactly one activity.
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());
    }
}
