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

import java.util.ArrayList;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.Messages;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * A fragment representing messages.
 */
public class MessagesFragment extends Fragment {

    private View view;
    // layout inflater
    private LayoutInflater inflater;

    // container for the message rows
    private LinearLayout messagesContainer;

    private ListView listViewConditions;

    // messages to display
    private Messages messages;

    /**
     * Kept public and empty because the framework recreates fragments through this constructor.
     * Data therefore travels in the arguments bundle set by newInstance.
     */
    public MessagesFragment() {

    }

    /**
     * Use this factory method to create a new instance
     * of this fragment using the provided parameters.
     *
     * @return A new instance of fragment MessagesFragment.
     */
    public static MessagesFragment newInstance(Messages messages) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putSerializable("messages", messages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, because a directly constructed fragment has no
        // arguments and fails here. Messages must be Serializable to travel in the bundle.
        messages = (Messages) getArguments().getSerializable("messages");
        inflater = getLayoutInflater(savedInstanceState);
    }

    /**
     * fill in the messages
     */
    private void fillMessages() {
        //
        // get reference to the messages container
        //
        messagesContainer = (LinearLayout) view.findViewById(R.id.containerCoatingInfo);

        // fill in "calculation" headline
        if (messages.calculationmsgs.size() > 0) {
            // Sections appear in a fixed order: calculation, element, u-value. Each headline is
            // directly followed by its own messages, and an empty list produces neither headline
            // nor rows.
            View row = inflater.inflate(R.layout.row_coating_header, null);
            ((TextView) row.findViewById(R.id.txtCoatingName)).setText(R.string.calculation);
            messagesContainer.addView(row);
            fillMessage(messages.calculationmsgs);
        }

        // fill in "element" headline
        if (messages.elementmsgs.size() > 0) {
            View row = inflater.inflate(R.layout.row_coating_header, null);
            ((TextView) row.findViewById(R.id.txtCoatingName)).setText(R.string.element);
            messagesContainer.addView(row);
            fillMessage(messages.elementmsgs);
        }

        // fill in "u-value" headline
        if (messages.uvaluemsgs.size() > 0) {
            View row = inflater.inflate(R.layout.row_coating_header, null);
            ((TextView) row.findViewById(R.id.txtCoatingName)).setText(R.string.uvalue);
            messagesContainer.addView(row);
            fillMessage(messages.uvaluemsgs);
        }
    }

    /**
     * fill in a list of messages
     * @param msgs the messages to add
     */
    private void fillMessage(ArrayList<String> msgs) {
        for (String msg : msgs) {
            addRow(msg);
        }
    }

    /**
     * add a row for one message to the container
     */
    private void addRow(String msg) {
        // This reuses the name/value row layout with the value text hidden, so the message fills
        // the row alone.
        View row = inflater.inflate(R.layout.row_coating, null);
        ((TextView) row.findViewById(R.id.txtCoatingName)).setText(msg);
        row.findViewById(R.id.txtCoatingValue).setVisibility(View.GONE);
        messagesContainer.addView(row);
    }

    /**
     * The view is built from scratch on every call, and messagesContainer is looked up again in
     * that fresh view, so rows are never added twice when the fragment returns from the back
     * stack. The view field must be set before fillMessages, which reads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // cancel any pending HTTP request
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        // inflate view
        view = inflater.inflate(R.layout.fragment_item_coatings, container, false);

        //
        // setup the title
        //
        ((TextView) view.findViewById(R.id.textViewProject)).setText(R.string.messages);

        // fill in the fields of the window
        fillMessages();

        // hide floating button
        ((MainActivity) getActivity()).hideFloatingActionButton();

        // enable the options menu for this fragment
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
     * create the menus for this fragment
     * @param menu the options menu
     * @param menuInflater the menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes items contributed by the activity or other fragments, so only the no_options
        // menu remains.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.no_options, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * action bar item click treatment
     * @param item The selected item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // check for back action
        if (id == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            SysUtils.logDebug("back button pressed in item fragment. popping back stack.");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
