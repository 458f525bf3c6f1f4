/*
 * Shows the wrap-up screen after a task is finished: distance and duration from an earnings
 * report, links to earning and pricing breakdowns, and an optional customer rating. onCreate reads
 * the task, report, fleet info, taxi flag and parent task list from the intent extras, then uses
 * the passed report or fetches one from the server, and checkMoneyDetails reveals the detail links
 * once the outcome is known. The continue button either uploads the rating first or broadcasts
 * "refresh_data", and both routes end in performBackAction, which hands the task back as a
 * RESULT_OK result. The isRefreshing flag keeps a second rating upload from starting while one is
 * in flight.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pickup.au.driver.R;
import com.obvalin.HomeActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class TaskEarningDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * View ids are kept in final fields initialised from resource constants so onClick can use
     * them as switch case labels.
     */
    private final int iBack = R.id.llBack;
    private final int iContinue = R.id.btnContinue;
    private final int iShowEarningDetails = R.id.tvShowEarningDetails;
    private final int iShowPricingDetails = R.id.tvShowPricingDetails;
    private Button btnContinue;
    private RatingBar rbUserRating;
    private TextView tvTotalDistance;
    private TextView tvTotalDuration;
    private TextView tvShowEarningDetails;
    private TextView tvShowPricingDetails;
    private TextView tvRateCustomer;

    private Task currentTask;
    private JobEarningsReport jobEarningsReport;
    /**
     * Received from the "parent_tasks_list" extra and returned unchanged in every result bundle.
     */
    private ArrayList<Task> parentTaskList;
    private FleetInfo fleetInfo;
    /**
     * Set to true just before a rating upload starts and cleared by both the success and failure
     * callbacks, so repeated continue taps show a snackbar instead of sending again.
     */
    private Boolean isRefreshing = false;
    /**
     * Read from the "is_taxi_task" extra, which defaults to false; when true, leaving this screen
     * goes to HomeActivity instead of simply closing.
     */
    private boolean isTaxiTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_earnigs_details);
        fleetInfo = AppManager.getInstance().getFleetInfo();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentTask = bundle.getParcelable(Task.class.getName());
            jobEarningsReport = bundle.getParcelable(JobEarningsReport.class.getName());
            // Whenever extras exist, this replaces the FleetInfo read from AppManager above,
            // becoming null if the extra is absent.
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            isTaxiTask = bundle.getBoolean("is_taxi_task");
            parentTaskList = bundle.getParcelableArrayList("parent_tasks_list");
        }

        // The scroll call is wrapped so that a missing or differently typed view only prints a
        // stack trace and the rest of the setup still runs.
        try {
            ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        btnContinue = findViewById(R.id.btnContinue);
        rbUserRating = findViewById(R.id.rbUserRating);
        tvTotalDistance = findViewById(R.id.tvTotalDistance);
        tvTotalDuration = findViewById(R.id.tvTotalDuration);
        tvShowEarningDetails = findViewById(R.id.tvShowEarningDetails);
        tvShowPricingDetails = findViewById(R.id.tvShowPricingDetails);
        tvRateCustomer = findViewById(R.id.tvRateCustomer);
        TextView tvTaskId = findViewById(R.id.tvTaskId);

        // set task completed
        TextView tvCongratulations = findViewById(R.id.tvTasksCompleted);
        // In English the heading joins the fleet's own word for a task with the completed string;
        // other languages use the single task_completed string.
        tvCongratulations.setText(getAppManager().isEnglishLanguage(this) ? (getAppManager().callTaskas(this) + " " + Restring.getString(this, R.string.completed)) :
                (Restring.getString(this, R.string.task_completed)));

        // A report passed in by the caller is used as is. A report is fetched only when none was
        // passed, a task was, and earnings are enabled for the fleet. checkMoneyDetails runs on
        // every path so the detail links are settled.
        if (jobEarningsReport != null) {
            tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
            tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
            checkMoneyDetails();
        } else if (currentTask != null && fleetInfo != null && fleetInfo.isEarningsEnable()) {
            fetchJobReport();
        } else {
            checkMoneyDetails();
        }

        Utils.setOnClickListener(this, findViewById(iBack), btnContinue, tvShowEarningDetails, tvShowPricingDetails);

        // Sets a generic line first; when a task exists it is overwritten below with the same
        // prefix plus the task word and the job id, separated by spaces.
        tvTaskId.setText(getAppManager().isEnglishLanguage(this) ?
                (Restring.getString(this, R.string.you_have_completed) + " " +
                        getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))) :
                (Restring.getString(this, R.string.you_have_completed_task)));
        if (currentTask != null) {
            tvTaskId.setText((getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.you_have_completed) + " " + getAppManager().callTaskas(this)) :
                    (Restring.getString(this, R.string.you_have_completed_task))) + " " + this.currentTask.getJob_id());
        }

        // The rating UI is shown whenever the has-delivery string is exactly "0.0".
        if (currentTask != null && currentTask.getHas_delivery().equals("0.0")) {
            rbUserRating.setVisibility(View.VISIBLE);
            tvRateCustomer.setVisibility(View.VISIBLE);
        }

        // Rating enabled for a task without delivery shows the bar pre-filled with the stored
        // customer rating; the check below decides whether it is editable.
        if (currentTask != null && currentTask.isRatingAndCommentEnable() && !currentTask.hasDelivery()) {
            rbUserRating.setVisibility(View.VISIBLE);
            rbUserRating.setRating(currentTask.getCustomer_rating());
            tvRateCustomer.setVisibility(View.VISIBLE);
        }
        // The "change_rating" extra decides whether the rating can be edited; when false or
        // missing, the rating is shown read-only and the "rate the customer" prompt is hidden.
        if (bundle == null || !bundle.getBoolean("change_rating")) {
            rbUserRating.setIsIndicator(true);
            tvRateCustomer.setVisibility(View.GONE);
        } else {
            rbUserRating.setIsIndicator(false);
        }
        setStrings();
    }


    private void setStrings() {
        ((TextView) findViewById(R.id.tvDistanceLabel)).setText(Restring.getString(this, R.string.distance_text));
        ((TextView) findViewById(R.id.tvDurationLabel)).setText(Restring.getString(this, R.string.duration));
        ((TextView) findViewById(R.id.tvDistanceLabel)).setText(Restring.getString(this, R.string.distance_text));
        tvRateCustomer.setText(Restring.getString(this, R.string.rate_the_customer));
        btnContinue.setText(Restring.getString(this, R.string.continue_text));
        tvShowEarningDetails.setText(Restring.getString(this, R.string.earning_details));
        tvShowPricingDetails.setText(Restring.getString(this, R.string.pricing_details));
    }

    /**
     * Only ever makes links visible and never hides them, and with no report it changes nothing;
     * each link needs its own formula fields in the report.
     */
    private void checkMoneyDetails() {
        if (jobEarningsReport != null) {
            if (jobEarningsReport.hasFormulaFields()) {
                tvShowEarningDetails.setVisibility(View.VISIBLE);
            }
            if (jobEarningsReport.hasCustomerFormulaFields()) {
                tvShowPricingDetails.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction(false);
    }

    /**
     * The result always carries the current task and the parent list with RESULT_OK; only the
     * continue route adds "next_task", and a non-null next task changes the flag passed to
     * Transition.exit.
     */
    private void performBackAction(boolean isContinueBtn) {

        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        Task task = null;
        Task nextTask = null;
        // Missing extras, or no "next_task" in them, leave nextTask null, so continuing behaves
        // like a plain back press except for the bundled extra.
        if (getIntent().getExtras() != null) {
            nextTask = getIntent().getExtras().getParcelable("next_task");
        }
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putParcelableArrayList("parent_tasks_list", parentTaskList);
        if (isContinueBtn) {
            bundle.putParcelable("next_task", nextTask);
            task = nextTask;
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        // A taxi task takes precedence over everything else and goes to HomeActivity whether or
        // not a next task exists.
        if (isTaxiTask) {
            Transition.transit(this, HomeActivity.class, true);
        } else if (task != null) {
            Transition.exit(this, false);
        } else {
            Transition.exit(this, true);
        }

    }

    private void uploadUserRating() {
        // isShown is false when the bar or any ancestor is not visible, so a hidden rating skips
        // the network call and leaves through the continue route straight away.
        if (rbUserRating.isShown()) {
            btnContinue.setText(Restring.getString(this, R.string.please_wait_text));
            // The bar is locked while the request runs so the submitted value cannot change before
            // success copies it into the task.
            rbUserRating.setIsIndicator(true);
            // The comment field is always sent empty, and the rating is the bar's current value,
            // for example 4.0 after four stars are chosen.
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("rating", rbUserRating.getRating())
                    .add("comment", "")
                    .add("job_id", currentTask.getJob_id())
                    .build();

            RestClient.getApiInterface(this).uploadUserRating(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    Log.e("user rating", "success: ");
                    // The accepted rating is stored on the task before leaving so the returned
                    // task reflects it.
                    currentTask.setCustomerRating(rbUserRating.getRating());
                    performBackAction(true);
                    isRefreshing = false;
                }

                @Override
                public void failure(APIError error) {
                    // On failure the screen stays open: the flag is cleared, the button text is
                    // restored and the bar becomes editable again so the user can retry.
                    isRefreshing = false;
                    btnContinue.setText(Restring.getString(TaskEarningDetailsActivity.this, R.string.continue_text));
                    rbUserRating.setIsIndicator(false);
                }
            });
        } else performBackAction(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iContinue:
                onContinueBtnClicked();
                break;
            case R.id.llBack:
                performBackAction(false);
                break;
            case iShowEarningDetails:
                openEarningDetails();
                break;
            case iShowPricingDetails:
                openPricingDetails();
                break;
        }
    }


    private void onContinueBtnClicked() {
        // The rating upload path is taken when rating is enabled and editable, or when the task
        // has no delivery. Every other case, a screen without a task among them, broadcasts
        // "refresh_data" and leaves directly.
        if ((currentTask != null && currentTask.isRatingAndCommentEnable() && (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change_rating")))
                || (currentTask != null && !currentTask.hasDelivery())) {
            // When rating was skipped because the bar is hidden, uploadUserRating leaves
            // immediately, so isRefreshing is never reset, which does not matter because the
            // screen is closing.
            if (!isRefreshing) {
                isRefreshing = true;
                uploadUserRating();
            } else {
                Utils.snackBar(TaskEarningDetailsActivity.this, Restring.getString(this, R.string.please_wait_while_updating_data_text), btnContinue, Utils.SNACKBAR_ERROR);
            }
        } else {
            Intent intent = new Intent("refresh_data");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            performBackAction(true); // true: leaving through the continue button
        }
    }

    /**
     * Both detail screens receive the same report and job id; only the "show_details" value and
     * the request code tell them apart.
     */
    private void openPricingDetails() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("task_id", currentTask.getJob_id());
        bundle.putString("show_details", "pricing");
        Transition.transitForResult(this, EarningDetailsActivity.class, 536, bundle);
    }

    private void openEarningDetails() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("task_id", currentTask.getJob_id());
        bundle.putString("show_details", "earning");
        Transition.transitForResult(this, EarningDetailsActivity.class, 535, bundle);
    }

    /**
     * Called only from onCreate when no report was passed in, a task exists and the fleet has
     * earnings enabled.
     */
    private void fetchJobReport() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).fetchJobReport(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The fetched report replaces the null field, so later detail-link taps pass this
                // report on; the distance and duration texts are filled only here or in onCreate.
                jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
                tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
                checkMoneyDetails();
            }

            @Override
            public void failure(APIError error) {
                // A failed fetch leaves the report null, so the call settles nothing and both
                // detail links keep their layout visibility.
                checkMoneyDetails();
            }
        });
    }
}
