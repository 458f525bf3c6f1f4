/*
 * Starts and stops metering by switching a persisted on/off state and starting or stopping
 * MeteringService to match. Both start and stop first clear the cache, delete stored current-path
 * items and stop the shared GpsDistanceCalculator, then branch on a status of 1 for start or 0 for
 * stop. The metering state lives in both the database and the "meteringstate" preference, and the
 * service is started or stopped only when the database update reports a changed row.
 */
package com.obvalin.metering;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

public class Meter {

    private final static String TAG = Meter.class.getSimpleName();
    private Context context;

    public Meter(Context context) {
        this.context = context;
    }

    public void start() {
        initializeStartRideVariables(1);
    }

    public void stop() {
        stopMetering();
    }

    /**
     * Runs for stop as well, so path data from the previous ride is discarded on both start and
     * stop.
     */
    private void initializeStartRideVariables(int startButtonStatus) {
        Utils.deleteCache(context);
        DatabaseMM.getInstance(context).deleteAllCurrentPathItems();
        MeteringService.gpsInstance(context).stop();
        startMeteringService(startButtonStatus);
    }

    private void startMeteringService(int startButtonStatus) {
        Intent service = null;
        int trackingStartstatus = 0;
        int trackingStarted = 0;
        Log.e(TAG, "startMeteringService: " + startButtonStatus);
        if (startButtonStatus == 1) {
            //start button pressed start Service
            String sqliteStatus = DatabaseMM.getInstance(context).getMeteringState();
            String prefStatus = Prefs.with(context).getString("meteringstate","off");
            // Saved tracking status is reset to 0 only when neither store already records metering
            // as on, so starting again during an active ride keeps its value.
            if (!"on".equalsIgnoreCase(sqliteStatus) && !"on".equalsIgnoreCase(prefStatus)) {
                GpsDistanceCalculator.saveTrackingToSP(context, trackingStartstatus);
            }
            trackingStartstatus = DatabaseMM.getInstance(context).updateMeteringState("on");
            // The service starts, and the preference says "on", only if the database update
            // changed a row. Otherwise a toast is shown.
            if (trackingStartstatus > 0) {
                Prefs.with(context).save("meteringstate","on");
                service = new Intent(context,MeteringService.class);
                // From API 26 the service is started with startForegroundService, which obliges it
                // to call startForeground soon after, as MeteringService does in onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                }else{
                    context.startService(service);
                }
                Prefs.with(context).save("meter_start",1);
            } else {
                Toast.makeText(context, Restring.getString(context, R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
            }
        } else {
            //stop button pressed, destroy service
            trackingStarted = DatabaseMM.getInstance(context).updateMeteringState("off");
            // The preference is set to off even when the database update changed no row.
            Prefs.with(context).save("meteringstate","off");
            if (trackingStarted > 0) {
                //stop the service here
                context.stopService(new Intent(context, MeteringService.class));
                Prefs.with(context).save("meter_start",0);
            } else {
                Toast.makeText(context, Restring.getString(context, R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
            }
            // The GPS state is reset to ZERO_TWO on every stop, whatever the outcome above.
            Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());
        }
    }

    private void stopMetering() {
        initializeStartRideVariables(0);
    }

}
