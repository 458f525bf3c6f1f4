package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * A message with a single button. The dialog cannot be cancelled, so the only way out is the
 * button, which closes it and then calls {@link Listener#performPostAlertAction(int, Bundle)}.
 */
public class AlertDialog extends BaseDialog {

    /**
     * Called after the button closes the dialog, with the purpose set on the builder.
     */
    public interface Listener {
        void performPostAlertAction(int purpose, Bundle bundle);
    }

    private AlertDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_alert, false);
        setTextOrHide(find(R.id.tvDialogTitle), builder.title);
        ((TextView) find(R.id.tvDialogMessage)).setText(builder.message);
        Button button = find(R.id.btnDialogPositive);
        button.setText(Restring.getString(activity, builder.button));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performPostAlertAction(builder.purpose, new Bundle());
                }
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private int purpose;
        private String title;
        private String message;
        private int button = R.string.ok_text;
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

        public AlertDialog build() {
            return new AlertDialog(this);
        }
    }
}
