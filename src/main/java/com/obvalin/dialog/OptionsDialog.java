/*
 * Builds a two-button choice dialog from a Builder holding the title, the message and both button
 * labels, each as a string or as a string resource id. The constructor resolves each of these
 * through BaseDialog.text, which prefers the string, then a nonzero id, then an empty string.
 * Every listener call gets the builder's purpose and a fresh empty Bundle. The click handlers read
 * the builder's purpose and listener when tapped, so setting either on the builder after build()
 * changes what the dialog reports.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvalin.R;

/**
 * A message with a positive and a negative button. Each button closes the dialog and calls its
 * action on the listener with the purpose set on the builder; cancelling with back counts as the
 * negative answer.
 */
public class OptionsDialog extends BaseDialog {

    public interface Listener {
        void performPositiveAction(int purpose, Bundle bundle);

        void performNegativeAction(int purpose, Bundle bundle);
    }

    private OptionsDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_options, true);
        // A null or empty title hides the title view.
        setTextOrHide(find(R.id.tvDialogTitle), builder.title);
        ((TextView) find(R.id.tvDialogMessage)).setText(text(builder.message, builder.messageId));

        Button positive = find(R.id.btnDialogPositive);
        // The label defaults to OK through positiveButtonId; a string set with
        // positiveButton(String) takes precedence over the id.
        positive.setText(text(builder.positiveButton, builder.positiveButtonId));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performPositiveAction(builder.purpose, new Bundle());
                }
            }
        });

        Button negative = find(R.id.btnDialogNegative);
        negative.setText(text(builder.negativeButton, builder.negativeButtonId));
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so each tap on the negative button
                // calls the negative action only once.
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performNegativeAction(builder.purpose, new Bundle());
                }
            }
        });

        // Back counts as the negative answer.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (builder.listener != null) {
                    builder.listener.performNegativeAction(builder.purpose, new Bundle());
                }
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Returned unchanged in every callback and 0 unless set, so one listener can tell its
         * dialogs apart.
         */
        private int purpose;
        private String title;
        private String message;
        /**
         * Stays 0 unless set, so a dialog given neither message form shows an empty message.
         */
        private int messageId;
        private String positiveButton;
        private int positiveButtonId = R.string.ok_text;
        private String negativeButton;
        private int negativeButtonId = R.string.cancel_text;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder purpose(int purpose) {
            this.purpose = purpose;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Clears the string because text() prefers it over the id. For example, message("A") then
         * message(R.string.x) shows x, but the reverse order shows "A", because message(String)
         * leaves messageId in place.
         */
        public Builder message(int message) {
            this.message = null;
            this.messageId = message;
            return this;
        }

        public Builder positiveButton(String label) {
            this.positiveButton = label;
            return this;
        }

        /**
         * Like message(int), this clears the string so the id is used. The string overload does
         * not reset the id, so the last string set wins over any id.
         */
        public Builder positiveButton(int label) {
            this.positiveButton = null;
            this.positiveButtonId = label;
            return this;
        }

        public Builder negativeButton(String label) {
            this.negativeButton = label;
            return this;
        }

        public Builder negativeButton(int label) {
            this.negativeButton = null;
            this.negativeButtonId = label;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public OptionsDialog build() {
            return new OptionsDialog(this);
        }
    }
}
