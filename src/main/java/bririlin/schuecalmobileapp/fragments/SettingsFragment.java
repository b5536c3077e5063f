package bririlin.schuecalmobileapp.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.LicenseInfo;
import bririlin.schuecalmobileapp.offline.OfflineCache;
import bririlin.schuecalmobileapp.service.GetLicenseInfoRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.FileDownloader;
import bririlin.schuecalmobileapp.utils.PremiumVersionSwitcher;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

/**
 * Application Settings fragment.
 */
public class SettingsFragment extends Fragment {

    private View view;
    // layout inflater
    private LayoutInflater inflater;

    private Switch switchOffline;

    private Switch switchPrice;

    private Switch switchPremium;

    private PremiumVersionSwitcher premiumVersionSwitcher;

    public SettingsFragment() {

    }

    /**
     * Use this factory method to create a new instance
     * of this fragment using the provided parameters.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // inflate the view
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        // cancel all pending HTTP request
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();

        //
        // setup the different switches
        //
        // offline
        switchOffline = (Switch) view.findViewById(R.id.switchOfflineMode);
        // Set before the listener is attached, so restoring the stored state triggers no handling.
        switchOffline.setChecked(SysUtils.isOfflineMode(getContext()));
        // A change counts as user-made only if the touch listener below set the tag first.
        // Programmatic setChecked calls, as in displayLicenseInfo and switchToFreeVersion, leave
        // the tag null and are ignored. The tag is cleared on use.
        switchOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // only treat switch state changes initiated by the user
                if (switchOffline.getTag() == null) return;
                // remove the flag to indicate that is was triggered by the user
                switchOffline.setTag(null);

                // Offline mode is stored only with premium active or when premium is unsupported.
                // Otherwise the preference stays unchanged and the premium workflow runs. Its
                // result either enables offline mode or unchecks this switch via
                // switchToFreeVersion.
                if (SysUtils.isPremiumVersion(getContext())
                        || !SysUtils.isSupportPremiumVersion(getContext())) {
                    //
                    // premium version or a version without premium support
                    //
                    SysUtils.setOfflineMode(getContext(), b);
                    // change the visibility of the offline mode displayer
                    ((MainActivity) getActivity()).changeOfflineModeDisplayer(b);
                } else {
                    //
                    // not a premium activated yet
                    //
                    switchToPremiumVersion();
                }
            }
        });
        switchOffline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // set a flag to indicate that this switch state change comes from the user
                switchOffline.setTag("SetSwitchWithoutListener");
                // Returning false leaves the touch unconsumed, so the switch still toggles itself.
                return false;
            }
        });

        // price
        switchPrice = (Switch) view.findViewById(R.id.switchPrice);
        switchPrice.setChecked(SysUtils.isDisplayItemPrice(getContext()));
        switchPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // only treat switch state changes initiated by the user
                if (switchPrice.getTag() == null) return;
                // remove the flag to indicate that is was triggered by the user
                switchPrice.setTag(null);

                // store setting
                SysUtils.setDisplayItemPrice(getContext(), b);
            }
        });
        switchPrice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // set a flag to indicate that this switch state change comes from the user
                switchPrice.setTag("SetSwitchWithoutListener");
                return false;
            }
        });

        // Hide the HOME Up-Button
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // enable the options menu for this fragment
        setHasOptionsMenu(true);

        // change activity title
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(
                getString(R.string.action_settings));

        // display the app version
        TextView appVersion = (TextView) view.findViewById(R.id.txtSettingsAppVersion);
        appVersion.setText(SysUtils.getAppVersion(getContext()));

        // add the listener to the cache delete button
        View btnDeleteOfflineCache = view.findViewById(R.id.btnResetOfflineData);
        btnDeleteOfflineCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ask the user for confirmation of this action
                UIUtils.showYesNoDialog(getContext(),
                        getString(R.string.btnDeleteOfflineCache),
                        getString(R.string.deleteOfflineDataConfirmation),
                        getString(R.string.btnDelete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // delete cache only if the user has definitely confirmed it
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // delete http cache
                                    HTTPHandler.getInstance().clearCache(getContext());
                                    // delete offline cache
                                    new OfflineCache(getContext()).clear();
                                    // display the info dialog
                                    SysUtils.showDialog(getContext(),
                                            getString(R.string.dialog_info_title),
                                            getString(R.string.cache_cleared));
                                    // force any displayer to update itself
                                    Intent offlineStateChanged = new Intent();
                                    // Same action string as other offline-state broadcasts, so a
                                    // cleared cache is announced like an offline state change.
                                    offlineStateChanged.setAction("SchueCalOfflineStateChanged");
                                    getActivity().sendBroadcast(offlineStateChanged);
                                } else {
                                    // close the dialog
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        });

        // figure out if we should show the premium switcher

        // hide the premium expiration date initially
        view.findViewById(R.id.premiumExpirationDate).setVisibility(View.GONE);
        // Both stay hidden until displayLicenseInfo runs, and the progress indicator is not shown
        // on this path.
        view.findViewById(R.id.premiumExpirationDateProgressIndicator).setVisibility(View.GONE);
        // hook up the switcher listener
        switchPremium = (Switch) view.findViewById(R.id.switchPremium);
        // The premium switch can only be operated while offline mode is off.
        switchPremium.setEnabled(!SysUtils.isOfflineMode(getContext()));
        switchPremium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // only treat switch state changes initiated by the user
                if (switchPremium.getTag() == null) return;
                // remove the flag to indicate that is was triggered by the user
                switchPremium.setTag(null);

                SysUtils.logDebug("switchPremium: swich state changed.");

                // if the premium switch is changed to On: trigger premium workflow
                if (b == true) {
                    switchToPremiumVersion();
                }
            }
        });
        switchPremium.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // set a flag to indicate that this switch state change comes from the user
                switchPremium.setTag("SetSwitchWithoutListener");
                return false;
            }
        });

        // only display the premium stuff, if the app supports premium
        if (!SysUtils.isSupportPremiumVersion(getContext())) {
            view.findViewById(R.id.premiumSwitchContainer).setVisibility(View.GONE);
            view.findViewById(R.id.imageViewOfflinePremiumMark).setVisibility(View.GONE);
        }
        // premium is supported; check if the license is still valid
        else {
            // The license is re-checked every time the view is created, and the result decides
            // both premium and offline state.
            getPremiumExpirationDate();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // handling the click event for privacy policy
        view.findViewById(R.id.btnPrivacyPolicy)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showPDF();
                    }});
    }

    private void getPremiumExpirationDate() {
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/contracts/mobileapi");
        GetLicenseInfoRequest getLicenseInfoRequest = new GetLicenseInfoRequest(
                getContext(),
                url,
                new Response.Listener<LicenseInfo>() {
                    @Override
                    public void onResponse(LicenseInfo licenseInfo) {
                        SysUtils.logDebug("GetLicenseInfoRequest::success");
                        // The progress dialog is dismissed on both outcomes before the license is
                        // displayed.
                        UIUtils.dismissProgressDialog();
                        displayLicenseInfo(licenseInfo);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SysUtils.logDebug("GetLicenseInfoRequest::error::" +
                                error.getMessage());
                        error.printStackTrace();
                        UIUtils.dismissProgressDialog();
                        SysUtils.showNetworkErrorDialog(getString(R.string.error_network),
                                getContext());
                        // A failed request is treated like having no license, so premium is
                        // revoked and offline mode is switched off.
                        displayLicenseInfo(new LicenseInfo());
                    }
                });

        // and launch the request
        HTTPHandler.getInstance(getContext()).execute(getLicenseInfoRequest);
    }

    /**
     * Only a non-null expiration date of today or later keeps premium. Everything else, including
     * the empty LicenseInfo used after errors, falls back to the free version.
     */
    private void displayLicenseInfo(LicenseInfo licenseInfo) {
        Date now = new Date();

        // do we have a license?
        if (licenseInfo.expirationDate != null) {
            String premiumExpirationDate = getResources().getString(R.string.expiration_date) + ": "
                    + UIUtils.formatDisplayShortDate(licenseInfo.expirationDate);

            UIUtils.fillText(view, R.id.premiumExpirationDate, premiumExpirationDate);

            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(now);
            cal2.setTime(licenseInfo.expirationDate);
            // Compares calendar days in the device's time zone, so the license stays valid for the
            // whole expiration day. Example: with expiration at 00:00 and now 15:00 on the same
            // day, now.before is false but validToday is true.
            boolean validToday = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

            // is the current date after or before the expiration date?
            if (now.before(licenseInfo.expirationDate) || validToday) {
                // set and force premium
                SysUtils.setPremiumVersion(getContext(), true);
                // This programmatic change carries no tag, so the listener does not restart the
                // premium workflow. Disabling the switch keeps the user from turning premium off.
                switchPremium.setChecked(true);
                // disable the switch
                switchPremium.setEnabled(false);

                view.findViewById(R.id.premiumExpirationDate).setVisibility(View.VISIBLE);
                view.findViewById(R.id.imageViewOfflinePremiumMark).setVisibility(View.GONE);

                // don't leave offline mode if the user already set it
                if (switchOffline.isChecked()) {
                    // force offline mode
                    SysUtils.setOfflineMode(getContext(), true);
                    // update offline displayer
                    ((MainActivity) getActivity()).changeOfflineModeDisplayer(true);
                }
            } else {
                // reset to free mode; the premium version is over
                switchToFreeVersion();
            }
        } else {
            // reset to free mode; there is no license info
            switchToFreeVersion();
        }

        // done refreshing date
        view.findViewById(R.id.premiumExpirationDateProgressIndicator).setVisibility(View.GONE);
    }

