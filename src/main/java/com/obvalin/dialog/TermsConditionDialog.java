package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Shows the fleet's terms and conditions page in a WebView with one button to accept them. The
 * button closes the dialog and calls {@link Listener#performPostAlertAction(int, Bundle)};
 * pressing back closes it without accepting.
 */
public class TermsConditionDialog extends BaseDialog {

    public interface Listener {
        void performPostAlertAction(int purpose, Bundle bundle);
    }

    private TermsConditionDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_terms_condition, true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        WebView webView = find(R.id.wvDialogTerms);
        // Links inside the terms open in the same view instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        if (builder.termUrl != null) {
            webView.loadUrl(builder.termUrl);
        }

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

    public static class Builder {
        private final Activity activity;
        private int button = R.string.agree_text;
        private String termUrl;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * @param button string resource of the accept button label (Agree when not set)
         */
        public Builder button(int button) {
            this.button = button;
            return this;
        }

        public Builder termUrl(String termUrl) {
            this.termUrl = termUrl;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TermsConditionDialog build() {
            return new TermsConditionDialog(this);
        }
    }
}
