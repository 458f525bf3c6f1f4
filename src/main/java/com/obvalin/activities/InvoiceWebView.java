/*
 * Shows an invoice that arrives as an HTML string in the launching intent, inside a WebView with
 * JavaScript turned on, and hands a "next_task" parcelable back to the caller untouched. onCreate
 * reads both extras, loads the HTML and wires the back control. The back control and the system
 * back button both go through performBackAction, which sets RESULT_OK with the task and exits with
 * a transition.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pickup.au.driver.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Extras;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class InvoiceWebView extends BaseActivity implements View.OnClickListener {


    /**
     * Kept in one field so that onClick compares against the same view id the listener was
     * attached to.
     */
    private final int backId = R.id.llBack;
    private Task nextTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view);
        WebView webView = findViewById(R.id.webViewInvoice);
        webView.getSettings().setJavaScriptEnabled(true);

        Bundle bundle = getIntent().getExtras();
        Extras extras = null;
        if (bundle != null) {
            extras = bundle.getParcelable(Extras.class.getName());
            // The task is only carried through this screen and is returned as is; it stays null if
            // the intent had no such extra.
            nextTask = bundle.getParcelable("next_task");
        }
        // The HTML is loaded with no base URL and no history URL, so relative links inside the
        // invoice have nothing to resolve against.
        webView.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8" , null);
        Utils.setOnClickListener(this, findViewById(backId));
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(Restring.getString(InvoiceWebView.this, com.obvalin.R.string.view_invoice));
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == backId) {
            performBackAction();
        }
    }

    private void performBackAction() {
        Bundle bundle = new Bundle();
        Intent returnIntent = new Intent();
        bundle.putParcelable("next_task", nextTask);
        returnIntent.putExtras(bundle);
        // The result is RESULT_OK on every exit path, so the caller always receives whatever task
        // it passed in.
        setResult(Activity.RESULT_OK, returnIntent);
        Transition.exit(InvoiceWebView.this);
    }

    @Override
    public void onBackPressed() {
        // System back follows the same route as the on-screen back control, so the result is set
        // either way.
        performBackAction();
    }
}
