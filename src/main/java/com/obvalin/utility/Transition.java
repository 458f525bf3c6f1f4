package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Starts and closes screens with the app's slide animations.
 */
public final class Transition {

    private Transition() {
    }

    /**
     * Opens the screen on top of the current one.
     */
    public static void transit(Activity activity, Class<?> target) {
        transit(activity, target, null);
    }

    public static void transit(Activity activity, Class<?> target, Bundle extras) {
        transit(activity, target, false, extras);
    }

    /**
     * @param clearStack when true the task is cleared, so the target becomes the only screen, and the
     *                   current activity is finished
     */
    public static void transit(Activity activity, Class<?> target, boolean clearStack) {
        transit(activity, target, clearStack, null);
    }

    public static void transit(Activity activity, Class<?> target, boolean clearStack, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) intent.putExtras(extras);
        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        if (clearStack) activity.finish();
    }

    public static void transitForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Opens the screen on top of the current one without a custom animation.
     */
    public static void startActivity(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
    }

    /**
     * Finishes the activity, sliding back to the previous screen.
     */
    public static void exit(Activity activity) {
        exit(activity, false);
    }

    /**
     * @param slideDown true slides the screen down instead of sliding back to the right
     */
    public static void exit(Activity activity, boolean slideDown) {
        activity.finish();
        if (slideDown) {
            activity.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
        } else {
            activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }
}
