/*
 * Shows a text file from app storage read-only, lets the user tap into an editor, and uploads the
 * edited text to the server as a multipart request. For an existing file the text is read from the
 * path and encoding given in intent extras; saving first checks the item out to obtain an access
 * token and then uploads with that token. For a new file the editor opens empty and only Save is
 * offered; saving asks for a name, builds the file record and uploads it without a checkout. The
 * options menu, the container's click listener and the visibility of viewer and editor are
 * switched together by the hide and showEditMode helpers, and token, currentFile and errorMessage
 * carry state between the network callbacks and the background save.
 */
package bririlin.schuecalmobileapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.model.File;
import bririlin.schuecalmobileapp.service.CheckoutItemRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.MultipartUtility;
import bririlin.schuecalmobileapp.service.RevertItemRequest;
import bririlin.schuecalmobileapp.service.SaveTextFileRequest;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

public class TextFileActivity extends AppCompatActivity
{
    /**
     * Kept so anonymous listeners and dialog callbacks can pass this activity as a Context.
     */
    private Context context;
    private TextView textView;
    private EditText editor;
    /**
     * Null until onCreateOptionsMenu runs; hideSaveButton and hideCancelButton check for null, so
     * calls made before then change no menu item.
     */
    private Menu menu;

    /**
     * Read from the "currentFile" extra for an existing file, or built in the name dialog callback
     * for a new one; every request URL is formed from its id.
     */
    private File currentFile;
    /**
     * Null until a checkout response supplies it; a new file is uploaded without a checkout, so
     * the token passed to MultipartUtility stays null then.
     */
    private String token;
    /**
     * Filled from intent extras that default to false when absent.
     */
    private Boolean isOfflineMode, isItemFile, isNewTextFile;
    /** Set when the file could not be read: like offline mode, it keeps taps from opening the editor. */
    private boolean readFailed;
    private FloatingActionButton fabBtn;
    /**
     * Holds the message of the last exception caught in saveFile; saveFileRequest appends it to
     * its error dialog.
     */
    private String errorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;

        // cancel all pending requests
        HTTPHandler.getInstance(this).cancelAllPendingRequests();

        setContentView(R.layout.text_file_viewer);

        // activate backbutton in appbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // enable backbutton
        getSupportActionBar().setHomeButtonEnabled(true);

        // The title comes from the "displayName" extra; if the extra is absent the title is null.
        getSupportActionBar().setTitle(this.getIntent().getStringExtra("displayName"));

        isOfflineMode   = this.getIntent().getBooleanExtra("isOfflineMode", false);
        isItemFile      = this.getIntent().getBooleanExtra("isItemFile", false);

        // if we are creating a new text file
        isNewTextFile   = this.getIntent().getBooleanExtra("isNewTextFile", false);

        // remove fab button
        findViewById(R.id.fab).setVisibility(View.GONE);

