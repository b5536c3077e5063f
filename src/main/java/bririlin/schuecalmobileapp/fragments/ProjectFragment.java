/*
 * Shows one project's detail screen. The project passed in through the arguments bundle is drawn
 * at once, and its full content is then fetched from the mobile API. That content becomes a
 * header, rows of buttons for documents, contacts and payment conditions, a searchable item list
 * and, when actions exist, an overflow menu. The view and the inflater stored in onCreateView are
 * used by every row builder and response callback, so content can only be shown once the view
 * exists. A load runs on creation, on swipe refresh and when the PDF viewer returns; each one
 * empties the button containers before the response refills them. Menu actions resolve to an href
 * whose PDF is either opened from app storage or downloaded, saved under the URL-encoded href and
 * handed to the viewer activity.
 */
package bririlin.schuecalmobileapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.adapter.ItemsAdapter;
import bririlin.schuecalmobileapp.model.Action;
import bririlin.schuecalmobileapp.model.Contact;
import bririlin.schuecalmobileapp.model.Item;
import bririlin.schuecalmobileapp.model.Project;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.service.GetItemMetaDataRequest;
import bririlin.schuecalmobileapp.service.GetPDFRequest;
import bririlin.schuecalmobileapp.service.GetProjectContentRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.JSONUtils;
import bririlin.schuecalmobileapp.utils.LocalizationHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

/**
 * Listens for pull-to-refresh through onRefresh and for popup menu clicks through onMenuItemClick.
 * Both lead back into the same loading and PDF paths used elsewhere in the class.
 */
