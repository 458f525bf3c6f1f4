package com.brivevik.agent;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brivevik.FuguColorConfig;
import com.brivevik.FuguConfig;

/**
 * Base of the chat screens: the themed toolbar and a network check.
 */
public abstract class BaseAgentActivity extends AppCompatActivity {

    /**
     * Titles the toolbar, already set as the support action bar, in the chat's colours, with an up
     * button that goes back.
     */
    protected void setToolbar(Toolbar toolbar, String title) {
        FuguColorConfig colors = FuguConfig.getInstance().getColorConfig();
        try {
            toolbar.setBackgroundColor(Color.parseColor(colors.getFuguActionBarBg()));
            toolbar.setTitleTextColor(Color.parseColor(colors.getFuguActionBarText()));
        } catch (IllegalArgumentException e) {
            // an unreadable colour keeps the theme's
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (FuguConfig.getInstance().getHomeUpIndicatorDrawableId() != 0) {
                actionBar.setHomeAsUpIndicator(FuguConfig.getInstance().getHomeUpIndicatorDrawableId());
            }
        } else {
            toolbar.setTitle(title);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * True when the device has a connected network.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
