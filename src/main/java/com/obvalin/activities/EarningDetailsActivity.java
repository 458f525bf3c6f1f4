/*
 * Shows a task's earning or pricing breakdown as a list of formula fields. It has two entry modes.
 * When EarningsActivity started it for a result, it reads a WeekTask, fills the summary footer and
 * fetches the report from the server with fetchJobReport. Otherwise it hides the footer and
 * renders a JobEarningsReport passed in the extras, choosing customer formula fields when
 * "show_details" is "pricing" and formula fields in every other case. The shimmer starts at once,
 * and each path hides it once the list or the empty-state message is ready.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.pickup.au.driver.R;
import com.obvalin.adapter.JobEarningReportAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

public class EarningDetailsActivity extends BaseActivity implements View.OnClickListener {
    private final int iBack = R.id.llBack;
    private JobEarningReportAdapter jobEarningReportAdapter;
    private String taskId;
    private String showDetails;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RecyclerView recyclerView;
    private WeekTask weekTask;
    private TextView tvNoTaskDetails;
    private TextView tvDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_earning_details);
        TextView tvTaskId = findViewById(com.obvalin.R.id.tvTaskId);
        tvDetails = findViewById(com.obvalin.R.id.tvDetails);
        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container);
        shimmerFrameLayout.setAutoStart(false);
        tvNoTaskDetails = findViewById(com.obvalin.R.id.tvNoTaskDetails);
        // Hidden until a path finds no details to show.
        tvNoTaskDetails.setVisibility(View.GONE);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(-1);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        // Started before either branch runs; every branch and both network callbacks later hide
        // it.
        shimmerFrameLayout.startShimmerAnimation();
        recyclerView = findViewById(com.obvalin.R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // getCallingActivity is only non-null for launches made with startActivityForResult, so
        // this check picks out EarningsActivity callers; any other launch takes the else branch.
        if (getCallingActivity() != null && getCallingActivity().getClassName() != null && getCallingActivity().getClassName().equalsIgnoreCase(EarningsActivity.class.getName())) {
            weekTask = getIntent().getExtras().getParcelable(WeekTask.class.getName());
            TextView tvTimeAndType = findViewById(com.obvalin.R.id.tvTimeAndType);
            TextView tvShowTaskId = findViewById(com.obvalin.R.id.tvShowTaskId);
            TextView tvShowOrderId = findViewById(com.obvalin.R.id.tvShowOrderId);
            TextView tvtaskDistanceTime = findViewById(com.obvalin.R.id.tvtaskDistanceTime);
            TextView tvMoneyEarned = findViewById(com.obvalin.R.id.tvMoneyEarned);
            // Time and job type joined by " - ", e.g. "10:30" and "Pickup" give "10:30 - Pickup",
            // then two spaces and the status text coloured with the status's colour resource.
            tvTimeAndType.setText(weekTask.getTime() + " - " + weekTask.getJob_type());
            tvTimeAndType.append("  ");
            tvTimeAndType.append(getColoredString(Restring.getString(this, weekTask.getTaskStatusDescription()), ContextCompat.getColor(this, weekTask.getTaskStatus().colorResourceId)));
            tvMoneyEarned.setText(weekTask.getTotal());
            tvtaskDistanceTime.setText(weekTask.getDistance() + " - " + weekTask.getDuration());
            // The job id as a string, used both for display and as the job_id parameter of the
            // report request.
            taskId = "" + weekTask.getJob_id();
            tvShowTaskId.setText(Restring.getString(this, com.obvalin.R.string.id) + " " + taskId);
            // The order id row appears only when the week task has a non-empty order id.
            if (!Utils.isEmpty(weekTask.getOrder_id())) {
                tvShowOrderId.setVisibility(View.VISIBLE);
                tvShowOrderId.setText(Restring.getString(this, com.obvalin.R.string.order_ID) + ": " + weekTask.getOrder_id());
            } else {
                tvShowOrderId.setVisibility(View.GONE);
            }
            tvTaskId.setText("" + taskId);
            tvDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
            // Called after taskId is set, because the request sends it as job_id.
            fetchJobReport();
        } else {
            LinearLayout llBottom = findViewById(com.obvalin.R.id.llBottom);
            llBottom.setVisibility(View.GONE);
            // In this mode the report arrives ready-made in the extras, so no network call is
            // made.
            JobEarningsReport jobEarningsReport = getIntent().getExtras().getParcelable(JobEarningsReport.class.getName());
            taskId = getIntent().getExtras().getString("task_id");
            showDetails = getIntent().getExtras().getString("show_details");
            // "pricing" shows customer formula fields under a pricing title; any other value shows
            // formula fields under an earnings title.
            if (showDetails.equals("pricing")) {
                // Without fields the list stays empty and a "no details found" message replaces
                // the shimmer.
                if(jobEarningsReport.hasCustomerFormulaFields()){
                    jobEarningReportAdapter = new JobEarningReportAdapter(this, jobEarningsReport.getCustomer_formula_fields());
                    recyclerView.setAdapter(jobEarningReportAdapter);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.GONE);
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.pricing_details));
                } else {
                    tvNoTaskDetails.setText(Restring.getString(this, com.obvalin.R.string.no_pricing_details_found));
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.pricing_details));
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.VISIBLE);
                }
            } else {
                if(jobEarningsReport.hasFormulaFields()){
                    jobEarningReportAdapter = new JobEarningReportAdapter(this, jobEarningsReport.getFormula_fields());
                    recyclerView.setAdapter(jobEarningReportAdapter);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.GONE);
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
                } else {
                    tvNoTaskDetails.setText(Restring.getString(this, com.obvalin.R.string.no_earning_details_found));
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.VISIBLE);
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
                }
            }
        }
        // Runs for both modes; in the second mode taskId is the "task_id" extra rather than the
        // week task's job id.
        tvTaskId.setText(taskId);
        Utils.setOnClickListener(this, findViewById(iBack));
    }

    /**
     * Method used to fetch completed task earning report api
     */
    private void fetchJobReport() {
        // The access token and job id go in the parameter map, while the locale is passed as a
        // separate argument.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", taskId)
                .build();
        RestClient.getApiInterface(this).fetchJobReport(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                JobEarningsReport jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                // The adapter is attached even when the report has no formula fields; the empty
                // message is then made visible beside it.
                jobEarningReportAdapter = new JobEarningReportAdapter(EarningDetailsActivity.this, jobEarningsReport.getFormula_fields());
                recyclerView.setAdapter(jobEarningReportAdapter);
                shimmerFrameLayout.setVisibility(View.GONE);
                tvNoTaskDetails.setVisibility(jobEarningsReport.hasFormulaFields() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void failure(APIError error) {
                // On failure the list is hidden and the empty message shown, so the shimmer never
                // keeps running.
                shimmerFrameLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                tvNoTaskDetails.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Finishes with the left-in/right-out animation pair used by this screen.
     */
    private void performBackAction() {
        supportFinishAfterTransition();
        overridePendingTransition(com.obvalin.R.anim.left_in, com.obvalin.R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == iBack) {
            performBackAction();
        }
    }

    /**
     * Colours the whole text, from 0 to its length; exclusive bounds keep text appended after it
     * uncoloured.
     */
    private Spannable getColoredString(String text, int color) {
        Spannable word = new SpannableString(text);
        word.setSpan(new ForegroundColorSpan(color), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }
}
