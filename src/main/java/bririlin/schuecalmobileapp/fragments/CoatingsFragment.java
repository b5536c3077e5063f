/*
 * Shows the coating details held in a Coatings object as a vertical list of header and label-value
 * rows. newInstance stores the object in the arguments bundle, onCreate reads it back and keeps a
 * layout inflater, and onCreateView inflates the layout and calls fillCoatings. fillCoatings looks
 * up the row container and keeps it in a field that addRow appends to. Only the aluminium coating
 * is rendered, and when it is null the container stays empty. The fragment also swaps the action
 * bar menu for the no_options menu and pops the back stack when home is pressed.
 */
package bririlin.schuecalmobileapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.Coating;
import bririlin.schuecalmobileapp.model.Coatings;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Coatings fragment.
 */
public class CoatingsFragment extends Fragment {

    /**
     * Read from the "coatings" argument in onCreate, so it is set before onCreateView builds any
     * rows from it.
     */
    private Coatings coatings;
    /**
     * Kept from onCreate and used by fillCoatings and addRow; inside onCreateView the parameter of
     * the same name hides this field, but those helpers still read the field.
     */
    private LayoutInflater inflater;
    private View view;
    /**
     * Looked up by fillCoatings before its first addRow call; addRow appends to it, so addRow must
     * only run after fillCoatings has set it.
     */
    private LinearLayout coatingsContainer;
    private ListView listViewConditions;
    private ProjectContent projectContent;

    /**
     * Creates a new instance holding the given coatings as argument.
     */
    public static CoatingsFragment newInstance(Coatings coatings) {
        CoatingsFragment fragment = new CoatingsFragment();
        Bundle b = new Bundle();
        // The key must match the one onCreate reads, and Coatings has to be Serializable to go
        // into the bundle.
        b.putSerializable("coatings", coatings);
        fragment.setArguments(b);

        return fragment;
    }

    public CoatingsFragment() {
        // constructor
    }

    /**
     * On create we read the passed coatings from the arguments and keep a layout inflater
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments are kept by the framework when the fragment is recreated, so the
        // coatings from newInstance are read again on every onCreate.
        this.coatings = (Coatings) getArguments().getSerializable("coatings");
        this.inflater = this.getLayoutInflater(savedInstanceState);
    }

    /**
     * Fills the coating types with data
     */
    private void fillCoatings() {
        // Relies on onCreateView having inflated this.view first. With aluminium present the
        // container gets six children: one header followed by five value rows.
        coatingsContainer = (LinearLayout) this.view.findViewById(R.id.containerCoatingInfo);
        if (coatings.aluminium != null) {
            View headerView = inflater.inflate(R.layout.row_coating_header, null);
            TextView txtTitle = (TextView) headerView.findViewById(R.id.txtCoatingName);
            txtTitle.setText(R.string.coating_alu);
            coatingsContainer.addView(headerView);
            fillCoating(coatings.aluminium);
        }
    }

    /**
     * Adds one row per surface and color value of the coating
     *
     * @param coating
     */
    private void fillCoating(Coating coating) {
        // Five rows in fixed order; the middle layer gets a surface row but no color row.
        this.addRow(R.string.coating_surface_inner, coating.innerSurface);
        this.addRow(R.string.coating_color_inner, coating.innerColor);
        this.addRow(R.string.coating_surface_middle, coating.middleSurface);
        this.addRow(R.string.coating_surface_outer, coating.outerSurface);
        this.addRow(R.string.coating_color_outer, coating.outerColor);
    }

    private void addRow(int titleId, String text) {
        // A new row is inflated for each call without a parent and then attached by addView, so
        // rows appear in call order below the header.
        View rowView = inflater.inflate(R.layout.row_coating, null);
        ((TextView) rowView.findViewById(R.id.txtCoatingName)).setText(titleId);
        ((TextView) rowView.findViewById(R.id.txtCoatingValue)).setText(text);
        this.coatingsContainer.addView(rowView);
    }

    /**
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outstanding requests are dropped before this screen is built; the shown code of this
        // fragment sends no request of its own.
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        this.view = inflater.inflate(R.layout.fragment_item_coatings, container, false);

        // fill the items view with data
        fillCoatings();

        // hide FAB
        ((MainActivity) getActivity()).hideFloatingActionButton();

        // allow menu items in action bar
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items inflated for the previous screen from staying in the action
        // bar before the no_options menu is inflated in their place.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.no_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops the back stack, logs it and consumes the event by returning true; every other
        // item falls through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.getActivity().getSupportFragmentManager().popBackStack();
                SysUtils.logDebug("back button pressed in item fragment. popping back stack.");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
