package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.AppNotification;

/**
 * Shows a task notification that arrives while the app is on screen. Its button closes the
 * dialog and passes the notification to the listener (usually the screen on top) as
 * {@code onTaskStatusChanged(flag, bundle)}, with the notification stored in the bundle under
 * {@code AppNotification.class.getName()}.
 */
public class TaskNotificationDialog extends BaseDialog {

    /**
     * Implemented by screens that refresh when a task notification arrives.
     */
    public interface Listener {
        void onTaskStatusChanged(int flag, @Nullable Bundle bundle);
    }

    private TaskNotificationDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_alert, false);
        final AppNotification notification = builder.notification;
        setTextOrHide(find(R.id.tvDialogTitle), null);
        ((TextView) find(R.id.tvDialogMessage)).setText(notification.getMessage());
        Button button = find(R.id.btnDialogPositive);
        button.setText(Restring.getString(activity, R.string.ok_text));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (builder.listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(AppNotification.class.getName(), notification);
                    builder.listener.onTaskStatusChanged(notification.getFlag(), bundle);
                }
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private AppNotification notification;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder notification(AppNotification notification) {
            this.notification = notification;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TaskNotificationDialog build() {
            return new TaskNotificationDialog(this);
        }
    }
}
