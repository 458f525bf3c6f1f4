package com.obvalin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import courier.BackendServer;

/**
 * The app's start, as the README runs it: Robolectric stands in for the phone, the backend
 * stand-in runs on a free loopback port, and LauncherActivity starts against it. It prints what
 * the screen shows. Not a test: surefire picks it only by name (mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestApp.startServer();
        try {
            Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            TestApp.idleUntil(() -> false, 500);
            System.out.println("Started " + activity.getClass().getName() + " against " + server.url());
            for (String text : TestApp.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
