/*
 * Shows the phone number the code was sent to and offers verify and resend, both built on one
 * parameter set that holds the access token. Verify adds the typed code and passes the answer to
 * LoginDataParser's routing callback. Resend only shows the server's message as a success
 * snackbar.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.ApiKeys;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

/**
 * Verifies the sign-up one-time password; opened after sign-in for registration status 2 (FleetInfo under its class name).
 * Once verified, sign-in's routing goes on with the fleet data the server answers.
 */
public class OTPActivity extends BaseActivity implements View.OnClickListener {

    private EditText etOtp;

    @Override
    protected void init(int layout) {
        super.init(R.layout.activity_otp);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        // The caller must supply FleetInfo in the extras, because its phone number is read without
        // a check to build the message.
        FleetInfo fleetInfo = getIntent().getParcelableExtra(FleetInfo.class.getName());
        etOtp = findViewById(R.id.etOtp);
        ((TextView) findViewById(R.id.tvOtpMessage)).setText(Restring.getString(this, R.string.otp_sent_to_text) + " " + fleetInfo.getPhone());
        Utils.setOnClickListener(this, findViewById(R.id.btnVerify), findViewById(R.id.tvResendOtp));
    }

    @Override
    public void onClick(View v) {
        // The builder is made before the branch so that both requests carry the same token.
        CommonParams.Builder params = new CommonParams.Builder().add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this));
        if (v.getId() == R.id.btnVerify) {
            // Routing, and any error shown for a wrong code, are left to LoginDataParser's
            // callback; this screen does nothing with the answer itself.
            RestClient.getApiInterface(this).verifyOTP(Dependencies.getStringLocale(this), params.add(ApiKeys.OTP, Utils.get(etOtp)).build().getMap())
                    .enqueue(new LoginDataParser(this).routeOnSuccess());
        } else {
            // Any click other than verify is treated as resend; only the verify button and the
            // resend text have this listener.
            RestClient.getApiInterface(this).resendOTP(Dependencies.getStringLocale(this), params.build().getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            Utils.snackBar(OTPActivity.this, commonResponse.getMessage(), Utils.SNACKBAR_SUCCESS);
                        }

                        // Nothing happens on failure; the typed code stays in the field.
                        @Override
                        public void failure(APIError error) {
                        }
                    });
        }
    }
}
