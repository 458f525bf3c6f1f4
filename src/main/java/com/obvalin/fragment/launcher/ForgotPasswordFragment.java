/*
 * Runs the forgot-password screen: it collects an email address, checks its format, and posts it
 * to the forgot-password endpoint through RestClient. On success it shows an alert with the
 * server's message, and closing that alert returns to the sign-in screen through the hosting
 * LauncherActivity. One shared instance sits in a static field, handed out by getInstance and
 * replaceable through setInstance. Views are bound in onViewCreated, so etEmail and btnSubmit
 * exist before onStart fills the email from the arguments. While a request is in flight the submit
 * button stops taking taps and shows a wait label, and only a failed request unlocks it.
 */
package com.obvalin.fragment.launcher;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseFragmentX;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class ForgotPasswordFragment extends BaseFragmentX implements View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {

    private static final String TAG = "ForgotPasswordFragment";
    /**
     * Shared instance returned by getInstance. It stays set between uses, so later calls get the
     * same fragment and its earlier arguments.
     */
    private static ForgotPasswordFragment forgotPasswordFragment;

    private LauncherActivity activity;
    private Button btnSubmit;
    private EditText etEmail;
    private final int iSubmit = R.id.btnSubmit;

    public static ForgotPasswordFragment getInstance(Bundle bundleData) {
        if (forgotPasswordFragment == null) {
            forgotPasswordFragment = new ForgotPasswordFragment();

        }

        if (forgotPasswordFragment.getArguments() == null && bundleData != null) {
            forgotPasswordFragment.setArguments(bundleData);
        }
        return forgotPasswordFragment;
    }

    /**
     * The cast throws ClassCastException if the fragment passed in is not a
     * ForgotPasswordFragment.
     */
    public static void setInstance(Fragment fragment) {
        forgotPasswordFragment = (ForgotPasswordFragment) fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a LauncherActivity. Its context feeds every Restring lookup, and its
        // navigation runs performBackAction.
        activity = (LauncherActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
    }

    private void init(View view) {
        Log.e(TAG, "init");
        etEmail = view.findViewById(R.id.etEmail);
        etEmail.setOnEditorActionListener(this);
        btnSubmit = view.findViewById(iSubmit);
        btnSubmit.setOnClickListener(this);
        setStrings(view);
    }

    /**
     * An exception in any lookup skips the labels after it and leaves the layout's own text on
     * them.
     */
    private void setStrings(View view) {
        try {
            ((TextView) view.findViewById(R.id.tvInformationText)).setText(Restring.getString(activity, R.string.enter_your_forgot_password_information));
            ((TextView) view.findViewById(R.id.tvForgotPasswordText)).setText(Restring.getString(activity, R.string.forgot_password));
            btnSubmit.setText(Restring.getString(activity, R.string.submit));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Bundle bundle = getArguments();
            // With no arguments ever set, bundle is null, and the NPE lands in the catch. The
            // field then gets neither the email nor the localized hint.
            String email = bundle.getString("email", "");
            // Prefills only a well-formed address, so "abc" is replaced by an empty field.
            etEmail.setText(Utils.assign(Utils.isEmailValid(email) ? email : ""));
            etEmail.setHint(Restring.getString(activity, R.string.email));
            Utils.adjustCursor(etEmail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logs the submit event before validating, so invalid attempts are counted too.
            case iSubmit: {
                AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit");
                sendRequestToResetPassword();
                break;
            }
        }
    }

    private void sendRequestToResetPassword() {
        // Only a valid address reaches the network; otherwise the field shows an error and no
        // request is sent.
        if (Utils.isEmailValid(Utils.get(etEmail))) {

            performResetPasswordAction();

        } else {

            try {
                Utils.setErrorOn(etEmail, Restring.getString(activity, R.string.please_enter_valid_email_text));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void performResetPasswordAction() {
        // Locks the button before enqueueing, so taps on it are ignored until the response
        // arrives.
        lockVisibilityAccess(true);
        ResponseResolver<CommonResponse> responseResolver = new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The alert carries the server's message. Its post-alert callback is the only path
                // back to sign-in after a success.
                new AlertDialog.Builder(activity)
                        .message(commonResponse.getMessage())
                        .listener(new AlertDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int purpose, Bundle bundle) {
                                performBackAction();
                            }
                        })
                        .build().show();

                try {
                    // The button is left unclickable after success and relabelled, so the same
                    // address cannot be resent from this view.
                    btnSubmit.setText(Restring.getString(activity, R.string.done_capital_text));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(APIError error) {
                // Unlocking only here lets the user correct the address and retry after a failed
                // call.
                lockVisibilityAccess(false);
            }
        };

        // The address is sent under the "email" key, with the current locale string passed as the
        // call's first argument.
        CommonParams commonParams = new CommonParams.Builder().add("email", Utils.get(etEmail)).build();

        RestClient.getApiInterface(activity).fleetForgotPassword(Dependencies.getStringLocale(activity), commonParams.getMap()).enqueue(responseResolver);
    }

    /**
     * true disables taps and shows the wait label; false restores the submit label and taps.
     */
    private void lockVisibilityAccess(boolean isAccessLocked) {
        btnSubmit.setClickable(!isAccessLocked);
        try {
            btnSubmit.setText(Restring.getString(activity, isAccessLocked ? R.string.please_wait_text : R.string.submit));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performBackAction() {
        activity.showSignInScreen(ForgotPasswordFragment.this, false);
    }

    @Override
    public void performPositiveAction(int purpose, Bundle bundle) {
        switch (purpose) {
            // A positive choice with purpose 606 resends the request without re-checking the
            // address; other purposes do nothing.
            case 606: {
                performResetPasswordAction();
                break;
            }
        }
    }

    @Override
    public void performNegativeAction(int purpose, Bundle bundle) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Routes the keyboard's Done action through onClick. Returning false leaves the event
            // to default handling as well.
            btnSubmit.performClick();
        }
        return false;
    }
}
