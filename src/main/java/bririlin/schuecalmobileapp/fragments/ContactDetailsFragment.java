/*
 * Shows one contact's details as a list of label and value rows that can be refreshed by pulling
 * down. newInstance passes the Contact in the arguments, onCreateView sets up the action bar and
 * swipe layout and starts loadContactContent, and onRefresh runs that load again. On API version 1
 * the load requests the contact's href, keeps the JSON reply in contactContent, and
 * displayContactContent copies its fields into the shared contact through parseContact before
 * building rows. On version 2 the passed contact is shown without any request. Pending requests
 * are cancelled both when the view is created and when it is destroyed.
 */
package bririlin.schuecalmobileapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.adapter.ItemsAdapter;
import bririlin.schuecalmobileapp.adapter.TwoTextViewArrayAdapter;
import bririlin.schuecalmobileapp.model.Address;
import bririlin.schuecalmobileapp.model.Contact;
import bririlin.schuecalmobileapp.service.GetCustomerContentRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

/**
 * Contact person fragment.
 */
public class ContactDetailsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled from the arguments in onCreate and, on API version 1, updated field by field by
     * parseContact; displayContactContent builds its rows from it, so refreshes reuse and update
     * this one object.
     */
    private Contact contact;
    private ItemsAdapter adapter;
    private LayoutInflater inflater;
    private View view;
    private LinearLayout actionButtonContainer;
    private ProgressBar loader;
    /**
     * loadContactContent turns its spinner off after a displayed result or a request error, and
     * onRefresh is triggered from it.
     */
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last server reply, null until the first version 1 response arrives; parseContact reads each
     * sector from it.
     */
    private JSONObject contactContent;

    /**
     * Creates a new instance holding the given contact as argument.
     */
    public static ContactDetailsFragment newInstance(Contact contact) {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        Bundle b = new Bundle();
        // The key must match the one onCreate reads back.
        b.putSerializable("contact", contact);
        fragment.setArguments(b);

        return fragment;
    }

    public ContactDetailsFragment() {
        // constructor
    }

    /**
     * On create we read the passed contact from the arguments and set it to the internal contact object
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.contact = (Contact) getArguments().getSerializable("contact");
    }

    /**
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before inflating, the action bar is switched from up navigation to the drawer indicator
        // and the options menu is enabled.
        this.inflater = inflater;

        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        setHasOptionsMenu(true);

        this.view = inflater.inflate(R.layout.fragment_contact, container, false);

        // Requests left over from an earlier screen are cancelled before this fragment sends its
        // own in loadContactContent.
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        // SwipeLayout
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // A pull-down calls onRefresh, which repeats the whole load including the progress dialog
        // and hiding the list.
        swipeLayout.setOnRefreshListener(this);

        // hide FAB
        ((MainActivity) getActivity()).hideFloatingActionButton();

        // LOAD DATA
        loadContactContent();

        // return the view
        return view;
    }

    @Override
    public void onRefresh() {
        // refresh data
        loadContactContent();
    }

    /**
     * Sets the title and loads the contact data, from the server unless API version 2 is used
     */
    private void loadContactContent() {
        // set the title
        if(this.contact != null && this.contact.name != null) {
            // A type other than these three leaves the current title unchanged; the null check
            // above only chooses between a typed title and the app name.
            switch (this.contact.type) {
                case "customer":
                    ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.customer);
                    break;
                case "architect":
                    ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.architect);
                    break;
                case "additional":
                    ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.additional);
                    break;
            }
        } else {
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        // The list stays hidden behind the progress dialog until content is displayed. After a
        // request error it is shown again, so that pulling it down tries again.
        UIUtils.showProgressDialog(getContext(), getString(R.string.just_a_moment), getString(R.string.data_loading), true, 0);
        View swipeElement = view.findViewById(R.id.swipe_container);
        swipeElement.setVisibility(View.GONE);

        // Version 2 sends no request and displays the contact passed in as it is. contactContent
        // stays null here, and displayContactContent reads it only on version 1.
        if(SysUtils.getApiVersion(getContext()).equals("2")) {
            try {
                UIUtils.dismissProgressDialog();
                displayContactContent();
                swipeElement.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The endpoint base is prepared with an empty path and the URL-encoded href of the
            // contact is appended to it.
            String customerApiHref = HTTPHandler.getInstance().prepareApiEndpointUri("")
                    + HTTPHandler.getInstance().urlEncode(this.contact.href);

            // The request also carries the contact; the two listeners below run later, when Volley
            // delivers either a response or an error.
            GetCustomerContentRequest getCustomerContentRequest = new GetCustomerContentRequest(
                    getContext(),
                    customerApiHref,
                    this.contact,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            SysUtils.logDebug("GetCustomerContentRequest::success");
                            SysUtils.logDebug(response);

                            // The response is kept so displayContactContent can parse it. The list
                            // is shown again and the dialog dismissed even when parsing fails.
                            contactContent = response;
                            try {
                                displayContactContent();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A parse failure shows an error dialog, but the steps after the
                                // try still run, so the list reappears with whatever rows were
                                // set.
                                SysUtils.showErrorDialog(getString(R.string.error_parsing_data), getContext());
                            }

                            // show the content again
                            View swipeElement = view.findViewById(R.id.swipe_container);
                            swipeElement.setVisibility(View.VISIBLE);

                            // stopping swipe refresh
                            swipeLayout.setRefreshing(false);
                            // The dialog is dismissed only after the list is visible again and the
                            // spinner is stopped.
                            UIUtils.dismissProgressDialog();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the contact and contactContent keep their earlier values,
                            // and the list is shown again with its previous adapter, or empty on a
                            // first load.
                            SysUtils.logDebug("GetCustomerContentRequest::error::" + error.getMessage());
                            error.printStackTrace();

                            // dismiss progress dialog
                            UIUtils.dismissProgressDialog();
                            // show error
                            SysUtils.showDataError(getContext(), error);

                            // stopping swipe refresh
                            swipeLayout.setRefreshing(false);
                            view.findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
                        }
                    });

            // send request
            HTTPHandler.getInstance(getContext()).execute(getCustomerContentRequest);
        }
    }

    /**
     * Copies one sector of contactContent into contact, reading each value from a "#" key:
     * {"customer":{"phone":{"#":"123"}}} sets contact.phone to "123". Each field has its own try,
     * so a missing or non-object field only prints a stack trace, keeps that field's earlier value
     * and lets the remaining fields still be read.
     */
    private void parseContact(String sector) {
        try {
            this.contact.customerId = contactContent.getJSONObject(sector).getJSONObject("customerid").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.title = contactContent.getJSONObject(sector).getJSONObject("title").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.name = contactContent.getJSONObject(sector).getJSONObject("name").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.firstname = contactContent.getJSONObject(sector).getJSONObject("firstname").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.lastname = contactContent.getJSONObject(sector).getJSONObject("lastname").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.email = contactContent.getJSONObject(sector).getJSONObject("email").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.phone = contactContent.getJSONObject(sector).getJSONObject("phone").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.salutation = contactContent.getJSONObject(sector).getJSONObject("salutation").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.contact.company = contactContent.getJSONObject(sector).getJSONObject("company").getString("#");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // This call only tests that an address object exists; if not, the outer catch skips
            // the block and contact.address keeps its earlier value. If it exists, a fresh Address
            // replaces the old one, so subfields missing from this reply stay unset instead of
            // keeping old values.
            contactContent.getJSONObject(sector).getJSONObject("address");
            this.contact.address = new Address();
            try {
                this.contact.address.city = contactContent.getJSONObject(sector).getJSONObject("address").getJSONObject("city").getString("#");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.contact.address.streetNr = contactContent.getJSONObject(sector).getJSONObject("address").getJSONObject("streetNr").getString("#");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.contact.address.postalcode = contactContent.getJSONObject(sector).getJSONObject("address").getJSONObject("postalcode").getString("#");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.contact.address.country = contactContent.getJSONObject(sector).getJSONObject("address").getJSONObject("country").getString("#");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.contact.address.region = contactContent.getJSONObject(sector).getJSONObject("address").getJSONObject("region").getString("#");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the content for this customer and displays the data
     *
     * @throws JSONException
     */
    private void displayContactContent() throws JSONException {
        // parse content only on API version 1
        if(SysUtils.getApiVersion(getContext()).equals("1")) {
            SysUtils.log(this.contactContent.toString());
            // Sectors are parsed in this order into the same contact, so a field present in
            // several ends with the last one's value: customer name "A" and architect name "B"
            // leave name "B".
            if (this.contactContent.has("customer")) {
                this.parseContact("customer");
            }

            if (this.contactContent.has("architect")) {
                this.parseContact("architect");
            }

            if (this.contactContent.has("additional")) {
                this.parseContact("additional");
            }
        }

        // place the rows to be displayed into an array
        ArrayList<Map<String, String>> listArray = new ArrayList<>();

        // Assigned at most once below, which keeps it effectively final so the anonymous map can
        // capture it.
        String finalAddress;

        // Each row is a map with "title" as the label and "text" as the value, added only for
        // non-null, non-empty fields, in the order salutation, first name, last name, company,
        // email, phone, customer id, address. First name "Ann", empty last name and phone "123"
        // give two rows. The title field is shown under the salutation label, while contact.name
        // and contact.salutation get no row.
        if (this.contact.title != null && !this.contact.title.equals("")) {
            // Each anonymous HashMap subclass fills itself in an instance initializer and, as an
            // inner class, holds a reference to this fragment.
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.salutation));
                put("text", contact.title);
            }});
        }

        if (this.contact.firstname != null && !this.contact.firstname.equals("")) {
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.firstname));
                put("text", contact.firstname);
            }});
        }

        if (this.contact.lastname != null && !this.contact.lastname.equals("")) {
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.lastname));
                put("text", contact.lastname);
            }});
        }

        if (this.contact.company != null && !this.contact.company.equals("")) {
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.company));
                put("text", contact.company);
            }});
        }

        if (this.contact.email != null && !this.contact.email.equals("")) {
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.prompt_email));
                put("text", contact.email);
            }});
        }

        if (this.contact.phone != null && !this.contact.phone.equals("")) {
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.phone));
                put("text", contact.phone);
            }});
        }

        if (this.contact.customerId != null && !this.contact.customerId.equals("")) {
            listArray.add(new HashMap<String, String>() {{
                put("title", getString(R.string.customer_id));
                put("text", contact.customerId);
            }});
        }

        // put address
        if (this.contact.address != null) {
            // An address that formats to an empty string adds no row.
            finalAddress = UIUtils.formatAddressToString(this.contact.address);
            if (!finalAddress.equals("")) {
                listArray.add(new HashMap<String, String>() {{
                    put("title", getString(R.string.address));
                    put("text", finalAddress);
                }});
            }
        }

        // A new adapter replaces the list on each display, so repeated refreshes do not pile up
        // rows.
        TwoTextViewArrayAdapter adapter = new TwoTextViewArrayAdapter(getActivity(), listArray);
        ((ListView)view.findViewById(R.id.listViewContactDetails)).setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling here stops Volley from delivering responses to this fragment's listeners once
        // its view is gone; a pause lets the pending request answer.
        HTTPHandler.getInstance().cancelAllPendingRequests();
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
        // Clearing first keeps items from the previous screen's menu out of the action bar before
        // the empty no_options menu is inflated.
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
        // Home pops the back stack and consumes the event by returning true; every other item goes
        // to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
