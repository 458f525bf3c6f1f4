package com.obvalin.appdata;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.BackgroundCheckActivity;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TermsConditionDialog;
import com.obvalin.listener.OnLoginFailedListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.Popup;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.Iterator;

import retrofit2.Call;

/**
 * <p>
 * Parses login data and forwards the user to the matching screen.
 * </p>
 */
public class LoginDataParser {
    private final String TAG = getClass().getSimpleName();
    private Activity activity;

    public LoginDataParser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parses the login data, saves it and forwards to the next screen.
     *
     * @param loginData model containing starting response of login
     */
    public void parseLoginData(LoginData loginData) {
        final AppManager appManager = AppManager.getInstance();
        // The flag is saved before any parsing, so it stays true even when the steps below fail
        // and onLoginFailed is raised.
        Prefs.with(activity).save("login_status", true);//set login status true.

        try {
            // Only the first FleetInfo is used; an empty list throws here and is reported as error
            // 802 by the catch below.
            FleetInfo mFleetInfo = loginData.getFleetInfo().get(0);
            Popup mPopup = loginData.getPopup();
            // A missing popup, or one without a title, is treated as no popup, so navigation
            // continues straight away instead of showing an update dialog.
            mPopup = mPopup != null && mPopup.getTitle() != null ? mPopup : null;
            if (mFleetInfo == null) {
                // FleetInfo == null, means login data not found.
                throwLoginError(801, "FleetInfo = null.");
                return;
            }
            if (mFleetInfo.getAccess_token() == null) {
                // Access token not found.
                throwLoginError(803, "Access token not found in FleetInfo");
                return;
            }

            //Save fleet unique id for future use ...
            Dependencies.saveFleetId(activity, mFleetInfo.getFleet_id());

            //Save access-token for future use..
            Dependencies.saveAccessToken(activity, mFleetInfo.getAccess_token());

            //set fleet info
            appManager.setFleetInfo(mFleetInfo);

            //Saving FleetInfo instance in shared preference...
            Dependencies.saveFleetInfo(activity, mFleetInfo);

            //Save locationModeType...
            appManager.setLocationMode(activity, mFleetInfo.getLocationModeType());

            // Save your routing status...
            appManager.setRouting(activity, mFleetInfo.getRoutingStatus() == 1);

            // Save invoicing module status...
            appManager.setInvoicingModule(activity, mFleetInfo.getInvoicingModuleStatus() == 1);

            //Save app caching status...
            appManager.setCaching(activity, mFleetInfo.getApp_caching() == 1);

            //Save UDP status ...
            appManager.setUdpMode(activity, mFleetInfo.isUdpEnable());

            // Navigation either waits for the update dialog or happens at once; when a dialog is
            // shown, the next screen is opened only if the user cancels an optional update.
            if (mPopup != null) {
                analyseUpdate(mPopup, mFleetInfo);
            } else {
                enBundleAndPassData(mFleetInfo);
            }

        } catch (Exception e) {
            // Any exception while saving or routing, including an empty fleet list, is turned into
            // a login failure with status 802.
            e.printStackTrace();
            throwLoginError(802, Restring.getString(activity, R.string.failed_to_extract_login_data));
        }

        // This line also runs after throwLoginError and after the early returns are skipped by the
        // catch, so it does not prove that login succeeded.
        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY");
    }

