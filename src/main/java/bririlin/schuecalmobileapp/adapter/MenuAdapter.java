/*
 * Builds the navigation drawer's list of folders and projects and lets the user browse a remote
 * folder tree. Tapping a folder row requests that folder's content over the network and replaces
 * the list with the result, while tapping a project row opens a ProjectFragment and closes the
 * drawer. foldersTree records the path from the root, and the header row goes one level up by
 * reloading the parent's URL. isGoToPreviousFolder tells the response handler whether to pop the
 * path or push onto it. Typing in the search view cancels pending thumbnail loads and filters the
 * unfiltered list into the displayed one.
 */
package bririlin.schuecalmobileapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.common.ThumbnailLoader;
import bririlin.schuecalmobileapp.common.ThumbnailLoaderOutput;
import bririlin.schuecalmobileapp.configuration.Constants;
import bririlin.schuecalmobileapp.fragments.ProjectFragment;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Project;
import bririlin.schuecalmobileapp.service.GetFolderContentRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.PremiumVersionSwitcher;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class MenuAdapter extends BaseAdapter implements PopupMenu.OnMenuItemClickListener, Filterable, ThumbnailLoaderOutput {
    MainActivity mMainActivity;
    Context context;
    private static LayoutInflater inflater;
    /**
     * folderList is what the rows show, possibly filtered, while tempFolderList is the unfiltered
     * content that the filter searches. The constructor and each folder response point both fields
     * at the same list object.
     */
    public List<BaseItem> folderList;
    public List<BaseItem> tempFolderList;
    private final ListView listView;
    private CustomProjectsFilter projectsFilter;
    private PremiumVersionSwitcher premiumVersionSwitcher;
    /**
     * These are set when a project's popup icon is tapped, and read later by the menu click
     * handler and by the premium switch callback.
     */
    private String currentSelectedProjectId, currentSelectedProjectName;
    /**
     * This holds each loader started by getView until didThumbnailLoad removes it, so it holds
     * only loads still pending; a search text change cancels and clears all of them.
     */
    private ArrayList<ThumbnailLoader> thumbnailAsyncTasksList;
    /**
     * This is true from a back request until its response arrives. The response then removes the
     * last path entry instead of adding the loaded folder.
     */
    private boolean isGoToPreviousFolder = false;
    /**
     * This is the path of visited folders, with the root at index 0 and the folder now shown last.
     * A size of 1 means the list shows the root.
     */
    private ArrayList<FolderTuple> foldersTree;
    /**
     * FolderTuple pairs a folder's display name with the API path used to reload it.
     */
    class FolderTuple {
        private String name, url;

        FolderTuple() {
            this.name = "";
            this.url = "";
        }

        FolderTuple(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
    ProgressBar menuProgressBar;
    SearchView projectSearchView;

    /**
     * The activity layout must contain the progress bar, header and search containers and the
     * search view looked up here, or these casts and calls fail.
     */
    public MenuAdapter(final MainActivity mainActivity, List<BaseItem> folderItems) {
        this.mMainActivity = mainActivity;
        context = mainActivity;

        folderList = folderItems;
        tempFolderList = folderItems;

        foldersTree = new ArrayList<FolderTuple>();
        // Always create root item
        foldersTree.add(new FolderTuple("","/mobileapi/folders/"));

        menuProgressBar = (ProgressBar) mainActivity.findViewById(R.id.menuProgressBar);
        menuProgressBar.setVisibility(View.GONE);
        // Multiplying by Color.BLACK sets every colour channel to zero, and adding 0xB700 then sets
        // green to 0xB7. The spinner draws in RGB(0, 0xB7, 0) and keeps its own alpha.
        menuProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0xB700));

        listView = mMainActivity.getMenuList();
        // Add 'Back' and 'Projects' buttons and click event
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View headerView = inflater.inflate(R.layout.items_menu_back, null);
        final TextView textView = (TextView) headerView.findViewById(R.id.textViewMenuItems);
        if (SysUtils.isOfflineMode(context)) {
            textView.setText(R.string.projects_offline);
        } else {
            textView.setText(R.string.projects_online);
        }
        // The header works as the back button, one level per tap.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToPreviousView();
            }
        });
        ViewGroup headerLayout = (ViewGroup) mainActivity.findViewById(R.id.projectExplorerHeaderView);
        // Inserting at index 0 puts the header before anything the container already holds.
        headerLayout.addView(headerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Add search_menu at the top
        final View searchView = inflater.inflate(R.layout.search_menu, null);
        ViewGroup mainLayout = (ViewGroup) mainActivity.findViewById(R.id.projectExplorerSearchView);
        mainLayout.addView(searchView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        projectSearchView = (SearchView) mainActivity.findViewById(R.id.searchView);
        // thumbnailAsyncTasksList is assigned only at the end of the constructor, which is fine
        // because this listener runs only on later user input.
        projectSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SysUtils.logDebug("Search view submit");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                SysUtils.logDebug("Search text: " + s);
                // Loaders were started for rows of the previous list. The filter triggers a
                // rebuild of every row, so each old loader is cancelled and the list emptied
                // before filtering.
                if (thumbnailAsyncTasksList.size() > 0) {
                    for (int i = 0; i < thumbnailAsyncTasksList.size(); i++) {
                        ThumbnailLoader loader = thumbnailAsyncTasksList.get(i);
                        SysUtils.logDebug("Cancel task");
                        loader.cancelTask();
                    }
                }
                thumbnailAsyncTasksList.clear();
                // Android's Filter computes performFiltering on a worker thread and then calls
                // publishResults on the UI thread.
                getFilter().filter(s);
                return false;
            }
        });
        projectSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectSearchView.setIconified(false);
            }
        });

        this.thumbnailAsyncTasksList = new ArrayList<>();
    }

    @Override
    public void didThumbnailLoad(ThumbnailLoader task) {
        // The loader calls this through its delegate when it finishes. Removing it keeps only
        // pending loaders listed for the next cancellation.
        if (thumbnailAsyncTasksList.contains(task)) {
            thumbnailAsyncTasksList.remove(task);
        }
    }

    @Override
    public int getCount() {
        // After filtering, this is the size of the filtered list, not of the whole folder.
        return this.folderList.size();
    }

    @Override
    public Object getItem(int i) {
        // An index past the end yields null instead of an exception.
        if(this.folderList != null && this.folderList.size() > i) {
            return this.folderList.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so the same item can have different ids before and after
        // filtering.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View rowView;
        SysUtils.logDebug("Creating row on table position: " + position);
        if ( this.folderList.get(position).isBackButton ) {
            rowView = inflater.inflate(R.layout.items_menu_back, null);
            // At the root, the back row hides its back label and only the title remains.
            if (this.folderList.get(position).isRootButton) {
                rowView.findViewById(R.id.textViewMenuItemsBack).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.textViewMenuItemsBack).setVisibility(View.VISIBLE);
            }
        } else if ( this.folderList.get(position).isSearchViewItem ) {
            rowView = inflater.inflate(R.layout.search_menu, null);
            SearchView searchView = (SearchView) rowView.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    SysUtils.logDebug("Search text 1: " + s);
                    return false;
                }
            });
        } else {
            rowView = inflater.inflate(R.layout.items_menu, null);
        }

        // Only some layouts contain the offline icon, so a null lookup means there is nothing to
        // update.
        if(rowView.findViewById(R.id.imgOfflineAvailable) != null) {
            final ImageView imageView = (ImageView) rowView.findViewById(R.id.imgOfflineAvailable);
            // Only projects get the offline availability check, and every other row hides the
            // icon.
            if(this.folderList.get(position).type == BaseItem.TYPE_PROJECT) {
                SysUtils.checkOfflineAvailabilityProject(0, this.context, imageView, this.folderList.get(position).id);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        // Any exception while filling texts, starting the thumbnail or attaching the click handler
        // is only logged, and the row is returned anyway. If it happens early, the row has no
        // click handler.
        try {
            ((TextView) rowView.findViewById(R.id.textViewMenuItems)).setText(this.folderList.get(position).name);
            ((TextView) rowView.findViewById(R.id.descriptionViewMenuItems)).setText(this.folderList.get(position).description);

            String imageUrl = HTTPHandler.getInstance().getImageUrlForItem(this.folderList.get(position), 150);
            ImageView thumbnailImageView = (ImageView) rowView.findViewById(R.id.imageViewMenuItems);
            ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.imageLoadingProgressIndicator);
            ThumbnailLoader loader = new ThumbnailLoader(this.mMainActivity, this.context, imageUrl, position, this.folderList.get(position).type, thumbnailImageView, progressBar);
            loader.setDelegate(this);
            loader.displayLoadIndicator(View.GONE);
            // The loader is registered before execute, so didThumbnailLoad can find and remove it
            // whenever it finishes.
            this.thumbnailAsyncTasksList.add(loader);
            SysUtils.logDebug("Get thumbnail for row: " + position);
            loader.execute();

            // Set click event.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SysUtils.logDebug("Found Type:" + folderList.get(position).type);
                    loadMenu(position);
                }
            });
        } catch (Exception e) {
            Log.e("CustomMenuAdapter", "Problem beim Laden der Ordner und Projekte in das Menu", e);
        }

        if(rowView.findViewById(R.id.popUpMenu) != null) {
            final ImageView imageView = (ImageView) rowView.findViewById(R.id.popUpMenu);
            // Only project rows get the overflow icon. Tapping it records which project the popup
            // refers to before showing the menu.
            if ( this.folderList.get(position).type == BaseItem.TYPE_PROJECT ) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SysUtils.logDebug("Projekt id: " + folderList.get(position).id);
                        currentSelectedProjectId = folderList.get(position).id;
                        currentSelectedProjectName = folderList.get(position).name;
                        showPopup(v);
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        return rowView;
    }


    // Show PopupMenu on Project
    private void showPopup(View v)
    {
        // By reflection, this finds the popup field named by Constants.POPUP_CONSTANT and calls
        // the method named by Constants.POPUP_FORCE_SHOW_ICON with true, so the menu shows icons.
        // Any failure is only printed, and the popup then appears without forced icons.
        PopupMenu popup = new PopupMenu(this.context, v);
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Constants.POPUP_CONSTANT.equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(Constants.POPUP_FORCE_SHOW_ICON, boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);

        //Set icon color to primary or to red for delete item
        for (int x = 0; x < popup.getMenu().size(); x++)
        {
            Drawable icon = popup.getMenu().getItem(x).getIcon();

            if (popup.getMenu().getItem(x).getItemId() == R.id.popupMenuDelete)
            {
                //Set delete item icon to red
                if (icon != null) {
                    // mutate gives this item its own drawable state, so the color filter does not
                    // spread to other uses of the same icon resource.
                    icon.mutate();
                    icon.setColorFilter(mMainActivity.getResources().getColor(R.color.color_red), PorterDuff.Mode.SRC_ATOP);
                }
                popup.getMenu().getItem(x).setVisible(false);
            } else {
                //set download icon to premium if not already premium version
                if(!SysUtils.isPremiumVersion(this.context)) {
                    popup.getMenu().getItem(x).setIcon(R.mipmap.download_premium_mark);
                    icon = popup.getMenu().getItem(x).getIcon();
                }
                if (icon != null) {
                    icon.mutate();
                    icon.setColorFilter(mMainActivity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.popupMenuDelete:
                SysUtils.logDebug("You clicked delete on Item :");
                break;
            case R.id.popupMenuDownload:
                SysUtils.logDebug("You clicked download on Item :");
                if(SysUtils.isPremiumVersion(context)) {
                    HTTPHandler.getInstance(context).cacheForOfflineUsage(0, this.currentSelectedProjectId, this.currentSelectedProjectName);
                } else {
                    this.switchToPremiumVersion();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void switchToPremiumVersion() {
        // The callback reads the selected project fields when it runs, so it uses whatever project
        // was selected at that time.
        Action1<HashMap<String, Object>> callback = new Action1<HashMap<String, Object>>() {

            @Override
            public void call(HashMap<String, Object> result) {
                Boolean success = (Boolean) result.get("success");
                if (success) {
                    HTTPHandler.getInstance(context).cacheForOfflineUsage(0, currentSelectedProjectId, currentSelectedProjectName);
                }
            }
        };
        this.premiumVersionSwitcher = new PremiumVersionSwitcher();
        this.premiumVersionSwitcher.switchToPremium(this.context, callback);
    }

    /**
     * For example, with the path [root, A, B], parentIndex is 1 and folder A is reloaded. Its
     * response sees the flag and removes B, leaving [root, A]. With only the root entry, nothing
     * happens.
     */
    private void backToPreviousView() {
        // Check if we are already on root item
        if (this.foldersTree.size() == 1) {
            return;
        } else {
            this.isGoToPreviousFolder = true;
            int parentIndex = this.foldersTree.size() - 2;
            this.loadFolder(this.foldersTree.get(parentIndex).url, this.foldersTree.get(parentIndex).name);
        }
    }

    private void loadMenu(final int position) {
        // Check which type is selected?, Folder or Project.
        SysUtils.logDebug("LOADING MENU. item at position " + position);

        // This hides the placeholder text once any row is tapped. A failed lookup is only printed,
        // so navigation still goes ahead.
        try {
            mMainActivity.findViewById(R.id.txtNoProjectSelected).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isProject = this.folderList.get(position).type == BaseItem.TYPE_PROJECT;
        // Load Project Explorer if selected menu item is project
        if ( isProject) {
            // The item must be a Project for this cast to succeed.
            ProjectFragment fragment = ProjectFragment.newInstance((Project) this.folderList.get(position));
            FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
            // popBackStack only queues a pop, so the count stays the same during the loop and one
            // pop is queued per entry. This clears the back stack before the new fragment becomes
            // its only entry.
            for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                fragmentManager.popBackStack();
            }
            if (fragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.replace(R.id.content_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
            mMainActivity.closeDrawer();
        }

        // Dig into current project structure if folder selected
        if( !isProject) {
            // The progress bar stays visible and the list hidden until the response handler
            // switches them back. On an error they stay that way and the reload button appears
            // instead.
            menuProgressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // a subfolder is pushed, even after a failed back request left the flag set
            this.isGoToPreviousFolder = false;
            this.loadFolder(this.folderList.get(position).href, this.folderList.get(position).name);
        }
    }

    /**
     * The path is URL-encoded and then turned into a full endpoint. The search is reset so the new
     * folder is shown unfiltered. The error handler's reload button retries with the same url and
     * name, and isGoToPreviousFolder keeps its value, so retrying a back request still removes an
     * entry on success.
     */
    private void loadFolder(final String url, final String name) {
        String requestUri = HTTPHandler.getInstance().prepareApiEndpointUri(HTTPHandler.getInstance().urlEncode(url));
        // Clear Serach Menu
        this.projectSearchView.setQuery("",false);
        this.projectSearchView.setIconified(true);
        this.projectSearchView.clearFocus();

        // Create network request to get the required folder
        GetFolderContentRequest request = new GetFolderContentRequest(
                this.context,
                requestUri,
                new Response.Listener<ArrayList<BaseItem>>() {
                    @Override
                    public void onResponse(ArrayList<BaseItem> response) {
                        SysUtils.logDebug("GOT FOLDER CONTENT");

                        // A back request drops the current folder from the path. Any other request
                        // adds the loaded folder as the new last entry.
                        if (MenuAdapter.this.isGoToPreviousFolder) {
                            MenuAdapter.this.isGoToPreviousFolder = false;
                            MenuAdapter.this.foldersTree.remove(MenuAdapter.this.foldersTree.size() - 1);
                        } else {
                            MenuAdapter.this.foldersTree.add(new FolderTuple(name, url));
                        }

                        // setHeader runs after the path update because it checks the path size to
                        // decide whether to show the back label.
                        MenuAdapter.this.setHeader(name);
                        MenuAdapter.this.folderList.clear();
                        MenuAdapter.this.folderList = response;
                        MenuAdapter.this.tempFolderList.clear();
                        MenuAdapter.this.tempFolderList = response;
                        MenuAdapter.this.notifyDataSetChanged();

                        menuProgressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        SysUtils.showNetworkErrorDialog("Server Timeout.", MenuAdapter.this.mMainActivity);

                        mMainActivity.findViewById(R.id.btnReloadMenu).setVisibility(View.VISIBLE);
                        mMainActivity.findViewById(R.id.btnReloadMenu).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMainActivity.findViewById(R.id.btnReloadMenu).setVisibility(View.GONE);
                                loadFolder(url, name);
                            }
                        });
                    }
                }
        );

        HTTPHandler.getInstance().execute(request);
    }

    /**
     * At the root, the given name is replaced by the online or offline projects string and the
     * back label is hidden. Deeper folders show their name with the back label.
     */
    private void setHeader(String header) {
        TextView textView = (TextView) mMainActivity.findViewById(R.id.textViewMenuItems);
        textView.setText(header);
        if (this.foldersTree.size() == 1) {
            mMainActivity.findViewById(R.id.textViewMenuItemsBack).setVisibility(View.GONE);
            if (SysUtils.isOfflineMode(context)) {
                textView.setText(R.string.projects_offline);
            } else {
                textView.setText(R.string.projects_online);
            }
        } else {
            mMainActivity.findViewById(R.id.textViewMenuItemsBack).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused after that.
        if(this.projectsFilter == null) {
            this.projectsFilter = new CustomProjectsFilter();
        }

        return this.projectsFilter;
    }

    class CustomProjectsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Matching ignores case and checks substrings of both name and description, so "kit"
            // matches an item named "Kitchen". A null or empty query restores the whole unfiltered
            // list itself.
            if (constraint != null && constraint.length() > 0) {
                String uppercaseConstraint = constraint.toString().toUpperCase();
                ArrayList<BaseItem> filterList = new ArrayList<>();
                // Search for existing matches
                for (int i = 0; i < MenuAdapter.this.tempFolderList.size(); i++) {
                    if (MenuAdapter.this.tempFolderList.get(i).name.toUpperCase().contains(uppercaseConstraint) || MenuAdapter.this.tempFolderList.get(i).description.toUpperCase().contains(uppercaseConstraint)) {
                        filterList.add(MenuAdapter.this.tempFolderList.get(i));
                    }
                }
                filterResults.count = filterList.size();
                filterResults.values = filterList;
            } else {
                // The current list is the same as in the beginning
                filterResults.values = MenuAdapter.this.tempFolderList;
                filterResults.count = MenuAdapter.this.tempFolderList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list replaces the displayed list, while tempFolderList stays unfiltered
            // for the next query.
            MenuAdapter.this.folderList = (ArrayList<BaseItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
