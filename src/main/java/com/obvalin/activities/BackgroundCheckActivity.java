/*
 * Sends the driver's signature for the background check and lets the sign-in routing choose the
 * next screen from the server's answer. Tapping authorise builds one request from the access
 * token, the typed name and the copy checkbox. LoginDataParser.routeOnSuccess supplies the
 * callback, so this screen has no success or failure handling of its own.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.obvalin.R;
import com.obvalin.appdata.ApiKeys;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

/**
 * Background-check authorisation; opened after sign-in when the check is enabled and still pending.
 * The driver signs with their name; once the server records it, sign-in's routing goes on (Home).
 */
public class BackgroundCheckActivity extends BaseActivity {

    @Override
    protected void init(int layout) {
        super.init(R.layout.activity_background_check);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        findViewById(R.id.btnAuthorize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and the checkbox are read when the button is tapped, so any edits made
                // after the screen opens are sent.
                CommonParams commonParams = new CommonParams.Builder()
                        .add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(BackgroundCheckActivity.this))
                        .add(ApiKeys.SIGNED_NAME, Utils.get(findViewById(R.id.etSignedName)))
                        .add(ApiKeys.COPY_REQUESTED, ((CheckBox) findViewById(R.id.cbCopyRequested)).isChecked() ? 1 : 0)
                        .build();
                RestClient.getApiInterface(BackgroundCheckActivity.this).insertCheckerFleet(Dependencies.getStringLocale(BackgroundCheckActivity.this), commonParams.getMap())
                        .enqueue(new LoginDataParser(BackgroundCheckActivity.this).routeOnSuccess());
            }
        });
    }
}
