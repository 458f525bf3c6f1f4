/*
 * Collects a hint, two button labels and an optional listener in the Builder; build() then hands
 * the builder to the private constructor, which passes the activity and layout to the base dialog
 * and wires the dialog's three exits. Blank input keeps the dialog open with an error on the
 * field. The positive and negative buttons dismiss the dialog before calling back, while a cancel,
 * such as back, reports the negative action without calling dismiss itself. Every callback passes
 * purpose 0, so a listener serving several dialogs cannot tell them apart by it.
 */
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
 * Asks for a line of text. The positive button accepts only non-blank text: it closes the dialog
 * and hands the trimmed text to the listener under the key "message". The negative button or back
 * calls the negative action.
 */
public class TextInputDialog extends BaseDialog {

    /**
     * Whichever method is called, the purpose argument from this dialog is 0, and the negative
     * bundle is always a new empty one.
     */
    public interface Listener {
        void performPositiveAction(int purpose, Bundle bundle);

        void performNegativeAction(int purpose, Bundle bundle);
    }

    private TextInputDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_text_input, true);
        final EditText etInput = find(R.id.etDialogInput);
        etInput.setHint(builder.hint);

        Button positive = find(R.id.btnDialogPositive);
        positive.setText(text(builder.positiveButton, R.string.submit));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty: "   " becomes "" and is
                // rejected, while "  hi " is passed on as "hi".
                String message = etInput.getText().toString().trim();
                if (message.isEmpty()) {
                    etInput.setError(Restring.getString(activity, R.string.please_add_text_to_proceed_text));
                    return;
                }
                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closed.
                dismiss();
                if (builder.listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message);
                    builder.listener.performPositiveAction(0, bundle);
                }
            }
        });

        Button negative = find(R.id.btnDialogNegative);
        negative.setText(text(builder.negativeButton, R.string.cancel_text));
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not trigger the cancel listener set below, so pressing this
                // button reports the negative action once.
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
        private String hint;
        private String positiveButton;
        private String negativeButton;
        /**
         * Optional: every callback site checks it for null, so a dialog built without one simply
         * closes.
         */
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder hint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder positiveButton(String label) {
            this.positiveButton = label;
            return this;
        }

        public Builder negativeButton(String label) {
            this.negativeButton = label;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TextInputDialog build() {
            return new TextInputDialog(this);
        }
    }
}
