/*
 * Works out the Monday-to-Sunday week that holds today, shows its range, and asks the server for
 * the weekly job report between those two dates. On success the report's tasks are added to the
 * list the adapter already holds, and the two totals are filled in. On failure only the
 * empty-state check runs. showTasks is the one place that refreshes the rows and toggles the
 * no-earnings text.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.EarningAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.earnings.WeekReport;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Transition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The driver's earnings for the current week (Monday to Sunday), task by task, with the week's
 * totals; its rows open EarningDetailsActivity, which checks that it was started from here.
 */
public class EarningsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The adapter is built over this same list, so adding to it and then notifying is how rows
     * appear.
     */
    private final ArrayList<WeekTask> weekTasks = new ArrayList<>();
    private EarningAdapter earningAdapter;
    private TextView tvTotalTasks, tvTotalEarning, tvNoEarnings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);
        tvTotalTasks = findViewById(R.id.tvTotalTasks);
        tvTotalEarning = findViewById(R.id.tvTotalEarning);
        tvNoEarnings = findViewById(R.id.tvNoEarnings);
        RecyclerView rvEarnings = findViewById(R.id.rvEarnings);
        rvEarnings.setLayoutManager(new LinearLayoutManager(this));
        earningAdapter = new EarningAdapter(this, weekTasks);
        rvEarnings.setAdapter(earningAdapter);
        findViewById(R.id.llBack).setOnClickListener(this);

        // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday. For Wednesday (4) that is
        // (4+5)%7 = 2 days back, for Monday (2) it is 0, and for Sunday (1) it is 6, back to the
        // Monday before. Only the day changes; the time of day is kept, and only the date is used.
        Calendar week = Calendar.getInstance();
        // Back to Monday: DAY_OF_WEEK counts from Sunday (1).
        week.add(Calendar.DAY_OF_MONTH, -((week.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Date start = week.getTime();
        // Six days after that Monday is the Sunday that ends the week.
        week.add(Calendar.DAY_OF_MONTH, 6);
        Date end = week.getTime();
        DateUtils dateUtils = DateUtils.getInstance();
        ((TextView) findViewById(R.id.tvWeek)).setText(Restring.getString(this, R.string.week_text) + ": "
                + dateUtils.getFormattedDate(start, "dd MMM", Dependencies.getLocale(this)) + " - "
                + dateUtils.getFormattedDate(end, "dd MMM yyyy", Dependencies.getLocale(this)));
        // The header uses the app locale for month names, while the request sends numeric
        // yyyy-MM-dd dates.
        fetchWeeklyReport(dateUtils.getFormattedDate(start, "yyyy-MM-dd"), dateUtils.getFormattedDate(end, "yyyy-MM-dd"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            Transition.exit(this);
        }
    }

    /**
     * Loads the fleet's tasks completed between the two dates, with what each earned.
     */
    private void fetchWeeklyReport(String startDate, String endDate) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", startDate)
                .add("end_date", endDate)
                .build();
        RestClient.getApiInterface(this).getWeeklyJobReport(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The tasks are appended to the list. A load only happens in onCreate
                        // here, so the list starts empty.
                        WeekReport report = commonResponse.toResponseModel(WeekReport.class);
                        weekTasks.addAll(report.getTasks());
                        tvTotalTasks.setText(Restring.getString(EarningsActivity.this, R.string.tasks_text) + ": " + report.getTotal_tasks());
                        // The total earning is shown as the text the server sends, with no
                        // formatting here.
                        tvTotalEarning.setText(report.getTotal_earning());
                        showTasks();
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failed load still runs showTasks, so the no-earnings text appears
                        // instead of an empty screen.
                        showTasks();
                    }
                });
    }

    private void showTasks() {
        earningAdapter.notifyDataSetChanged();
        // The no-earnings text is visible exactly when the list has no tasks, whether the load
        // worked or not.
        tvNoEarnings.setVisibility(weekTasks.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
