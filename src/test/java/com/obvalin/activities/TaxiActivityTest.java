/*
 * Drives the taxi ride screen end to end under Robolectric, against the BackendServer that TestApp
 * starts. setUp must keep its order: location permissions and an enabled GPS provider, then a
 * binder that answers provider-enabled queries from the same LocationManager, then clearing the
 * metering singletons, and only then the server, the sign-in and the meter service, which the test
 * creates by hand. Each test then feeds GPS fixes through the shadow LocationManager and opens a
 * ride from Home's task list. It checks what the screen shows, which requests reach the server and
 * what the server stores. The helpers share the server and home fields, and fix advances the main
 * looper ten seconds before each location, so each fix is timed later than the one before.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.DatabaseMM;
import com.obvalin.metering.MeteringService;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.placeapi.PlaceSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import courier.BackendServer;

/**
 * The taxi ride's jobs, from Tia's sign-in (which puts her on duty and starts the meter) through
 * Home's list, with fixes fed through the location stand-in, against the backend and Google stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiActivityTest {

    /**
     * Degrees of latitude per metre, so start + 120 * METRE moves a fix 120 m north (about 0.00108
     * degrees); longitude is left unchanged so the spacing along the road stays exact.
     */
    private static final double METRE = 1 / 111195.0; // of latitude

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application the fixes are simulated on, so the proxy in setUp and the
     * fix helper both see one provider state.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Started in setUp and stopped in tearDown; stored() and the request assertions read it back.
     */
    private BackendServer server;
    /**
     * The Home screen that sign-in returns; openRide finds rides in its task list.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Set up before sign-in, which starts the meter; the fixes fed later come from this same
        // GPS provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Settings.Secure.isLocationProviderEnabled asks the system's location service, which
        // Robolectric leaves blank: it answers from the LocationManager the fixes are fed to.
        Class<?> service = Class.forName("android.location.ILocationManager");
        // The proxy answers isProviderEnabledForUser with the provider state held by the shadow
        // LocationManager (args[0] is the provider name), so enabling GPS above is what that query
        // sees; every other method returns a new Binder.
        Object answers = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) ->
                method.getName().equals("isProviderEnabledForUser") ? locationManager.isProviderEnabled((String) args[0]) : new android.os.Binder());
        // Registered under the location service name, so lookups of that system service get the
        // proxy.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, (Class) service, (android.os.IInterface) answers);
        // Each test is a fresh start of the app: the meter's singletons hold the last test's application.
        for (String[] singleton : new String[][]{{"GpsDistanceCalculator", "instance"}, {"GpsDistanceCalculator", "gpsLocationUpdate"}, {"DatabaseMM", "instance"}}) {
            // Each pair names a class in the metering package and one of its static fields; null
            // is passed as the target because the fields are static, and clearing them keeps the
            // last test's objects from being reused.
            Field field = Class.forName("com.obvalin.metering." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The server and sign-in come after the reset, so the meter that sign-in starts works with
        // this test's application.
        server = TestApp.startServer();
        home = TestApp.signIn("tia@pickup.example", "tia-pass").get();
        // Going on duty started the meter's service; Android runs it.
        Intent meter = shadowOf(app).getNextStartedService();
        // The first started service must be the meter; any other first start fails the test here.
        assertEquals(MeteringService.class.getName(), meter.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is created and
        // given one start command (flags 0, startId 1).
        Robolectric.buildService(MeteringService.class, meter).create().startCommand(0, 1);
        // Runs the main looper's pending work, so the meter's startup is finished before the test
        // body.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so this one is stopped here.
        server.stop();
    }

    /**
     * Reads the ride from the server's own record for the signed-in fleet, so the assertions check
     * what was saved rather than what the screen shows.
     */
    private JsonObject stored(String jobId) {
        return server.taskOf(server.fleetBy("email", "tia@pickup.example"), jobId);
    }

    /** Ten seconds on, the device reports a good fix here. */
    private void fix(double latitude, double longitude) throws InterruptedException {
        // Advancing the looper first times each fix ten seconds after the previous one, and any
        // main-looper timers due in between run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Both the wall-clock time and the elapsed-realtime time are set from the current clocks,
        // so the fix counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // The condition never holds, so this idles for the whole timeout while the app handles the
        // fix.
        TestApp.idleUntil(() -> false, 300);
    }

    private static void tap(View view) throws Exception {
        // Reset before every click, so a tap made soon after another still counts.
        TestApp.resetTapGuard();
        view.performClick();
    }

    /** Taps the ride in Home's list and opens the screen Home starts. */
    private TaxiActivity openRide(String jobId) throws Exception {
        RecyclerView list = home.findViewById(R.id.rvTasks);
        // A linear search by job id through the adapter's tasks; the id must be in the list, or
        // the search runs past its end.
        int position = 0;
        while (!((TasksAsListAdapter) list.getAdapter()).getTasksList().get(position).getJob_id().equals(jobId)) position++;
        // Scrolling and laying out a frame binds the row, since findViewHolderForAdapterPosition
        // gives null for a position with no bound holder.
        list.scrollToPosition(position);
        TestApp.frame();
        tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlTask));
        // Home's start is only recorded, so the ride screen is built from that same intent and
        // receives Home's extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        TaxiActivity ride = Robolectric.buildActivity(TaxiActivity.class, intent).setup().get();
        TestApp.settle();
        return ride;
    }

    /** Drags the slider to the end (100) or the start (0) and lets go. */
    private static void slide(TaxiActivity ride, int progress) {
        SeekBar slider = ride.findViewById(R.id.slider);
        // setProgress alone does not end a drag, so the activity's stop-tracking handler is called
        // directly, as when the finger lifts.
        slider.setProgress(progress);
        ride.onStopTrackingTouch(slider);
    }

    private static void confirm() {
        // A frame first, so the confirmation dialog opened by the slide is showing before its
        // positive button is clicked.
        TestApp.frame();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
    }

    private boolean statusMoves(int count) throws InterruptedException {
        // The count is cumulative over the test: after the third move a caller waits for 3, not 1.
        return TestApp.idleUntil(() -> server.received("/change_job_status").size() == count, 10000);
    }

    private static GoogleMap map(TaxiActivity ride) throws ReflectiveOperationException {
        // The screen does not hand out its map, so it is read from the googleMap field by
        // reflection.
        Field map = TaxiActivity.class.getDeclaredField("googleMap");
        map.setAccessible(true);
        return (GoogleMap) map.get(ride);
    }

    /** The route drawn on the map stand-in (it keeps polylines without drawing), as its points. */
    @SuppressWarnings("unchecked")
    private static List<LatLng> route(TaxiActivity ride) throws ReflectiveOperationException {
        // The map class keeps drawn polylines in its polylines field; only the first one is read,
        // and with none drawn the result is an empty list.
        Field polylines = GoogleMap.class.getDeclaredField("polylines");
        polylines.setAccessible(true);
        List<Polyline> drawn = (List<Polyline>) polylines.get(map(ride));
        return drawn.isEmpty() ? new ArrayList<>() : drawn.get(0).getPoints();
    }

    private static boolean routeEnds(TaxiActivity ride, double latitude, double longitude) throws InterruptedException {
        return TestApp.idleUntil(() -> {
            try {
                List<LatLng> points = route(ride);
                // The last point must match within 1e-5 degrees, about 1.1 m of latitude.
                return !points.isEmpty() && Math.abs(points.get(points.size() - 1).latitude - latitude) < 1e-5
                        && Math.abs(points.get(points.size() - 1).longitude - longitude) < 1e-5;
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the test instead of reading as a false result.
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void theRideShowsTheTaskCustomerPickupDestinationRouteTimeAndDistance() throws Exception {
        // A fix first, so the route has a starting point at this position.
        fix(-33.8700, 151.2100);
        TaxiActivity pickup = openRide("6101");
        // Each text is also the assertion message, so a failure names the missing text.
        for (String text : new String[]{"Order ID #ORD-6101", "Hemi Parata", "Alfred St, Circular Quay NSW", "Pick up Hemi Parata", "Acknowledged", "Arrived"}) {
            assertTrue(text, TestApp.shows(pickup, text));
        }
        assertTrue(routeEnds(pickup, -33.8610, 151.2110)); // from here to the pickup
        // The route starts at the fix given above.
        assertEquals(-33.8700, route(pickup).get(0).latitude, 1e-5);

        // A ride already under way: it routes to the destination and shows a running time and a
        // distance.
        TaxiActivity ride = openRide("6102");
        for (String text : new String[]{"Drop off Aroha Tane", "Campbell Pde, Bondi Beach NSW", "00:05:00", "1200 metres", "End ride"}) {
            assertTrue(text, TestApp.shows(ride, text));
        }
        assertTrue(routeEnds(ride, -33.8908, 151.2743)); // from here to the destination
        // Two seconds of looper time move the ride's clock from 00:05:00 to 00:05:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.shows(ride, "00:05:02"));
    }

    @Test
    public void aRideOpenedBeforeAnyFixRoutesFromThePositionSavedLastTime() throws Exception {
        // A position saved as if by an earlier run; no fix is fed in this test.
        Location saved = new Location(LocationManager.GPS_PROVIDER);
        saved.setLatitude(-33.8700);
        saved.setLongitude(151.2100);
        LocationUtils.saveLocation(app, saved); // kept by an earlier run
        LocationUtils.LATITUDE = LocationUtils.LONGITUDE = 0; // the app starts afresh
        // The launcher runs before the ride opens, as on a real start, and the route then begins
        // at the saved point.
        Robolectric.buildActivity(LauncherActivity.class).setup();

        TaxiActivity pickup = openRide("6101");
        assertTrue(routeEnds(pickup, -33.8610, 151.2110));
        assertEquals(-33.8700, route(pickup).get(0).latitude, 1e-5);
        assertEquals(151.2100, route(pickup).get(0).longitude, 1e-5);
    }

    @Test
    public void aRideOpensWhenTheAppHoldsNoFleetInfo() throws Exception {
        // Both the stored login data and the in-memory fleet info are cleared, so no copy of the
        // fleet info is left.
        Prefs.with(app).remove("login_data");
        AppManager.getInstance().setFleetInfo(null);
        TaxiActivity ride = openRide("6101");
        assertTrue(TestApp.shows(ride, "Pick up Hemi Parata"));
        // Without fleet info the video call button stays hidden.
        assertEquals(View.GONE, ride.findViewById(R.id.rlVideoCall).getVisibility());
    }

    @Test
    public void slidingForwardArrivesAtThePickupStartsWithTheOtpAndCompletesTheRide() throws Exception {
        fix(-33.8832, 151.2070); // at Central, 2.5 km from the pickup
        TaxiActivity ride = openRide("6101");
        // A slide from 2.5 km away is refused with a message, and no status change is sent.
        slide(ride, 100);
        assertTrue(TestApp.shows(ride, "You are outside the pickup radius"));
        assertTrue(server.received("/change_job_status").isEmpty());

        // At 110 m the slide is accepted; confirming sends the first status change, with
        // job_status 4.
        fix(-33.8620, 151.2110); // 110 m from the pickup
        slide(ride, 100);
        confirm();
        assertTrue(statusMoves(1));
        assertEquals("4", server.received("/change_job_status").get(0).get("job_status"));
        // Waits for the button label to change before the next slide, so the slide acts on the new
        // step.
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(ride, "Start ride"), 5000));
        assertEquals("4", stored("6101").get("job_status").getAsString());

        slide(ride, 100); // starting asks the customer's code
        confirm();
        TestApp.settle();
        // The code dialog shows after settle; its input field is kept so the test can see it
        // cleared.
        EditText otp = ShadowDialog.getLatestDialog().findViewById(R.id.etDialogInput);
        // 1111 does not match the ride's code and 2468 does, as the assertions after each show.
        otp.setText("1111");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> server.received("/verify_task_otp").size() == 1, 10000));
        TestApp.settle();
        assertEquals("", otp.getText().toString()); // a wrong code is cleared, the ride not started
        // Still one status change: the wrong code only sent an OTP check.
        assertEquals(1, server.received("/change_job_status").size());
        otp.setText("2468");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // The right code sends the second move, job_status 1, and the screen turns to the
        // drop-off.
        assertTrue(statusMoves(2));
        assertEquals("1", server.received("/change_job_status").get(1).get("job_status"));
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(ride, "End ride"), 5000));
        assertTrue(TestApp.shows(ride, "Drop off Hemi Parata"));

        slide(ride, 100);
        confirm();
        // Ending needs a slide and a confirm; this third move leaves job_status 2 stored.
        assertTrue(statusMoves(3));
        assertEquals("2", stored("6101").get("job_status").getAsString());
        // the fare's earnings open the completed ride's summary
        assertTrue(TestApp.idleUntil(() -> shadowOf(ride).peekNextStartedActivity() != null, 10000));
        Intent summary = shadowOf(ride).getNextStartedActivity();
        assertEquals(TaskEarningDetailsActivity.class.getName(), summary.getComponent().getClassName());
        // The extra marks the summary as a taxi task's.
        assertTrue(summary.getBooleanExtra("is_taxi_task", false));
    }

    @Test
    public void slidingBackCancelsTheRideWithAReason() throws Exception {
        TaxiActivity ride = openRide("6101");
        // Sliding to 0 asks first for confirmation, then for a reason.
        slide(ride, 0);
        confirm();
        androidx.appcompat.app.AlertDialog reason = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        reason.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // no reason yet
        EditText input = reason.findViewById(R.id.input);
        // An empty reason keeps the dialog open, with an error on its field, and sends nothing.
        assertEquals("Please add text to proceed", input.getError().toString());
        input.setText("Customer not at the pickup");
        reason.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(statusMoves(1));
        // The cancel is job_status 9, and the typed reason is stored with the task.
        assertEquals("9", server.received("/change_job_status").get(0).get("job_status"));
        assertEquals("9", stored("6101").get("job_status").getAsString());
        assertEquals("Customer not at the pickup", stored("6101").get("reason").getAsString());
        assertTrue(TestApp.idleUntil(() -> shadowOf(ride).peekNextStartedActivity() != null, 10000));
        // After the cancel the ride screen returns to Home.
        assertEquals(HomeActivity.class.getName(), shadowOf(ride).getNextStartedActivity().getComponent().getClassName());
    }

    private static String field(JsonObject task, String label) {
        // Looks a custom field up by label in the task's fields.custom_field array and returns its
        // data as a string, or null when no field has that label.
        for (JsonElement field : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (label.equals(field.getAsJsonObject().get("label").getAsString())) return field.getAsJsonObject().get("data").getAsString();
        }
        return null;
    }

    /** Taps the ride's destination, which opens the address picker for result 520. */
    private GetAddress openPicker(TaxiActivity ride) throws Exception {
        tap(ride.findViewById(R.id.llDestinationAddress));
        // Started for result, so the picker's answer is fed back later with receiveResult;
        // clearing keeps this start from being read again.
        Intent intent = shadowOf(ride).getNextStartedActivityForResult().intent;
        assertEquals(GetAddress.class.getName(), intent.getComponent().getClassName());
        shadowOf(ride).clearNextStartedActivities();
        return Robolectric.buildActivity(GetAddress.class, intent).setup().get();
    }

    /** A finger drags the picker's map dx pixels across and lets go. */
    private static void drag(GetAddress picker, float dx) {
        // The touches go to the map fragment's view, starting at (160, 200).
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 200, 0));
        // One move of dx pixels 100 ms after the down, then the up at the same point 200 ms after
        // it, so the map sees a single horizontal drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 160 + dx, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
    }

    @Test
    public void aPickedDestinationIsSavedAndACancelledPickerLeavesItAsItWas() throws Exception {
        fix(-33.8832, 151.2070);
        TaxiActivity ride = openRide("6102");
        GetAddress picker = openPicker(ride);
        // the map opens on the destination and shows its address
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(picker, "Campbell Pde, Bondi Beach NSW"), 10000));
        // The first geocode lookup is for the destination's own coordinates.
        assertTrue(server.received("/maps/api/geocode/json").get(0).get("latlng").startsWith("-33.8908,151.2743"));
        drag(picker, -3000); // out to sea, where no address is: the address is cleared and looked up again
        // The drag causes a second lookup; with no address found, the pick button hides.
        assertTrue(TestApp.idleUntil(() -> server.received("/maps/api/geocode/json").size() == 2, 10000));
        assertEquals(View.GONE, picker.findViewById(R.id.btnPickThisLocation).getVisibility());

        // Tapping the address opens place search, built here from the intent the picker started.
        tap(picker.findViewById(R.id.tvAddress));
        Intent searchIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        PlaceSearchActivity search = Robolectric.buildActivity(PlaceSearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.etSearch)).setText("zoo");
        ListView places = search.findViewById(R.id.lvPlaces);
        // Typing "zoo" has to bring back exactly one place.
        assertTrue(TestApp.idleUntil(() -> places.getAdapter().getCount() == 1, 10000));
        assertTrue(TestApp.shows(search, "Taronga Zoo, Bradleys Head Rd, Mosman NSW"));
        places.performItemClick(places.getChildAt(0), 0, 0);
        assertTrue(TestApp.idleUntil(search::isFinishing, 10000));
        // The search result is handed back to the picker, as Android does when the search
        // finishes.
        shadowOf(picker).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(TestApp.shows(picker, "Taronga Zoo, Bradleys Head Rd, Mosman NSW"));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btnPickThisLocation).getVisibility());

        // Picking closes the picker, and its result goes back to the ride screen.
        tap(picker.findViewById(R.id.btnPickThisLocation));
        assertTrue(picker.isFinishing());
        shadowOf(ride).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits until three custom-field updates have reached the server; the stored task then
        // holds the picked address and its coordinates.
        assertTrue(TestApp.idleUntil(() -> server.received("/update_custom_fields").size() == 3, 10000));
        assertEquals("Taronga Zoo, Bradleys Head Rd, Mosman NSW", field(stored("6102"), "destinationAddress"));
        assertEquals(-33.8430, Double.parseDouble(field(stored("6102"), "destinationLatitude")), 1e-6);
        assertEquals(151.2411, Double.parseDouble(field(stored("6102"), "destinationLongitude")), 1e-6);
        assertTrue(TestApp.shows(ride, "Taronga Zoo, Bradleys Head Rd, Mosman NSW"));
        // The route is redrawn to end at the new destination.
        assertTrue(routeEnds(ride, -33.8430, 151.2411));

        GetAddress cancelled = openPicker(ride);
        // Back closes the picker without a pick; its result still goes to the ride.
        cancelled.onBackPressed();
        shadowOf(ride).receiveResult(cancelled.getIntent(), shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        // Waits the full 500, so a late update would show in the count below.
        TestApp.idleUntil(() -> false, 500);
        assertTrue(TestApp.shows(ride, "Taronga Zoo, Bradleys Head Rd, Mosman NSW"));
        // No update is added by the cancelled picker: the count stays at three.
        assertEquals(3, server.received("/update_custom_fields").size());
        assertTrue(routeEnds(ride, -33.8430, 151.2411));
    }

    @Test
    public void theCustomerIsCalledMessagedAndVideoCalledAndTheMapNavigatesAndRecentres() throws Exception {
        fix(-33.8700, 151.2100);
        TaxiActivity ride = openRide("6101");
        tap(ride.findViewById(R.id.rlCall));
        // The customer's phone number fills both the dial and the message URIs.
        assertEquals("tel:+61 400 555 611", shadowOf(ride).getNextStartedActivity().getData().toString());
        tap(ride.findViewById(R.id.rlMessage));
        assertEquals("smsto:+61 400 555 611", shadowOf(ride).getNextStartedActivity().getData().toString());
        tap(ride.findViewById(R.id.fabNavigation));
        // Navigation targets the pickup's coordinates.
        assertEquals("google.navigation:q=-33.861,151.211", shadowOf(ride).getNextStartedActivity().getData().toString());

        // The bottom sheet is the details view's parent; each tap on rlSlide toggles it between
        // collapsed and expanded.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from((View) ride.findViewById(R.id.content_taxi_task_details).getParent());
        tap(ride.findViewById(R.id.rlSlide));
        TestApp.idleUntil(() -> false, 300);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        // While collapsed, the minimized address row shows.
        assertEquals(View.VISIBLE, ride.findViewById(R.id.rlAddressMinimized).getVisibility());
        tap(ride.findViewById(R.id.rlSlide));
        TestApp.idleUntil(() -> false, 300);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // A new fix, then the current-location button moves the camera onto it.
        fix(-33.8650, 151.2120);
        tap(ride.findViewById(R.id.fabCurrentLocation));
        TestApp.idleUntil(() -> false, 300);
        assertEquals(-33.8650, map(ride).getCameraPosition().target.latitude, 1e-6);
        assertEquals(151.2120, map(ride).getCameraPosition().target.longitude, 1e-6);

        // Camera and microphone are granted first, so the call screen starts without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        tap(ride.findViewById(R.id.rlVideoCall));
        Intent call = shadowOf(ride).getNextStartedActivity();
        assertEquals(OpenTokActivity.class.getName(), call.getComponent().getClassName());
        // The intent carries the customer's user id, name and job id, and marks the ride as
        // ongoing.
        assertEquals("7", call.getStringExtra("user_id"));
        assertEquals("Hemi Parata", call.getStringExtra("name"));
        assertEquals("6101", call.getStringExtra("job_id"));
        assertTrue(call.getBooleanExtra("is_ongoing", false));
    }

    @Test
    public void theAddressPickerOpenedWithoutExtrasOnAFirstLaunchOpensWhereTheDeviceIs() throws Exception {
        fix(-33.8650, 151.2120);
        // With this cleared and no extras given, the picker has no earlier point and has to open
        // on the device's position.
        GetAddress.currentLatLng = null; // nothing picked yet in this process
        GetAddress picker = Robolectric.buildActivity(GetAddress.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the map is ready
        Field map = GetAddress.class.getDeclaredField("map");
        map.setAccessible(true);
        assertEquals(-33.8650, ((GoogleMap) map.get(picker)).getCameraPosition().target.latitude, 1e-6);
    }

    /** The ride's distance as the screen shows it, in metres. */
    private static double shownDistance(TaxiActivity ride) {
        // Strips the unit, so "1770 metres" parses to 1770.0.
        return Double.parseDouble(((android.widget.TextView) ride.findViewById(R.id.tvDistance)).getText().toString().replace(" metres", ""));
    }

    @Test
    public void theMeterMeasuresTheRideAndUploadsThePathAndTheRideCompletesWithIt() throws Exception {
        // sign-in put Tia on duty: the meter runs and schedules its uploads
        assertEquals("on", DatabaseMM.getInstance(app).getMeteringState());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm upload = alarms.peekNextScheduledAlarm();
        // The upload alarm repeats every 30 s.
        assertEquals(30 * 1000, upload.getIntervalMs());

        // This ride opens already showing 1200 metres.
        TaxiActivity ride = openRide("6102");
        double start = -33.8832;
        fix(start, 151.2070);
        // Fixes at 0, 120, 270 and 570 m from the start make segments of 120, 150 and 300 m.
        fix(start + 120 * METRE, 151.2070);
        fix(start + 270 * METRE, 151.2070);
        fix(start + 570 * METRE, 151.2070); // 300 m on: the road distance is asked
        // The meter's total has to reach 570 m, within 2 m.
        assertTrue(TestApp.idleUntil(() -> Math.abs(DatabaseMM.getInstance(app).getTotalDistance() - 570) < 2, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the ride's clock ticks
        // The screen adds the meter's 570 m to the ride's 1200 m, showing about 1770.
        assertEquals(1200 + 570, shownDistance(ride), 2);
        // the stand-in received the path, segment by segment, the long one along the road
        com.google.gson.JsonArray path = server.fleetBy("email", "tia@pickup.example").getAsJsonArray("path");
        // The d values of every uploaded point add up to the 570 m measured.
        double sent = 0;
        for (JsonElement point : path) sent += point.getAsJsonObject().get("d").getAsDouble();
        assertEquals(570, sent, 2);
        assertEquals(14, path.get(path.size() - 1).getAsJsonObject().get("spd").getAsDouble(), 0); // a road sub-segment's mark
        // The stored task holds the same 1770 m total.
        assertEquals(1200 + 570, stored("6102").get("total_distance_travelled").getAsDouble(), 2);

        // The upload count so far; firing the alarm has to add exactly one.
        int uploads = server.received("/update_fleet_location").size();
        alarms.fireAlarm(upload);
        assertTrue(TestApp.idleUntil(() -> server.received("/update_fleet_location").size() == uploads + 1, 10000));

        // No confirm is clicked here; the single status move follows the slide alone.
        slide(ride, 100);
        assertTrue(statusMoves(1));
        assertTrue(TestApp.idleUntil(() -> shadowOf(ride).peekNextStartedActivity() != null, 10000));
        Activity summary = Robolectric.buildActivity(TaskEarningDetailsActivity.class, shadowOf(ride).getNextStartedActivity()).setup().get();
        // The 1770 m travelled, shown in kilometres to one decimal place.
        assertTrue(TestApp.shows(summary, "1.8 km"));
    }
}
