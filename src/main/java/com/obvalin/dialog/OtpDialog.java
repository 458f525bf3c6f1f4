package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Asks for the customer's OTP. Verify hands the entered code to the listener under the key
 * "message" and leaves the dialog open: the caller closes it with {@link #hide()} once the code is
 * accepted, or calls {@link #clearOtp()} so it can be typed again. Cancel or back closes the
 * dialog and calls the negative action.
 */
public class OtpDialog extends BaseDialog {

    public interface Listener {
        void performPositiveAction(int purpose, Bundle bundle);

        void performNegativeAction(int purpose, Bundle bundle);
    }

    private final EditText etOtp;

    private OtpDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_otp, true);
        etOtp = find(R.id.etDialogInput);

        Button positive = find(R.id.btnDialogPositive);
        positive.setText(Restring.getString(activity, R.string.dlg_verify_text));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = etOtp.getText().toString().trim();
                if (otp.isEmpty()) {
                    etOtp.setError(Restring.getString(activity, R.string.dlg_enter_otp_text));
                    return;
                }
                if (builder.listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", otp);
                    builder.listener.performPositiveAction(0, bundle);
                }
            }
        });

        Button negative = find(R.id.btnDialogNegative);
        negative.setText(Restring.getString(activity, R.string.cancel_text));
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    /**
     * Closes the dialog after the code was accepted (no listener call).
     */
    public void hide() {
        dismiss();
    }

    /**
     * Empties the code field so that a rejected code can be typed again.
     */
    public void clearOtp() {
        etOtp.setText("");
        etOtp.requestFocus();
    }

    public static class Builder {
        private final Activity activity;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public OtpDialog build() {
            return new OtpDialog(this);
        }
    }
}
