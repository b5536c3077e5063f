/*
 * Robolectric tests of the documents card. Each test opens a project through the drawer, opens the
 * file list or the document sets, taps rows and checks the intent the app starts. Most tests then
 * start the target activity with that intent to check what it shows, saves or uploads. openProject
 * sets the main and controller fields the other helpers use, and row finds rows without building
 * their views. A few tests place a FilesFragment or DocumentSetFragment directly with model
 * objects they build themselves. After each test, finishBackgroundTasks waits until the serial
 * AsyncTask queue has drained.
 */
package bririlin.schuecalmobileapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.TextFileActivity;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.DocumentSet;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.UIUtils;

/** The documents jobs, run from the main screen against the stand-in server. */
public class DocumentsTest extends AppTestBase {

    /**
     * Set by openProject or by the tests that build the activity themselves. The recreate test
     * replaces it with the new instance.
     */
    private MainActivity main;

    /**
     * Only openProject sets it; the recreate test needs it to rebuild the activity.
     */
    private ActivityController<MainActivity> controller;

    /** Logs in, opens the main screen and taps the drawer rows of the given names: folders, then the project. */
    private void openProject(String... names) throws Exception {
        storeLogin();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        for (final String name : names) {
            final ListView menu = main.getMenuList();
            // Drawer rows arrive asynchronously; each name may be a folder, and the last name is
            // the project.
            waitFor(name, () -> position(menu, name) >= 0);
            // as a person taps a row once it shows its thumbnail
            final BaseItem shown = (BaseItem) menu.getAdapter().getItem(position(menu, name));
            // The row's view is built before the wait, and the wait is for the cache entry of this
            // item's image at size 150.
            View row = menu.getAdapter().getView(position(menu, name), null, menu);
            waitFor("the thumbnail", () -> HTTPHandler.getInstance().getImageFromCache(
                    HTTPHandler.getInstance().getImageUrlForItem(shown, 150)) != null);
            row.performClick();
        }
        // The project screen is ready once the documents card holds its buttons.
        waitFor("the project", () -> buttons().getChildCount() > 0);
    }

