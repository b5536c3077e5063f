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
import android.widget.ListView;
import android.widget.TextView;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.adapter.PaymentConditionsAdapter;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.service.HTTPHandler;

/**
 * Payment conditions of a project: the payment target in days and the discounts (days and
 * deduction), all taken from the project content passed in.
 */
public class PaymentConditionsFragment extends Fragment {

    private ProjectContent projectContent;
    private View view;
    private ListView listViewConditions;

    /**
     * Creates a new instance holding the given project content as argument.
     */
    public static PaymentConditionsFragment newInstance(ProjectContent projectContent) {
        PaymentConditionsFragment fragment = new PaymentConditionsFragment();
        Bundle b = new Bundle();
        b.putSerializable("projectContent", projectContent);
        fragment.setArguments(b);

        return fragment;
    }

    public PaymentConditionsFragment() {
        // constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.projectContent = (ProjectContent) getArguments().getSerializable("projectContent");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.payment_conditions);

        // The data comes from the arguments, so requests of the previous screen are dropped.
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        this.view = inflater.inflate(R.layout.fragment_payment_conditions, container, false);

        // e.g. a target of 30 is shown as "30 Tage", like the days of the discounts
        ((TextView) view.findViewById(R.id.txtPaymentTarget)).setText(projectContent.paymentConditionsTarget + " Tage");

        listViewConditions = (ListView) view.findViewById(R.id.listViewConditions);
        listViewConditions.setAdapter(new PaymentConditionsAdapter(getActivity(), projectContent.paymentConditions));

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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the no_options menu is left in the action bar.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.no_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Pops back to the project, and returning true consumes the home action.
            case android.R.id.home:
                this.getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
