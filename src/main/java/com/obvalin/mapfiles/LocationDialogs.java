package com.obvalin.mapfiles;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;

/**
 * The alerts a map screen shows when the device cannot give it a location: Google Play services
 * missing, or location services switched off.
 */
public class LocationDialogs {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Tells the user that Google Play services must be installed; OK opens its store page.
     */
    public void showGooglePlayErrorAlert(final Activity activity) {
        new AlertDialog.Builder(activity)
                .message(Restring.getString(activity, R.string.please_install_google_play_services_text))
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle bundle) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + PLAY_SERVICES_PACKAGE)));
                            } catch (ActivityNotFoundException ignored) {
                                // No store and no browser: nothing can be opened.
                            }
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * When neither GPS nor network location is on, asks the user to turn location on; Settings
     * opens the system location settings. Does nothing while a location provider is on.
     */
    public void showLocationSettingsAlert(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        new OptionsDialog.Builder(activity)
                .title(Restring.getString(activity, R.string.gps_disabled_text))
                .message(Restring.getString(activity, R.string.dlg_gps_disabled_message))
                .positiveButton(R.string.dlg_settings_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle bundle) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle bundle) {
                    }
                })
                .build()
                .show();
    }
}