    /** The adapter position of the folder, project or item of that name. */
    private static int position(ListView list, String name) {
        // Returns the first BaseItem row with that name, or -1. Rows of other types are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof BaseItem && name.equals(((BaseItem) row).name)) {
                return i;
            }
        }
        return -1;
    }

    private LinearLayout buttons() {
        return main.findViewById(R.id.containerDocumentsButton);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a button of the documents card and waits for the list and the rows' subtitles. */
    private ListView openFiles(int button, Class<? extends Fragment> type) throws Exception {
        // The button is a child position in the documents card: the tests use 0 for the files and
        // 1 for the document sets.
        buttons().getChildAt(button).performClick();
        waitFor("the list", () -> type.isInstance(shown()));
        final ListView list = main.findViewById(R.id.listViewConditions);
        // Builds the list's rows, which starts their subtitle loading; the wait then holds until
        // no row shows the loading text.
        shadowOf(list).populateItems();
        waitFor("the subtitles", () -> !texts(list).contains(main.getString(R.string.loading_list_item)));
        return list;
    }

    /** The position of the file row of that name (building rows to find it would start their loading). */
    private static int row(ListView list, String name) {
        // Reads the adapter's private items list by reflection. Returns -1 if no file has that
        // name.
        List<BaseItem> files = ReflectionHelpers.getField(list.getAdapter(), "items");
        for (int i = 0; i < files.size(); i++) {
            if (name.equals(files.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    /** Lets the rows' loading tasks finish: a task left waiting on a dropped answer holds up later tests. */
    @After
    public void finishBackgroundTasks() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one after another, so the marker only runs after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        // Polls every 20 ms for at most 40 s. Idling the main looper each time lets tasks waiting
        // on main-thread work go on.
        for (long end = System.currentTimeMillis() + 40000; !done.get() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the file row of that name and returns the intent the app then starts. */
    private Intent tap(ListView list, String name) throws Exception {
        list.performItemClick(null, row(list, name), 0);
        // The wait uses peek so the intent is still there for the get that follows.
        waitFor(name + " to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume with the given intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The menu of the activity's action bar, once the bar has built it. */
    private static Menu optionsMenu(Activity activity) {
        // Advances the main looper by 500 ms and runs the posts that fall due, so the action bar
        // has built its menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static void select(Activity activity, Menu menu, int id) {
        // Fails on a hidden item instead of selecting it anyway.
        assertTrue(menu.findItem(id).isVisible());
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** Types the name into the open name dialog and presses OK. */
    private static void enterName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name goes into the first EditText found depth-first in the latest dialog.
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK button posted, so the save or upload has started when the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Children are searched only when the view is a ViewGroup. Returns null if there is no
        // EditText.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The + of the file list, then the dialog button that picks the way to add a file. */
    private void add(int button) {
        ((FilesFragment) shown()).onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The tests pass BUTTON_POSITIVE for a new text note and BUTTON_NEUTRAL for the document
        // picker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void projectDocumentsShowTheirDataAndOpenByType() throws Exception {
        openProject("Neubau Krüger");
        final ListView list = openFiles(0, FilesFragment.class);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Aufmaß-Notiz.txt\nLetzte Änderung: Apr 1"));
        // The txt row's second subtitle line shows its type and a size of 244 bytes.
        assertTrue(shown, shown.contains("Typ: txt\n244 B"));
        assertTrue(shown, shown.contains("Baubeschreibung.pdf\nLetzte Änderung: Mar 1, 2024"));
        assertTrue(shown, shown.contains("Typ: pdf"));
        // The icons load after the texts, so the test waits for both rows' drawables.
        waitFor("the icons", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.imgFileIcon)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.imgFileIcon)).getDrawable() != null);

        Intent intent = tap(list, "Aufmaß-Notiz.txt");
        // A text file opens with an intent carrying the UTF-8 encoding, which TextFileActivity is
        // then started with.
        assertEquals("UTF-8", intent.getStringExtra("encoding"));
        TextFileActivity text = start(TextFileActivity.class, intent);
        assertEquals("Aufmaß-Notiz.txt", text.getSupportActionBar().getTitle());
        assertTrue(texts(text.findViewById(R.id.pdfContainer)).startsWith("Aufmaß vom 18.04.: Öffnungsmaße geprüft.\nWohnzimmer"));

        Intent pdf = tap(list, "Baubeschreibung.pdf");
        // A PDF's intent carries its file name as PDFPath, and PDFActivity renders at least one
        // page from it.
        assertEquals("Baubeschreibung.pdf", pdf.getStringExtra("PDFPath"));
        final PDFActivity viewer = start(PDFActivity.class, pdf);
        waitFor("the PDF's page", () -> ((LinearLayout) viewer.findViewById(R.id.pdfPages)).getChildCount() > 0);
    }

    @Test
    public void anotherTypeGoesToAnotherAppOrShowsThatNoneIsThere() throws Exception {
        openProject("Praxis Dr. Öztürk");
        ListView list = openFiles(0, FilesFragment.class);
        Intent view = tap(list, "Grundriss Praxis.dwg");
        // A type the app does not show itself goes to ACTION_VIEW with its MIME type and a file
        // provider URI that carries a read grant.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/vnd.dwg", view.getType());
        assertEquals("bririlin.schuecalmobileapp.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File copy = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Grundriss Praxis.dwg");
        // The URI path /downloads/... points to the copy the app saved in the external downloads
        // folder, whose bytes the next line checks.
        assertEquals("/downloads/Grundriss Praxis.dwg", view.getData().getPath());
        assertEquals("AC1032 Grundriss EG", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // With activity checking on, the view intent resolves to no activity, so the app has to
        // report that no app can open the file.
        shadowOf(main.getApplication()).checkActivities(true);
        list.performItemClick(null, row(list, "Grundriss Praxis.dwg"), 0);
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.error_no_file_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemDocumentsOpenFromTheItemScreen() throws Exception {
        openProject("Neubau Krüger");
        final ListView items = main.findViewById(R.id.listViewItems);
        waitFor("the items", () -> position(items, "Pos. 1 Wohnzimmer") >= 0);
        items.performItemClick(null, position(items, "Pos. 1 Wohnzimmer"), 0);
        // The item screen is ready once its documents button reads "Dokumente (1)".
        waitFor("the item", () -> shown() instanceof ItemFragment && texts(buttons()).startsWith("Dokumente (1)"));
        final LinearLayout materials = main.findViewById(R.id.layout_fittings);
        // Waits for the last fitting's image to load before the documents are opened.
        waitFor("the item's pictures", () -> ((ImageView) materials.getChildAt(materials.getChildCount() - 1)
                .findViewById(R.id.imageIcon)).getDrawable() != null);
        ListView list = openFiles(0, FilesFragment.class);
        assertTrue(texts(list), texts(list).startsWith("Montagehinweis.txt\nLetzte Änderung: Apr 19, 2024"));

        Intent intent = tap(list, "Montagehinweis.txt");
        // Files opened from an item carry isItemFile=true.
        assertTrue(intent.getBooleanExtra("isItemFile", false));
        TextFileActivity text = start(TextFileActivity.class, intent);
        assertTrue(texts(text.findViewById(R.id.pdfContainer)).startsWith("Stulpflügel zuerst einhängen.\nGriffhöhe über Fußboden"));
    }

    @Test
    public void documentSetsListTheirDocumentsAndOpenThemAsPdf() throws Exception {
        openProject("Neubau Krüger");
        final ListView sets = openFiles(1, FilesFragment.class);
        assertTrue(texts(sets), texts(sets).startsWith("Auftrag 2024-017\n"));
        sets.performItemClick(null, 0, 0);
        waitFor("the set", () -> shown() instanceof DocumentSetFragment);
        final ListView list = main.findViewById(R.id.listViewConditions);
        shadowOf(list).populateItems();
        waitFor("the icons", () -> ((ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.imgFileIcon)).getDrawable() != null);
        String[] docs = {"Angebot 2024-017.pdf", "Auftragsbestätigung 2024-017.pdf", "Lieferschein 2024-017-1.pdf",
                "Rechnung 2024-017.pdf", "Gutschrift 2024-017.pdf"};
        String shown = texts(list);
        // Order check: at holds the position of the previous name, and each name must be found
        // after it. For example, docs[0] must be found after -1, then docs[1] after docs[0]'s
        // position.
        for (int i = 0, at = -1; i < docs.length; at = shown.indexOf(docs[i++] + "\n")) {
            assertTrue(shown, shown.indexOf(docs[i] + "\n") > at);
        }
        // Exactly five rows, one for each of the expected documents.
        assertEquals(docs.length, list.getAdapter().getCount());
        for (String doc : docs) {
            Intent pdf = tap(list, doc);
            assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
            // The saved file's path is PDFPath relative to the files folder, and its first four
            // bytes must read "%PDF".
            byte[] saved = Files.readAllBytes(new File(context.getFilesDir(), pdf.getStringExtra("PDFPath")).toPath());
            assertEquals(doc, "%PDF", new String(saved, 0, 4, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void documentSetIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        openProject("Neubau Krüger");
        openFiles(1, FilesFragment.class).performItemClick(null, 0, 0);
        waitFor("the set", () -> shown() instanceof DocumentSetFragment);
        // recreate destroys the activity and builds a new one, so main is fetched again on the
        // next line.
        controller.recreate(); // as a rotation does
        main = controller.get();
        waitFor("the set again", () -> shown() instanceof DocumentSetFragment && shown().getView() != null);
        // The rebuilt screen shows the document set again, with all five of its documents.
        assertEquals(5, ((ListView) main.findViewById(R.id.listViewConditions)).getAdapter().getCount());
    }

    @Test
    public void documentOfAnotherTypeInASetGoesToAnotherAppThroughTheFileProvider() throws Exception {
        storeLogin();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Closes the progress dialog the activity opened, so the later dialog lookups do not pick
        // it up.
        UIUtils.dismissProgressDialog();
        DocumentSet set = new DocumentSet();
        set.name = "Auftrag 2024-017";
        bririlin.schuecalmobileapp.model.File doc = new bririlin.schuecalmobileapp.model.File();
        // The id ends in .pdf while the href and the name end in .docx; the tap must go to another
        // app, not to the PDF viewer.
        doc.id = "Projekte:Neubau Krüger:Auftrag 2024-017:Angebot 2024-017.pdf";
        doc.href = "/mobileapi/documentsetfiles/Projekte:Neubau Krüger:Auftrag 2024-017:Angebot 2024-017.docx";
        doc.name = "Angebot 2024-017.docx";
        set.docs.add(doc);
        // commitNow places the fragment at once, so its list can be read on the next lines.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, DocumentSetFragment.newInstance(set)).commitNow();
        ListView list = main.findViewById(R.id.listViewConditions);
        shadowOf(list).populateItems();

        Intent view = tap(list, "Angebot 2024-017.docx");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("bririlin.schuecalmobileapp.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void editTextFileSavesWithCheckoutAndCancelRestores() throws Exception {
        openProject("Freiburg 2024", "Mehrfamilienhaus Lindenweg");
        ListView list = openFiles(0, FilesFragment.class);
        final TextFileActivity text = start(TextFileActivity.class, tap(list, "Termine Treppenhaus.txt"));
        final TextView shown = text.findViewById(R.id.txtFileContent);
        final EditText editor = text.findViewById(R.id.txtFileContentEditor);
        Menu menu = optionsMenu(text);
        // Save stays hidden until the text is tapped and the editor opens.
        assertFalse(menu.findItem(R.id.action_save_file).isVisible());
        text.findViewById(R.id.pdfContainer).performClick();
        assertEquals(View.VISIBLE, editor.getVisibility());
        // nanoTime makes every run's text different, so reopening the file proves this run's save.
        String edited = editor.getText() + "Geprüft " + System.nanoTime() + "\n";
        editor.setText(edited);
        select(text, menu, R.id.action_save_file);
        waitFor("the saved text", () -> editor.getVisibility() == View.GONE);
        assertEquals(edited, shown.getText().toString());
        // No dialog is open after the save.
        assertEquals(null, dialogTexts());
        assertFalse(menu.findItem(R.id.action_save_file).isVisible());

        final TextFileActivity again = start(TextFileActivity.class, tap(list, "Termine Treppenhaus.txt"));
        // The reopened file shows the saved text, so the save reached the copy it is loaded from.
        assertEquals(edited, ((TextView) again.findViewById(R.id.txtFileContent)).getText().toString());
        Menu menu2 = optionsMenu(again);
        again.findViewById(R.id.pdfContainer).performClick();
        EditText editor2 = again.findViewById(R.id.txtFileContentEditor);
        editor2.setText("verworfen");
        select(again, menu2, R.id.action_cancel_file);
        assertEquals(View.GONE, editor2.getVisibility());
        // Cancel hides the editor and puts the saved text back into it, dropping "verworfen".
        assertEquals(edited, editor2.getText().toString());
        assertEquals(edited, ((TextView) again.findViewById(R.id.txtFileContent)).getText().toString());
    }

    @Test
    public void textFileThatCannotBeReadIsNotOpenedForEditing() throws Exception {
        openProject("Neubau Krüger");
        ListView list = openFiles(0, FilesFragment.class);
        Intent intent = tap(list, "Aufmaß-Notiz.txt");
        // The local copy is deleted before the activity starts, so loading has to fail.
        assertTrue(new File(context.getFilesDir(), intent.getStringExtra("filePath")).delete());
        TextFileActivity text = start(TextFileActivity.class, intent);
        assertTrue(dialogTexts(), dialogTexts().contains("Fehler beim Laden der Datei."));
        ShadowDialog.getLatestDialog().dismiss();
        Menu menu = optionsMenu(text);
        // Two taps, so that neither the first nor a repeated tap opens the editor.
        for (int tap = 0; tap < 2; tap++) {
            text.findViewById(R.id.pdfContainer).performClick();
            assertEquals(View.GONE, text.findViewById(R.id.txtFileContentEditor).getVisibility());
            assertFalse(menu.findItem(R.id.action_save_file).isVisible());
        }
    }

    @Test
    public void addedNoteIsUploadedListedAndStaysAfterReload() throws Exception {
        openProject("Praxis Dr. Öztürk");
        ListView list = openFiles(0, FilesFragment.class);
        add(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts TextFileActivity for a new note, using this intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        final TextFileActivity note = start(TextFileActivity.class, started);
        ((EditText) note.findViewById(R.id.txtFileContentEditor)).setText("Türschließer prüfen, Öffnungswinkel 105°");
        select(note, optionsMenu(note), R.id.action_save_file);
        String name = "Notiz " + System.nanoTime();
        enterName(name);
        // The note activity finishes once its upload has completed.
        waitFor("the upload", note::isFinishing);
        // Hands the note's result back to the main screen, after which the new row has to be in
        // the list.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        assertTrue(row(list, name + ".txt") >= 0);

        // A fresh activity loads the list again, so the row must come from the uploaded file.
        openProject("Praxis Dr. Öztürk");
        list = openFiles(0, FilesFragment.class);
        TextFileActivity reopened = start(TextFileActivity.class, tap(list, name + ".txt"));
        // The reopened note ends with a newline the typed text did not have.
        assertEquals("Türschließer prüfen, Öffnungswinkel 105°\n", ((TextView) reopened.findViewById(R.id.txtFileContent)).getText().toString());
    }

    @Test
    public void pickedFileIsUploadedAndListedAndAFailedUploadShowsTheServersMessage() throws Exception {
        File picked = new File(context.getFilesDir(), "Skizze.jpg");
        // Six bytes, which the new row's subtitle shows as "6 B".
        Files.write(picked.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        String name = "Aufmaß " + System.nanoTime();
        openProject("Praxis Dr. Öztürk");
        final ListView list = openFiles(0, FilesFragment.class);
        // Two uploads under the same name: the first succeeds, and the second is refused by the
        // server with HTTP 403.
        for (int attempt = 0; attempt < 2; attempt++) {
            add(DialogInterface.BUTTON_NEUTRAL);
            Intent pick = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            final ListAdapter before = list.getAdapter();
            enterName(name);
            // Either upload counts as finished once the list has a new adapter.
            waitFor("the upload", () -> list.getAdapter() != before);
            if (attempt == 0) {
                assertEquals(null, dialogTexts());
                final View row = list.getAdapter().getView(row(list, name + ".jpg"), null, list);
                waitFor("the subtitle", () -> texts(row).contains("Typ: jpg\n6 B"));
                // the new row opens at once, under the name after its id's last colon
                assertEquals(Intent.ACTION_VIEW, tap(list, name + ".jpg").getAction());
            }
        }
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.error_file_upload)
                + " (HTTP 403: {\"error\":\"not checked out with this token\"})"));
        // count − position = 1: the row is the last one, and the refused second upload added no
        // second row.
        assertEquals("listed once, as the last row", 1, list.getAdapter().getCount() - row(list, name + ".jpg"));
    }

    @Test
    public void drawingsGetTheirTypeWhereTheSystemKnowsNone() throws Exception {
        ShadowMimeTypeMap types = shadowOf(MimeTypeMap.getSingleton());
        // Clears the system's MIME mappings, so the dwg and dxf types must come from the app
        // itself.
        types.clearMappings();
        try {
            openProject("Praxis Dr. Öztürk");
            ListView list = openFiles(0, FilesFragment.class);
            assertEquals("image/vnd.dwg", tap(list, "Grundriss Praxis.dwg").getType());
            assertEquals("image/vnd.dxf", tap(list, "Türanschlag.dxf").getType());
        } finally {
            // Resets the shadow's private flag in finally, so later tests see the system mappings
            // again.
            ReflectionHelpers.setField(types, "hasClearedMappings", false);
        }
    }

    @Test
    public void localNameIsTheHrefAfterItsLastColonAndMayNotLeaveTheFilesFolder() throws Exception {
        storeLogin();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UIUtils.dismissProgressDialog();
        ProjectContent project = new ProjectContent();
        // Both files share one id but have different hrefs; the local name is the href's part
        // after its last colon.
        for (String local : new String[]{"../Ausbruch.txt", "Kopie.txt"}) {
            bririlin.schuecalmobileapp.model.File file = new bririlin.schuecalmobileapp.model.File();
            file.id = "Projekte:Neubau Krüger:Aufmaß-Notiz.txt";
            file.href = "/mobileapi/files/Projekte:Neubau Krüger:" + local;
            file.name = local;
            project.files.add(file);
        }
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FilesFragment.newInstance(project, false)).commitNow();
        final ListView list = main.findViewById(R.id.listViewConditions);
        shadowOf(list).populateItems();

        list.performItemClick(null, 0, 0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until the progress dialog has closed, whether the download was refused or failed.
        waitFor("the download", () -> !progress.isShowing());
        // Nothing was written outside the files folder, and no activity was started for the "../"
        // name.
        assertFalse(new File(context.getFilesDir().getParentFile(), "Ausbruch.txt").exists());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        Intent text = tap(list, "Kopie.txt");
        // The local path is the href's last segment, while the content comes from the shared id,
        // the Aufmaß-Notiz text.
        assertEquals("Kopie.txt", text.getStringExtra("filePath"));
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "Kopie.txt").toPath()),
                StandardCharsets.UTF_8).startsWith("Aufmaß vom 18.04."));
    }
}