    /**
     * Also unchecks the offline switch and turns offline mode off, matching the offline listener's
     * rule that offline mode needs premium.
     */
    private void switchToFreeVersion() {
        SysUtils.setPremiumVersion(getContext(), false);

        // reset the premium switch
        switchPremium.setChecked(false);
        switchPremium.setEnabled(true);
        view.findViewById(R.id.premiumExpirationDate).setVisibility(View.GONE);
        view.findViewById(R.id.premiumExpirationDateProgressIndicator).setVisibility(View.GONE);
        view.findViewById(R.id.imageViewOfflinePremiumMark).setVisibility(View.VISIBLE);

        // reset offline mode
        switchOffline.setChecked(false);
        SysUtils.setOfflineMode(getContext(), false);

        // hide the offline mode displayer
        ((MainActivity) getActivity()).changeOfflineModeDisplayer(false);
    }

    private void switchToPremiumVersion() {
        // The callback expects a Boolean under "success" and, when true, a LicenseInfo under
        // "licenseInfo". A false result is displayed like having no license.
        Action1<HashMap<String, Object>> callback = new Action1<HashMap<String, Object>>() {
            @Override
            public void call(HashMap<String, Object> result) {
                // force any displayer to update itself to account for premium
                Intent premiumStateChanged = new Intent();
                // Sent before the license is evaluated, whether or not the switch succeeded.
                premiumStateChanged.setAction("SchueCalPremiumStateChanged");
                getActivity().sendBroadcast(premiumStateChanged);

                if ((Boolean) result.get("success")) {
                    displayLicenseInfo((LicenseInfo) result.get("licenseInfo"));
                } else {
                    displayLicenseInfo(new LicenseInfo());
                }
            }
        };

        // use the switcher
        premiumVersionSwitcher = new PremiumVersionSwitcher();
        // Each request uses a fresh switcher, held in the field while its workflow runs.
        premiumVersionSwitcher.switchToPremium(getContext(), callback);
    }

