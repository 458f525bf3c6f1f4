/*
 * Shows a confirmation dialog with two buttons and reports which one was pressed through a
 * callback.
 */
package com.brivevik.agent.Util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A two-button confirmation dialog.
 */
public class DialogPop {

    /**
     * Exactly one method runs for a button press. Cancelling the dialog with back or an outside
     * touch, which setCancelable(true) allows, calls neither.
     */
    public interface Callback {
        void onPositiveClick();

        void onNegativeClick();
    }

    /**
     * @param title shown only when not empty
     */
    public void showDialog(Activity activity, String title, String message, String positiveText, String negativeText,
                           final Callback callback) {
        // Nothing is shown for a missing or finishing activity, and the callback never runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback runs, so the callback can
                        // show a new dialog. A null callback only dismisses.
                        dialog.dismiss();
                        if (callback != null) callback.onPositiveClick();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) callback.onNegativeClick();
                    }
                });
        // A null or empty title leaves the dialog with a message only.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
