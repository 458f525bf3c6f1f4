package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Shown while offline data is being synced: a message with a progress bar (0-100) that the owner
 * advances with {@link #setProgress(int)}. The owner dismisses it when syncing ends; the button
 * only hides it early and then calls the listener.
 */
public class DataSyncingDialog extends BaseDialog {

    /**
     * Called after the button closes the dialog (purpose 0: this dialog has no purpose of its own).
     */
    public interface Listener {
        void performPostAlertAction(int purpose, Bundle bundle);
    }

    private DataSyncingDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_data_syncing, false);
        ((TextView) find(R.id.tvDialogMessage)).setText(builder.message);
        Button button = find(R.id.btnDialogPositive);
        button.setText(Restring.getString(activity, builder.button));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performPostAlertAction(0, new Bundle());
                }
            }
        });
    }

    /**
     * Moves the bar to the given percentage (clamped to 0-100). May be called from any thread.
     */
    public void setProgress(int progress) {
        final int percent = Math.max(0, Math.min(100, progress));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ProgressBar) find(R.id.pbDialogProgress)).setProgress(percent);
                ((TextView) find(R.id.tvDialogProgress)).setText(percent + "%");
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private int button = R.string.ok_text;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * @param button string resource of the button label (OK when not set)
         */
        public Builder button(int button) {
            this.button = button;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public DataSyncingDialog build() {
            return new DataSyncingDialog(this);
        }
    }
}