    /**
     * Clearing without inflating anything leaves the settings screen with no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // reset the menu bar
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // check for backAction
        if (id == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            // The home button stays enabled although the Up arrow is hidden, so this branch still
            // pops back.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void showPDF() {
        // The fixed file name means every call writes to the same file.
        new DownloadFile().execute("http://downloads.example/privacy-policy.pdf",
                "PrivacyPolicy_SchueCal_mobile.pdf");
    }

    //download pdf
    private class DownloadFile extends AsyncTask<String, Void, File> {
        // Read while the screen is shown: the download may outlast it.
        private final File filesDir = getContext().getFilesDir();

        @Override
        protected File doInBackground(String... strings) {
            // download the file into the files dir before opening it
            String fileUrl = strings[0];
            String fileName = strings[1];
            // Stored in the app's private files directory. Only the file name is passed to
            // PDFActivity as PDFPath.
            File file = new File(filesDir, fileName);
            try {
                // A failed create is only logged, and the download is still attempted.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileDownloader.downloadFile(fileUrl, file);
            SysUtils.logDebug("PDF-File: " + file.getName() + ", File-Size: " + file.length()
                    + ", Folder: " + file.getAbsolutePath());
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // start showing PDF-File, unless the user has left the settings meanwhile
            if (!isAdded())
                return;
            Intent pdfOpenIntent = new Intent(getContext(), PDFActivity.class);
            pdfOpenIntent.putExtra("PDFPath", file.getName());
            startActivity(pdfOpenIntent);
        }
    }
}
