package com.obvalin;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.activities.EditImageActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.retrofit2.RestClient;

import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import courier.BackendServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** What tests and StartApp share: the stand-in server, the app's setting that points at it, and waiting on the main looper. */
public final class TestApp {

    private TestApp() {
    }

    /** Starts the backend stand-in on a free loopback port and points the app, Google's web APIs included, at it, as the README says. */
    public static BackendServer startServer() throws Exception {
        BackendServer server = BackendServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        Prefs.with(context).save("obvalin_app_mode", "MANUAL");
        Prefs.with(context).save("obvalin_app_manual_mode", server.url());
        Prefs.with(context).save("google_api_url", server.url());
        // The phone creates the manifest's providers when the app starts; Robolectric leaves them to the test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // FileProvider keeps each authority's folders for the process; each test's app has new ones.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        return server;
    }

    /** Runs the main looper (where Retrofit's callbacks land) until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Waits until no request to a server is running or queued and the main looper has taken in every reply. */
    public static void settle() throws Exception {
        Field client = RestClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        assertTrue(idleUntil(() -> {
            if (calls.runningCallsCount() + calls.queuedCallsCount() > 0) return false;
            shadowOf(Looper.getMainLooper()).idle(); // the last reply was handed to the main looper as its call ended
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0;
        }, 10000));
    }

    /** The texts a user sees under a view: each shown TextView's text, or an empty field's hint. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() == 0 && view instanceof EditText ? textView.getHint() : textView.getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Forgets the last accepted tap: Utils.isClickable's one-second guard keeps its time between tests, while the clock starts over. */
    public static void resetTapGuard() throws ReflectiveOperationException {
        Field lastClickTime = Utils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        lastClickTime.setLong(null, 0);
    }

    /** Runs the main looper for a frame's time, so that views lay out (a RecyclerView its rows). */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The texts a user sees on the activity's window, after a frame. */
    public static boolean shows(Activity activity, String text) {
        frame();
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Signs in on the first screen as a driver does (accepting the terms when asked first) and returns the intent of the screen it opens. */
    public static Intent signInIntent(String email, String password) throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.etEmail)).setText(email);
        ((EditText) launcher.findViewById(R.id.etPassword)).setText(password);
        launcher.findViewById(R.id.btnSignIn).performClick();
        assertTrue("signing in opened nothing", idleUntil(() -> ShadowDialog.getLatestDialog() != null || shadowOf(launcher).peekNextStartedActivity() != null, 10000));
        if (shadowOf(launcher).peekNextStartedActivity() == null) { // the terms come first
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
            assertTrue(idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 10000));
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Signs in and opens the screen it starts, Home, with its intent; returns once Home has listed its day. */
    public static ActivityController<HomeActivity> signIn(String email, String password) throws Exception {
        Intent intent = signInIntent(email, password);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the started screens are kept app-wide
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        RecyclerView list = home.get().findViewById(R.id.rvTasks);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() > 0 || home.get().findViewById(R.id.tvNoTasks).getVisibility() == View.VISIBLE, 10000));
        return home;
    }

    /** Taps the task's row in Home's list (scrolled to it) and opens the task screen Home starts, once it has its replies. */
    public static ActivityController<TaskDetailsActivity> openTask(HomeActivity home, String jobId) throws Exception {
        RecyclerView list = home.findViewById(R.id.rvTasks);
        int position = 0;
        while (!((TasksAsListAdapter) list.getAdapter()).getTasksList().get(position).getJob_id().equals(jobId)) position++;
        list.scrollToPosition(position);
        frame();
        resetTapGuard();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlTask).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).clearNextStartedActivities();
        ActivityController<TaskDetailsActivity> task = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup();
        settle(); // the screen has taken in the replies to what it asks on opening (the route)
        frame();
        return task;
    }

    /** The task's images get captions: writes one on the caption screen the task screen opened for the image, and sends it. */
    public static void caption(TaskDetailsActivity task, String text) throws Exception {
        Intent captions = shadowOf(task).getNextStartedActivityForResult().intent;
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, captions).setup().get();
        ((EditText) editor.findViewById(R.id.etCaptions)).setText(text);
        resetTapGuard();
        editor.findViewById(R.id.fabSend).performClick();
        shadowOf(task).receiveResult(captions, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** The oldest screen started since the last look whose class or action is the one given, or null; the ones before it are passed over. */
    public static Intent started(String classOrAction) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(intent.getAction()) || intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }
}
