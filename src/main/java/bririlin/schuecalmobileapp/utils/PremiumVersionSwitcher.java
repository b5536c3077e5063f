/*
 * Runs a two-step, dialog-driven switch to a premium trial and reports the outcome through a
 * callback supplied by the caller. switchToPremium stores the context and callback in fields and
 * asks the user to proceed. A yes triggers a license lookup, and only if no trial end is recorded
 * does a second confirmation lead to the request that starts the trial. Each outcome the listeners
 * and dialogs handle (cancel, trial already used, request error or completed request) calls the
 * callback with a map whose "success" entry is true or false. Because state lives in fields, one
 * instance should run one switch at a time.
 */
package bririlin.schuecalmobileapp.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.LicenseInfo;
import bririlin.schuecalmobileapp.service.GetLicenseInfoRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.SetTrialRequest;

public class PremiumVersionSwitcher {

    /**
     * Set by switchToPremium and read by the lookup step, so switchToPremium must run before any
     * other method here.
     */
    private Context context;
    /**
     * Read through the outer instance by every listener, so a second switchToPremium call on this
     * instance makes requests still pending from an earlier call report to the new callback.
     */
    private Action1<HashMap<String,Object>> switchedToPremium;

    public void switchToPremium(final Context context, Action1<HashMap<String,Object>> switchedToPremium){

        this.context = context;
        this.switchedToPremium = switchedToPremium;

        // The boolean reflects which dialog button was pressed: true continues to the license
        // lookup, and false reports failure without any network call.
        Action1<Boolean> callback = new Action1<Boolean>() {
            @Override
            public void call(Boolean switchToPremium) {
                if (switchToPremium){
                    // Switch to premium version.
                    SysUtils.log("Switch to premium.");

                    // check whether the trial period has already been used.
                    PremiumVersionSwitcher.this.checkWhetherTrialPeriodHasAlreadyBeenUsed();
                }
                else{
                    // Do not switch to premium version.
                    SysUtils.log("Switch to premium cancel.");
                    switchedToPremium.call(PremiumVersionSwitcher.this.responseSwitchToPremiumFailed());
                }
            }
        };

        UIUtils.showAlertDialogWith2Buttons(context, -1, R.string.switch_to_premium_text, R.string.switch_to_premium_button, R.string.action_cancel, callback);
    }

    /**
     * The failure map sets "success" to false and the key "exirationDate", spelled as it stands,
     * to null; unlike the success map it has no "licenseInfo" entry.
     */
    private  HashMap<String,Object> responseSwitchToPremiumFailed(){

        HashMap<String,Object> response = new HashMap<String, Object>();
        response.put("success", false);
        response.put("exirationDate", null);
        return response;
    }

    /**
     * The LicenseInfo stored here may be null when the trial request returned no expiration date.
     */
    private  HashMap<String,Object> responseSwitchToPremiumSuccess(LicenseInfo licenseInfo){

        HashMap<String,Object> response = new HashMap<String, Object>();
        response.put("success", true);
        response.put("licenseInfo", licenseInfo);

        return response;
    }

