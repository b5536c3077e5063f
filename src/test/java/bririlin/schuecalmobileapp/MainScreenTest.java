/*
 * Drives MainActivity against the server to test the drawer's browsing, search and back
 * navigation, and the project screen with its data, contacts, payment conditions and PDFs. It also
 * covers the error and reload paths and the offline replay of cached answers. Most tests begin
 * with start, which stores a login and waits for the three root rows, or with openProject, which
 * also waits for the project's thumbnail before opening it. The helpers read the screen through
 * the drawer adapter, the fragment in content_frame and the texts of view trees, and they idle the
 * main looper through waitFor until asynchronous answers arrive.
 */
package bririlin.schuecalmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bririlin.schuecalmobileapp.fragments.ContactDetailsFragment;
import bririlin.schuecalmobileapp.fragments.PaymentConditionsFragment;
import bririlin.schuecalmobileapp.fragments.ProjectFragment;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** The main screen: the drawer with folders and projects, and a project with what it opens. */
public class MainScreenTest extends AppTestBase {

    private static final String KRUEGER = "Neubau Krüger";
    /**
     * The drawer's root rows in the order the server lists them; start waits until names equals
     * this list exactly.
     */
    private static final List<String> ROOT = Arrays.asList("Freiburg 2024", KRUEGER, "Praxis Dr. Öztürk");

    /**
     * Set by start, or directly by the offline test; every helper reads the screen through it.
     */
    private MainActivity main;

    /**
     * Kept so that a test can drive lifecycle steps, such as pause and stop, on the same activity.
     */
    private ActivityController<MainActivity> controller;

    private void start() throws Exception {
        storeLogin();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The comparison uses equals, so an extra, missing or reordered row keeps the wait going.
        waitFor("the root list", () -> ROOT.equals(names()));
    }