        // A new file hides the viewer and shows an empty editor at once; SHOW_IMPLICIT only
        // requests the keyboard, and the system may not show it.
        if (isNewTextFile)
        {
            textView = (TextView)findViewById(R.id.txtFileContent);
            textView.setVisibility(View.GONE);

            editor   = (EditText)findViewById(R.id.txtFileContentEditor);
            editor.setText("");

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            String filePath = this.getIntent().getStringExtra("filePath");
            currentFile = (File)this.getIntent().getExtras().get("currentFile");

            SysUtils.logDebug("opening file: " + filePath);

            textView = (TextView)findViewById(R.id.txtFileContent);
            editor   = (EditText)findViewById(R.id.txtFileContentEditor);
            editor.setVisibility(View.GONE);

            BufferedReader reader;
            // filePath is resolved relative to the app's internal files directory.
            java.io.File file = new java.io.File(getFilesDir(), filePath);

            StringBuilder text = new StringBuilder();

            try
            {
                String encoding = this.getIntent().getStringExtra("encoding");
                // The named encoding is used only when SysUtils resolves it to a non-null value;
                // otherwise InputStreamReader falls back to the platform default charset.
                if (encoding != null && SysUtils.encodingWithName(encoding) != null)
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), SysUtils.encodingWithName(encoding)));
                else
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

                String line;
                try
                {
                    // readLine strips line terminators and each line gets '\n' back, so "a\r\nb"
                    // becomes "a\nb\n": line ends are normalised and non-empty text always ends
                    // with a newline. An empty file gives "".
                    while ((line = reader.readLine()) != null)
                    {
                        text.append(line);
                        text.append('\n');
                    }
                }
                finally
                {
                    // Closing in finally releases the stream even when readLine throws; that
                    // exception, like a missing file on open, reaches the catch below.
                    reader.close();
                }

                textView.setText(text.toString());
                // The editor is pre-filled with the same text, so opening it shows the file
                // content and Cancel can reset it from the viewer.
                editor.setText(text.toString());
                hideEditButton(false);
            }
            catch (IOException e)
            {
                textView.setText("");
                editor.setText("");
                // Set before hideEditButton so that later calls with false, for example from
                // onCreateOptionsMenu or showEditMode(false), cannot re-enable tap-to-edit.
                readFailed = true;
                hideEditButton(true);

                SysUtils.showErrorDialog("Fehler beim Laden der Datei. " + e.getMessage(), this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.text_file_viewer, menu);
        this.menu = menu;

        // hideEditButton only swaps the container's click listener, so this decides whether a tap
        // can open the editor.
        if (isOfflineMode)
        {
            hideEditButton(true);
        }
        else
        {
            hideEditButton(false);
        }

        hideSaveButton(true);
        hideCancelButton(true);

        // only show the save button and hide the rest if we are creating a new text file
        if (isNewTextFile)
        {
            hideEditButton(true);
            hideCancelButton(true);
            hideSaveButton(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The viewer holds the last loaded or saved text, so copying it back discards the unsaved
        // edits.
        if (id == R.id.action_cancel_file)
        {
            editor.setText(textView.getText().toString());

            showEditMode(false);

            return true;
        }

        if (id == R.id.action_save_file)
        {
            // create a new text file
            if (isNewTextFile)
            {
                Action1<String> onTextInput = new Action1<String>()
                {
                    @Override
                    public void call(String enteredText)
                    {
                        // check if the user clicked "cancel" in the dialog
                        if (enteredText != null)
                        {
                            currentFile = new File();
                            currentFile.encoding  = "UTF-8";
                            currentFile.name      = enteredText+".txt";

                            String path               = getIntent().getStringExtra("path");
                            currentFile.id        = path+":"+currentFile.name;
                            currentFile.href        = "/mobileapi/files/" + currentFile.id;

                            saveFileRequest();
                        }
                    }
                };

                UIUtils.showAlertDialogWithTextInput(context, getString(R.string.file_name), null, onTextInput);
            }
            else
            {
                // An existing file is checked out first; checkOutItem starts the upload only after
                // the checkout response supplies a token.
                checkOutItem();
            }

            return true;
        }

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs saveFile on a background thread behind a progress dialog. result is written in
     * doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread after the
     * background step has completed. Success returns to view mode; failure shows an error dialog
     * without the saved message.
     */
    private void prepareSaveFile()
    {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
        {
            private boolean result = false;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                UIUtils.showProgressDialog(
                        TextFileActivity.this,
                        TextFileActivity.this.getString(R.string.loading_dialog_title_generic),
                        TextFileActivity.this.getString(R.string.loading_dialog_uploading_file),
                        true,
                        0);
            }

            @Override
            protected void onPostExecute(Object v)
            {
                super.onPostExecute(v);

                UIUtils.dismissProgressDialog();

                if (!result)
                {
                    SysUtils.showErrorDialog(TextFileActivity.this.getString(R.string.error_saving_text_file), TextFileActivity.this);
                }
                else
                {
                    showEditMode(false);
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                result = saveFile();
                return null;
            }
        };

        task.execute();
    }

    /**
     * Sends a revert request for currentFile with the current token. A non-null response returns
     * to view mode with only tap-to-edit active; a null response or a Volley error keeps Save and
     * Cancel visible and leaves tap-to-leave on the container, with an error dialog only in the
     * null case.
     */
    private void revertItem()
    {
        hideEditButton(true);

        UIUtils.showProgressDialog(
                TextFileActivity.this,
                getString(R.string.please_wait),
                getString(R.string.loading_dialog_message_reverting),
                true,
                0);

        // The id is URL-encoded and appended to the revert endpoint, so ids containing characters
        // such as ':' or '/' stay a single path segment.
        String encodedId = HTTPHandler.getInstance().urlEncode(currentFile.id);

        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/files/revert/");
        url += encodedId;

        RevertItemRequest request = new RevertItemRequest(token, this, url,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        UIUtils.dismissProgressDialog();

                        SysUtils.logDebug(response);

                        if (response != null)
                        {
                            hideSaveButton(true);
                            hideCancelButton(true);
                            hideEditButton(false);

                            showEditMode(false);
                        }
                        else
                        {
                            hideSaveButton(false);
                            hideCancelButton(false);
                            hideEditButton(true);

                            SysUtils.showErrorDialog(TextFileActivity.this.getString(R.string.error_reverting_item), context);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        UIUtils.dismissProgressDialog();
                        error.printStackTrace();

                        hideEditButton(true);
                        hideSaveButton(false);
                        hideCancelButton(false);
                    }
                });

        HTTPHandler.getInstance().execute(request);
    }

    private void hideSaveButton(boolean hide)
    {
        // Does nothing until the menu exists or when the layout has no such item.
        if (menu != null && menu.findItem(R.id.action_save_file) != null)
            menu.findItem(R.id.action_save_file).setVisible(!hide);
    }

    // tapping the container either opens the editor or closes it
    private void hideEditButton(boolean hide)
    {
        RelativeLayout pdfContainer = (RelativeLayout)findViewById(R.id.pdfContainer);
        // Only the container's click listener is replaced here; no menu item changes. false means
        // a tap opens the editor, true means a tap leaves it. In offline mode or after a failed
        // read, a tap always only leaves it.
        if (!hide && !isOfflineMode && !readFailed)
            pdfContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    showEditMode(true);
                }
            });
        else
            pdfContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    showEditMode(false);
                }
            });
    }

    private void hideCancelButton(boolean hide)
    {
        // Same guard as hideSaveButton: ignored before the menu is created.
        if (menu != null && menu.findItem(R.id.action_cancel_file) != null)
            menu.findItem(R.id.action_cancel_file).setVisible(!hide);
    }

    /**
     * Checks out an item.
     */
    private void checkOutItem()
    {
        // While the request runs, a tap on the container closes the editor instead of opening it.
        hideEditButton(true);

        UIUtils.showProgressDialog(
                TextFileActivity.this,
                getString(R.string.loading_dialog_title_generic),
                getString(R.string.loading_dialog_uploading_file),
                true,
                0);

        String encodedId = HTTPHandler.getInstance().urlEncode(currentFile.id);

        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/files/checkout/");
        url += encodedId;

        CheckoutItemRequest request = new CheckoutItemRequest(this, url,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // extract the token from the answer
                        try
                        {
                            // apiVersion "2" returns the token as a top-level "access" string; any
                            // other version nests it as token.access."#". A JSONException
                            // dismisses the dialog and returns to view mode without uploading.
                            if (TextFileActivity.this.getIntent().getStringExtra("apiVersion").equals("2"))
                                token = response.getString("access");
                            else
                                token = response.getJSONObject("token").getJSONObject("access").getString("#");

                            saveFileRequest();
                        }
                        catch (JSONException e)
                        {
                            UIUtils.dismissProgressDialog();
                            e.printStackTrace();

                            showEditMode(false);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On a checkout error only the menu and the listener are reset;
                        // showEditMode is not called, so the editor's visibility stays as it was.
                        UIUtils.dismissProgressDialog();
                        error.printStackTrace();

                        hideSaveButton(true);
                        hideCancelButton(true);
                        hideEditButton(false);
                    }
                });

        HTTPHandler.getInstance().execute(request);
    }

    /**
     * true shows the editor with Save and Cancel and tap-to-leave; false hides the keyboard from
     * whichever view has focus, shows the viewer and restores tap-to-edit. Neither branch copies
     * text between viewer and editor; the callers do that.
     */
    private void showEditMode(boolean showEditor)
    {
        if (showEditor)
        {
            hideEditButton(true);
            hideSaveButton(false);
            hideCancelButton(false);

            editor.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);

            // set the cursor at the end of the input text
            editor.requestFocus();
            // Moving the selection to the text length puts the cursor after the last character.
            editor.setSelection(editor.getText().length());

            // show the keyboard immediately
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            View view = this.getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            hideSaveButton(true);
            hideCancelButton(true);
            hideEditButton(false);

            editor.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uploads through saveFile on a background thread behind a progress dialog. On success the
     * viewer takes the edited text and view mode returns, and a new file is also handed back to
     * the caller and the activity finishes. On failure the editor is reopened and an error dialog
     * shows the stored exception message.
     */
    private void saveFileRequest()
    {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
        {
            private boolean result = false;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                UIUtils.showProgressDialog(
                        TextFileActivity.this,
                        TextFileActivity.this.getString(R.string.loading_dialog_title_generic),
                        TextFileActivity.this.getString(R.string.loading_dialog_uploading_file),
                        true,
                        0);
            }

            @Override
            protected void onPostExecute(Object v)
            {
                super.onPostExecute(v);

                UIUtils.dismissProgressDialog();

                if (!result)
                {
                    SysUtils.showErrorDialog(TextFileActivity.this.getString(R.string.error_saving_text_file) + "\n\n" + errorMessage, TextFileActivity.this);
                }
                else
                {
                    // Copying the saved text into the viewer makes a later Cancel restore this
                    // version rather than the one first loaded.
                    textView.setText(editor.getText().toString());

                    showEditMode(false);

                    // if the user created a new file directly on the server, we return the cretated
                    // file to the activity that was opening this one.
                    if (isNewTextFile)
                    {
                        // The caller receives id, href and name of the created file; when this
                        // activity is embedded, the result is set on the parent activity instead.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("fileId", currentFile.id);
                        returnIntent.putExtra("fileHref", currentFile.href);
                        returnIntent.putExtra("fileName", currentFile.name);

                        if (getParent() == null)
                            setResult(RESULT_OK, returnIntent);
                        else
                            getParent().setResult(RESULT_OK, returnIntent);

                        finish();
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                result = saveFile();

                // Views may only be touched on the UI thread, so reopening the editor after a
                // failed save is posted there rather than done from doInBackground.
                if (!result)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showEditMode(true);
                        }
                    });
                }

                return null;
            }
        };

        task.execute();
    }

    /**
     * Blocks on network I/O in MultipartUtility, so it must not run on the UI thread. Any
     * exception, including one from a missing "apiVersion" extra, makes it return false and leaves
     * the exception's message in errorMessage.
     */
    private boolean saveFile()
    {
        MultipartUtility multipart;

        try
        {
            String encodedId  = HTTPHandler.getInstance().urlEncode(currentFile.id);
            String requestURL = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/files/");
            requestURL += encodedId;

            String encodedFileName = HTTPHandler.getInstance().urlEncode(currentFile.name);

            String metaData = "";
            String version  = getIntent().getStringExtra("apiVersion");
            // Version "2" sends JSON metadata with name, href and id escaped by JSONObject.quote;
            // for "notes.txt" it begins {"name":"notes.txt",... and ends with
            // "contenttype":"text\/plain"}, which JSON reads as text/plain. Other versions send
            // XML built by plain concatenation, without escaping.
            if (version.equals("2"))
                metaData = "{\"name\"" + ":" + JSONObject.quote(currentFile.name) + ",\"href\":"+JSONObject.quote(currentFile.href)+",\"id\":"+JSONObject.quote(currentFile.id)+",\"contenttype\":\"text\\/plain\"}";
            else
                metaData = "<file id=\"" + currentFile.id + "\" href=\"" + currentFile.href + "\"><name>" + currentFile.name + "</name></file>";

            SysUtils.logDebug("FileName: " + encodedFileName);
            SysUtils.logDebug("MetaData: " + metaData);
            // The request is built with UTF-8, the content type text/plain and the checkout token.
            multipart = new MultipartUtility(TextFileActivity.this, requestURL,  "UTF-8", "text/plain", token);

            if (version.equals("2"))
                multipart.addMetaDataFormField(metaData);
            else
                multipart.addMetaDataFormFieldApiVer1(metaData);

            // The edited text is sent twice under the name "content": once as a plain form field
            // and once as a file part carrying the encoded file name.
            multipart.addFormField("content", editor.getText().toString());
            multipart.addTextFilePart(TextFileActivity.this, "content", encodedFileName, editor.getText().toString());

            // finish() completes the request and returns the response as lines, which are only
            // logged here; the method reports success once it returns without an exception.
            for (String line : multipart.finish()) SysUtils.logDebug(line);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Saves a File via the REST API
     */
    private void saveFileEx()
    {
        SysUtils.logDebug("sending file to server");

        hideEditButton(true);
        hideSaveButton(true);

        UIUtils.showProgressDialog(
                TextFileActivity.this,
                getString(R.string.please_wait),
                getString(R.string.loading_dialog_saving_item),
                true,
                0);

        String encodedId = HTTPHandler.getInstance().urlEncode(currentFile.id);
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/files/");
        url += encodedId;

        // The viewer takes the edited text before the request is sent, so it shows the edits even
        // if the save then fails.
        textView.setText(editor.getText().toString());

        SaveTextFileRequest request = new SaveTextFileRequest(
                token,
                editor.getText().toString(),
                this,
                url,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        UIUtils.dismissProgressDialog();

                        if (response != null)
                        {
                            SysUtils.logDebug("sent file data and received response");
                            SysUtils.logDebug(response);
                        }
                        else
                            SysUtils.logDebug("sent file data but response was null");

                        hideSaveButton(true);
                        hideCancelButton(true);
                        hideEditButton(false);

                        showEditMode(false);

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        UIUtils.dismissProgressDialog();

                        SysUtils.logDebug("received volley error while sending file meta data to server");

                        error.printStackTrace();

                        hideSaveButton(false);
                        hideCancelButton(false);
                        hideEditButton(true);

                        showEditMode(true);
                    }
                });

        HTTPHandler.getInstance().execute(request);
    }
}
