/*
 * Builds Item rows with a name, a description or loading state, up to four optional detail lines
 * and a thumbnail fetched by one ThumbnailLoader per row. Each loader stays in
 * thumbnailAsyncTasksList until it reports back through didThumbnailLoad, so
 * cancelGetThumbnailAsyncTasks can stop the loaders still listed. Opening a row's popup stores
 * that row's id and name, which onMenuItemClick later hands to the offline cache or, without
 * premium, to the premium switch callback. CustomItemsFilter always searches tempItemsList and
 * swaps its result into items, which getCount, getItem and getView read.
 */
package bririlin.schuecalmobileapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.common.ThumbnailLoader;
import bririlin.schuecalmobileapp.common.ThumbnailLoaderOutput;
import bririlin.schuecalmobileapp.configuration.Constants;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Item;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.PremiumVersionSwitcher;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * List adapter for Item rows. It filters by name, description and system, tracks per-row thumbnail
 * loaders so they can be cancelled, and offers a popup menu with an offline download option for
 * rows of TYPE_ITEM.
 */
public class ItemsAdapter extends BaseAdapter implements PopupMenu.OnMenuItemClickListener, Filterable, ThumbnailLoaderOutput {

    Context mContext;
    MainActivity mainActivity;
    /**
     * The list currently shown; publishResults replaces it, so positions in getView index this
     * list and not tempItemsList.
     */
    ArrayList<Item> items;
    /**
     * The unfiltered source for every filter pass; it starts as the same list object as items.
     */
    private ArrayList<Item> tempItemsList;
    private static LayoutInflater inflater = null;
    private ItemsAdapter.CustomItemsFilter itemsFilter;
    /**
     * Written when a popup opens and read later by onMenuItemClick and the premium callback; only
     * the most recently opened row is held.
     */
    private String currentSelectedItemId;
    private String currentSelectedItemName;
    private PremiumVersionSwitcher premiumVersionSwitcher;

    /**
     * Loaders started by getView that have not yet called didThumbnailLoad and have not been
     * cancelled.
     */
    private ArrayList<ThumbnailLoader> thumbnailAsyncTasksList;