    /** The names of the drawer's rows. */
    private List<String> names() {
        ListAdapter adapter = main.getMenuList().getAdapter();
        List<String> names = new ArrayList<>();
        // While no adapter is set yet this gives an empty list instead of an exception, so waitFor
        // can poll it before the first load.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((BaseItem) adapter.getItem(i)).name);
        }
        return names;
    }

    /** A drawer row as the list builds it; building it starts its thumbnail. */
    private View row(String name) {
        ListView list = main.getMenuList();
        // Builds a new row view with a null convertView, the way the list would, so the thumbnail
        // request starts here.
        return list.getAdapter().getView(names().indexOf(name), null, list);
    }

    /** Waits until the image view shows a picture the server drew (its thumbnails are 150 px wide). */
    private static void waitForThumbnail(final ImageView image) throws Exception {
        waitFor("the thumbnail", () -> {
            Drawable d = image.getDrawable();
            // A bitmap exactly 150 px wide tells the server's thumbnail apart from any other
            // drawable, such as a placeholder.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 150;
        });
    }

    private String text(int id) {
        // Searches only inside content_frame, so views with the same id elsewhere, such as in the
        // drawer, are not found.
        return ((TextView) main.findViewById(R.id.content_frame).findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        // The fragment currently in content_frame, or null before one has been added.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private boolean projectShown() {
        // Needs both conditions, because swipe_container is hidden while a load is under way, as
        // the refresh test checks.
        return shown() instanceof ProjectFragment && main.findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE;
    }

    /** Opens the project from the drawer once its thumbnail (and so the project's icon) is loaded. */
    private void openProject(String name) throws Exception {
        start();
        View row = row(name);
        waitForThumbnail((ImageView) row.findViewById(R.id.imageViewMenuItems));
        // The click opens the project in content_frame; projectShown then waits until its load has
        // finished.
        row.performClick();
        waitFor("the project", this::projectShown);
    }

    /** The project as the server sent it: the app keeps each answer in its cache. */
    private JSONObject answer(String id) throws Exception {
        // Builds the same URL the app used for the project request, with the id URL-encoded, so
        // that the cache lookup matches the stored key.
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/projects/") + HTTPHandler.getInstance().urlEncode(id);
        // If the project was never loaded, getCacheItem returns null and building the JSONObject
        // fails.
        return new JSONObject(new HttpCacheDBHelper(context).getCacheItem(url));
    }

    private static String display(String serverDate) throws Exception {
        // Parses the server's ISO form with its numeric zone and formats the date in the default
        // time zone, as the screen does. For example, 2024-02-12T09:30:00+0100 gives 12.02.2024
        // 09:30 when the default zone is one hour ahead of UTC.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(serverDate));
    }

    private static String rowTexts(ListView list, int position) {
        // Builds the row with a null convertView, so it shows the adapter's current item at that
        // position.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void drawerBrowsesFoldersSearchesAndGoesBack() throws Exception {
        start();
        View project = row(KRUEGER);
        // A row shows the name and then the description, each followed by a newline from texts.
        assertEquals("Neubau Krüger\nEinfamilienhaus, Fenster und Terrassentür\n", texts(project));
        waitForThumbnail((ImageView) project.findViewById(R.id.imageViewMenuItems));

        SearchView search = main.findViewById(R.id.searchView);
        // Search ignores case and also matches descriptions: this query fits only one project's
        // description.
        search.setQuery("ARZTPRAXIS", false);
        waitFor("the rows matching the description", () -> names().equals(Arrays.asList("Praxis Dr. Öztürk")));
        search.setQuery("krüger", false);
        waitFor("the rows matching the name", () -> names().equals(Arrays.asList(KRUEGER)));
        // An empty query brings back every root row.
        search.setQuery("", false);
        waitFor("all rows", () -> ROOT.equals(names()));

        View folder = row("Freiburg 2024");
        waitForThumbnail((ImageView) folder.findViewById(R.id.imageViewMenuItems));
        folder.performClick();
        // Opening a folder replaces the rows with its contents and shows the folder's name and a
        // back entry in the header.
        waitFor("the folder's projects", () -> names().equals(Arrays.asList("Mehrfamilienhaus Lindenweg", "Wintergarten Schäfer")));
        View header = main.findViewById(R.id.projectExplorerHeaderView);
        assertEquals("Freiburg 2024", ((TextView) header.findViewById(R.id.textViewMenuItems)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.textViewMenuItemsBack).getVisibility());

        ((ViewGroup) header).getChildAt(0).performClick();
        waitFor("the root again", () -> ROOT.equals(names()));
        assertEquals(main.getString(R.string.projects_online), ((TextView) header.findViewById(R.id.textViewMenuItems)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.textViewMenuItemsBack).getVisibility());
    }

    @Test
    public void failedFolderShowsErrorAndReloadLoadsIt() throws Exception {
        start();
        SysUtils.setGatewayPassword(context, "falsch"); // the server now refuses every request
        row("Freiburg 2024").performClick();
        // A failed folder load shows the server error dialog and makes the reload button visible.
        waitFor("the error dialog", () -> dialogTexts() != null && dialogTexts().contains(main.getString(R.string.error_server_title)));
        View reload = main.findViewById(R.id.btnReloadMenu);
        assertEquals(View.VISIBLE, reload.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        SysUtils.setGatewayPassword(context, PASSWORD);
        // Reload repeats the folder request that failed, now sent with the right password.
        reload.performClick();
        waitFor("the folder's projects", () -> names().equals(Arrays.asList("Mehrfamilienhaus Lindenweg", "Wintergarten Schäfer")));
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.VISIBLE, main.getMenuList().getVisibility());
    }

    @Test
    public void projectShowsItsDataItemsSearchAndRefresh() throws Exception {
        openProject(KRUEGER);
        // Values the server may vary, such as the last editor and the change time, are compared
        // with the cached answer rather than with fixed text.
        JSONObject answer = answer("Projekte:Neubau Krüger");
        assertEquals(KRUEGER, text(R.id.textViewProject));
        assertEquals("Einfamilienhaus, Fenster und Terrassentür", text(R.id.textViewProjectDescription));
        // A width of 150 px means the project image is the server's thumbnail.
        assertEquals(150, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewProject)).getDrawable()).getBitmap().getWidth());
        assertEquals("Jonas Brenner", text(R.id.txtProjectEntryistName));
        assertEquals(answer.getJSONObject("lastchangedby").getString("name"), text(R.id.txtProjectEditorName));
        assertEquals(display(answer.getString("lastchanged")), text(R.id.txtProjectLastEdit));
        // The state is shown translated, as in the legacy test, where "order" becomes "Auftrag".
        assertEquals("Angebot", text(R.id.txtProjectStatus));
        assertEquals(display("2024-02-12T09:30:00+0100"), text(R.id.txtProjectDateCreated));
        assertEquals(display("2024-05-06T07:00:00+0200"), text(R.id.txtProjectDateDelivery));
        assertEquals("Sonnenhalde 7\n79104 Freiburg im Breisgau\nBaden-Württemberg\nDE", text(R.id.textViewProjectAddress));
        String contacts = texts(main.findViewById(R.id.containerAddressesActionButtons));
        assertFalse("the chevrons are icons", contacts.contains("{faw-"));
        // Each contact button shows its role, the contact's name and one further line, in the
        // order customer, architect, further contact.
        assertTrue(contacts, contacts.matches("Kunde\nKrüger, Anja\n.*\nArchitekt\nArchitekturbüro Weißhaupt\n.*\nWeiterer Kontakt\nBauleitung Köhler\n.*\n"));
        // The numbers in the button labels count the documents and the receipts.
        assertTrue(texts(main.findViewById(R.id.containerDocumentsButton)).matches("Dokumente \\(2\\)\n.*\nBelege \\(1\\)\n.*\n"));

        final ListView items = main.findViewById(R.id.listViewItems);
        // The list has one row per item in the answer.
        assertEquals(answer.getJSONArray("items").length(), items.getAdapter().getCount());
        assertEquals("Pos. 1 Wohnzimmer\nZweiflügeliges Fenster mit Stulp\nStückzahl: " + answer.getJSONArray("items").getJSONObject(0).getInt("quantity")
                        + "\nSystem: Alu-Fenster 75 wärmegedämmt\nFarbe: RAL 9016 Verkehrsweiß, RAL 7016 Anthrazitgrau\nU-Wert: 1.3\n",
                rowTexts(items, 0));

        SearchView search = main.findViewById(R.id.itemSearchView).findViewById(R.id.searchView);
        search.setQuery("küche", false);
        // Item search narrows the list to the rows whose text matches, ignoring case.
        waitFor("the matching item", () -> items.getAdapter().getCount() == 1 && rowTexts(items, 0).startsWith("Pos. 2 Küche\n"));
        search.setQuery("", false);
        waitFor("all items", () -> items.getAdapter().getCount() == answer.getJSONArray("items").length());

        // pull to refresh: the content is hidden while it loads again, and nothing is added twice
        ((ProjectFragment) shown()).onRefresh();
        // Right after onRefresh the content is hidden; it shows again once the reload has
        // finished.
        assertEquals(View.GONE, main.findViewById(R.id.swipe_container).getVisibility());
        waitFor("the reloaded project", this::projectShown);
        // Exactly three contact buttons and two document buttons after the reload, so the
        // containers were refilled rather than added to.
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.containerAddressesActionButtons)).getChildCount());
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.containerDocumentsButton)).getChildCount());
        // The list is looked up again because the reload may have set a new adapter.
        final ListView reloaded = main.findViewById(R.id.listViewItems);
        assertEquals(answer.getJSONArray("items").length(), reloaded.getAdapter().getCount());
        // one search field above the items, and it filters the reloaded list
        ViewGroup searchFields = main.findViewById(R.id.itemSearchView);
        // A single child means the reload did not add a second search view.
        assertEquals(1, searchFields.getChildCount());
        ((SearchView) searchFields.getChildAt(0)).setQuery("küche", false);
        waitFor("the matching item", () -> reloaded.getAdapter().getCount() == 1 && rowTexts(reloaded, 0).startsWith("Pos. 2 Küche\n"));
    }

    @Test
    public void contactButtonShowsTheContact() throws Exception {
        openProject(KRUEGER);
        ((LinearLayout) main.findViewById(R.id.containerAddressesActionButtons)).getChildAt(1).performClick();
        waitFor("the contact", () -> shown() instanceof ContactDetailsFragment && shown().getView() != null);
        // The action bar title becomes the contact's role.
        assertEquals("Architekt", main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.listViewContactDetails);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(rowTexts(list, i));
        }
        // Rows come in label and value pairs; the address value spans several lines: street,
        // postal code with city, region and country.
        assertEquals("Anrede\nDipl.-Ing.\nVorname\nClaudia\nNachname\nWeißhaupt\nFirma\nArchitekturbüro Weißhaupt GbR\n"
                + "E-Mail\nbuero@weisshaupt.example.org\nTelefon\n0761 555 77 40\nKundennummer\nA-2031\n"
                + "Adresse\nSchwarzwaldstraße 78\n79117 Freiburg im Breisgau\nBaden-Württemberg\nDE\n", rows.toString());
    }

    /** On an older server (API "1") the contact screen asks for the contact; the stand-in has no such route (404). */
    private void openContactOfOlderServer() throws Exception {
        openProject(KRUEGER);
        // Set after the project has loaded, so only the contact request takes the older path.
        SysUtils.setApiVersion(context, "1");
        ((LinearLayout) main.findViewById(R.id.containerAddressesActionButtons)).getChildAt(1).performClick();
        // Runs the fragment transaction at once, so shown() sees the new fragment before the
        // request answers.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown() instanceof ContactDetailsFragment);
    }

    private void contactErrorShown() throws Exception {
        // The 404 appears as the generic data error.
        waitFor("the error", () -> dialogTexts() != null && dialogTexts().contains(main.getString(R.string.error_data_message)));
    }

    @Test
    public void failedContactRequestLeavesTheListToPullForAnotherTry() throws Exception {
        openContactOfOlderServer();
        contactErrorShown();
        // After the error the list stays visible, so a pull can try again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipe_container).getVisibility());
    }

    @Test
    public void contactRequestStillAnswersAfterTheScreenWasOffWhileItRan() throws Exception {
        openContactOfOlderServer();
        // The screen is paused and stopped while the request runs, then resumed; its error must
        // still reach the screen.
        controller.pause().stop();
        controller.start().resume();
        contactErrorShown();
    }

    @Test
    public void paymentConditionsButtonShowsTargetAndDiscounts() throws Exception {
        openProject(KRUEGER);
        ((LinearLayout) main.findViewById(R.id.containerActionButtons)).getChildAt(0).performClick();
        waitFor("the payment conditions", () -> shown() instanceof PaymentConditionsFragment && shown().getView() != null);
        assertEquals("30 Tage", text(R.id.txtPaymentTarget));
        ListView list = main.findViewById(R.id.listViewConditions);
        assertEquals(2, list.getAdapter().getCount());
        // Each condition row shows its number of days and its discount in percent.
        assertEquals("14 Tage\n2.5 %\n21 Tage\n1.0 %\n", rowTexts(list, 0) + rowTexts(list, 1));
    }

    /**
     * Depth-first search for the first view of the given type, including the root itself; returns
     * null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void moreMenuGeneratesCalculationAndBulkListPdfs() throws Exception {
        openProject(KRUEGER);
        for (int action : new int[]{R.id.action_calculation, R.id.action_bulklist}) {
            // the "more" entry of the action bar, tapped as a user does
            find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(R.id.action_more).getActionView().performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Both PDF actions are offered in the popup on each pass.
            assertTrue(popup.getMenu().findItem(R.id.action_calculation).isVisible() && popup.getMenu().findItem(R.id.action_bulklist).isVisible());
            // Runs the item's action as a tap would, without needing the popup's view.
            popup.getMenu().performIdentifierAction(action, 0);
            waitFor("the PDF viewer", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
            // The PDF viewer is started for a result, and that result later makes the project
            // reload.
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
            // PDFPath is relative to the app's files directory, as the read below shows.
            String path = intent.getStringExtra("PDFPath");
            assertTrue(path, path.contains(action == R.id.action_calculation ? "calculation" : "bulklist"));
            byte[] saved = Files.readAllBytes(new File(context.getFilesDir(), path).toPath());
            // The saved file starts with %PDF, read as ISO-8859-1 so that each byte maps to one
            // character.
            assertEquals("%PDF", new String(saved, 0, 4, StandardCharsets.ISO_8859_1));

            final PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
            waitFor("the rendered page", () -> ((LinearLayout) pdf.findViewById(R.id.pdfPages)).getChildCount() > 0);
            pdf.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
            // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser
            // does.
            Intent send = shadowOf(pdf).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("application/pdf", send.getType());
            // The file is shared through the FileProvider under files/, with its path URI-encoded.
            assertEquals("content://bririlin.schuecalmobileapp.fileprovider/files/" + Uri.encode(path),
                    send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

            // Back returns to the project, which loads again
            pdf.onBackPressed();
            assertTrue(pdf.isFinishing());
            // The viewer's result is handed to main explicitly; main then hides the content and
            // loads the project again.
            shadowOf(main).receiveResult(intent, shadowOf(pdf).getResultCode(), null);
            assertEquals(View.GONE, main.findViewById(R.id.swipe_container).getVisibility());
            waitFor("the reloaded project", this::projectShown);
        }
    }

    @Test
    public void failedProjectShowsTheNetworkError() throws Exception {
        start();
        View row = row(KRUEGER);
        waitForThumbnail((ImageView) row.findViewById(R.id.imageViewMenuItems));
        SysUtils.setGatewayPassword(context, "falsch"); // the server now refuses every request
        row.performClick();
        // A failed project load shows the network error, while a failed folder shows the server
        // error.
        waitFor("the error dialog", () -> dialogTexts() != null && dialogTexts().contains(main.getString(R.string.error_network)));
        // the screen stays, so that a pull loads the project again
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipe_container).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        SysUtils.setGatewayPassword(context, PASSWORD);
        ((ProjectFragment) shown()).onRefresh();
        // Also waits for the items adapter, so the project data is checked only after the items
        // are in the list.
        waitFor("the project", () -> projectShown() && ((ListView) main.findViewById(R.id.listViewItems)).getAdapter() != null);
        assertEquals("Jonas Brenner", text(R.id.txtProjectEntryistName));
    }

    @Test
    public void anOfflineChangeBeforeTheProjectCameKeepsTheScreen() throws Exception {
        // Switched on, as in every download here, so the popup offers the download entry whose
        // visibility chooseDownload asserts.
        SysUtils.setPremiumVersion(context, true);
        start();
        View row = row(KRUEGER);
        waitForThumbnail((ImageView) row.findViewById(R.id.imageViewMenuItems));
        SysUtils.setGatewayPassword(context, "falsch"); // the project does not come
        row.performClick();
        waitFor("the error dialog", () -> dialogTexts() != null && dialogTexts().contains(main.getString(R.string.error_network)));
        ShadowDialog.getLatestDialog().dismiss();
        SysUtils.setGatewayPassword(context, PASSWORD);
        // another project downloaded for offline use: the app announces the changed offline state
        chooseDownload(drawerRow(main, "Praxis Dr. Öztürk"));
        // Confirms the download question.
        confirm();
        final DownloadHTTPTreeActivity download = follow(main, DownloadHTTPTreeActivity.class);
        waitFor("the download", download::isFinishing);
        // One more idle delivers the offline-state change announced after the download.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After that announcement the failed project's ProjectFragment is still the shown
        // fragment.
        assertTrue(shown() instanceof ProjectFragment);
    }

    /**
     * An older server's answers ("1" layout) as the app replays them offline from its cache: the
     * drawer, the project and, through ContactDetailsFragment's own request, the customer.
     */
    @Test
    public void legacyAnswersReplayedOfflineShowProjectAndContact() throws Exception {
        storeLogin();
        SysUtils.setApiVersion(context, "1");
        // Offline mode makes the app take its answers from HttpCacheDBHelper, so the screens are
        // filled from the entries inserted below.
        SysUtils.setOfflineMode(context, true);
        HTTPHandler http = HTTPHandler.getInstance(context);
        HttpCacheDBHelper cache = new HttpCacheDBHelper(context);
        // Keys are built with the same handler the app uses, so they match the URLs it looks up.
        // The JSON is written with single quotes, and replace turns them into double quotes before
        // storing.
        cache.insertCacheItem(http.prepareApiEndpointUri("/mobileapi/folders/"),
                ("{'folder':{'project':{'@id':'A:Altbau Meier','@href':'/mobileapi/projects/A:Altbau Meier','#':'Altbau Meier',"
                        + "'@description':'Fenstertausch'}}}").replace('\'', '"'));
        // Older layout: values sit under "#" keys, and a single item is an object rather than an
        // array.
        cache.insertCacheItem(http.prepareApiEndpointUri("/mobileapi/projects/") + http.urlEncode("A:Altbau Meier"),
                ("{'project':{'@id':'A:Altbau Meier','@href':'/mobileapi/projects/A:Altbau Meier','name':{'#':'Altbau Meier'},"
                        + "'state':{'#':'order'},'createdby':{'#':'Jonas Brenner','@href':'/u/1'},'lastchangedby':{'#':'Jonas Brenner','@href':'/u/1'},"
                        + "'created':{'#':'2024-01-02T08:00:00+0100'},'deliverydate':{'#':'2024-02-01T08:00:00+0100'},"
                        + "'issuedate':{'#':'2024-01-03T08:00:00+0100'},'lastchanged':{'#':'2024-01-04T08:00:00+0100'},"
                        + "'paymentconditions':{'paymenttarget':{'#':'14'}},"
                        + "'customer':{'#':'Meier, Hans','@href':'/mobileapi/contacts/A:Meier'},"
                        + "'items':{'item':{'@id':'A:Altbau Meier:Pos. 1','@href':'/mobileapi/items/A:Altbau Meier:Pos. 1','#':'Pos. 1',"
                        + "'@description':'Küchenfenster'}}}}").replace('\'', '"'));
        // The contact's key is the API base plus the URL-encoded @href of the customer entry,
        // which is the URL the older contact request uses.
        cache.insertCacheItem(http.prepareApiEndpointUri("") + http.urlEncode("/mobileapi/contacts/A:Meier"),
                ("{'customer':{'name':{'#':'Meier, Hans'},'firstname':{'#':'Hans'},'lastname':{'#':'Meier'},'phone':{'#':'07821 555 12'},"
                        + "'customerid':{'#':'K-7'},'address':{'streetNr':{'#':'Marktplatz 3'},'postalcode':{'#':'77933'},'city':{'#':'Lahr'},'country':{'#':'DE'}}}}")
                        .replace('\'', '"'));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer shows only the single cached project.
        waitFor("the cached root", () -> names().equals(Arrays.asList("Altbau Meier")));
        row("Altbau Meier").performClick();
        waitFor("the cached project", this::projectShown);
        // The cached state term "order" is shown translated.
        assertEquals("Auftrag", text(R.id.txtProjectStatus));
        // Item rows from the older layout show only the name and the description.
        assertEquals("Pos. 1\nKüchenfenster\n", rowTexts((ListView) main.findViewById(R.id.listViewItems), 0));
        LinearLayout contacts = main.findViewById(R.id.containerAddressesActionButtons);
        assertTrue(texts(contacts).startsWith("Kunde\nMeier, Hans\n"));

        contacts.getChildAt(0).performClick();
        waitFor("the contact", () -> shown() instanceof ContactDetailsFragment && shown().getView() != null);
        ListView list = main.findViewById(R.id.listViewContactDetails);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(rowTexts(list, i));
        }
        // Fields the cached contact lacks, such as salutation, company and e-mail, produce no
        // rows.
        assertEquals("Vorname\nHans\nNachname\nMeier\nTelefon\n07821 555 12\nKundennummer\nK-7\nAdresse\nMarktplatz 3\n77933 Lahr\nDE\n",
                rows.toString());
    }
}
