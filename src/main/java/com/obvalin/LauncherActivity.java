package com.obvalin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.appdata.Restring;
import com.obvalin.fragment.launcher.ForgotPasswordFragment;
import com.obvalin.fragment.launcher.LoginFragment;
import com.obvalin.listener.OnLoginFailedListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.LoginData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import io.paperdb.Paper;

/**
 * Program start: hosts the sign-in and forgot-password screens, signs the driver in and hands the
 * answer to LoginDataParser, which opens the next screen. A driver still signed in from an earlier
 * run is forwarded straight away with the stored login data.
 */
public class LauncherActivity extends BaseActivity implements OnLoginFailedListener {

    private static final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * How long the forgot-password link stays blocked after a tap.
     */
    private static final long CLICK_DELAY = 1000;

    /**
     * Cleared by delayClickable for a moment so that a double tap opens the screen only once.
     */
    public boolean forgotPasswordClickable = true;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void init(int layout) {
        super.init(R.layout.activity_launcher);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        // The key-value book used by the task screens and the chat lives in the app's files dir.
        Paper.init(this);
        // The last position saved, until the first fix comes in.
        LocationUtils.init(this);
        if (savedInstanceState == null) {
            // A tap on a chat notification starts the app here with the push data; the chat opens
            // that conversation once it is set up.
            Dependencies.setFuguBundle(getIntent().getExtras());
            // A new start gets new screens: the shared instances may still belong to an earlier
            // launcher.
            LoginFragment.setInstance(new LoginFragment());
            ForgotPasswordFragment.setInstance(new ForgotPasswordFragment());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flLauncherContainer, LoginFragment.getInstance())
                    .commit();
            resumeSession();
        } else {
            // The fragment manager has rebuilt the screens; the shared instances must point at
            // them again.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LoginFragment) {
                    LoginFragment.setInstance(fragment);
                } else if (fragment instanceof ForgotPasswordFragment) {
                    ForgotPasswordFragment.setInstance(fragment);
                }
            }
        }
    }

    /**
     * A driver who signed in before and whose login data is still stored goes on without the form.
     */
    private void resumeSession() {
        LoginData loginData = Dependencies.getLoginData(this);
        if (Prefs.with(this).getBoolean("login_status", false) && loginData != null
                && !Utils.isEmpty(Dependencies.getAccessToken(this))) {
            new LoginDataParser(this).parseLoginData(loginData);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a screen opened after signing in: the form must be usable again.
        if (LoginFragment.getInstance().isAdded()) {
            LoginFragment.getInstance().manageVisibilityAccess(false);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Blocks the forgot-password link for a moment.
     */
    public void delayClickable() {
        forgotPasswordClickable = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forgotPasswordClickable = true;
            }
        }, CLICK_DELAY);
    }

    /**
     * Slides the forgot-password screen in over sign-in; back returns to sign-in.
     */
    public void showForgotPasswordScreen(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragment.isAdded() || fragmentManager.isStateSaved()) {
            return;
        }
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out)
                .replace(R.id.flLauncherContainer, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Returns from the given screen to sign-in.
     *
     * @param fromFragment   the screen being left
     * @param addToBackStack true keeps the screen being left on the back stack; false goes back to
     *                       the sign-in screen already there
     */
    public void showSignInScreen(Fragment fromFragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved() || !fromFragment.isAdded()) {
            return;
        }
        if (!addToBackStack && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.left_in, R.anim.right_out, R.anim.right_in, R.anim.left_out)
                .replace(R.id.flLauncherContainer, LoginFragment.getInstance());
        if (addToBackStack) {
            transaction.addToBackStack(fromFragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

    /**
     * Sends the credentials with this device's details; the answer's data is parsed into LoginData,
     * stored, and handed to LoginDataParser. Any failure unlocks the form with the server's message.
     */
    public void loginViaEmailPassword(String email, String password) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("device_type", Dependencies.getDeviceType(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_desc", Dependencies.getDeviceName())
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .build();

        RestClient.getApiInterface(this).fleetLogin(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        onLoginSucceeded(commonResponse);
                    }

                    @Override
                    public void failure(APIError error) {
                        onLoginFailed(error.getStatusCode(), error.getMessage());
                    }
                });
    }

    private void onLoginSucceeded(CommonResponse commonResponse) {
        LoginData loginData;
        try {
            loginData = commonResponse.toResponseModel(LoginData.class);
        } catch (Exception e) {
            Log.e(TAG, "login data: " + e.getMessage());
            loginData = null;
        }
        if (loginData == null) {
            onLoginFailed(commonResponse.getStatus(), Restring.getString(this, R.string.failed_to_extract_login_data));
            return;
        }
        // LoginDataParser updates the stored login data, so it must be there first.
        Dependencies.saveLoginData(this, loginData);
        new LoginDataParser(this).parseLoginData(loginData);
    }

    @Override
    public void onLoginFailed(int status, final String response) {
        Log.e(TAG, "login failed: " + status + " " + response);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginFragment.getInstance().manageVisibilityAccess(false);
                if (!Utils.isEmpty(response)) {
                    Utils.snackBar(LauncherActivity.this, response);
                }
            }
        });
    }
}
