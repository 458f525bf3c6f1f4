/*
 * Loads the week of availability starting today and lays it out as a date column beside a
 * horizontal grid of slot cells. render rebuilds both lists from availabilityData: one date per
 * day, and cells holding up to SLOTS_PER_CELL slots each. The edit flag lives in availabilityData,
 * is switched by the edit button, and is kept across reloads. Returning from the day editor with
 * RESULT_OK reloads the week.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.AvailabilityAdapter;
import com.obvalin.adapter.DateViewAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.AvailabilityData;
import com.obvalin.model.availability.DateData;
import com.obvalin.model.availability.Day;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Transition;

import java.util.ArrayList;

/**
 * The driver's weekly availability; its day adapters read the week from here and open
 * EditScheduleActivity for a day while editing.
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Days in the shown week; list positions past it wrap onto the same days.
     */
    public static final int NO_OF_DAYS = 7;

    /**
     * Request code of the day editor (the day adapters open it).
     */
    private static final int REQUEST_EDIT_DAY = 528;

    /**
     * Slots drawn in one cell of the grid: AvailabilityAdapter has four status dots.
     */
    private static final int SLOTS_PER_CELL = 4;

    /**
     * Each load replaces this object, so a reference kept elsewhere goes stale;
     * getAvailabilityData returns the current one.
     */
    private AvailabilityData availabilityData = new AvailabilityData();
    private final ArrayList<DateData> dates = new ArrayList<>();
    private DateViewAdapter dateViewAdapter;
    private AvailabilityAdapter availabilityAdapter;
    private TextView tvEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        tvEdit = findViewById(R.id.tvEdit);
        RecyclerView rvDates = findViewById(R.id.rvDates);
        rvDates.setLayoutManager(new LinearLayoutManager(this));
        dateViewAdapter = new DateViewAdapter(this, dates);
        rvDates.setAdapter(dateViewAdapter);
        // Filled column by column: position p is day p % NO_OF_DAYS, as the adapter expects.
        RecyclerView rvAvailability = findViewById(R.id.rvAvailability);
        rvAvailability.setLayoutManager(new GridLayoutManager(this, NO_OF_DAYS, RecyclerView.HORIZONTAL, false));
        // The grid starts empty; updateList fills it once the week arrives.
        availabilityAdapter = new AvailabilityAdapter(this, new ArrayList<AvailabilityCustomData>());
        rvAvailability.setAdapter(availabilityAdapter);
        findViewById(R.id.llBack).setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        loadWeek();
    }

    public AvailabilityData getAvailabilityData() {
        return availabilityData;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            Transition.exit(this);
        } else if (v.getId() == R.id.tvEdit) {
            // Edit mode switches locally without a reload; render relabels the button and rebuilds
            // the cells with the new flag.
            availabilityData.setEdit(!availabilityData.isEdit());
            render();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a save in the day editor reloads; leaving it with back keeps the week already
        // shown.
        if (requestCode == REQUEST_EDIT_DAY && resultCode == RESULT_OK) {
            loadWeek();
        }
    }

    /**
     * Loads the availability of the week starting today.
     */
    private void loadWeek() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", DateUtils.getInstance().getTodaysDate("yyyy-MM-dd"))
                .build();
        RestClient.getApiInterface(this).getWeekAvailability(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The server's answer holds no edit flag of its own, so the current mode
                        // is copied onto the new object.
                        boolean edit = availabilityData.isEdit();
                        availabilityData = commonResponse.toResponseModel(AvailabilityData.class);
                        availabilityData.setEdit(edit);
                        render();
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    /**
     * One date per day, and one grid cell per run of a day's slots.
     */
    private void render() {
        tvEdit.setText(Restring.getString(this, availabilityData.isEdit() ? R.string.done_text : R.string.edit_text));
        dates.clear();
        ArrayList<AvailabilityCustomData> cells = new ArrayList<>();
        ArrayList<Day> days = availabilityData.getDays();
        // The first day's slot count is used for every day, so each day needs at least that many
        // slots for the subList below. An empty week gives zero cells.
        int slotsPerDay = days.isEmpty() ? 0 : days.get(0).getSlots().size();
        // With 10 slots a day over 7 days, first takes 0, 4 and 8, giving the ranges 0-4, 4-8 and
        // 8-10 for all 7 days in turn. That makes 21 cells, so cell p is day p % 7 in column p /
        // 7, and each cell in the last column holds 2 slots.
        for (int first = 0; first < slotsPerDay; first += SLOTS_PER_CELL) {
            for (Day day : days) {
                // The range is copied into a new list, so the cell does not hold a view into the
                // day's own slot list.
                cells.add(new AvailabilityCustomData(new ArrayList<>(day.getSlots().subList(first, Math.min(first + SLOTS_PER_CELL, slotsPerDay)))));
            }
        }
        for (Day day : days) {
            // Each date is shown as a short weekday and day of month, in the app locale.
            dates.add(new DateData(DateUtils.getInstance().parseDateAs(day.getDate(), "yyyy-MM-dd", "EEE dd", Dependencies.getLocale(this))));
        }
        dateViewAdapter.notifyDataSetChanged();
        // The dates adapter reads the shared list just filled, while the grid gets its new cells
        // through updateList.
        availabilityAdapter.updateList(cells);
    }
}
