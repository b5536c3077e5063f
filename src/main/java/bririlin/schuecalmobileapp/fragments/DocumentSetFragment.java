/*
 * Lists the files of one DocumentSet and, when a row is tapped, downloads that file's bytes, saves
 * them in the app's internal files directory and opens them. newInstance stores the set in the
 * arguments, onCreate reads it back, and onCreateView builds the list and attaches the click
 * handler that starts the download. The response callback writes the file and hands its name to
 * openFile, which picks a viewer by the name's ending. Any other ending goes to an external app
 * through the FileProvider, with fileExt supplying the extension for the MIME lookup.
 */
package bririlin.schuecalmobileapp.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.TextFileActivity;
import bririlin.schuecalmobileapp.adapter.FilesAdapter;
import bririlin.schuecalmobileapp.model.DocumentSet;
import bririlin.schuecalmobileapp.service.GetFileContentRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

public class DocumentSetFragment extends Fragment {

    /**
     * Set in onCreate. It must be non-null by onCreateView, because the title, the adapter and the
     * click handler all read it.
     */
    private DocumentSet docSet;
    private Menu menu;
    private ListView listViewConditions;

    public DocumentSetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DocumentSetFragment.
     */
    public static DocumentSetFragment newInstance(DocumentSet docSet) {

        DocumentSetFragment fragment = new DocumentSetFragment();
        // onCreateView and the click handler read docSet. It travels as a Serializable argument,
        // so a fragment recreated through the no-arg constructor reads it back in onCreate.
        Bundle b = new Bundle();
        b.putSerializable("docSet", docSet);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance or
        // recreated from its saved arguments; an instance made directly with the constructor fails
        // here.
        docSet = (DocumentSet) getArguments().getSerializable("docSet");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(docSet.name);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called, so the Up
        // arrow shown above would do nothing.
        setHasOptionsMenu(true);

        // cancel requests that may be on the way
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        final View view = inflater.inflate(R.layout.fragment_project_files, container, false);
        listViewConditions = (ListView) view.findViewById(R.id.listViewConditions);
        // refreshAdapter uses listViewConditions, so it can only run after the lookup above.
        refreshAdapter();

        listViewConditions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // show progress dialog
                UIUtils.showProgressDialog(getContext(), getString(R.string.loading_dialog_title_generic),
                        getString(R.string.loading_dialog_message_get_file_content), true, 0);
                // position indexes docSet.docs directly, which is valid because refreshAdapter
                // builds the adapter from that same list. The id is URL-encoded so it stays one
                // path segment of the endpoint.
                String encodedName = HTTPHandler.getInstance().urlEncode(docSet.docs.get(position).id);
                String mimeType = docSet.docs.get(position).contentType;
                String endpoint = "/mobileapi/documentsetfiles/content/" + encodedName;
                String uri = HTTPHandler.getInstance().prepareApiEndpointUri(endpoint);

                SysUtils.logDebug(uri);
                // The response is delivered as the raw file bytes, together with the content type
                // taken from the document entry.
                GetFileContentRequest getFileContentRequest = new GetFileContentRequest(getContext(), uri, mimeType,
                        new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(final byte[] response) {

                        // dismiss progress dialog
                        UIUtils.dismissProgressDialog();

                        try {
                            // The href is URL-encoded to serve as the file name, so slashes become
                            // %2F and the file lands directly in getFilesDir(). For example
                            // "docs/a b.pdf" becomes "docs%2Fa+b.pdf". Dots are left as they are,
                            // so the ".txt"/".pdf" ending still works in openFile.
                            String encoded = URLEncoder.encode(docSet.docs.get(position).href, "UTF-8");

                            File file = new File(getContext().getFilesDir(), encoded);

                            // debug..
                            SysUtils.logDebug("saving as: " + file);

                            // try-with-resources closes the stream even if write throws.
                            // FileOutputStream truncates any earlier download saved under the same
                            // name.
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                                bos.write(response);
                                bos.flush();
                            }

                            SysUtils.logDebug("finished loading and saving txt file");
                            // Only the name is passed, not a full path; openFile's fallback branch
                            // rebuilds the File from getFilesDir() and this name.
                            openFile(encoded, docSet.docs.get(position));

                        } catch (IOException e) {
                            e.printStackTrace();
                            // This catches both UnsupportedEncodingException from URLEncoder and
                            // write failures. The progress dialog was already dismissed at the top
                            // of onResponse.
                            SysUtils.showErrorDialog(getString(R.string.error_data_message), getContext());
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        UIUtils.dismissProgressDialog();
                        SysUtils.showNetworkErrorDialog("Server Error.", getContext());
                    }
                });

                // The request runs asynchronously. The callbacks capture position and docSet and
                // use them when the answer arrives.
                HTTPHandler.getInstance().execute(getFileContentRequest);
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.documents);
        return view;
    }

    /**
     * creates and sets the adapter
     */
    private void refreshAdapter() {
        FilesAdapter adapter = new FilesAdapter(getContext(), docSet.docs);
        listViewConditions.setAdapter(adapter);
    }

    /**
     * opens a saved file: txt files in TextFileActivity, pdf files in PDFActivity,
     * anything else in an external app
     */
    private void openFile(final String encodedName, final bririlin.schuecalmobileapp.model.File currentFile) {

        // The ending is matched case-insensitively, so "REPORT.PDF" goes to PDFActivity. A null
        // name opens nothing.
        if (encodedName != null) {
            if (encodedName.toLowerCase().endsWith(".txt")) {
                // Only the text viewer also receives the whole model object as "currentFile"; the
                // PDF branch passes just the path and the display name.
                Intent showActivity = new Intent(getContext(), TextFileActivity.class);
                showActivity.putExtra("filePath", encodedName);
                showActivity.putExtra("displayName", currentFile.name);
                showActivity.putExtra("currentFile", currentFile);
                startActivity(showActivity);
            } else if (encodedName.toLowerCase().endsWith(".pdf")) {
                Intent showActivity = new Intent(getContext(), PDFActivity.class);
                showActivity.putExtra("PDFPath", encodedName);
                showActivity.putExtra("displayName", currentFile.name);
                startActivity(showActivity);
            } else {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Intent promptOpen = new Intent(Intent.ACTION_VIEW);
                String ext = fileExt(encodedName);
                // type is null when fileExt finds no dot or the extension is unknown, and the
                // intent then carries only the URI.
                String type = mime.getMimeTypeFromExtension(ext);

                // Other apps cannot read getFilesDir, so the file is shared through the
                // FileProvider with read permission.
                Uri fileUri = FileProvider.getUriForFile(getContext(), "bririlin.schuecalmobileapp.fileprovider", new File(getContext().getFilesDir(), encodedName));
                promptOpen.setDataAndType(fileUri, type);
                // NEW_TASK is needed because startActivity is called on the Context rather than on
                // the fragment; the read grant lets the receiving app open the content URI.
                promptOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // ActivityNotFoundException means no installed app accepts this URI and type;
                    // the user gets a toast instead of a crash.
                    getContext().startActivity(promptOpen);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.error_no_file_handler, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * gets the extension of a file name, without the dot, or null if there is none
     */
    private String fileExt(String url) {
        // Drops a query part first. For example, "report.PDF%3Fx" has no "?", its text after the
        // last dot is "PDF%3Fx", the "%" cut leaves "PDF", and the result is "pdf".
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            // Names saved by this fragment are URL-encoded, so an escaped character can follow the
            // extension; everything from the first "%" is removed.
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
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first removes items the activity added, so only the no_options menu is shown
        // while this fragment is visible.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.no_options, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // back button pressed -> pop back stack
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }
}
