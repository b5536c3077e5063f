/*
 * Drives LoginActivity by filling in server, user and password and clicking sign-in, then checks
 * the outcome. A right password opens MainActivity and stores values from the server's answer (API
 * version, build number, premium support). A wrong password shows a dialog with the 401 and stores
 * nothing. An empty field is refused before any request is built.
 */
package bririlin.schuecalmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class LoginTest extends AppTestBase {

    /**
     * Returns the activity right after the click; the request's answer is handled only when the
     * caller idles the main looper, for example through waitFor.
     */
    private LoginActivity signIn(String server, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtServer)).setText(server);
        ((EditText) login.findViewById(R.id.txtUser)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    @Test
    public void rightPasswordOpensMainScreenAndStoresTheLogin() throws Exception {
        final LoginActivity login = signIn(SERVER, USER, PASSWORD);
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes itself, so back does not return to it.
        assertTrue(login.isFinishing());
        assertTrue(SysUtils.hasValidLogin(context));
        assertTrue(SysUtils.isSupportPremiumVersion(context));
        assertEquals(SERVER, SysUtils.getGatewayInstance(context));
        assertEquals(USER, SysUtils.getGatewayUser(context));
        // The API version and build number come from the server's answer, not from the form.
        assertEquals("2", SysUtils.getApiVersion(context));
        assertEquals(5401, SysUtils.getSchuecalBuildNumber(context));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNoLogin() throws Exception {
        final LoginActivity login = signIn(SERVER, USER, "falsch");
        waitFor("the error dialog", () -> dialogTexts() != null);
        // The dialog shows the HTTP status the server returned for the wrong password.
        assertTrue(dialogTexts(), dialogTexts().contains("401"));
        assertFalse(SysUtils.hasValidLogin(context));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        LoginActivity login = signIn(SERVER, USER, "");
        // The form check sets an error on the empty password field.
        assertNotNull(((EditText) login.findViewById(R.id.txtPassword)).getError());
        // no request was built: the handler that sends them was never created
        assertNull(HTTPHandler.getInstance());
        assertFalse(SysUtils.hasValidLogin(context));
    }
}
