/*
 * Drives the side menu's earnings, schedule and settings screens under Robolectric, with a
 * BackendServer started before each test and stopped after it. Each test signs in through TestApp,
 * reaches Home, opens a menu entry, checks that Home's started intent names the expected screen,
 * then builds that screen by hand from the intent. Checks read the texts a screen shows, the
 * requests the server received by path, and RecyclerView rows scrolled into view. A child screen
 * is built from the intent its parent started, and its result is handed back to the parent with
 * receiveResult.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.adapter.AvailabilityAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.Day;
import com.obvalin.model.earnings.WeekTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.List;

import courier.BackendServer;

/** The side menu's earnings, schedule and settings screens, from signing in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * A new instance for each test; every request the app makes during the test goes to this one.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free loopback port, and TestApp saves the URL into the app's preferences,
        // so this must run before any screen is built.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when an assertion failed, so the port is freed either way.
        server.stop();
    }

    /** Signs in on the first screen, opens Home, then the side menu's entry, and returns the screen it starts. */
    private <T extends Activity> ActivityController<T> openFromMenu(String email, String password, int entry, Class<T> screen) throws Exception {
        // TestApp.signIn returns only after Home's task list has rows or its empty view shows, so
        // the menu can be opened at once.
        HomeActivity home = TestApp.signIn(email, password).get();
        home.findViewById(R.id.tvMenu).performClick();
        home.findViewById(entry).performClick();
        // Robolectric does not launch the started screen; the intent is taken from Home's queue,
        // checked, and the screen is built from it below.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so it is live when the caller
        // gets it.
        return Robolectric.buildActivity(screen, intent).setup();
    }


    /**
     * Collects every visible text in the window, including rows a list has just been given.
     */
    private static List<String> texts(Activity activity) {
        TestApp.frame(); // lists lay out their rows
        return TestApp.texts(activity.getWindow().getDecorView());
    }

    /** The row at the position, once the list has scrolled it into view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestApp.frame();
        // findViewHolderForAdapterPosition gives null for a position that is not laid out; the
        // scroll and frame above make the holder exist, otherwise itemView would throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int background(View view) {
        // Compares backgrounds by the resource id Robolectric records for the drawable; callers
        // use it only on views that have a background.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theWeeksEarningsShowTaskByTaskWithTheTotalsAndARowOpensItsDetails() throws Exception {
        EarningsActivity earnings = openFromMenu("kim@pickup.example", "kim-pass", R.id.tvEarnings, EarningsActivity.class).get();
        // The reply reaches the screen only when the main looper runs, so the test polls it for up
        // to ten seconds for the amount to appear.
        assertTrue(TestApp.idleUntil(() -> texts(earnings).contains("$22.50"), 10000));

        BackendServer.Request request = server.received("/fetch_fleet_weekly_job_report").get(0);
        // getDayOfWeek().getValue() is 1 for Monday and end_date must be six days later, so the
        // week runs Monday to Sunday and starts no later than today; on a Thursday, start_date is
        // three days back.
        LocalDate monday = LocalDate.parse(request.get("start_date"));
        assertEquals(1, monday.getDayOfWeek().getValue());
        assertEquals(monday.plusDays(6).toString(), request.get("end_date"));
        assertFalse(LocalDate.now().isBefore(monday));
        List<String> shown = texts(earnings);
        assertTrue(shown.toString(), shown.contains("Tasks: 3"));
        // the completed pickup/delivery pair and the failed delivery; the open task is not there
        RecyclerView rows = earnings.findViewById(R.id.rvEarnings);
        assertEquals(3, rows.getAdapter().getItemCount());
        // The row's texts are joined in view order and must match character for character, double
        // spaces included.
        assertEquals("[$6.50, 07:00 AM - PicUp  Successful, ID 9001, Order ID: ORD-9001, 2.1 km - 15 min]",
                TestApp.texts(row(rows, 0).findViewById(R.id.rlTask)).toString());
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.tvDate).getVisibility()); // the pair's second row
        assertEquals("[$4.00, 08:30 AM - Delivery  Canceled, ID 9003, 3.0 km - 10 min]",
                TestApp.texts(row(rows, 2).findViewById(R.id.rlTask)).toString());

        // The second row of the pair must open its own job, 9002, not the first job of the pair.
        row(rows, 1).findViewById(R.id.rlTask).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(earnings).getNextStartedActivityForResult();
        // A request code means the screen was started for a result; the WeekTask travels as a
        // Parcelable keyed by its class name.
        assertEquals(507, opened.requestCode);
        assertEquals("9002", ((WeekTask) opened.intent.getParcelableExtra(WeekTask.class.getName())).getJob_id());
        ActivityController<EarningDetailsActivity> details = Robolectric.buildActivity(EarningDetailsActivity.class, opened.intent);
        // Set before setup, so the details screen already has Earnings as its caller while it
        // starts.
        shadowOf(details.get()).setCallingActivity(new ComponentName(earnings, EarningsActivity.class));
        List<String> detailTexts = texts(details.setup().get());
        assertTrue(detailTexts.toString(), detailTexts.contains("ID 9002") && detailTexts.contains("$12.00"));
    }

    @Test
    public void aWeekWithNoCompletedTaskShowsTheEmptyState() throws Exception {
        EarningsActivity earnings = openFromMenu("maria@pickup.example", "maria-pass", R.id.tvEarnings, EarningsActivity.class).get();
        // This driver's week has no completed task, so the empty text, a zero count and a zero
        // total all show.
        assertTrue(TestApp.idleUntil(() -> texts(earnings).contains("No earnings this week"), 10000));
        assertTrue(texts(earnings).contains("Tasks: 0"));
        assertTrue(texts(earnings).contains("$0.00"));
    }

    @Test
    public void aDaysSlotsAreSetOnlyWhileEditingAndTheScheduleShowsThem() throws Exception {
        ScheduleActivity schedule = openFromMenu("maria@pickup.example", "maria-pass", R.id.tvSchedule, ScheduleActivity.class).get();
        RecyclerView dates = schedule.findViewById(R.id.rvDates);
        RecyclerView grid = schedule.findViewById(R.id.rvAvailability);
        // Seven date headers mean the week's reply has been taken in.
        assertTrue(TestApp.idleUntil(() -> dates.getAdapter().getItemCount() == 7, 10000));
        // Availability is asked for from today, not from Monday as the earnings report is.
        assertEquals(LocalDate.now().toString(), server.received("/get_week_availablilty").get(0).get("start_date"));
        assertEquals(42, grid.getAdapter().getItemCount()); // 7 days, 24 hourly slots each, 4 to a cell

        // not editing: a day opens nothing
        View today = row(grid, 0);
        today.performClick();
        assertNull(shadowOf(schedule).getNextStartedActivity());
        // The date headers stay disabled until editing begins.
        assertFalse(dates.getChildAt(0).findViewById(R.id.tvDate).isEnabled());

        // tvEdit switches editing on, and its label becomes Done.
        schedule.findViewById(R.id.tvEdit).performClick();
        assertTrue(texts(schedule).contains("Done"));
        // The same cell view, tapped again, now opens the day editor.
        today.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(schedule).getNextStartedActivityForResult();
        assertEquals(528, opened.requestCode);
        // The Day travels Serializable, keyed by its class name, and must be today's.
        assertEquals(LocalDate.now().toString(), ((Day) opened.intent.getSerializableExtra(Day.class.getName())).getDate());

        EditScheduleActivity editor = Robolectric.buildActivity(EditScheduleActivity.class, opened.intent).setup().get();
        ViewGroup slots = editor.findViewById(R.id.llSlots);
        // llSlots has one child per hour, so child 8 is 08:00.
        assertEquals("[08:00  Unavailable]", TestApp.texts(slots.getChildAt(8)).toString());
        // Both 08:00 and 09:00 are switched to available.
        slots.getChildAt(8).performClick();
        slots.getChildAt(9).performClick();
        assertEquals("[09:00  Available]", TestApp.texts(slots.getChildAt(9)).toString());
        // Saving sends the day; the editor finishes with RESULT_OK once the reply has come.
        editor.findViewById(R.id.tvSave).performClick();
        assertTrue(TestApp.idleUntil(editor::isFinishing, 10000));
        assertEquals(LocalDate.now().toString(), server.received("/set_day_availablilty").get(0).get("date"));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // On this result the schedule asks for the week again, which is why two availability
        // requests are counted below.
        shadowOf(schedule).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // today's cell of 08:00 to 11:00
        assertTrue(TestApp.idleUntil(() -> background(row(grid, 14).findViewById(R.id.vStatus)) == R.drawable.available_oval, 10000));
        assertEquals(2, server.received("/get_week_availablilty").size());
        View cell = row(grid, 14);
        // vStatus and vStatus2 are the two hours saved; vStatus3, 10:00, is still unavailable.
        assertEquals(R.drawable.available_oval, background(cell.findViewById(R.id.vStatus2)));
        assertEquals(R.drawable.unavailable_oval, background(cell.findViewById(R.id.vStatus3)));
        assertEquals(R.drawable.unavailable_oval, background(row(grid, 15).findViewById(R.id.vStatus))); // tomorrow
    }

    @Test
    public void aCellOfFewerSlotsShowsNoDotsLeftFromTheCellItsRowShowedBefore() throws Exception {
        ScheduleActivity schedule = openFromMenu("maria@pickup.example", "maria-pass", R.id.tvSchedule, ScheduleActivity.class).get();
        RecyclerView grid = schedule.findViewById(R.id.rvAvailability);
        assertTrue(TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 42, 10000));
        assertEquals(R.drawable.unavailable_oval, background(row(grid, 0).findViewById(R.id.vStatus4))); // four slots to a cell

        java.util.ArrayList<AvailabilityCustomData> cells = new java.util.ArrayList<>();
        // One cell from the first two slots of day 0; new ArrayList copies the subList, so the
        // adapter gets its own list rather than a view of the screen's.
        cells.add(new AvailabilityCustomData(new java.util.ArrayList<>(schedule.getAvailabilityData().getDays().get(0).getSlots().subList(0, 2))));
        ((AvailabilityAdapter) grid.getAdapter()).updateList(cells); // as the screen does, here with a cell of two slots
        // Row 0 showed four dots before this update, so the third and fourth must lose their
        // backgrounds, not keep the old ones.
        View cell = row(grid, 0);
        assertEquals(R.drawable.unavailable_oval, background(cell.findViewById(R.id.vStatus2)));
        assertNull(cell.findViewById(R.id.vStatus3).getBackground());
        assertNull(cell.findViewById(R.id.vStatus4).getBackground());
    }

    @Test
    public void theChosenSoundIsTheOneNewTaskNotificationsPlay() throws Exception {
        // A ringtone is put into Robolectric's media store, so the settings list has an entry
        // besides Default.
        ContentValues tone = new ContentValues();
        tone.put(MediaStore.Audio.Media.TITLE, "Harbour Bells");
        tone.put(MediaStore.Audio.Media.TITLE_KEY, "harbour bells"); // the ringtone list sorts on it
        tone.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        tone.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        Uri bells = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tone);
        ActivityController<SettingsActivity> settingsScreen = openFromMenu("maria@pickup.example", "maria-pass", R.id.tvSettings, SettingsActivity.class);
        SettingsActivity settings = settingsScreen.get();
        assertTrue(texts(settings).contains("Default"));

        settings.findViewById(R.id.llNotificationSound).performClick();
        RecyclerView sounds = settings.findViewById(R.id.rvRingtones);
        // Row 1 is the inserted tone.
        assertEquals("[Harbour Bells]", TestApp.texts(row(sounds, 1)).toString());
        row(sounds, 1).performClick();
        // Choosing a tone hides the list and shows the tone's title instead of Default.
        assertEquals(View.GONE, sounds.getVisibility());
        assertTrue(texts(settings).contains("Harbour Bells"));
        // The choice is stored as the tone's content URI.
        assertEquals(bells.toString(), AppManager.getInstance().getNotificationTone(settings));

        settingsScreen.pause(); // the app goes to the background; a new task is pushed
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("message", "{\"flag\":2,\"job_id\":5004,\"message\":\"New task assigned\"}");
        // startCommand hands the intent to the service as a messaging event, in the same way a
        // push would arrive.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestApp.idleUntil(() -> shadowOf(notifications).size() == 1, 10000));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The tone is checked on the channel the notification was posted on, not on the
        // notification itself.
        assertEquals(bells, notifications.getNotificationChannel(posted.getChannelId()).getSound());
    }
}
