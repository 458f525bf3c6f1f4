/*
 * Shows a web page whose URL and title come from the intent extras "url_webview" and
 * "header_webview". reloadWebView hides the content, starts a shimmer placeholder and loads the
 * URL; the client's onPageFinished reverses that and stops the pull-to-refresh spinner.
 * Pull-to-refresh reloads the URL from the intent, not the page the user navigated to. The close
 * button and back both finish with RESULT_OK.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class DynamicSideMenuWebView extends BaseActivity implements View.OnClickListener {

    private final int iCloseMenu = R.id.llCloseMenu;
    private WebView webView;
    private SwipeRefreshLayout swipeContainer;
    private ShimmerFrameLayout shimmerFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_web_view);

        webView = findViewById(com.pickup.au.driver.R.id.webViewInvoice);
        swipeContainer = findViewById(R.id.swipeContainer);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        // Auto start is off, so the shimmer only runs when reloadWebView starts it; a repeat count
        // of -1 makes it loop until hidden.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(-1);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);

        TextView tvLabel = findViewById(R.id.tvLabel);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // These defaults stay in place when the intent carries no extras.
        String url = "";
        String header = "";
        if (getIntent().getExtras() != null) {
            header = getIntent().getExtras().getString("header_webview");
            url = getIntent().getExtras().getString("url_webview");
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished load, including links followed inside the page, so each
                // navigation ends with the content shown and the spinner cleared.
                shimmerFrameLayout.setVisibility(View.GONE);
                swipeContainer.setVisibility(View.VISIBLE);
                swipeContainer.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Links open in this same WebView rather than an external app; returning true
                // tells WebView the app has handled the request.
                view.loadUrl(url);
                return true;
            }
        });
        tvLabel.setText(header);
        reloadWebView(url);
        Utils.setOnClickListener(this, findViewById(iCloseMenu));
        // Effectively final copy captured by the refresh listener, which is why refresh always
        // returns to the starting URL.
        String finalUrl = url;
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWebView(finalUrl);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == iCloseMenu) {
            performBackAction();
        }
    }

    /**
     * Close and back share this path, so the caller always receives RESULT_OK with no data.
     */
    private void performBackAction() {
        setResult(Activity.RESULT_OK);
        Transition.exit(this);
    }

    /**
     * Reloading the webview
     */
    private void reloadWebView(String url) {
        swipeContainer.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmerAnimation();
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
