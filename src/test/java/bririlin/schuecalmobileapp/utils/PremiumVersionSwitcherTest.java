/*
 * Checks that choosing a download without premium asks for a trial, which the server refuses. It
 * also checks the licence rules: how licence dates are parsed, how whole days between dates are
 * counted, and how error messages are laid out. startMain, drawerRow, chooseDownload and
 * refuseTrial are inherited test helpers.
 */
package bririlin.schuecalmobileapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.model.LicenseInfo;
import bririlin.schuecalmobileapp.service.JSONUtils;

/** The premium trial through the stand-in's licence answers, and the licence rules. */
public class PremiumVersionSwitcherTest extends AppTestBase {

    @Test
    public void downloadWithoutPremiumAsksForTheTrialWhichTheServerRefuses() throws Exception {
        final MainActivity main = startMain();
        chooseDownload(drawerRow(main, "Neubau Krüger"));
        // After the refusal, premium must stay off and no activity may start.
        refuseTrial();

        assertFalse(SysUtils.isPremiumVersion(context));
        assertNull("a download started", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void licenceRules() throws Exception {
        JSONUtils json = JSONUtils.getInstance(context);
        // An empty trialEnded is read as no date.
        LicenseInfo info = json.parseLicenseInfo(new JSONObject("{\"expirationDate\":\"2030-01-31\",\"trialEnded\":\"\"}"));
        // Dates arrive as 'yyyy-MM-dd' strings and are parsed into Date values.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2030-01-31"), info.expirationDate);
        assertNull(info.trialEnded);
        info = json.parseLicenseInfo(new JSONObject("{\"trialEnded\":\"2024-02-29\"}"));
        // A missing expirationDate key gives null.
        assertNull(info.expirationDate);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"), info.trialEnded);
        try {
            // A date in another format must throw ParseException; reaching the next line fails the
            // test.
            json.parseLicenseInfo(new JSONObject("{\"expirationDate\":\"31.01.2030\"}"));
            assertTrue("a date in another format was accepted", false);
        } catch (ParseException expected) {
        }

        Date start = new Date(1700000000000L);
        long hour = 3600 * 1000L;
        // 36 hours counts as 1 day and 23 hours as 0, so partial days are dropped. Minus 48 hours
        // gives -2, so the order of the arguments sets the sign.
        assertEquals(1, SysUtils.daysBetween(start, new Date(start.getTime() + 36 * hour)));
        assertEquals(0, SysUtils.daysBetween(start, new Date(start.getTime() + 23 * hour)));
        assertEquals(-2, SysUtils.daysBetween(start, new Date(start.getTime() - 48 * hour)));
        // The message, then a blank line, then the status code label and number.
        assertEquals("Fehler\n\nStatuscode: 403", SysUtils.formatErrorMessageWithStateCode(context, "Fehler", 403));
    }
}
