/*
 * Shows a list of File rows, inflating a new row for each position and starting a background task
 * for every row that is not a document set. The task fetches the row's icon and, for file items
 * whose metadata is not preloaded, file info through HTTPHandler, writing listSubTitle and
 * encoding back into the shared items list. onPostExecute then puts the icon and subtitle on that
 * row, hides its spinner and marks the item preloaded. Later calls for the same position can then
 * show the stored subtitle at once and skip the info request.
 */
package bririlin.schuecalmobileapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.File;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

public class FilesAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Backing list passed in by the caller; the loading task writes metadata into its elements, so
     * results stay on the items when rows are rebuilt.
     */
    ArrayList<File> items;
    private static LayoutInflater inflater = null;
    int positionCounter;


    public FilesAdapter(Context context, ArrayList<File> itemsList) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = itemsList;

        positionCounter = 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh row is inflated on each call and convertView is not used, so each background task
     * holds a reference only to the row it was started for.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        positionCounter++;
        final View rowView;
        rowView = inflater.inflate(R.layout.row_file, null);

        ProgressBar metaDataProgressBar = (ProgressBar) rowView.findViewById(R.id.metaDataProgressIndicator);
        // Multiplying by black removes the drawable's own colour, so the spinner shows only the
        // added constant colour.
        metaDataProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0xB700));

        ((TextView) rowView.findViewById(R.id.txtFileName)).setText(items.get(position).name);
        ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(R.string.loading_list_item);
        ((TextView) rowView.findViewById(R.id.txtActionIndicator)).setText("{faw-chevron-right}");

        SysUtils.logDebug("position: " + position);
        SysUtils.logDebug("subtitle: " + items.get(position).listSubTitle);
        SysUtils.logDebug("preloaded meta data: " + items.get(position).preloadedMetaData);

        // A preloaded item shows its stored subtitle right away, and an empty subtitle hides the
        // size line; a null subtitle leaves the loading text until the task below replaces it.
        if (items.get(position).preloadedMetaData && items.get(position).listSubTitle != null) {
            if (items.get(position).listSubTitle.length() == 0) {
                rowView.findViewById(R.id.txtFileSize).setVisibility(View.GONE);
            } else {
                ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(items.get(position).listSubTitle);
            }
        }

        // Document set rows show only name and chevron, and no loading task is started for them.
        if (items.get(position).type == BaseItem.TYPE_DOCUMENT_SET) {
            rowView.findViewById(R.id.imgFileIcon).setVisibility(View.GONE);
            rowView.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.GONE);
            rowView.findViewById(R.id.txtFileSize).setVisibility(View.GONE);
        }

        // Every other row type starts the icon and metadata task; document sets never do.
        if (items.get(position).type != BaseItem.TYPE_DOCUMENT_SET) {
            AsyncTask<Object, Object, Object> loadMetaData = new AsyncTask<Object, Object, Object>() {
                private Bitmap icon;

                @Override
                protected Object doInBackground(final Object[] objects) {
                    // Runs off the UI thread; the icon is kept in a field so onPostExecute, on the
                    // UI thread, can apply it to the row.
                    icon = HTTPHandler.getInstance().getIcon(items.get(position));

                    SysUtils.logDebug("fill item meta data for type: " + items.get(position).type);

                    // File info is fetched only for file items whose metadata is not yet
                    // preloaded; otherwise listSubTitle is left as it is.
                    if (!items.get(position).preloadedMetaData) {
                        SysUtils.logDebug("item meta data not preloaded");

                        if (items.get(position).type == BaseItem.TYPE_FILE) {
                            SysUtils.logDebug("found a file item. loading file subtitle...");

                            HashMap<String, String> fileInfo = HTTPHandler.getInstance().getFileInfo(items.get(position));

                            // If getFileInfo returns null, listSubTitle keeps its previous value;
                            // if that is null, onPostExecute shows the error text.
                            if (fileInfo != null) {
                                items.get(position).listSubTitle = fileInfo.get("subheader");
                                items.get(position).encoding = fileInfo.get("encoding");
                            }
                        }
                    } else {
                        SysUtils.logDebug("file meta data already preloaded -> " + items.get(position).listSubTitle);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(final Object s) {
                    if (rowView == null) {
                        return;
                    }

                    // The flag is set on the shared item whether or not an icon was returned.
                    items.get(position).preloadedImage = true;

                    ((ImageView) rowView.findViewById(R.id.imgFileIcon)).setImageBitmap(icon);

                    // Only a non-null subtitle marks the item as preloaded, so a failed info load
                    // is requested again the next time getView runs for this position.
                    if (items.get(position).listSubTitle != null) {
                        items.get(position).preloadedMetaData = true;

                        SysUtils.logDebug("set file size of item...");
                        ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(items.get(position).listSubTitle);
                    } else {
                        ((TextView) rowView.findViewById(R.id.txtFileSize)).setText(R.string.error_loading_list_item);
                    }

                    // The spinner is hidden in both the success and the error case.
                    rowView.findViewById(R.id.metaDataProgressIndicator).setVisibility(View.GONE);

                    super.onPostExecute(s);
                }
            };

            loadMetaData.execute();
        }
        return rowView;
    }
}
