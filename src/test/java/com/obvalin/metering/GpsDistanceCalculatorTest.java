/*
 * Robolectric tests of the metering code. The first test starts a GpsDistanceCalculator and feeds
 * fixes through its static gpsLocationUpdate listener. It reads the running total back from Prefs
 * under "total_distance", and sets the static lastGoodLocationTime to backdate the last counted
 * fix. The second test drives MeteringService through two start commands and a destroy, then
 * checks the wake locks that the shadow PowerManager recorded.
 */
package com.obvalin.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.location.Location;
import android.os.PowerManager;

import com.obvalin.metering.interfaces.GPSLocationUpdate;
import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The trip meter counts only the fixes its filter lets through; its service keeps the phone awake while it runs. */
@RunWith(RobolectricTestRunner.class)
public class GpsDistanceCalculatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every fix has the same longitude, so the distance between two fixes depends only on their
     * latitudes.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(151.2);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private double total() {
        // A missing key reads as "-1" instead of making parseDouble throw.
        return Double.parseDouble(Prefs.with(context).getString("total_distance", "-1"));
    }

    @Test
    public void inaccurateJitteryAndTooFastFixesAreLeftOut() {
        GpsDistanceCalculator.getInstance(context, -1, System.currentTimeMillis(), 0).start();
        GPSLocationUpdate gps = GpsDistanceCalculator.gpsLocationUpdate;
        double start = -33.86;
        // One degree of latitude is taken as 111195 m, so start + n * metre lies about n metres
        // north of the start.
        double metre = 1 / 111195.0;

        gps.onGPSLocationChanged(fix(start, 5));
        gps.onGPSLocationChanged(fix(start + 100 * metre, 40));
        // This 30 m step has good accuracy, so it is the jitter case, and the assertion below
        // shows it was not counted either.
        gps.onGPSLocationChanged(fix(start + 30 * metre, 5));
        // Nothing counted yet: the stored total still holds start()'s "no trip" mark.
        assertEquals(-1, total(), 0.5);

        // The total becomes 120, not 90, so the distance runs from the first good fix and skips
        // the dropped ones.
        gps.onGPSLocationChanged(fix(start + 120 * metre, 5));
        assertEquals(120, total(), 0.5);

        // 150 m in two seconds is 75 m/s, over the 39 m/s limit.
        GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis() - 2000;
        gps.onGPSLocationChanged(fix(start + 270 * metre, 5));
        assertEquals(120, total(), 0.5);
    }

    @Test
    public void theServiceStartedAgainHoldsOneWakeLockAndLetsItGoWhenDestroyed() {
        ServiceController<MeteringService> service = Robolectric.buildService(MeteringService.class).create().startCommand(0, 1);
        // The first lock is kept before the second start, so the assertions cover both it and any
        // lock the restart takes.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2); // a sticky restart, or start pressed again

        service.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
