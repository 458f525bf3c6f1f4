package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * The app-wide loading indicator: one non-cancellable spinner dialog at a time, opened with
 * {@link #show(Activity)} and closed with {@link #dismiss()}. Both may be called from any thread;
 * the work is done on the main thread.
 */
public final class ProgressDialog {

    private static Dialog dialog;
    private static Activity owner;

    private ProgressDialog() {
    }

    /**
     * Shows the spinner over the activity. If it is already showing there, nothing changes;
     * one showing over another activity is closed first.
     */
    public static void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing() && owner == activity) {
                    return;
                }
                close();
                if (activity.isFinishing()) {
                    return;
                }
                Dialog progress = new Dialog(activity);
                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progress.setContentView(R.layout.dialog_progress);
                ((TextView) progress.findViewById(R.id.tvDialogMessage)).setText(Restring.getString(activity, R.string.loading_text));
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                if (progress.getWindow() != null) {
                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                progress.show();
                dialog = progress;
                owner = activity;
            }
        });
    }

    /**
     * Closes the spinner if one is showing.
     */
    public static void dismiss() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private static void close() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
                e.printStackTrace();
            }
        }
        dialog = null;
        owner = null;
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
