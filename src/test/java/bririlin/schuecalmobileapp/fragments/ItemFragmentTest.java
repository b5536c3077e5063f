/*
 * Drives the item screen through the whole app under Robolectric. Each test logs in, starts
 * MainActivity, clicks drawer rows down to a project and taps an item in the project's list. It
 * then checks what ItemFragment shows or does in view mode, in edit mode, in its "more" popup, in
 * dialogs and in the activities it starts. Helpers find list rows by BaseItem name, find the
 * action bar menu by walking the decor view, and press dialog buttons and then idle the main
 * looper so that posted work runs. waitFor, texts, dialogTexts, follow, storeLogin, refuseTrial
 * and context are inherited from AppTestBase.
 */
package bririlin.schuecalmobileapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.ImageActivity;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** The item screen, opened from the drawer and the project's item list against the stand-in. */
public class ItemFragmentTest extends AppTestBase {

    /**
     * Project names as the drawer shows them; KRUEGER is also part of the cache key that itemUrl
     * builds.
     */
    private static final String KRUEGER = "Neubau Krüger";
    private static final String PRAXIS = "Praxis Dr. Öztürk";

    /** The main screen that openProject started last. */
    private ActivityController<MainActivity> controller;

    /** Starts the main screen and opens the project reached by the drawer names in path. */
    private MainActivity openProject(String... path) throws Exception {
        // The login is stored before the activity is built, so setup() already finds it.
        storeLogin();
        // setup() runs create, start and resume. Each call replaces controller, so the restore
        // test saves the state of the activity opened last.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        final ListView drawer = main.getMenuList();
        for (final String name : path) {
            // The drawer may get a new adapter after each click, so every poll reads getAdapter()
            // afresh; row returns -1 while that adapter is still null.
            waitFor(name + " in the drawer", () -> row(drawer.getAdapter(), name) >= 0);
            final ListAdapter rows = drawer.getAdapter();
            // Waits until the row's picture is in the image cache, so that the click below does
            // not race the picture load.
            waitFor("the picture of " + name, () -> pictured(rows.getItem(row(rows, name))));
            // A freshly built row view is clicked, so this relies on a click listener on the row
            // view itself rather than on the ListView's item click callback.
            rows.getView(row(rows, name), null, drawer).performClick();
        }
        return main;
    }

    /** As a person sees it: the row's picture is there (ProjectFragment reads it from the cache). */
    private static boolean pictured(Object row) {
        // Builds the image URL for size 150 and asks the cache for it; a row that is not a
        // BaseItem throws ClassCastException.
        return HTTPHandler.getInstance().getImageFromCache(HTTPHandler.getInstance().getImageUrlForItem((BaseItem) row, 150)) != null;
    }