    public ItemsAdapter(Context context, MainActivity activity, ArrayList<Item> itemsList) {
        mContext = context;
        mainActivity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = itemsList;
        tempItemsList = itemsList;
        thumbnailAsyncTasksList = new ArrayList<ThumbnailLoader>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        // A new row is inflated on each call and convertView is not used, so each loader writes
        // only into the views of its own row.
        rowView = inflater.inflate(R.layout.row_item, null);

        ProgressBar metaDataProgressBar = (ProgressBar) rowView.findViewById(R.id.metaDataProgressIndicator);
        metaDataProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0xB700));

        ((TextView) rowView.findViewById(R.id.txtFileName)).setText(items.get(position).name);
        ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(R.string.loading_list_item);

        // These are custom properties for items included into some collections
        rowView.findViewById(R.id.txtOptional1).setVisibility(View.GONE);
        rowView.findViewById(R.id.txtOptional2).setVisibility(View.GONE);
        rowView.findViewById(R.id.txtOptional3).setVisibility(View.GONE);
        rowView.findViewById(R.id.txtOptional4).setVisibility(View.GONE);

        // Condition checked depending upon the item description.
        if (items.get(position).description != null) {
            // Checking with null again to avoid any Crash.
            if (items.get(position).description != null) {
                ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(items.get(position).description);
                rowView.findViewById(R.id.txtFileSize).setVisibility(View.VISIBLE);
                if (items.get(position).description.equals("")) {
                    rowView.findViewById(R.id.txtFileSize).setVisibility(View.GONE);
                }
                rowView.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.GONE);
            } else {
                ((TextView) rowView.findViewById(R.id.txtFileSize)).setText("");
                rowView.findViewById(R.id.txtFileSize).setVisibility(View.GONE);
                rowView.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.GONE);
            }
        } else if (items.get(position).isLoadingMetaData) {
            ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(R.string.loading_list_item);
            rowView.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.VISIBLE);
        } else {
            ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(R.string.error_loading_list_item);
            rowView.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.GONE);
        }

        // These are custom properties for items included into some collections
        if (items.get(position).quantity != null) {
            rowView.findViewById(R.id.txtOptional1).setVisibility(View.VISIBLE);
            String quantityString = mContext.getString(R.string.count) + ": " + items.get(position).quantity.toString();
            ((TextView) rowView.findViewById(R.id.txtOptional1)).setText(quantityString);
        }
        // System and u-value lines appear only for non-null, non-empty values, with a localised
        // label in front.
        if (items.get(position).system != null && !items.get(position).system.equals("")) {
            String systemString = mContext.getString(R.string.system) + ": " + items.get(position).system;
            rowView.findViewById(R.id.txtOptional2).setVisibility(View.VISIBLE);
            ((TextView) rowView.findViewById(R.id.txtOptional2)).setText(systemString);
        }
        // Inner and outer colours are joined with a comma when both are non-empty: inner "A" and
        // outer "B" give "A, B". Only outer gives "B", only inner keeps "A", and both empty leave
        // the line hidden.
        if (items.get(position).coatings != null) {
            String colourString = items.get(position).coatings.aluminium.innerColor;
            if (!colourString.equals("") && !items.get(position).coatings.aluminium.outerColor.equals("")) {
                colourString = colourString + ", " + items.get(position).coatings.aluminium.outerColor;
            } else if (!items.get(position).coatings.aluminium.outerColor.equals("")) {
                colourString = items.get(position).coatings.aluminium.outerColor;
            }
            if (!colourString.equals("")) {
                colourString = mContext.getString(R.string.colour) + ": " + colourString;
                rowView.findViewById(R.id.txtOptional3).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.txtOptional3)).setText(colourString);
            }
        }
        if (items.get(position).uvalue != null && !items.get(position).uvalue.equals("")) {
            String uValueString = mContext.getString(R.string.u_value) + ": " + items.get(position).uvalue;
            rowView.findViewById(R.id.txtOptional4).setVisibility(View.VISIBLE);
            ((TextView) rowView.findViewById(R.id.txtOptional4)).setText(uValueString);
        }

        SysUtils.logDebug("Get thumbnail for position: " + position);
        // Getting thumbnail for image view.
        String url = HTTPHandler.getInstance().getImageUrlForItem(items.get(position), 150);
        // Create instance of ThumbnailLoader task for background image downloading.
        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(mainActivity, mContext, url, position, items.get(position).type,
                (ImageView) (rowView.findViewById(R.id.imgFileIcon)), (ProgressBar) (rowView.findViewById(R.id.imageLoadingProgressIndicator)));
        // With the delegate set, the loader reports back to didThumbnailLoad, which removes it
        // from the list.
        thumbnailLoader.setDelegate(this);
        // Hide progress bar.
        thumbnailLoader.displayLoadIndicator(View.GONE);

        // Add ThumbnailLoader instance to the list of thumbnail loader instances.
        thumbnailAsyncTasksList.add(thumbnailLoader);

        SysUtils.logDebug("Get thumbnail for row: " + position);
        // Running ThumbnailLoader asynchronous tasks.
        thumbnailLoader.execute();

        // The layout may lack these views; each is looked up and used only when present.
        if (rowView.findViewById(R.id.imgOfflineAvailable) != null) {

            ImageView imgOfflineAvailable = (ImageView) rowView.findViewById(R.id.imgOfflineAvailable);
            // SysUtils sets this indicator from the item's id.
            SysUtils.checkOfflineAvailabilityProject(1, mContext, imgOfflineAvailable, items.get(position).id);
        }
        if (rowView.findViewById(R.id.popUpMenu) != null) {
            ImageView popUpMenuImage = (ImageView) rowView.findViewById(R.id.popUpMenu);

            if (items.get(position).type == BaseItem.TYPE_ITEM) {
                popUpMenuImage.setVisibility(View.VISIBLE);
                popUpMenuImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        SysUtils.logDebug("Position id: " + items.get(position).id);
                        // The id and name are saved at click time because onMenuItemClick receives
                        // only the MenuItem and must know which row's popup was opened.
                        currentSelectedItemId = items.get(position).id;
                        currentSelectedItemName = items.get(position).name;
                        showPopup(v);
                    }
                });
            } else {
                popUpMenuImage.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    @Override
    public void didThumbnailLoad(ThumbnailLoader loader) {

        // Only loaders still in the list are removed, so a callback from a loader already dropped
        // by cancelGetThumbnailAsyncTasks changes nothing.
        if (thumbnailAsyncTasksList.contains(loader)) {
            thumbnailAsyncTasksList.remove(loader);
        }

        if (thumbnailAsyncTasksList.isEmpty()) {

            SysUtils.logDebug("thumbnailAsyncTasksList is empty.");

        }
    }

    // Catches call from some activity to cancel all ThumbnailLoader tasks
    public void cancelGetThumbnailAsyncTasks() {
        // Cancel all background processes.
        if (thumbnailAsyncTasksList.size() > 0) {
            // Each listed loader is cancelled and the list is then cleared, so callbacks that
            // arrive afterwards find nothing to remove.
            for (int i = 0; i < thumbnailAsyncTasksList.size(); i++) {
                ThumbnailLoader thumbnailLoaderInst = thumbnailAsyncTasksList.get(i);
                SysUtils.logDebug("Cancel task");
                thumbnailLoaderInst.cancelTask();
            }
        }
        // Clear list of ThumbnailLoader instances
        thumbnailAsyncTasksList.clear();
    }

    private void showPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);

        try {
            // Scans the popup's own declared fields for the one named by Constants.POPUP_CONSTANT,
            // makes it accessible, and calls the one-boolean method named by
            // Constants.POPUP_FORCE_SHOW_ICON with true on the object it holds.
            Field[] fields = popupMenu.getClass().getDeclaredFields();

            for (Field field : fields) {
                if (field.getName().equals(Constants.POPUP_CONSTANT)) {
                    field.setAccessible(true);

                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(Constants.POPUP_FORCE_SHOW_ICON, boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);

                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only printed; the menu is still inflated and shown below
            // without that call.
            e.printStackTrace();
        }

        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);

        // The delete entry is tinted red but always hidden. Every other entry gets the primary
        // colour, and for non-premium users its icon is first replaced by the premium mark, which
        // is then the drawable tinted.
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            Drawable drawable = popupMenu.getMenu().getItem(i).getIcon();
            if (popupMenu.getMenu().getItem(i).getItemId() == R.id.popupMenuDelete) {

                if(drawable != null) {
                    // mutate() gives this drawable its own state, so the colour filter does not
                    // reach other users of the same icon resource.
                    drawable.mutate();
                    drawable.setColorFilter(mContext.getResources().getColor(R.color.color_red), PorterDuff.Mode.SRC_ATOP);
                }

                popupMenu.getMenu().getItem(i).setVisible(false);
            } else {
                if (!SysUtils.isPremiumVersion(mContext)) {
                    popupMenu.getMenu().getItem(i).setIcon(R.mipmap.download_premium_mark);
                    drawable = popupMenu.getMenu().getItem(i).getIcon();
                }

                if(drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Delete only logs. Download caches the saved item when premium is active and otherwise
        // starts the premium switch. Every case returns false, reporting the click as not
        // consumed.
        switch (item.getItemId()) {
            case R.id.popupMenuDelete:
                SysUtils.logDebug("You clicked delete on Item :");
                break;
            case R.id.popupMenuDownload:
                SysUtils.logDebug("You clicked download on Item :");
                if (SysUtils.isPremiumVersion(mContext)) {
                    HTTPHandler.getInstance(mContext).cacheForOfflineUsage(1, currentSelectedItemId, currentSelectedItemName);
                } else {
                    switchToPremiumVersion();
                }

                break;
        }
        return false;
    }

    private void switchToPremiumVersion() {
        Action1<HashMap<String, Object>> callback = new Action1<HashMap<String, Object>>() {
            public void call(HashMap<String, Object> resultMap) {
                // The cache call runs only when the result's success flag is true, and it uses the
                // id and name stored when the callback runs.
                Boolean success = (Boolean) resultMap.get("success");
                if (success) {
                    HTTPHandler.getInstance(mContext).cacheForOfflineUsage(1, currentSelectedItemId, currentSelectedItemName);
                }
            }
        };

        premiumVersionSwitcher = new PremiumVersionSwitcher();
        premiumVersionSwitcher.switchToPremium(mContext, callback);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later filter call.
        if (itemsFilter == null) {
            itemsFilter = new CustomItemsFilter();
        }

        return itemsFilter;
    }

    class CustomItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // Matching ignores case by upper-casing both sides. An item is kept when its name, or
            // its non-null description or system, contains the text, so "win" matches the name
            // "Window". A null or empty query returns the whole tempItemsList.
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().toUpperCase();
                ArrayList<Item> filteredItems = new ArrayList<>();

                for (int i = 0; i < tempItemsList.size(); i++) {

                    if (tempItemsList.get(i).name.toUpperCase().contains(constraint)
                            || (tempItemsList.get(i).description != null && tempItemsList.get(i).description.toUpperCase().contains(constraint))
                            || (tempItemsList.get(i).system != null && tempItemsList.get(i).system.toUpperCase().contains(constraint))) {

                        filteredItems.add(tempItemsList.get(i));
                    }
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                result.values = tempItemsList;
                result.count = tempItemsList.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // After this runs, items refers to the filtered list, or to tempItemsList itself for
            // an empty query, and notifyDataSetChanged makes the list rebuild its rows from it.
            items = (ArrayList<Item>) results.values; // has the filtered values
            notifyDataSetChanged();  // notifies the data with new filtered values
        }
    }
}
