package com.obvalin.fragment.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.structure.BaseFragmentX;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

public class LoginFragment extends BaseFragmentX implements View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {

    private final String TAG = LoginFragment.class.getSimpleName();
    private static LoginFragment loginFragment;
    private LauncherActivity activity;
    private EditText etEmail, etPassword;
    private Button btnSignIn;
    private TextView tvServer, tvSignUp, tvForgotPassword;
    /**
     * Kept as a field because the picker's item listener is built before builder.create() returns
     * the dialog it must dismiss.
     */
    private AlertDialog changeServerDialog;

    /**
     * Final int ids that onClick uses as switch labels.
     */
    private final int iSignIn = R.id.btnSignIn, iServer = R.id.tvServerName, iForgotPassword = R.id.tvForgotPassword, iSignUp = R.id.tvSignUp;

    public static LoginFragment getInstance() {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();

        }
        return loginFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (LauncherActivity) context;
    }

    public static void setInstance(Fragment fragment) {
        loginFragment = (LoginFragment) fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Binding here means every listener and label is set before the view is returned.
        init(view);
        return view;
    }

    private void init(View view) {
        etEmail = view.findViewById(R.id.etEmail);
        etPassword = view.findViewById(R.id.etPassword);
        btnSignIn = view.findViewById(iSignIn);
        tvServer = view.findViewById(iServer);
        tvSignUp = view.findViewById(iSignUp);
        tvForgotPassword = view.findViewById(iForgotPassword);
        etPassword.setOnEditorActionListener(this);

        // Each new view resets the device type to ANDROID and turns sign-up off. The visibility
        // check for tvSignUp below then reads this flag, so manual-dialog choices do not carry
        // into a recreated view.
        Dependencies.saveDeviceType(activity, Dependencies.ANDROID);
        Dependencies.setSignupEnable(activity, false);

        Utils.bindFocusChangeListener(etEmail, etPassword);

        AppManager.getInstance().loadCredentials(activity, etEmail);

        TextView tvAppVersion = view.findViewById(R.id.tvAppVersionName);
        // The version label is shown only in release builds.
        tvAppVersion.setVisibility(Config.isRelease() ? View.VISIBLE : View.GONE);

        tvServer.setText(Config.getCurrentAppModeName(activity));
        tvServer.setOnClickListener(this);
        // The server label is filled and wired but hidden, so the picker opens only if something
        // makes tvServer visible.
        tvServer.setVisibility(View.GONE);
        tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);

        Utils.setOnClickListener(this, btnSignIn, tvForgotPassword, tvSignUp);


        setPasswordListener();

        try {
            // Restring and ContextCompat need the attached activity, so the localized text is set
            // only while the fragment is added.
            if (isAdded()) {
                // append adds the two colored spans after whatever text tvSignUp already holds:
                // the first segment in black_30, the second in accent with a leading space.
                tvSignUp.append(getColoredString(Restring.getString(activity, R.string.new_user), ContextCompat.getColor(activity, R.color.black_30)));
                tvSignUp.append(getColoredString(" " + Restring.getString(activity, R.string.sign_up), ContextCompat.getColor(activity, R.color.accent)));
                tvAppVersion.setText(Restring.getString(activity, R.string.version_text) + " " + Dependencies.getAppVersionName(activity));

                ((TextView) view.findViewById(R.id.tvSignInText)).setText(Restring.getString(activity, R.string.sign_in));
                etPassword.setHint(Restring.getString(activity, R.string.password_hint));
                tvForgotPassword.setText(Restring.getString(activity, R.string.forgot_password));
                btnSignIn.setText(Restring.getString(activity, R.string.sign_in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iSignIn: {
               AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in");
                attemptLogin();
                break;
            }
            case iForgotPassword: {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password");
                gotoForgotPasswordScreen();
                break;
            }
            case iServer: {
                openChangeServerDialog();
                break;
            }
            case iSignUp: {
                Transition.startActivity(activity, SignUpActivity.class);
                break;
            }
        }
    }

    private void openManualServerDialog() {
        View promptsView = LayoutInflater.from(activity).inflate(R.layout.dialog_manual_server, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(promptsView);

        final EditText etScheme = promptsView.findViewById(R.id.etScheme);
        final EditText etHost = promptsView.findViewById(R.id.etHost);
        final EditText etPort = promptsView.findViewById(R.id.etPort);
        final EditText etDeviceType = promptsView.findViewById(R.id.etDeviceType);
        final CheckBox cbSignup = promptsView.findViewById(R.id.cbSignup);
        final Button btnDone = promptsView.findViewById(R.id.btnDone);
        final Button btnCancel = promptsView.findViewById(R.id.btnCancel);
        final TextView tvManualUrl = promptsView.findViewById(R.id.tvManualUrl);
        final TextView tvUrlError = promptsView.findViewById(R.id.tvUrlError);

        tvUrlError.setVisibility(View.GONE);

        etDeviceType.setText(String.valueOf(Dependencies.getDeviceType(activity)));
        cbSignup.setChecked(Dependencies.isSignupEnabled(activity));

        // Not cancelable, so back or outside taps leave it open; only Done or Cancel close it.
        alertDialogBuilder.setCancelable(false);

        if (!Utils.isEmpty(etScheme))
            tvManualUrl.setText(etScheme.getText());

        final AlertDialog alertDialog = alertDialogBuilder.create();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The picker already set the label to MANUAL before opening this dialog, so Cancel
                // puts back the name of the mode actually saved.
                tvServer.setText(Config.getCurrentAppModeName(activity));
            }
        });
        final View.OnClickListener manualServerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String manualAppMode = etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/";

                Prefs.with(activity).save("obvalin_app_manual_mode", manualAppMode);
                // The URL is saved before the mode switches to MANUAL.
                Config.setAppMode(activity, Config.AppMode.MANUAL.name());

                // An empty device type falls back to ANDROID. Non-numeric text makes
                // Integer.valueOf throw NumberFormatException before the sign-up flag is saved.
                Dependencies.saveDeviceType(activity, Utils.isEmpty(etDeviceType) ? Dependencies.ANDROID : Integer.valueOf(Utils.get(etDeviceType)));
                Dependencies.setSignupEnable(activity, cbSignup.isChecked());

                // Applies the checkbox at once, so the sign-up link reflects the new flag without
                // rebuilding the view.
                tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);

                Log.e("app mode: ", manualAppMode);
                alertDialog.dismiss();
            }

        };

        btnDone.setOnClickListener(manualServerClickListener);
        // All three watchers behave the same: they hide the error before a change and redraw the
        // full URL preview after it, so the preview follows edits to any field.
        etScheme.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etHost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        alertDialog.show();
        //showSoftKeyboard
        Utils.showSoftKeyboard(activity, etHost);
    }

    private void openChangeServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Lists the names of every AppMode and preselects the one matching the current mode name.
        // If none matches, index 0 stays selected.
        final Config.AppMode[] appModes = Config.AppMode.values();
        int selectedIndex = 0;
        final String[] appModeNames = new String[appModes.length];
        String currentAppModeName = Config.getCurrentAppModeName(activity);
        for (int i = 0; i < appModes.length; i++) {
            appModeNames[i] = appModes[i].name();
            if (currentAppModeName.equals(appModeNames[i])) {
                selectedIndex = i;
            }
        }

        builder.setSingleChoiceItems(appModeNames, selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appMode = appModeNames[which];
                tvServer.setText(appMode);
                // MANUAL defers setAppMode until Done in the manual dialog; any other mode is
                // saved the moment it is tapped.
                if (appMode.equalsIgnoreCase(Config.AppMode.MANUAL.name())) {
                    changeServerDialog.dismiss();
                    openManualServerDialog();
                } else {
                    Config.setAppMode(activity, appMode);
                }
                changeServerDialog.dismiss();
            }
        });

        changeServerDialog = builder.create();
        changeServerDialog.show();

    }

    private void gotoForgotPasswordScreen() {
        // The activity's flag blocks repeat taps; delayClickable is called right after it passes.
        if (!activity.forgotPasswordClickable) {
            return;
        }

        // delay clickable
        activity.delayClickable();

        // The typed email is only a candidate. ForgotPasswordFragment keeps it only if it is well
        // formed and that instance had no arguments yet.
        Bundle bundle = new Bundle();
        bundle.putString("email", Utils.get(etEmail));
        activity.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(bundle));
    }

    /**
     * Perform login
     */
    private void attemptLogin() {
        try {
            // Each check returns early on an empty field, passing the message for that case, so
            // the password is checked only once a username is present.
            if (Utils.isEmpty(etEmail, Restring.getString(activity, R.string.please_enter_username_text))) {
                return;
            }

            if (Utils.isEmpty(etPassword, Restring.getString(activity, R.string.please_enter_password_text))) {
                return;
            }

            loginViaEmail();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loginViaEmail() {
        Utils.hideSoftKeyboard(activity);
        // Locks the controls before handing off. Unlocking needs a later call to the public
        // manageVisibilityAccess with false.
        manageVisibilityAccess(true);
        activity.loginViaEmailPassword(Utils.get(etEmail), Utils.get(etPassword));
    }


    public void manageVisibilityAccess(final boolean isAccessLocked) {
        // INVISIBLE hides the forgot-password link but keeps its space in the layout.
        int visibility = isAccessLocked ? View.INVISIBLE : View.VISIBLE;
        try {
            Utils.setVisibility(visibility, tvForgotPassword);

            btnSignIn.setClickable(!isAccessLocked);
            tvSignUp.setEnabled(!isAccessLocked);

            // A failed label lookup stops only the text change; clickability has already been set
            // by then.
            btnSignIn.setText(Restring.getString(activity, isAccessLocked ? R.string.signing_in_text : R.string.sign_in));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void performPositiveAction(int purpose, Bundle bundle) {
        switch (purpose) {
            // A positive choice with purpose 605 repeats the sign-in with the current fields and
            // skips the empty checks in attemptLogin.
            case 605: {
                loginViaEmail();
                break;
            }
        }
    }

    @Override
    public void performNegativeAction(int purpose, Bundle bundle) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done signs in as the button does, and not while a sign-in has the button locked.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSignIn.isClickable()) {
            btnSignIn.performClick();
        }
        return false;
    }

    /**
     * The span covers the whole string, and EXCLUSIVE_EXCLUSIVE keeps it from growing onto text
     * inserted at either end.
     */
    private static Spannable getColoredString(String string, int color) {
        Spannable spannable = new SpannableString(string);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Starts false to match the masked input type the field begins with.
     */
    private boolean isPasswordShowing = false;

    /**
     * Tapping the field toggles masking, swapping the right-hand icon and the input type.
     * setInputType can move the cursor, so it is put back at the end of the text.
     */
    private void setPasswordListener() {
        etPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, etPassword);
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, etPassword);
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                etPassword.setSelection(etPassword.getText().length());
            }
        });
    }

}
