/*
 * Shows a list of string maps as two-text rows, putting the "title" entry in the first view and
 * the "text" entry in the second.
 */
package bririlin.schuecalmobileapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import bririlin.schuecalmobileapp.R;

public class TwoTextViewArrayAdapter extends ArrayAdapter
{
    private final Context context;
    private final ArrayList<Map<String, String>> values;

    public TwoTextViewArrayAdapter(Context context, ArrayList<Map<String, String>> values)
    {
        // The resource id passed here is -1, because getView inflates its own layout, so
        // ArrayAdapter's default row view is never built.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false applies the parent's layout parameters
        // without adding the row to it, which the list does itself.
        View rowView = inflater.inflate(R.layout.list_item_contact_details, parent, false);
        TextView titleTextView = (TextView) rowView.findViewById(R.id.list_item_contact_details_title);
        TextView textTextView = (TextView) rowView.findViewById(R.id.list_item_contact_details_text);

        Map<String, String> item = values.get(position);
        titleTextView.setText(item.get("title"));
        textTextView.setText(item.get("text"));

        return rowView;
    }
}