public class ProjectFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Read from the arguments in onCreate. Its id builds the content URL and is copied onto any
     * item the user taps.
     */
    private Project project;
    private ImageView imgProject;
    private TextView txtProjectName;
    private TextView txtProjectDesc;
    private ListView listViewItems;
    /**
     * Names of the items whose name is not null, in list order. The list is rebuilt by every
     * addItems call and handed to ItemFragment.
     */
    private ArrayList<String> itemsNames;
    /**
     * These three containers are looked up again and emptied in every loadProjectContent, so a
     * reload does not duplicate their rows.
     */
    private LinearLayout actionButtonContainer;
    private LinearLayout actionAddressesButtonContainer;
    private LinearLayout documentButtonContainer;

    /**
     * Stays null until the first successful response. onCreateOptionsMenu checks it because the
     * menu can be created before the data arrives.
     */
    private ProjectContent projectContent;
    /**
     * Root of the inflated layout. The response callbacks look up widgets through it, so it must
     * be set before any load starts.
     */
    private View view;
    private ItemsAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy. Both calls must use this same
     * instance.
     */
    BroadcastReceiver broadcastReceiver;

    private MenuInflater menuInflater;
    /**
     * Kept from onCreateOptionsMenu so the actions menu can still be built when the content
     * arrives after the menu was created.
     */
    private Menu menu;
    /**
     * Maps each visible popup item to the href of its matching action. The map is rebuilt every
     * time the popup opens and read when an item is clicked.
     */
    private HashMap<MenuItem, Object> menuActionsTagMap;

    /**
     * Kept from onCreateView because addButton, addButtonEx, addContactButton and addItems inflate
     * their rows with it later.
     */
    private LayoutInflater inflater;

    public ProjectFragment() {}

    /**
     * Stores the project under the key "project", which onCreate reads back. Passing it as a
     * Serializable lets the argument survive when the system recreates the fragment.
     */
    public static ProjectFragment newInstance(Project project) {
        ProjectFragment projectFragment = new ProjectFragment();
        Bundle args = new Bundle();
        args.putSerializable("project", project);
        projectFragment.setArguments(args);
        return projectFragment;
    }

    public void onAttach (Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the fragment to have been built through newInstance. If the key is absent, the
        // value is null and onCreateView skips loading.
        project = (Project) getArguments().getSerializable("project");

        //offline state changed: reload items in view
        IntentFilter intentFilter = new IntentFilter();
        // This string must match the action of the broadcast exactly, or onReceive never runs.
        intentFilter.addAction("SchueCalOfflineStateChanged");
        // An offline-state change only redraws the existing rows, so their availability markers
        // update; nothing is reloaded from the network. Before the content came there are no rows.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SysUtils.logDebug("onReceive SCHUE_CAL_OFFLINE_STATE_CHANGED");
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        };

        // Registered on the activity, so the receiver stays active for the fragment's whole
        // lifetime and not just while its view exists.
        getActivity().registerReceiver( broadcastReceiver, intentFilter );
    }

    public void onDestroy () {
        super.onDestroy();
        // Android throws IllegalArgumentException when unregistering a receiver it does not know,
        // so this relies on onCreate having registered this same object.
        getActivity().unregisterReceiver( broadcastReceiver );
    }

    public void onDetach () {
        super.onDetach();
    }

    /**
     * Switches the action bar to drawer mode, inflates and binds the views, and fills the header
     * from the project object straight away. It then starts the load. This also runs again when
     * the user comes back from a fragment on the back stack, so every return reloads the content.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);

        view = inflater.inflate(R.layout.fragment_project, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        imgProject = (ImageView)view.findViewById(R.id.imageViewProject);
        txtProjectName = (TextView)view.findViewById(R.id.textViewProject);
        txtProjectDesc = (TextView)view.findViewById(R.id.textViewProjectDescription);
        listViewItems = (ListView)view.findViewById(R.id.listViewItems);
        ((MainActivity)getActivity()).hideFloatingActionButton();

        // Both the header and the load need a project; loadProjectContent reads project.id without
        // checking it.
        if( this.project != null ) {
            imgProject.setImageBitmap(HTTPHandler.getInstance().getIcon(this.project));
            txtProjectName.setText(this.project.name);
            // A missing description is set to empty text rather than skipped, so a reused view
            // never keeps text from before.
            if( this.project.description != null ) {
                txtProjectDesc.setText(this.project.description);
            } else {
                txtProjectDesc.setText("");
            }
            loadProjectContent();
        }
        return view;
    }

    @Override
    public void onRefresh() {
        // Online, the image cache is cleared first so that icons and thumbnails are fetched again.
        // Offline, the cache is kept because nothing could replace it. Both cases then run the
        // same load as the first display.
        if (!SysUtils.isOfflineMode(getContext())) {
            HTTPHandler.getInstance().clearImageCache(getContext());
        }
        loadProjectContent();
    }

    /**
     * The menu is built here only when content with actions has already loaded. Otherwise
     * displayProjectContent builds it once the data arrives, so either order ends with the menu
     * built as soon as both the menu and the data exist.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        this.menu = menu;
        this.menuInflater = menuInflater;

        if(projectContent != null && !projectContent.actions.isEmpty()) {
            createActionsMenu();
        }
    }

    private void createActionsMenu() {
        // Clearing first keeps repeated calls, one per reload, from stacking duplicate menu items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.morebutton_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        final MenuItem morebutton = menu.findItem(R.id.action_more);
        // The more item shows a custom action view, and clicks on such a view do not reach
        // onOptionsItemSelected by themselves. This listener forwards them so the popup still
        // opens.
        final LinearLayout moreButtonLayout = (LinearLayout) morebutton.getActionView();
        moreButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(morebutton);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Only the more item is handled. The popup is anchored to its action view so it opens
        // below the button.
        if (item.getItemId()==R.id.action_more) {
            showMoreActionsPopUp(item.getActionView());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The tag is the href that showMoreActionsPopUp stored. That method builds the map before
        // showing the popup, so the map is filled whenever a click arrives.
        Object tag = menuActionsTagMap.get(item);
        // Both cases take the same generatePDF path and differ only in the href carried by the
        // tag.
        switch(item.getItemId()){
            case R.id.action_calculation:
                SysUtils.logDebug("You clicked create calculation");
                generatePDF((String) tag);
                break;
            case R.id.action_bulklist:
                SysUtils.logDebug("You clicked create bulklist");
                generatePDF((String) tag);
                break;
        }
        return false;
    }

    private void showMoreActionsPopUp (View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.getMenuInflater().inflate(R.menu.popup_project_actions_menu, popup.getMenu());
        // Both entries start hidden, and only those matching an action are shown. If no action
        // title matches, the popup opens with neither entry visible.
        popup.getMenu().findItem(R.id.action_calculation).setVisible(false);
        popup.getMenu().findItem(R.id.action_bulklist).setVisible(false);

        menuActionsTagMap = new HashMap<>();

        for(Action action: projectContent.actions){

            // Actions are matched by comparing the server title with the localized string, so the
            // titles must equal the resource text in the current locale. When two actions share a
            // title, the later one's href replaces the earlier one in the map.
            if(action.title.equals(getContext().getString(R.string.calculation))){
                MenuItem item = popup.getMenu().findItem(R.id.action_calculation);
                item.setVisible(true);
                menuActionsTagMap.put(item, action.href);
            }

            if(action.title.equals(getContext().getString(R.string.action_bulklist))){
                MenuItem item = popup.getMenu().findItem(R.id.action_bulklist);
                item.setVisible(true);
                menuActionsTagMap.put(item, action.href);
            }
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Sets the title, shows the progress dialog, empties the three containers, hides the swipe
     * area and requests the content. The success path stores and shows the data, while the error
     * path shows a dialog. Both paths show the swipe area again and stop the refresh spinner.
     */
    private void loadProjectContent()
    {
        if( this.project != null && this.project.name != null ) {
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(this.project.name);
        } else {
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        SysUtils.logDebug("GetFolderContentRequest::starting");
        UIUtils.showProgressDialog(getContext(), getString(R.string.just_a_moment), getString(R.string.data_loading), true, 0);
        actionButtonContainer = (LinearLayout)view.findViewById(R.id.containerActionButtons);
        actionButtonContainer.removeAllViews();

        actionAddressesButtonContainer = (LinearLayout)view.findViewById(R.id.containerAddressesActionButtons);
        actionAddressesButtonContainer.removeAllViews();

        documentButtonContainer = (LinearLayout)view.findViewById(R.id.containerDocumentsButton);
        documentButtonContainer.removeAllViews();

        //hide swipe layout while the data are loading
        view.findViewById(R.id.swipe_container).setVisibility(View.GONE);

        // The project id is passed through the handler's urlEncode and appended after the fixed
        // projects path.
        String projectContentRequestURL = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/projects/") + HTTPHandler.getInstance().urlEncode(project.id);
        GetProjectContentRequest getProjectContentRequest = new GetProjectContentRequest(getContext(), projectContentRequestURL, project, new Response.Listener<ProjectContent>() {
            @Override
            public void onResponse(ProjectContent response) {

                SysUtils.logDebug("GetFolderContentRequest::success");
                UIUtils.dismissProgressDialog();
                // Stored before displayProjectContent runs, because that method and the click
                // listeners it creates read the field rather than the response.
                projectContent = response;

                displayProjectContent();

                view.findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                SysUtils.logDebug("GetFolderContentRequest::error::" + error.getMessage());
                error.printStackTrace();
                UIUtils.dismissProgressDialog();
                SysUtils.showNetworkErrorDialog(getString(R.string.error_network), getContext());
                // shown again, so that a pull can load the project once more
                view.findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
            }
        });
        HTTPHandler.getInstance(getContext()).execute(getProjectContentRequest);
    }

    /**
     * Puts the payment conditions in place of this fragment and adds the change to the back stack.
     * Pressing Back recreates this view, which reloads the project.
     */
    private void showPaymentConditions() {
        Fragment fragment = PaymentConditionsFragment.newInstance(projectContent);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack("paymentConditions");
        ft.commit();
    }

    /**
     * The false flag is the only difference from showDocumentSets in how FilesFragment is built.
     */
    private void showDocuments() {
        Fragment fragment = FilesFragment.newInstance(projectContent, false);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack("projectDocuments");
        ft.commit();
    }

    /**
     * The bundle given to setArguments replaces any arguments the fragment already carried, so
     * afterwards it holds just the "show" key.
     */
    private void showDocumentSets() {
        Fragment fragment = FilesFragment.newInstance(projectContent, true);
        Bundle args = new Bundle();
        args.putString("show", "documentsets");
        fragment.setArguments(args);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack("projectDocumentSets");

        ft.commit();
    }

    /**
     * Fills the text fields first, then adds rows in a fixed order: documents, document sets,
     * project address, contacts and payment conditions. It then builds the actions menu if one is
     * due and finishes with the item list.
     */
    private void displayProjectContent() {
        UIUtils.fillText(view, R.id.txtProjectEntryistName, projectContent.authorName);
        UIUtils.fillText(view, R.id.txtProjectEditorName, projectContent.lastEditorName);
        UIUtils.fillText(view, R.id.txtProjectLastEdit, UIUtils.formatDisplayDate(projectContent.lastChangeDate));
        UIUtils.fillText(view, R.id.txtProjectStatus, LocalizationHandler.getInstance(getContext()).localize(projectContent.state));

        UIUtils.fillText(view, R.id.txtProjectDateCreated, UIUtils.formatDisplayDate(projectContent.createdDate));
        UIUtils.fillText(view, R.id.txtProjectDateDelivery, UIUtils.formatDisplayDate(projectContent.deliveryDate));
        // Always added, even with no files. With an empty files list the label reads, for example,
        // "Documents (0)".
        addButton(documentButtonContainer, getString(R.string.documents)+" ("+projectContent.files.size()+")", "", new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                showDocuments();
            }
        });

        // Added only when there is at least one document set.
        if( projectContent.documentsets.size() > 0 ) {
            addButton(documentButtonContainer, getString(R.string.documentsets)+" ("+projectContent.documentsets.size()+")", "", new View.OnClickListener() {

                @Override
                public void onClick(View button) {
                    showDocumentSets();
                }
            });
        }

        if (projectContent.projectContact != null) {
            String addressString = UIUtils.formatAddressToString(projectContent.projectContact.address);

            // An empty formatted address hides both the title and the text, although the text is
            // still filled in below.
            if (addressString.equals("")){
                view.findViewById(R.id.textViewProjectAddressTitle).setVisibility(View.GONE);
                view.findViewById(R.id.textViewProjectAddress).setVisibility(View.GONE);
            }
            UIUtils.fillText(view, R.id.textViewProjectAddress, UIUtils.formatAddressToString(projectContent.projectContact.address));
        } else {
            view.findViewById(R.id.textViewProjectAddressTitle).setVisibility(View.GONE);
            view.findViewById(R.id.textViewProjectAddress).setVisibility(View.GONE);
        }

        // Contact rows are appended as customer, then architect, then each additional contact in
        // list order. Each row carries its role string as the subtitle.
        if( projectContent.customerContact != null ) {
            addContactButton(actionAddressesButtonContainer, projectContent.customerContact.name, getString(R.string.customer), new View.OnClickListener() {

                @Override
                public void onClick(View button) {
                    showContactDetails(projectContent.customerContact);
                }
            });
        }
        if( projectContent.architectContact != null ) {
            addContactButton(actionAddressesButtonContainer, projectContent.architectContact.name, getString(R.string.architect), new View.OnClickListener() {

                @Override
                public void onClick(View button) {
                    showContactDetails(projectContent.architectContact);
                }
            });
        }
        if( projectContent.additionalContacts != null ) {
            for ( int i=0; i<projectContent.additionalContacts.size(); i++ ){
                // A final local is needed so that each listener captures its own contact and not
                // the loop index.
                final Contact contact = projectContent.additionalContacts.get(i);
                addContactButton(actionAddressesButtonContainer, contact.name, getString(R.string.additional), new View.OnClickListener() {

                    @Override
                    public void onClick(View button) {
                        showContactDetails(contact);
                    }
                });
            }
        }

        addButton(actionButtonContainer, getString(R.string.payment_conditions), "", new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                showPaymentConditions();
            }
        });

        // Built here only if onCreateOptionsMenu has already stored a menu; the other order is
        // handled in onCreateOptionsMenu itself.
        if(!projectContent.actions.isEmpty() && menu != null) {
            createActionsMenu();
        }

        // The item list comes last, after all the other rows.
        addItems();
    }

    private void showContactDetails(Contact contact) {
        Fragment fragment = ContactDetailsFragment.newInstance(contact);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack("project_contact");
        ft.commit();
    }

    // fetch the metadata of a single item
    private void getItemMetaData(final Item item) {
        item.isLoadingMetaData = true;
        String getItemMetaDataRequestURL = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/") + HTTPHandler.getInstance().urlEncode(item.id);
        GetItemMetaDataRequest getItemMetaDataRequest = new GetItemMetaDataRequest(true, getContext(), getItemMetaDataRequestURL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SysUtils.logDebug("GetItemMetaDataRequest::success");

                item.metaData = JSONUtils.getInstance(getContext()).parseItemMetaData(response);
                item.isLoadingMetaData = false;

                // A null parse result still clears the loading flag above, so the row stops
                // showing its spinner even though no data arrived.
                if( item.metaData == null ) {
                    SysUtils.showNetworkErrorDialog("Fehler beim Laden der Daten.", getContext());
                }

                adapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(listViewItems);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SysUtils.logDebug("GetItemMetaDataRequest::error::" + error.getMessage());
                error.printStackTrace();

                item.isLoadingMetaData = false;
                SysUtils.showDataError(getContext(), error);

                adapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(listViewItems);
            }
        });
        HTTPHandler.getInstance(getContext()).execute(getItemMetaDataRequest);
    }


    /**
     * Adds a search field only when items exist, then always creates a new adapter and click
     * handler for the current items.
     */
    private void addItems() {
        SysUtils.logDebug("found items: " + projectContent.items.size());
        // a reload replaces the search field of the load before
        ((ViewGroup) this.view.findViewById(R.id.itemSearchView)).removeAllViews();
        if( projectContent.items.size() > 0 ) {

            // Inflated without a parent, so the layout parameters are supplied to addView instead.
            View view = inflater.inflate(R.layout.search_menu, null);
            ViewGroup searchContainer = (ViewGroup) this.view.findViewById(R.id.itemSearchView);
            searchContainer.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final SearchView itemSearchView = (SearchView) this.view.findViewById(R.id.searchView);

            itemSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    SysUtils.logDebug("Search view submit");
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    SysUtils.logDebug("Search text: " + query);
                    // Each text change cancels the adapter's pending thumbnail tasks and then
                    // filters on the whole current query. Returning false keeps the SearchView's
                    // default handling.
                    adapter.cancelGetThumbnailAsyncTasks();
                    adapter.getFilter().filter(query);
                    return false;
                }
            });

            // A tap anywhere on the collapsed field expands it for typing, not just a tap on its
            // icon.
            itemSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                itemSearchView.setIconified(false);
                }
            });
        }
        //creating list with items name
        itemsNames = getItemsNames();

        adapter = new ItemsAdapter(this.getContext(), (MainActivity)getActivity(), projectContent.items);
        listViewItems.setAdapter(adapter);
        //restrict list height based on its children after a delay
        listViewItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                setListViewHeightBasedOnChildren(listViewItems);
            }
        }, 1000);
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Read from the adapter rather than projectContent.items, so the position refers
                // to whatever the adapter currently supplies.
                Item selectedItem = (Item)listViewItems.getAdapter().getItem(position);
                //pass project id when clicking on listitem
                selectedItem.projectID = project.id;
                ft.replace(R.id.content_frame, ItemFragment.newInstance(selectedItem, itemsNames, getContext()));
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Names that are null are skipped, so indexes in this list can differ from item indexes. For
     * items named A, null and C, the result is [A, C].
     */
    private ArrayList<String> getItemsNames() {
        ArrayList<String> itemsNames = new ArrayList<>();
        for(int i = 0; i<projectContent.items.size(); i++){
            if (projectContent.items.get(i).name != null) {
                itemsNames.add(projectContent.items.get(i).name);
            }
        }
        return itemsNames;
    }

    // load the metadata of all items
    private void loadItemMetaData() {
        SysUtils.logDebug("Loading MetaData for Items");
        for( Item item : projectContent.items ) {
            // skip loading metadata if it's already received item
            if (item.metaData != null && item.metaData.description != null) {
                item.isLoadingMetaData = false;
            } else {
                item.isLoadingMetaData = true;
                getItemMetaData(item);
            }
        }
    }

    /**
     * Sums the measured height of every row and adds the dividers between them, then fixes the
     * list to that height so all rows show at once. For example, three rows of 100 px with a 2 px
     * divider give 300 + 2 × 2 = 304.
     */
    private void setListViewHeightBasedOnChildren(ListView listViewItems) {
        ListAdapter adapter = listViewItems.getAdapter();
        if (adapter == null) {
            return;
        }
        // AT_MOST with the current width lets text wrap the way it will when displayed, so the
        // measured heights match the real rows.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listViewItems.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new row view is created for each position and measured without being reused.
            View view = adapter.getView(i, null, listViewItems);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listViewItems.getLayoutParams();
        layoutParams.height = totalHeight + (listViewItems.getDividerHeight() * (adapter.getCount() - 1));
        listViewItems.setLayoutParams(layoutParams);
        listViewItems.requestLayout();
    }

    /**
     * The indicator text is placed in front of the chevron icon markup. Every caller here passes
     * an empty indicator, so only the chevron shows.
     */
    private void addButton(LinearLayout buttonContainer, String title, String indicator, View.OnClickListener onClickListener) {
        View row = inflater.inflate(R.layout.row_action_button, null);
        ((TextView)row.findViewById(R.id.txtActionName)).setText(title);
        ((TextView)row.findViewById(R.id.txtActionIndicator)).setText(indicator+"{faw-chevron-right}");
        row.setOnClickListener(onClickListener);
        buttonContainer.addView(row);
    }

    /**
     * Reuses the file-row layout with its spinner, offline marker and file icon hidden. The
     * indicator goes in the size field.
     */
    private void addButtonEx(LinearLayout buttonContainer, String title, String indicator, View.OnClickListener onClickListener) {
        View row = inflater.inflate(R.layout.row_file, null);
        row.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.GONE);
        row.findViewById(R.id.imgOfflineAvailable).setVisibility(View.GONE);
        row.findViewById(R.id.imgFileIcon).setVisibility(View.GONE);
        ((TextView)row.findViewById(R.id.txtFileName)).setText(title);
        ((TextView)row.findViewById(R.id.txtFileSize)).setText(indicator);
        ((TextView)row.findViewById(R.id.txtActionIndicator)).setText("{faw-chevron-right}");
        row.setOnClickListener(onClickListener);
        buttonContainer.addView(row);
    }

    /**
     * The subtitle, which is the role, goes into the title field, and the contact name goes into
     * the subject field.
     */
    private void addContactButton(LinearLayout buttonContainer, String title, String subTitle, View.OnClickListener onClickListener) {
        View row = inflater.inflate(R.layout.element_subtext_text_action_indicator, null);
        ((TextView)row.findViewById(R.id.txtTitle)).setText(subTitle);
        ((TextView)row.findViewById(R.id.txtSubject)).setText(title);
        ((TextView)row.findViewById(R.id.txtActionIndicator)).setText("{faw-chevron-right}");
        row.setOnClickListener(onClickListener);
        buttonContainer.addView(row);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every pending request in the handler, including item metadata and PDF downloads,
        // whenever the fragment pauses.
        HTTPHandler.getInstance().cancelAllPendingRequests();
    }

    /**
     * Request code sent with the PDF viewer's intent and checked in onActivityResult.
     */
    private final static int VIEW_PDF_REQUEST = 9123;

    /**
     * Offline, this first looks for a stored file named after the URL-encoded href and opens it if
     * found. Otherwise, and always when online, it downloads the PDF, saves it under that same
     * name and opens it. For example, the href "a/b" is stored as "a%2Fb.pdf".
     */
    private void generatePDF(final String actionHref){
            if (SysUtils.isOfflineMode(getContext())) {
                try {
                    // Built the same way as the save name further down, so a file stored by an
                    // earlier download is found here.
                    String pdfName = URLEncoder.encode(actionHref, "UTF-8") + ".pdf";
                    File filePDF = new File(getContext().getFilesDir(), pdfName);
                    SysUtils.logDebug("pdf file locating: " + filePDF.getAbsolutePath());

                    if (filePDF.exists()) {
                        SysUtils.logDebug("file exists!");
                        showPDF(pdfName);
                        return;

                    } else {
                        SysUtils.logDebug("file does not exist!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        UIUtils.showProgressDialog(getContext(), getString(R.string.loading_dialog_title_generic), getString(R.string.loading_dialog_message_generate_pdf),true, 0);
        // The whole href is encoded and then the encoded slashes are turned back into "/", so the
        // path keeps its segments while other characters stay encoded.
        String quotationRequestURL = HTTPHandler.getInstance().urlEncode(actionHref ).replace("%2F", "/");
            quotationRequestURL = HTTPHandler.getInstance().prepareApiEndpointUri(quotationRequestURL);

            SysUtils.logDebug("loading: " + quotationRequestURL);
            GetPDFRequest request = new GetPDFRequest(getContext(), quotationRequestURL, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    UIUtils.dismissProgressDialog();

                    File filePDF;
                    try {
                        final String pdfName = URLEncoder.encode(actionHref, "UTF-8") + ".pdf";

                        filePDF = new File(getContext().getFilesDir(), pdfName);

                        SysUtils.logDebug("saving pdf as: " + filePDF);

                        // try-with-resources closes the stream even if the write fails. A file
                        // already stored under this name is overwritten.
                        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePDF))) {
                            outputStream.write(response);
                            outputStream.flush();
                        }

                        SysUtils.logDebug("finished loading and saving pdf");

                        showPDF(pdfName);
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
                    SysUtils.showNetworkErrorDialog(error, getContext());
                }
            });
            HTTPHandler.getInstance().execute(request);
    }

    /**
     * Offline, the file it looks for is named from the gateway value, "rest/" and the href.
     * Online, when ignoreAvailable is false and the action prefers a local file, it looks for a
     * name built from the href alone. If neither lookup finds a file, it downloads the PDF and
     * saves it under the encoded href.
     */
    private void generatePDF(Action pdfAction, final boolean ignoreAvailable) {
        if(SysUtils.isOfflineMode(getContext())){
            SysUtils.logDebug("checking for offline-availability of PDF");
            try {
                String pdfName = URLEncoder.encode(SysUtils.getGatewayInstance(getContext()) + "rest/" + pdfAction.href, "UTF-8") + ".pdf";
                SysUtils.logDebug("locating: " + pdfName);
                File filePDF = new File(getContext().getFilesDir(), pdfName);
                SysUtils.logDebug("locating: "+ filePDF.getAbsolutePath());

                if( filePDF.exists() ) {
                    SysUtils.logDebug("file exists!");
                    showPDF(pdfName);
                    return;
                } else {
                    SysUtils.logDebug("file does not exist!");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if( ignoreAvailable == false && SysUtils.preferLocalFileBeforeGenerating(pdfAction) ) {
            SysUtils.logDebug("checking for PDF");
            try {
                SysUtils.getGatewayInstance(getContext());
                String pdfName = URLEncoder.encode(pdfAction.href, "UTF-8") + ".pdf";
                SysUtils.logDebug("locating: " + pdfName);
                File filePDF = new File(getContext().getFilesDir(), pdfName);
                SysUtils.logDebug("locating: "+ filePDF.getAbsolutePath());

                if( filePDF.exists() ) {
                    SysUtils.logDebug("file exists!");
                    showPDF(pdfName);
                    return;
                } else {
                    SysUtils.logDebug("file does not exist!");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // A final copy that the response listener can capture.
        final Action action = pdfAction;

        UIUtils.showProgressDialog(getContext(), getString(R.string.loading_dialog_title_generic), getString(R.string.loading_dialog_message_generate_pdf),true, 0);
        // Unlike the String overload, the encoded slashes are left as they are here.
        String quotationRequestURL = HTTPHandler.getInstance().urlEncode(pdfAction.href );
        quotationRequestURL = HTTPHandler.getInstance().prepareApiEndpointUri(quotationRequestURL);

        SysUtils.logDebug("loading: " + quotationRequestURL);
        GetPDFRequest request = new GetPDFRequest(getContext(), quotationRequestURL, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                UIUtils.dismissProgressDialog();

                File filePDF;
                try {
                    final String pdfName = URLEncoder.encode(action.href, "UTF-8") + ".pdf";

                    filePDF = new File(getContext().getFilesDir(), pdfName);

                    SysUtils.logDebug("saving as: " + filePDF);

                    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePDF))) {
                        outputStream.write(response);
                        outputStream.flush();
                    }

                    SysUtils.logDebug("finished loading and saving pdf");

                    showPDF(pdfName);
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
                SysUtils.showNetworkErrorDialog(error, getContext());
            }
        });
        HTTPHandler.getInstance().execute(request);
    }

    /**
     * Reloads the project whenever the PDF viewer returns, whatever its result code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        System.out.println("onActivityResult (project): "+requestCode);

        if( requestCode == VIEW_PDF_REQUEST ) {
            //reload project content after the PDF viewer returns
            loadProjectContent();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Despite the parameter name, both callers pass the bare file name inside the app's files
     * directory, not an absolute path. The viewer is started for a result so that onActivityResult
     * can reload.
     */
    private void showPDF(String filePath) {
        Intent i = new Intent(getContext(), PDFActivity.class );
        i.putExtra("PDFPath", filePath);
        startActivityForResult(i, VIEW_PDF_REQUEST);
    }

}
