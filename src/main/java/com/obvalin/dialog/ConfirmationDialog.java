/*
 * Builds a fixed yes/no confirmation on the shared options layout. The builder carries only the
 * activity and an optional listener, and the constructor wires the Yes button, the No button and
 * the back-key cancel to that listener. Every callback passes purpose 0 and an empty Bundle, so a
 * listener that serves several dialogs cannot tell this one apart by purpose.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Asks the user to confirm an action ("Are you sure?") with Yes and No. Yes closes the dialog and
 * calls the positive action; No or back calls the negative action.
 */
public class ConfirmationDialog extends BaseDialog {

    public interface Listener {
        void performPositiveAction(int purpose, Bundle bundle);

        void performNegativeAction(int purpose, Bundle bundle);
    }

    private ConfirmationDialog(final Builder builder) {
        // true lets back cancel the dialog and reach the cancel listener set below, while touching
        // outside still does nothing because the base turns that off.
        super(builder.activity, R.layout.dialog_options, true);
        // Passing null hides the title view, so only the fixed confirmation message shows.
        setTextOrHide(find(R.id.tvDialogTitle), null);
        ((TextView) find(R.id.tvDialogMessage)).setText(Restring.getString(activity, R.string.dlg_confirmation_message));

        Button positive = find(R.id.btnDialogPositive);
        positive.setText(Restring.getString(activity, R.string.dlg_yes_text));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so it is already gone whatever the
                // listener opens next.
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performPositiveAction(0, new Bundle());
                }
            }
        });

        Button negative = find(R.id.btnDialogNegative);
        negative.setText(Restring.getString(activity, R.string.no_text));
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so a tap on No calls the negative
                // action only once.
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performNegativeAction(0, new Bundle());
                }
            }
        });

        // Back counts as the negative answer.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (builder.listener != null) {
                    builder.listener.performNegativeAction(0, new Bundle());
                }
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * A null listener is allowed; the buttons then only close the dialog.
         */
        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public ConfirmationDialog build() {
            return new ConfirmationDialog(this);
        }
    }
}