    /**
     * Linear scan that returns the first position whose name matches, or -1. A null adapter and
     * null rows are passed over. Example: rows [A, null, B] and name B give 2.
     */
    private static int row(ListAdapter rows, String name) {
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.getItem(i) != null && name.equals(((BaseItem) rows.getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the item in the open project's list and waits until its screen shows all it loads. */
    private ItemFragment openItem(final MainActivity main, final String name) throws Exception {
        // The adapter is read again inside the lambda because the list fills after the project
        // loads.
        waitFor(name + " in the project", () -> row(((ListView) main.findViewById(R.id.listViewItems)).getAdapter(), name) >= 0);
        ListView items = main.findViewById(R.id.listViewItems);
        int position = row(items.getAdapter(), name);
        // performItemClick goes through the ListView's OnItemClickListener, here with the position
        // also passed as the row id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        return openedItem(main);
    }

    /** Waits until the item screen shows everything it loads. */
    private ItemFragment openedItem(final MainActivity main) throws Exception {
        waitFor("the item screen", () -> {
            Fragment f = current(main);
            // Both swipe_container and btnMessages must be visible, which the tests take as the
            // point where the item's data has loaded. The instanceof check also keeps getView()
            // from running on another fragment.
            return f instanceof ItemFragment && f.getView().findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE
                    && f.getView().findViewById(R.id.btnMessages).getVisibility() == View.VISIBLE;
        });
        return (ItemFragment) current(main);
    }

    private static Fragment current(MainActivity main) {
        // The fragment now in content_frame, or null when none is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static boolean shown(Fragment f, int id) {
        // isShown() is true only when the view and all of its ancestors are visible, so a hidden
        // parent also counts as not shown.
        return f.getView().findViewById(id).isShown();
    }

    /** The menu that the action bar shows. */
    private static Menu menu(View view) {
        // Depth-first search that returns the menu of the first Toolbar found, or null when the
        // tree has none.
        if (view instanceof Toolbar) {
            return ((Toolbar) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** Chooses an entry of the item's "more" popup, as a tap on it would. */
    private static void more(MainActivity main, ItemFragment item, int entry) {
        // The "more" action is passed straight to onOptionsItemSelected, and the popup that this
        // opens is then read back from ShadowPopupMenu.
        item.onOptionsItemSelected(menu(main.getWindow().getDecorView()).findItem(R.id.action_more));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserting visibility first makes a hidden entry fail the test instead of being chosen
        // anyway.
        assertTrue("entry not offered", popup.getMenu().findItem(entry).isVisible());
        // The popup is never drawn, so the fragment's listener is called directly with the entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
    }

    private static void menu(MainActivity main, ItemFragment item, int entry) {
        // The same check as in more(), but for a button that sits directly in the action bar menu.
        MenuItem button = menu(main.getWindow().getDecorView()).findItem(entry);
        assertTrue(button.isVisible());
        item.onOptionsItemSelected(button);
    }

    private static AlertDialog dialog() {
        // The last AlertDialog that is still showing; get() throws NoSuchElementException when
        // none is open.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).reduce((a, b) -> b).get();
    }

    /** Presses the positive button of the dialog shown last; the dialog hands the press on through the looper. */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the click handler that the press posted, so callers see its
        // effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void edit(MainActivity main, final ItemFragment item) throws Exception {
        more(main, item, R.id.action_edit_item);
        // Edit mode counts as reached once the height edit field is shown.
        waitFor("edit mode", () -> shown(item, R.id.txtItemHeightEdit));
    }

    @Test
    public void viewShowsTheItemsValues() throws Exception {
        MainActivity main = openProject(KRUEGER);
        final ItemFragment item = openItem(main, "Pos. 1 Wohnzimmer");
        // All visible texts of the screen in one string, with each label followed by its value
        // after a newline.
        String screen = texts(item.getView());
        for (String value : new String[]{"Pos. 1 Wohnzimmer", "Zweiflügeliges Fenster mit Stulp",
                "Fuge oben\n10.0", "Fuge unten\n15.0", "Fuge seitlich\n12.5", "Rohbauhöhe\n1375.0", "Rohbaubreite\n1625.0",
                "Kalkulierter Preis\n1063.00", "Alu-Fenster 75 wärmegedämmt", "(Sabine Wörner)", "U-Wert\n1.3",
                "Dokumente (1)", "Oberflächen und Farben", "Meldungen (3)", "Flügel links", "Flügel rechts",
                "Fensterbank außen 225 mm\nStückzahl: 1", "Kompriband 15 mm\nStückzahl: 2"}) {
            // The failure message carries the whole screen text to show what was there instead.
            assertTrue(value + " missing in\n" + screen, screen.contains(value));
        }
        // Count and size are compared exactly because short numbers such as "2" would also match
        // elsewhere in the screen text.
        assertEquals("2", text(item, R.id.txtItemCount));
        assertEquals("1350", text(item, R.id.txtItemHeight));
        assertEquals("1600", text(item, R.id.txtItemWidth));
        assertFalse(shown(item, R.id.txtItemHeightEdit));
        assertEquals("Pos. 1 Wohnzimmer", main.getSupportActionBar().getTitle());
        final LinearLayout materials = item.getView().findViewById(R.id.layout_fittings);
        // Pictures load asynchronously: the item icon, the big picture and the icon of the second
        // row in layout_fittings.
        waitFor("the pictures", () -> ((ImageView) item.getView().findViewById(R.id.imageViewItem)).getDrawable() != null
                && ((ImageView) item.getView().findViewById(R.id.imgItemBigImage)).getDrawable() != null
                && ((ImageView) materials.getChildAt(1).findViewById(R.id.imageIcon)).getDrawable() != null);
        // the item without gaps, with prices switched off
        SysUtils.setDisplayItemPrice(context, false);
        // Home leaves the item and returns to the project's list, where the next item is opened.
        item.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ItemFragment terrace = openItem(main, "Pos. 3 Terrasse");
        screen = texts(terrace.getView());
        for (int id : new int[]{R.id.buildingShellDimensionsTitle, R.id.txtMeasuresGapTop, R.id.txtMeasuresRawHoleHeight,
                R.id.txtMeasuresRawHoleWidth, R.id.txtItemPriceCalculated, R.id.txtItemPrice, R.id.calculatedPriceLabel}) {
            // isShown() is false whether the view itself or one of its parents is hidden.
            assertFalse(screen, shown(terrace, id));
        }
        assertEquals("2300", text(terrace, R.id.txtItemHeight));
        assertTrue(screen, screen.contains("Meldungen (2)"));
    }

    @Test
    public void cancelRevertsAndAHeldItemIsLocked() throws Exception {
        // Premium lets edit mode check the item out at once, without the trial question.
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = openProject(PRAXIS);
        ItemFragment item = openItem(main, "Pos. 1 Eingangstür");
        edit(main, item);
        assertEquals("1", ((EditText) item.getView().findViewById(R.id.txtItemCountEdit)).getText().toString());
        assertFalse(shown(item, R.id.txtItemCount));

        // a second screen cannot check the same item out
        MainActivity other = openProject(PRAXIS);
        ItemFragment second = openItem(other, "Pos. 1 Eingangstür");
        more(other, second, R.id.action_edit_item);
        // dialogTexts() is null while no dialog is open, so it is checked before contains is
        // called.
        waitFor("the locked message", () -> dialogTexts() != null && dialogTexts().contains(context.getString(R.string.item_locked_no_editing)));
        assertFalse(shown(second, R.id.txtItemHeightEdit));
        // Closes the locked message.
        ok();

        ((EditText) item.getView().findViewById(R.id.txtItemCountEdit)).setText("7");
        ((EditText) item.getView().findViewById(R.id.txtItemHeightEdit)).setText("2500");
        // Cancel after typing must drop both typed values and show the stored 1 and 2200 again.
        menu(main, item, R.id.action_cancel);
        waitFor("view mode", () -> shown(item, R.id.txtItemCount));
        assertEquals("1", text(item, R.id.txtItemCount));
        assertEquals("2200", text(item, R.id.txtItemHeight));
        assertFalse(shown(item, R.id.txtItemHeightEdit));

        // the revert released the item: the second screen may edit it now
        edit(other, second);
        menu(other, second, R.id.action_cancel);
        waitFor("view mode", () -> shown(second, R.id.txtItemCount));
    }

    private static void type(ItemFragment item, int field, String value) {
        EditText edit = item.getView().findViewById(field);
        // Focus moves here first, so the field typed into before loses focus; the tests rely on
        // that focus change to recalculate the derived fields.
        assertTrue(edit.requestFocus());
        edit.setText(value);
    }

    private void save(MainActivity main, final ItemFragment item) throws Exception {
        menu(main, item, R.id.action_save);
        // Done once view mode is back and no dialog is left open, which means the save raised no
        // error.
        waitFor("the saved item", () -> shown(item, R.id.txtItemHeight) && dialogTexts() == null);
    }

    @Test
    public void editWithoutPremiumAsksForTheTrialWhichTheServerRefuses() throws Exception {
        MainActivity main = openProject(KRUEGER);
        final ItemFragment item = openItem(main, "Pos. 2 Küche");
        more(main, item, R.id.action_edit_item);
        // Declines the trial offer, and the test then checks that premium and view mode both stay
        // as they were.
        refuseTrial();
        assertFalse(SysUtils.isPremiumVersion(context));
        assertFalse(shown(item, R.id.txtItemHeightEdit));
        assertTrue(shown(item, R.id.txtItemHeight));

        // the item was not checked out: with premium it checks out at once
        SysUtils.setPremiumVersion(context, true);
        edit(main, item);
        menu(main, item, R.id.action_cancel);
        waitFor("view mode", () -> shown(item, R.id.txtItemCount));
    }

    @Test
    public void saveStoresTheValuesAndReopeningShowsThem() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = openProject("Freiburg 2024", "Mehrfamilienhaus Lindenweg");
        ItemFragment item = openItem(main, "Pos. 1 Treppenhaus");
        edit(main, item);
        type(item, R.id.txtItemCountEdit, "5");
        type(item, R.id.txtItemHeightEdit, "800");
        // leaving the height recalculates the raw hole: 800 + 20 + 10
        type(item, R.id.txtMeasuresRawHoleWidthEdit, "1000");
        // The raw hole height is derived on leaving the height field, before save runs.
        assertEquals("830", text(item, R.id.txtMeasuresRawHoleHeightEdit));
        // Save recalculates the field that still has focus: 1000 - 2 × 10
        save(main, item);
        // The width was never typed: it comes from the raw hole width that still had focus when
        // Save was pressed.
        assertEquals("980", text(item, R.id.txtItemWidth));

        item.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        item = openItem(main, "Pos. 1 Treppenhaus");
        assertEquals("5", text(item, R.id.txtItemCount));
        assertEquals("800", text(item, R.id.txtItemHeight));
        assertEquals("980", text(item, R.id.txtItemWidth));
        // Stored raw hole values come back as decimals, while count and size show whole numbers.
        assertEquals("830.0", text(item, R.id.txtMeasuresRawHoleHeight));
        assertEquals("1000.0", text(item, R.id.txtMeasuresRawHoleWidth));

        // the stand-in's data as it was
        edit(main, item);
        type(item, R.id.txtItemHeightEdit, "700");
        type(item, R.id.txtItemWidthEdit, "900");
        type(item, R.id.txtItemCountEdit, "4");
        // The same rules on the old values: height 700 + 20 + 10 = 730 and width 900 + 2 × 10 =
        // 920.
        assertEquals("730", text(item, R.id.txtMeasuresRawHoleHeightEdit));
        assertEquals("920", text(item, R.id.txtMeasuresRawHoleWidthEdit));
        save(main, item);
        assertEquals("700", text(item, R.id.txtItemHeight));
    }

    @Test
    public void lettersInTheCountAreRefusedAndCancelShowsTheStoredValues() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = openProject(KRUEGER);
        final ItemFragment item = openItem(main, "Pos. 3 Terrasse");
        edit(main, item);
        type(item, R.id.txtItemWidthEdit, "3150");
        type(item, R.id.txtItemCountEdit, "zwei");
        // Save with letters in the count must stop with the illegal characters message and keep
        // edit mode and the typed text.
        menu(main, item, R.id.action_save);
        assertEquals(context.getString(R.string.error_illegal_characters), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(shown(item, R.id.txtItemCountEdit));
        assertEquals("zwei", text(item, R.id.txtItemCountEdit));
        ok();
        menu(main, item, R.id.action_cancel);
        waitFor("view mode", () -> shown(item, R.id.txtItemCount));
        // Cancel also drops the typed width, so 3150 goes back to the stored 3200.
        assertEquals("1", text(item, R.id.txtItemCount));
        assertEquals("3200", text(item, R.id.txtItemWidth));

        // Without gaps the raw hole gives the size as it is, and the size leaves the raw hole alone
        // (this item hides its raw-hole fields, so the rule is called directly).
        Method recalculate = ItemFragment.class.getDeclaredMethod("recalculateMeasures", TextView.class);
        recalculate.setAccessible(true);
        EditText rawHeight = item.getView().findViewById(R.id.txtMeasuresRawHoleHeightEdit);
        // A comma as decimal separator: with no gaps, 2412,6 becomes the size 2413 after rounding.
        rawHeight.setText("2412,6");
        recalculate.invoke(item, rawHeight);
        assertEquals("2413", text(item, R.id.txtItemHeightEdit));
        // Recalculating from the size field must leave the raw hole text untouched.
        recalculate.invoke(item, item.getView().findViewById(R.id.txtItemHeightEdit));
        assertEquals("2412,6", rawHeight.getText().toString());
    }

    @Test
    public void copyAsksForANewNameAndTheProjectListsTheCopy() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = openProject("Freiburg 2024", "Wintergarten Schäfer");
        ItemFragment item = openItem(main, "Pos. 1 Hebeschiebetür");
        more(main, item, R.id.action_copy_item);
        ok(); // "Kopieren" in the question, then the name dialog
        EditText name = (EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // The name dialog suggests the item's name with "-Kopie" appended.
        assertEquals("Pos. 1 Hebeschiebetür-Kopie", name.getText().toString());
        // The item's own name is refused with the position_name_not_allowed message.
        name.setText("Pos. 1 Hebeschiebetür");
        ok();
        assertTrue(dialogTexts(), dialogTexts().contains(context.getString(R.string.position_name_not_allowed)));
        ok();

        // A base-36 millisecond suffix keeps the name unused, so that a copy made on an earlier
        // run does not block this one.
        final String copy = "Pos. 1 Hebeschiebetür-Kopie " + Long.toString(System.currentTimeMillis(), 36);
        more(main, item, R.id.action_copy_item);
        ok();
        ((EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(copy);
        ok();
        // After a copy the app shows the project's list again, and it has to list the new name.
        waitFor("the copy in the project's list", () -> current(main) instanceof ProjectFragment
                && row(((ListView) main.findViewById(R.id.listViewItems)).getAdapter(), copy) >= 0);
    }

    @Test
    public void bulkListAndCalculationOpenInThePdfViewer() throws Exception {
        MainActivity main = openProject(KRUEGER);
        ItemFragment item = openItem(main, "Pos. 2 Küche");
        // Both entries are expected to start a PDFActivity that renders at least one page.
        for (int entry : new int[]{R.id.action_bulklist_item, R.id.action_calculation_item}) {
            more(main, item, entry);
            // peekNextStartedActivity becomes non-null once the item screen has fired its intent;
            // follow then yields that activity.
            waitFor("the PDF viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
            final PDFActivity viewer = follow(main, PDFActivity.class);
            waitFor("the PDF's pages", () -> ((LinearLayout) viewer.findViewById(R.id.pdfPages)).getChildCount() > 0);
        }
    }

    @Test
    public void aTapOnThePictureShowsItBig() throws Exception {
        MainActivity main = openProject(KRUEGER);
        final ItemFragment item = openItem(main, "Pos. 2 Küche");
        waitFor("the picture", () -> ((ImageView) item.getView().findViewById(R.id.imgItemBigImage)).getDrawable() != null);
        item.getView().findViewById(R.id.imgItemBigImage).performClick();
        final ImageActivity big = follow(main, ImageActivity.class);
        // The big picture's title is the item's system name.
        assertEquals("Alu-Fenster 75 wärmegedämmt", big.getSupportActionBar().getTitle());
        waitFor("the big picture", () -> ((ImageView) big.findViewById(R.id.imageViewBig)).getDrawable() != null);
    }

    @Test
    public void aFieldShowsItsOpeningMeasuresAndFittings() throws Exception {
        final MainActivity main = openProject(KRUEGER);
        ItemFragment item = openItem(main, "Pos. 1 Wohnzimmer");
        ((LinearLayout) item.getView().findViewById(R.id.containerItemFields)).getChildAt(0).performClick();
        waitFor("the fittings", () -> current(main) instanceof FieldFragment
                && ((LinearLayout) current(main).getView().findViewById(R.id.layout_fittings)).getChildCount() == 3);
        final Fragment field = current(main);
        String screen = texts(field.getView());
        for (String value : new String[]{"Flügel links", "Dreh-Kipp links", "1350", "800",
                "Fenstergriff Alu weiß\nStückzahl: 1", "Sicherheitszapfen\nStückzahl: 4"}) {
            assertTrue(value + " missing in\n" + screen, screen.contains(value));
        }
        final LinearLayout fittings = field.getView().findViewById(R.id.layout_fittings);
        waitFor("the icons", () -> ((ImageView) field.getView().findViewById(R.id.imageViewOpenings)).getDrawable() != null
                && ((ImageView) fittings.getChildAt(2).findViewById(R.id.imageIcon)).getDrawable() != null);
    }

    @Test
    public void coatingsAndMessagesShowTheItemsValues() throws Exception {
        final MainActivity main = openProject(KRUEGER);
        ItemFragment item = openItem(main, "Pos. 1 Wohnzimmer");
        item.getView().findViewById(R.id.btnCoatings).performClick();
        waitFor("the coatings", () -> current(main) instanceof CoatingsFragment);
        String screen = texts(current(main).getView());
        for (String value : new String[]{"RAL 9016 Verkehrsweiß", "RAL 7016 Anthrazitgrau", "Feinstruktur", "eloxiert"}) {
            assertTrue(value + " missing in\n" + screen, screen.contains(value));
        }
        // Home from the coatings screen goes back to the item, which loads again, so openedItem
        // waits and returns the new fragment.
        current(main).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        item = openedItem(main);
        item.getView().findViewById(R.id.btnMessages).performClick();
        waitFor("the messages", () -> current(main) instanceof MessagesFragment);
        screen = texts(current(main).getView());
        for (String value : new String[]{"Stulpflügel: Breite des Gehflügels über 800 mm.",
                "Preis für Sicherheitszapfen aus Preisliste 2024 übernommen.", "Uw = 1,3 W/m²K erfüllt die Anforderung für Neubauten."}) {
            assertTrue(value + " missing in\n" + screen, screen.contains(value));
        }
    }

    /** The item's answer as the app keeps it from the server (Neubau Krüger's items). */
    private JSONObject kept(String name) throws Exception {
        // Reads the cached JSON answer for the item's URL from the app's HTTP cache.
        return new JSONObject(new HttpCacheDBHelper(context).getCacheItem(itemUrl(name)));
    }

    private static String itemUrl(String name) {
        // The cache key is the API endpoint prefix followed by the URL-encoded path
        // "Projekte:<project>:<item>", so only items of KRUEGER can be looked up this way.
        return HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/") + HTTPHandler.getInstance().urlEncode("Projekte:" + KRUEGER + ":" + name);
    }

    /**
     * Keeps the answer as a server could have sent it (the stand-in sends every part) and opens the
     * item again offline, where the app reads that answer.
     */
    private ItemFragment reopenOffline(MainActivity main, ItemFragment item, String name, JSONObject answer) throws Exception {
        // The order matters: the changed answer goes into the cache, offline mode makes the app
        // read the cache, and leaving and reopening the item reloads it from there.
        new HttpCacheDBHelper(context).insertCacheItem(itemUrl(name), answer.toString());
        SysUtils.setOfflineMode(context, true);
        item.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        return openItem(main, name);
    }

    @Test
    public void anItemWithOnlyItsMessagesLinkShowsAndOffersNoPdfs() throws Exception {
        MainActivity main = openProject(KRUEGER);
        ItemFragment item = openItem(main, "Pos. 2 Küche");
        JSONObject answer = kept("Pos. 2 Küche");
        // Keeps only the first entry of actions, so the item is left with its messages link alone.
        answer.put("actions", new JSONArray().put(answer.getJSONArray("actions").get(0)));
        item = reopenOffline(main, item, "Pos. 2 Küche", answer);
        String screen = texts(item.getView());
        assertTrue(screen, screen.contains("Einflügeliges Fenster über Spüle") && screen.contains("Meldungen (1)"));
        item.onOptionsItemSelected(menu(main.getWindow().getDecorView()).findItem(R.id.action_more));
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(popup.findItem(R.id.action_bulklist_item).isVisible());
        assertFalse(popup.findItem(R.id.action_calculation_item).isVisible());
    }

    @Test
    public void aTapOnThePictureOfAnItemWithoutSystemShowsItBig() throws Exception {
        final MainActivity main = openProject(KRUEGER);
        ItemFragment item = openItem(main, "Pos. 2 Küche");
        JSONObject answer = kept("Pos. 2 Küche");
        // Without a system the system text is hidden, and the big picture opens with an empty
        // title.
        answer.remove("system");
        final ItemFragment offline = reopenOffline(main, item, "Pos. 2 Küche", answer);
        assertFalse(shown(offline, R.id.txtItemSystem));
        waitFor("the picture", () -> ((ImageView) offline.getView().findViewById(R.id.imgItemBigImage)).getDrawable() != null);
        offline.getView().findViewById(R.id.imgItemBigImage).performClick();
        assertEquals("", follow(main, ImageActivity.class).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anItemScreenRestoredInANewProcessChecksOutSavesAndCopies() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        openItem(openProject(KRUEGER), "Pos. 2 Küche");
        Bundle saved = new Bundle();
        // The lifecycle runs in the order a real teardown uses, and the state is saved before
        // destroy.
        controller.pause().stop().saveInstanceState(saved).destroy();
        // a new process: what the last run kept in static fields is gone
        for (String name : new String[]{"appContext", "apiVersion", "itemsNames"}) {
            // Private static fields, made accessible and cleared to null.
            Field field = ItemFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // setup(saved) restores the fragments from the bundle, so the item screen comes back
        // without any click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        ItemFragment item = openedItem(main);
        edit(main, item);
        save(main, item);
        // Saving without changes keeps the stored height of 1250.
        assertEquals("1250", text(item, R.id.txtItemHeight));

        more(main, item, R.id.action_copy_item);
        ok();
        ((EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Pos. 1 Wohnzimmer");
        ok();
        assertTrue(dialogTexts(), dialogTexts().contains(context.getString(R.string.position_name_not_allowed)));
    }
}