    /**
     * Reads the current license state before the trial is offered; both listeners dismiss the
     * progress dialog opened here before showing any further dialog or calling the callback.
     */
    private void checkWhetherTrialPeriodHasAlreadyBeenUsed(){

        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/contracts/mobileapi");

        UIUtils.showProgressDialog(context ,
                context.getString(R.string.loading_dialog_title_generic),
                context.getString(R.string.switch_premium_action_text),
                true,
                0);

        GetLicenseInfoRequest tr = new GetLicenseInfoRequest(
                context,
                url,
                new Response.Listener<LicenseInfo>() {
                    @Override
                    public void onResponse(final LicenseInfo licenseInfo) {

                        SysUtils.logDebug("GetLicenseInfoRequest::success");

                        UIUtils.dismissProgressDialog();

                        // A non-null trialEnded means a trial was already used, so the user is
                        // told and the switch fails without sending the trial request.
                        if(licenseInfo.trialEnded != null){

                            UIUtils.showAlertDialogWithOkButton(
                                "",
                                context.getResources().getString(R.string.trial_has_been_used),
                                context,
                                    null
                            );

                            switchedToPremium.call(responseSwitchToPremiumFailed());
                        }
                        else{

                            // Only a license with no recorded trial end reaches the second
                            // confirmation dialog.
                            PremiumVersionSwitcher.this.switchToPremiumConfirmation(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SysUtils.logDebug("GetLicenseInfoRequest::error::"+error.getMessage());
                        error.printStackTrace();
                        UIUtils.dismissProgressDialog();

                        // Combines the generic trial-switch error text with the HTTP status code
                        // of the failed response into the message shown to the user.
                        String errorFormatted = SysUtils.formatErrorMessageWithStateCode(
                                context,
                                context.getResources().getString(R.string.trial_switch_error),
                                error.networkResponse.statusCode);

                        UIUtils.showAlertDialogWithOkButton(
                                context.getResources().getString(R.string.error_data_title),
                                errorFormatted,
                                context,
                            null
                        );

                        switchedToPremium.call(responseSwitchToPremiumFailed());
                    }
                }
        );
        // The request is only queued here; the listeners run later, so this method returns before
        // the outcome is known.
        HTTPHandler.getInstance(context).execute(tr);

    }

    /**
     * Asks once more before the trial starts; yes sends the request that activates the trial, and
     * cancel reports failure through the stored callback.
     */
    private void switchToPremiumConfirmation(final Context context){

        Action1<Boolean> callback = new Action1<Boolean>() {
            @Override
            public void call(Boolean switchToPremium) {
                if (switchToPremium){
                    // Switch to premium version.
                    SysUtils.log("Switch to premium confirmation.");

                    UIUtils.showProgressDialog(context ,
                            context.getString(R.string.loading_dialog_title_generic),
                            context.getString(R.string.switch_premium_action_text),
                            true,
                            0);

                    // A different endpoint from the lookup: this request starts the trial instead
                    // of reading license info, and it answers with a LicenseInfo too.
                    String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/contracts/trial/mobileapi");

                    SetTrialRequest tr = new SetTrialRequest(
                            context,
                            url,
                            new Response.Listener<LicenseInfo>() {
                                @Override
                                public void onResponse(final LicenseInfo licenseInfo) {

                                    UIUtils.dismissProgressDialog();

                                    // The premium flag is stored only when the response carries an
                                    // expiration date.
                                    if(licenseInfo.expirationDate != null) {

                                        SysUtils.logDebug("Switched to premium successful.");

                                        SysUtils.setPremiumVersion(context, true);

                                        switchedToPremium.call(
                                            responseSwitchToPremiumSuccess(licenseInfo)
                                        );
                                    }
                                    else{
                                        SysUtils.logDebug("Switched to premium successful but response was null.");
                                        // Without an expiration date the callback still receives
                                        // "success" true, but with a null licenseInfo and without
                                        // the premium flag being set.
                                        switchedToPremium.call(responseSwitchToPremiumSuccess(null));
                                    }

                                    // The info dialog appears in both branches above, after the
                                    // callback has already been called.
                                    UIUtils.showAlertDialogWithOkButton(
                                            context.getResources().getString(R.string.dialog_info_title),
                                            context.getResources().getString(R.string.trial_switch_success_info),
                                            context,
                                            null
                                    );
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    UIUtils.dismissProgressDialog();

                                    SysUtils.logDebug("received volley error while switch to premium.");

                                    error.printStackTrace();

                                    String errorFormatted = SysUtils.formatErrorMessageWithStateCode(
                                            context,
                                            context.getResources().getString(R.string.trial_switch_error),
                                            error.networkResponse.statusCode);

                                    UIUtils.showAlertDialogWithOkButton(
                                        context.getResources().getString(R.string.error_data_title),
                                        errorFormatted,
                                        context,
                                        null
                                    );

                                    // As in the lookup step, a request error shows the
                                    // status-coded message and then reports failure.
                                    switchedToPremium.call(responseSwitchToPremiumFailed());
                                }
                            }
                    );
                    HTTPHandler.getInstance().execute(tr);
                }
                else{
                   // Do not switch to premium version.
                   SysUtils.log("Switch to premium confirmation cancel.");
                   switchedToPremium.call(PremiumVersionSwitcher.this.responseSwitchToPremiumFailed());
                }
            }
        };

        // The question text goes in the second argument and -1 in the third here, the reverse of
        // the first dialog in switchToPremium.
        UIUtils.showAlertDialogWith2Buttons(context, R.string.switch_to_premium_confirmation_text, -1, R.string.yes, R.string.action_cancel, callback);
    }

}
