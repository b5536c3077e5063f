/*
 * Shows the files or document sets of an item or of project content in a list, opens the tapped
 * entry, and adds new files by picker, camera or note. A tapped document set is fetched and shown
 * in a DocumentSetFragment. A tapped file first has its metadata fetched for the encoding, then
 * its bytes, which are saved under the app's files directory and handed to openFile, which picks a
 * text viewer, a PDF viewer or an external app. Adding runs from the options menu through a choice
 * dialog and onActivityResult to a file-name prompt and uploadFileAsync, which posts a multipart
 * request on a worker thread and appends the new entry to the shown list. uploadFileURI,
 * uploadFile and uploadFileErrorMessage carry state across these steps.
 */
package bririlin.schuecalmobileapp.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.TextFileActivity;
import bririlin.schuecalmobileapp.adapter.FilesAdapter;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.DocumentSet;
import bririlin.schuecalmobileapp.model.File;
import bririlin.schuecalmobileapp.model.Item;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.service.AddFileRequest;
import bririlin.schuecalmobileapp.service.GetDocumentSetDetailsRequest;
import bririlin.schuecalmobileapp.service.GetFileContentRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.HttpRequest;
import bririlin.schuecalmobileapp.service.JSONUtils;
import bririlin.schuecalmobileapp.service.MultipartUtility;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

public class FilesFragment extends Fragment {

    /**
     * Root view inflated in onCreateView, which the click listener's own view parameter shadows.
     */
    private View view;

    /**
     * List bound to baseData through a FilesAdapter that refreshAdapter rebuilds.
     */
    private ListView listViewConditions;

    /**
     * Entries shown in the list. It is the same list object that the factory took from the item or
     * project content, so entries appended to that list appear once refreshAdapter runs.
     */
    private ArrayList<File> baseData;

    private Menu menu;

    /**
     * Set only by the item factory. Later code checks item and projectContent in a fixed order to
     * pick the parent of new files.
     */
    private Item item;

    /**
     * Set only by the project-content factory. uploadFileEx reads it without a null check.
     */
    private ProjectContent projectContent;

    /**
     * Chooses the document-set list, the action bar title and the menu in place of the files list.
     */
    private boolean showDocumentSets;

    /**
     * The three request codes differ, so onActivityResult can tell the picker, camera and note
     * results apart.
     */
    private static final int READ_REQUEST_CODE = 42;

    private static final int REQUEST_IMAGE_CODE = 43;

    private static final int REQUEST_ADD_NOTE_CODE = 44;

    /**
     * The "file:"-prefixed absolute path of the last photo file that createImageFile made.
     */
    private String mCurrentPhotoPath;

    /**
     * Entry for the upload in progress. uploadFile() builds it on the worker thread, and
     * onPostExecute appends it on success.
     */
    File uploadFile = null;

    /**
     * Message of the last exception caught by uploadFile(). The upload error dialog shows it in
     * parentheses.
     */
    private String uploadFileErrorMessage = "";

    /**
     * Content URI to upload. takePhoto sets it before the camera starts, because the camera writes
     * to this URI and its result intent is never read. The picker result sets it from its data.
     */
    private Uri uploadFileURI;

    /**
     * Fields are filled only by the newInstance factories, so those are the way to create a usable
     * instance.
     */
    public FilesFragment() {

    }

    /**
     * With showDocumentSets false, baseData is item.metaData.files itself, which is the list that
     * note and upload results append to. With it true, the document sets are shown.
     */
    public static FilesFragment newInstance(Item item, boolean showDocumentSets) {
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.item = item;
        filesFragment.showDocumentSets = showDocumentSets;
        if (!showDocumentSets) {
            filesFragment.baseData = filesFragment.item.metaData.files;
        } else {
            filesFragment.baseData = filesFragment.item.documentsets;
        }
        return filesFragment;
    }