    private void analyseUpdate(Popup mPopup, final FleetInfo fleetInfo) {
        String title = mPopup.getTitle();
        String description = mPopup.getText();
        final String strUrl = mPopup.getApp_url();

        // Only the exact string "1" forces the update; a null value throws and ends in error 802.
        if (mPopup.getIs_force().equals("1")) {
            new AlertDialog.Builder(activity).
                    purpose(604).
                    title(title).
                    message(description).
                    button(R.string.update_text).
                    listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle bundle) {
                            // A forced update offers no way forward: the only button redirects to
                            // the store URL and never calls enBundleAndPassData.
                            Utils.redirectUserToUrl(activity, strUrl);
                        }
                    }).build().show();
        } else {
            new OptionsDialog.Builder(activity).
                    purpose(603).
                    title(title).
                    message(description).
                    positiveButton(R.string.update_text).
                    negativeButton(R.string.cancel_text).
                    listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle bundle) {
                            Utils.redirectUserToUrl(activity, strUrl);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle bundle) {
                            enBundleAndPassData(fleetInfo);
                        }

                    }).build().show();
        }
    }

    /**
     * Errors are reported only when the hosting activity implements OnLoginFailedListener;
     * otherwise they are dropped silently.
     */
    private void throwLoginError(int status, String response) {
        if (activity instanceof OnLoginFailedListener)
            ((OnLoginFailedListener) activity).onLoginFailed(status, response);
    }

    /**
     * Routing order: terms and conditions first, then by registration status. Status 1 goes to
     * background check, taxi, Stripe or home; status 2 goes to OTP; statuses 7 and 4 go to
     * background check or verification; any other status goes to verification.
     */
    public void enBundleAndPassData(FleetInfo fleetInfo) {

        if (Config.isRelease()) {
            sendDataToFabric(fleetInfo);
        }

        int registrationStatus;

        //show terms and condition first
        if (fleetInfo.showTermsAndConditions() && fleetInfo.isTNCEnabled()) {
            showTermsAndCondition(fleetInfo);
        } else {
            registrationStatus = fleetInfo.getRegistration_status();
            if (registrationStatus == Constants.RegistrationStatus.VERIFIED) {
                // A background check is needed only when Checkr is enabled, authorization is still
                // pending and there is signup template data to show.
                boolean isBackgroundCheckRequired = fleetInfo.isCheckrEnable() && fleetInfo.isCheckrAuthorizationPending() && fleetInfo.getSignup_template_data() != null && !fleetInfo.getSignup_template_data().isEmpty();
                if (isBackgroundCheckRequired) {
                    Transition.transit(activity, BackgroundCheckActivity.class);
                } else {
                    // The fleet status is saved before the taxi check, which reads it back, so an
                    // unavailable driver always lands on home or Stripe even with an active taxi
                    // task.
                    boolean isAvailable = Utils.toInt(fleetInfo.getIs_available()) == 1;
                    AppManager.getInstance().setFleetStatus(activity, isAvailable);
                    // getTaxiTask is only used as an existence check here; the bundle carries
                    // fleetInfo.getTaxiTask() instead.
                    if (fleetInfo.isTaxiTask() && getTaxiTask(fleetInfo) != null && AppManager.getInstance().getFleetStatus(activity)) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(Task.class.getName(), fleetInfo.getTaxiTask());
                        Transition.transit(activity, TaxiActivity.class, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                        bundle.putInt("button_type", 0);
                        // Stripe onboarding is shown only when the fleet needs bank info and the
                        // user has not skipped it on this device.
                        if (fleetInfo.isStripeConnect() && fleetInfo.isBankInfoRequired() && !Dependencies.isStripeConnectSkipped(activity))
                            Transition.transit(activity, StripeActivity.class, bundle);
                        else
                            Transition.transit(activity, HomeActivity.class, bundle);
                    }
                }

            } else if (registrationStatus == Constants.RegistrationStatus.OTP_PENDING) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                Transition.transit(activity, OTPActivity.class, bundle);
            } else if (fleetInfo.getRegistration_status() == Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING || fleetInfo.getRegistration_status() == Constants.RegistrationStatus.VERIFICATION_PENDING) {
                boolean isBackgroundCheckRequired = fleetInfo.isCheckrEnable() && fleetInfo.isCheckrAuthorizationPending() && fleetInfo.getSignup_template_data() != null && !fleetInfo.getSignup_template_data().isEmpty();
                if (isBackgroundCheckRequired) {
                    Transition.transit(activity, BackgroundCheckActivity.class);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    Transition.transit(activity, VerificationActivity.class, bundle);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                Transition.transit(activity, VerificationActivity.class, bundle);
            }
        }

    }

    /**
     * The answer of an onboarding step: its data is the fleet's info, which is kept and routed on
     * with, as after sign-in. Loading and errors show on the activity.
     */
    public ResponseResolver<CommonResponse> routeOnSuccess() {
        return new ResponseResolver<CommonResponse>(activity, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                FleetInfo fleetInfo = commonResponse.toResponseModel(FleetInfo.class);
                AppManager.getInstance().setFleetInfo(fleetInfo);
                Dependencies.saveFleetInfo(activity, fleetInfo);
                enBundleAndPassData(fleetInfo);
            }

            @Override
            public void failure(APIError error) {
            }
        };
    }

    /**
     * Get taxi task to move direct to taxi
     *
     * @param mFleetInfo fleet info holding the taxi task list
     * @return the first started or arrived taxi task, or null if there is none
     */
    private Task getTaxiTask(FleetInfo mFleetInfo) {
        // The first task in list order whose status is STARTED or ARRIVED wins; all other statuses
        // are ignored.
        for (Task task : mFleetInfo.getTaxiTaskList()) {
            if (task.getTaskStatus() == Constants.TaskStatus.STARTED || task.getTaskStatus() == Constants.TaskStatus.ARRIVED)
                return task;
        }
        return null;
    }

    /**
     * Show Terms and condition.
     *
     * @param fleetInfo instance of this class.
     */
    private void showTermsAndCondition(final FleetInfo fleetInfo) {
        new TermsConditionDialog.Builder(activity).
                button(R.string.agree_text).
                termUrl(fleetInfo.getTNCUrl()).
                listener(new TermsConditionDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle bundle) {
                        // Agreeing does not move on by itself; navigation continues only after the
                        // consent call succeeds.
                        updateFleetConsent(fleetInfo);
                    }
                }).build().show();
    }

    /**
     * @param fleetInfo instance of this class.
     */
    private void updateFleetConsent(final FleetInfo fleetInfo) {
        CommonParams commonParams = new CommonParams.Builder().
                add("access_token", Dependencies.getAccessToken(activity)).
                add("terms_and_conditions", 1). //set one all the time...
                        build();

        Call<CommonResponse> responseCall = RestClient.getApiInterface(activity).updateFleetConsent(Dependencies.getStringLocale(activity), commonParams.getMap());
        // On failure the error is shown and the user stays on the current screen with the dialog
        // dismissed, free to sign in again.
        responseCall.enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse responseModel) {
                //set one all the time...
                fleetInfo.setTermsAndCondition(1);
                Dependencies.saveFleetInfo(activity, fleetInfo);
                enBundleAndPassData(fleetInfo);
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private void sendDataToFabric(FleetInfo fleetInfo) {
        FirebaseCrashlytics.getInstance().setUserId(Utils.assign(fleetInfo.getFleet_id()));
    }
}