    /**
     * Same selection as the item factory, taken from projectContent.files or
     * projectContent.documentsets.
     */
    public static FilesFragment newInstance(ProjectContent projectContent, boolean showDocumentSets) {
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.projectContent = projectContent;
        filesFragment.showDocumentSets = showDocumentSets;
        if (!showDocumentSets) {
            filesFragment.baseData = filesFragment.projectContent.files;
        } else {
            filesFragment.baseData = filesFragment.projectContent.documentsets;
        }
        return filesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // Lets onCreateOptionsMenu and onOptionsItemSelected take part in the menu, which supplies
        // the up arrow and the add action.
        setHasOptionsMenu(true);

        // Asks the shared HTTP handler to cancel requests still pending before this list sends its
        // own.
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        view = inflater.inflate(R.layout.fragment_project_files, container, false);

        listViewConditions = (ListView) view.findViewById(R.id.listViewConditions);

        // Must run after listViewConditions is found, since the adapter is set on it.
        refreshAdapter();

        listViewConditions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog opened here stays up across the metadata and content requests. Each
                // success and error callback along the way dismisses it.
                UIUtils.showProgressDialog(getContext(), getString(R.string.loading_dialog_title_generic), getString(R.string.loading_dialog_message_get_file_content), true, 0);
                // The id is URL-encoded once and reused for the document-set path. The file branch
                // encodes it again for the content request.
                String strId = HTTPHandler.getInstance().urlEncode(baseData.get(position).id);
                // Document sets load their details and switch screens. Any other type takes the
                // two-step file path.
                if (baseData.get(position).type == BaseItem.TYPE_DOCUMENT_SET) {
                    String uri = "/mobileapi/documentsets/" + strId;
                    String url = HTTPHandler.getInstance().prepareApiEndpointUri(uri);
                    SysUtils.logDebug(url);
                    GetDocumentSetDetailsRequest documentSetDetailsRequest = new GetDocumentSetDetailsRequest(getContext(), url, new Response.Listener<DocumentSet>() {
                        @Override
                        public void onResponse(DocumentSet response) {
                            UIUtils.dismissProgressDialog();
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // Replaces the shared content frame and adds the step to the back
                            // stack, so the home action's popBackStack returns to this list.
                            transaction.replace(R.id.content_frame, DocumentSetFragment.newInstance(response));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            UIUtils.dismissProgressDialog();
                            SysUtils.showNetworkErrorDialog("Server Error.", getContext());
                        }
                    });
                    HTTPHandler.getInstance().execute(documentSetDetailsRequest);
                } else {
                    String uriPath = "/mobileapi/files/" + strId;
                    String uri = HTTPHandler.getInstance().prepareApiEndpointUri(uriPath);
                    SysUtils.logDebug("get file meta data: " + uri);
                    // Only the metadata is read here, to learn the text encoding before the
                    // content is downloaded.
                    HttpRequest getMetaDataRequest = new HttpRequest(false, getContext(), uri,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    SysUtils.logDebug("GetFileMetaDataRequest::success");
                                    if (response != null) {

                                        SysUtils.logDebug(response);
                                        String encoding = JSONUtils.getInstance(getContext()).parseFileEncodingFromMetaData(response);

                                        // The encoding is stored on the list entry itself, so
                                        // openFile can pass it on to the text viewer.
                                        File fileObj = baseData.get(position);
                                        fileObj.encoding = encoding;
                                        // The progress dialog is left open, and getFileContent's
                                        // callbacks close it.
                                        getFileContent(HTTPHandler.getInstance().urlEncode(baseData.get(position).id), fileObj);
                                    } else {
                                        UIUtils.dismissProgressDialog();
                                        SysUtils.showErrorDialog("Fehler beim Laden der Daten.", getContext());
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    SysUtils.logDebug("GetItemMetaDataRequest::error::" + error.getMessage());
                                    error.printStackTrace();
                                    // The message includes the endpoint URI, which helps tell
                                    // which request timed out.
                                    SysUtils.showNetworkErrorDialog("Server Timeout -> " + uri, getContext());
                                    UIUtils.dismissProgressDialog();
                                }
                            }
                    );
                    HTTPHandler.getInstance(getContext()).execute(getMetaDataRequest);
                }
            }
        });

        if (showDocumentSets) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.documentsets);
        } else {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.documents);
        }

        return view;
    }

    /**
     * fileId arrives already URL-encoded. The content type is passed to the request, and the bytes
     * come back whole in one byte array.
     */
    private void getFileContent(String fileId, final File fileObj) {
        String fileType = fileObj.contentType;
        String uri = "/mobileapi/files/content/" + fileId;
        String url = HTTPHandler.getInstance().prepareApiEndpointUri(uri);
        SysUtils.logDebug(url);
        GetFileContentRequest getFileContentRequest = new GetFileContentRequest(getContext(), url, fileType, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                UIUtils.dismissProgressDialog();

                // save locally
                try {
                    String path = fileObj.href;
                    path = URLEncoder.encode(path, "UTF-8");
                    path = URLDecoder.decode(path, "UTF-8");
                    // The local file name is the text after the last colon of the href. For
                    // example, "/mobileapi/files/p1:notes.txt" gives "notes.txt". Without a colon,
                    // the whole decoded href is used.
                    int lastIndex = path.lastIndexOf(":");
                    if (lastIndex >= 0) {
                        path = path.substring(lastIndex + 1);
                    }

                    java.io.File file = new java.io.File(getContext().getFilesDir(), path);
                    // Canonical paths resolve "..", so a name such as "../x" that would land
                    // outside getFilesDir throws here. The catch below then shows an error.
                    if (!isInsideDirectory(getContext().getFilesDir(), file)) {
                        // Jumps to the catch below, so nothing is written and an error dialog is
                        // shown.
                        throw new IOException("Invalid file path: " + path);
                    }
                    SysUtils.logDebug("saving as: " + file);
                    // Creates the file or overwrites one of the same name. The stream is closed
                    // even if writing fails.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        bos.write(response);
                        bos.flush();
                    }
                    SysUtils.logDebug("finished loading and saving txt file");
                    // Passes the relative name, not the full path. openFile and the viewer
                    // activities rebuild the location from it.
                    openFile(path, fileObj);
                } catch (IOException e) {
                    e.printStackTrace();
                    SysUtils.showErrorDialog(getString(R.string.error_data_message), getContext());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                UIUtils.dismissProgressDialog();
                SysUtils.showNetworkErrorDialog("Server Timeout.", getContext());
            }
        });
        HTTPHandler.getInstance().execute(getFileContentRequest);
    }

    /**
     * Appending the separator makes the test match whole path segments only. With base
     * "/d/files/", "/d/files/a.txt" passes, while "/d/files2/a.txt" and the directory "/d/files"
     * itself fail.
     */
    private static boolean isInsideDirectory(java.io.File dir, java.io.File file) throws IOException {
        String base = dir.getCanonicalPath() + java.io.File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Builds a new adapter over the current baseData on each call, rather than notifying an
     * existing one.
     */
    private void refreshAdapter() {
        FilesAdapter adapter = new FilesAdapter(getContext(), baseData);
        listViewConditions.setAdapter(adapter);
    }

    /**
     * Chooses the viewer by the name's suffix, case-insensitively. ".txt" goes to
     * TextFileActivity, ".pdf" to PDFActivity, and anything else to an external app. A null path
     * does nothing.
     */
    private void openFile(String path, final File fileObj) {
        if (path != null) {

            if (path.toLowerCase().endsWith(".txt")) {
                Intent intent = new Intent(getContext(), TextFileActivity.class);
                // The viewer receives "2" or an empty string, never another version value.
                if (SysUtils.getApiVersion(getContext()).equals("2")) {
                    intent.putExtra("apiVersion", "2");
                } else {
                    intent.putExtra("apiVersion", "");
                }
                if (SysUtils.isOfflineMode(getContext())) {
                    intent.putExtra("isOfflineMode", true);
                } else {
                    intent.putExtra("isOfflineMode", false);
                }
                // The "isItemFile" extra is set only for item files. For project content it is
                // left absent, not set to false.
                if (item != null) {
                    intent.putExtra("isItemFile", true);
                }
                intent.putExtra("encoding", fileObj.encoding);
                intent.putExtra("filePath", path);
                intent.putExtra("displayName", fileObj.name);
                intent.putExtra("currentFile", fileObj);
                startActivity(intent);
            } else if (path.toLowerCase().endsWith(".pdf")) {
                Intent intent = new Intent(getContext(), PDFActivity.class);
                intent.putExtra("PDFPath", path);
                intent.putExtra("displayName", fileObj.name);
                startActivity(intent);
            } else {

                //copy file to be accessed from outside
                java.io.File internalFile = new java.io.File(getContext().getFilesDir(), path);
                // The copy goes to the app's external Downloads directory under the same relative
                // name, so FileProvider can hand it to another app.
                java.io.File externalFile = new java.io.File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), path);
                try (InputStream in = new FileInputStream(internalFile);
                     OutputStream out = new FileOutputStream(externalFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, so the loop stops there. A full buffer is
                    // 1024 bytes per write.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // nothing is opened without a complete copy
                    SysUtils.showErrorDialog(getString(R.string.error_data_message), getContext());
                    return;
                }

                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The extension comes from fileExt. For example, "Plan.DWG" gives "dwg". If the
                // system map has no type for it, the branch below sets "image/vnd.dwg".
                String mimeType = mime.getMimeTypeFromExtension(fileExt(path));
                /*Fall back to DWG/DXF MIME types when the system doesn't know them*/
                if (mimeType == null && path.toLowerCase().endsWith(".dwg")) {
                    mimeType = "image/vnd.dwg";
                } else if (mimeType == null && path.toLowerCase().endsWith(".dxf")) {
                    mimeType = "image/vnd.dxf";
                }

                // The authority must match a FileProvider declared by the app. getUriForFile
                // throws IllegalArgumentException for a file outside that provider's configured
                // paths.
                Uri externalFileUri = FileProvider.getUriForFile(getContext(), "bririlin.schuecalmobileapp.fileprovider", externalFile);

                // Without a known type, only the URI is set, and the system resolves a handler
                // from the data alone.
                if (mimeType == null) {
                    intent.setData(externalFileUri);
                } else {
                    intent.setDataAndType(externalFileUri, mimeType);
                }
                // Lets the receiving app read this one content URI without holding storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.error_no_file_handler, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the lowercase text after the last dot, or null when there is no dot. A query is cut
     * off first, then anything from a "%" or "/". For example, "a.PDF?x=1" gives "pdf",
     * "doc.pdf%20x" gives "pdf", and "a.b/c" gives "b".
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from earlier fragments or earlier calls from piling up.
        menu.clear();
        if (showDocumentSets) {
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.no_options, menu);
        } else {
            // In offline mode the files menu, with its add action, is not inflated at all.
            if (!SysUtils.isOfflineMode(getContext())) {
                getActivity().getMenuInflater().inflate(R.menu.files, menu);
            }
        }
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreateView pops this fragment off the back stack.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            displayAddFileDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action follows the button role in which, not the label text. Neutral opens the picker,
     * negative opens the camera and positive adds a note.
     */
    private void displayAddFileDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        performFileSearch();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        takePhoto();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        addNote();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.action_add)
                .setPositiveButton(R.string.add_note, dialogClickListener)
                .setNegativeButton(R.string.take_photo_or_select_file, dialogClickListener)
                .setNeutralButton(R.string.select_file, dialogClickListener)
                .show();
    }

    /**
     * createTempFile adds generated characters between the "JPEG_<timestamp>_" prefix and ".jpg",
     * so two photos in the same second still get distinct files. The file lives in the app's
     * external Pictures directory.
     */
    private java.io.File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        java.io.File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        java.io.File image = java.io.File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * TextFileActivity creates the note under the URL-encoded parent id passed as "path". Its
     * result comes back under REQUEST_ADD_NOTE_CODE with the new file's id, href and name.
     */
    private void addNote() {
        Intent intent = new Intent(getContext(), TextFileActivity.class);
        if (SysUtils.getApiVersion(getContext()).equals("2")) {
            intent.putExtra("apiVersion", "2");
        } else {
            intent.putExtra("apiVersion", "");
        }
        if (SysUtils.isOfflineMode(getContext())) {
            intent.putExtra("isOfflineMode", true);
        } else {
            intent.putExtra("isOfflineMode", false);
        }
        if (item != null) {
            intent.putExtra("isItemFile", true);
        }
        String path = null;
        if (item != null) {
            path = HTTPHandler.getInstance().urlEncode(item.id);
        } else if (projectContent != null) {
            path = HTTPHandler.getInstance().urlEncode(projectContent.id);
        }
        intent.putExtra("path", path);
        intent.putExtra("isNewTextFile", true);
        intent.putExtra("displayName", getResources().getString(R.string.new_note));
        startActivityForResult(intent, REQUEST_ADD_NOTE_CODE);
    }

    /**
     * If no camera app resolves the intent, or the photo file can't be created, nothing is
     * launched and nothing is shown.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            java.io.File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The URI is stored before launch, because the camera result is handled through
                // uploadFileURI and not through the returned intent.
                uploadFileURI = FileProvider.getUriForFile(getContext(), "bririlin.schuecalmobileapp.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uploadFileURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CODE);
            }
        }
    }

    /**
     * Opens the system document picker for any MIME type, limited to documents that can be opened
     * as streams.
     */
    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * A picker result only stores its URI, and a note result appends a new entry. Both picker and
     * camera results then fall through to the name prompt further down.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                uploadFileURI = resultData.getData();
            }
        } else if (requestCode == REQUEST_ADD_NOTE_CODE && resultCode == Activity.RESULT_OK) {
            File file = new File();
            file.id = resultData.getStringExtra("fileId");
            file.href = resultData.getStringExtra("fileHref");
            file.name = resultData.getStringExtra("fileName");
            // An entry is added only when both id and href came back. The name may still be null.
            if (file.id != null && file.href != null) {
                if (projectContent != null) {
                    projectContent.files.add(file);
                } else if (item != null) {
                    item.metaData.files.add(file);
                }
                refreshAdapter();
            }
        }
        // A cancelled camera or picker gives a result code other than RESULT_OK and skips the
        // prompt.
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_IMAGE_CODE || requestCode == READ_REQUEST_CODE) && uploadFileURI != null) {

            Action1<String> onTextInput = new Action1<String>() {
                @Override
                public void call(String enteredText) {
                    if (enteredText != null) {
                        SysUtils.logDebug("File name: " + enteredText);
                        // The entered name gets the suffix that SysUtils derives from the source
                        // file's name. A null entry from the dialog skips the upload.
                        enteredText += SysUtils.getSuffixFromFileName(SysUtils.getFileNameFromUri(getContext(), uploadFileURI));
                        uploadFileAsync(enteredText);
                    }
                }
            };

            UIUtils.showAlertDialogWithTextInput(getContext(), getString(R.string.file_name), null, onTextInput);

        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the network
     * upload. AsyncTask makes the result flag written in the background visible in onPostExecute.
     */
    private void uploadFileAsync(final String fileName) {
        SysUtils.logDebug("Uri: " + uploadFileURI.toString());

        new AsyncTask() {
            boolean result = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UIUtils.showProgressDialog(getContext(), getString(R.string.loading_dialog_title_generic), getString(R.string.loading_dialog_uploading_file), true, 0);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                UIUtils.dismissProgressDialog();
                if (!result) {
                    SysUtils.showErrorDialog(getString(R.string.error_file_upload) + " (" + uploadFileErrorMessage + ")", getContext());
                    refreshAdapter();
                } else {
                    // Appending to projectContent.files or item.metaData.files changes the list
                    // that baseData refers to when files are shown, so refreshAdapter shows the
                    // new entry.
                    if (projectContent != null) {
                        projectContent.files.add(uploadFile);
                    } else if (item != null) {
                        item.metaData.files.add(uploadFile);
                    }
                    refreshAdapter();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                result = uploadFile(uploadFileURI, fileName);
                return null;
            }
        }.execute();
    }

    /**
     * Runs on the AsyncTask worker thread. Builds the id as "<encoded parent id>:<encoded
     * name>", so the listed file's local name is the text after the last colon, as for a note.
     * Any exception returns false and keeps its message for the error dialog.
     */
    private boolean uploadFile(Uri uri, String fileName) {

        try {
            uploadFile = new File();
            SysUtils.logDebug(uri.getPath());

            // The id is the encoded parent id, a colon and the encoded name, for example
            // "<parent>:<name>". The href is "/mobileapi/files/" plus that id. Both stay null in
            // the id part if neither parent is set.
            String fileId = null;
            if (item != null) {
                fileId = HTTPHandler.getInstance().urlEncode(item.id) + ":" + HTTPHandler.getInstance().urlEncode(fileName);
            } else if (projectContent != null) {
                fileId = HTTPHandler.getInstance().urlEncode(projectContent.id) + ":" + HTTPHandler.getInstance().urlEncode(fileName);
            }
            uploadFile.id = fileId;
            uploadFile.href = "/mobileapi/files/" + fileId;
            uploadFile.name = fileName;

            String requestURL = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/files/") + fileId;

            String encodedFileName = HTTPHandler.getInstance().urlEncode(fileName);
            String metaData = "";
            String apiVersion = SysUtils.getApiVersion(getContext());
            // API version "2" sends JSON metadata with the name quoted by JSONObject.quote. Any
            // other version sends an XML element that embeds the values as they are.
            if (apiVersion.equals("2")) {
                metaData = "{\"name\":" + JSONObject.quote(uploadFile.name) + ",\"href\":\"" + uploadFile.href + "\",\"id\":\"" + uploadFile.id + "\"}";
            } else {
                metaData = "<file id=\"" + uploadFile.id + "\" href=\"" + uploadFile.href + "\"><name>" + uploadFile.name + "</name></file>";
            }
            SysUtils.logDebug("FileName: " + encodedFileName);
            SysUtils.logDebug("MetaData: " + metaData);

            // A "mixed" multipart request goes to the file's own endpoint. The metadata part is
            // added first and the content part is added after it.
            MultipartUtility multipart = new MultipartUtility(getContext(), requestURL, "UTF-8", "mixed", null);
            if (apiVersion.equals("2")) {
                multipart.addMetaDataFormField(metaData);
            } else {
                multipart.addMetaDataFormFieldApiVer1(metaData);
            }
            // The file's bytes are read through the content URI, under the encoded name and the
            // part name "content".
            multipart.addFilePart(getContext(), "content", uri, encodedFileName);

            // finish completes the request and returns the response lines. Reaching the return
            // below means no exception was raised on the way.
            for (String s : multipart.finish()) {
                SysUtils.logDebug(s);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            uploadFileErrorMessage = ex.getMessage();
        }
        return false;
    }

    /**
     * Uploads a local file through a Volley AddFileRequest. Here the id joins the encoded
     * project-content id and file name with "/", and it needs projectContent to be set. Both
     * callbacks close the progress dialog.
     */
    private void uploadFileEx(java.io.File file) {
        String fileId = HTTPHandler.getInstance().urlEncode(projectContent.id) + "/" + HTTPHandler.getInstance().urlEncode(file.getName());
        String uri = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/files/") + fileId;
        SysUtils.logDebug(uri);

        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.uploading_file), true, 0);
        AddFileRequest fileRequest = new AddFileRequest(fileId, uri, getContext(), file, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                UIUtils.dismissProgressDialog();
                SysUtils.logDebug(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UIUtils.dismissProgressDialog();
                error.printStackTrace();
                SysUtils.showNetworkErrorDialog(error, getContext());
            }
        });
        HTTPHandler.getInstance().execute(fileRequest);
    }
}
