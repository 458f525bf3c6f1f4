/*
 * Shows the day passed in the intent as a column of slot rows. Tapping a row flips that slot
 * between the available and unavailable codes, changing the slot object itself. Changes stay in
 * the Day object until save, which sends the whole slot list as JSON. On success the screen sets
 * RESULT_OK so the caller reloads; on failure it stays open with the edits kept. Back leaves
 * without setting RESULT_OK.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.Day;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Edits one day of the driver's schedule (a Day under its class name); opened from ScheduleActivity for result 528.
 * Each slot switches between available and unavailable; saving sends the day to the server.
 */
public class EditScheduleActivity extends BaseActivity implements View.OnClickListener {

    private Day day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_schedule);
        // The caller must put the Day in the extras under this key, because the next lines use it
        // without a check.
        day = (Day) getIntent().getSerializableExtra(Day.class.getName());
        ((TextView) findViewById(R.id.tvDay)).setText(DateUtils.getInstance().parseDateAs(day.getDate(),
                "yyyy-MM-dd", "EEE, dd MMM yyyy", Dependencies.getLocale(this)));
        LinearLayout llSlots = findViewById(R.id.llSlots);
        // 16dp is turned into pixels so the padding looks the same on screens of any density.
        int padding = Utils.dpToPx(this, 16);
        for (final AvailabilityCustomData slot : day.getSlots()) {
            final TextView tvSlot = new TextView(this);
            tvSlot.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvSlot.setPadding(padding, padding, padding, padding);
            showSlot(tvSlot, slot);
            tvSlot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any code other than available flips to available, so a slot with some third
                    // status becomes available on its first tap.
                    slot.setAvailableStatus(slot.getAvailableStatus() == Constants.AvailableStatus.AVAILABLE.status
                            ? Constants.AvailableStatus.UNAVAILABLE.status : Constants.AvailableStatus.AVAILABLE.status);
                    showSlot(tvSlot, slot);
                }
            });
            llSlots.addView(tvSlot);
        }
        Utils.setOnClickListener(this, findViewById(R.id.llBack), findViewById(R.id.tvSave));
    }

    private void showSlot(TextView tvSlot, AvailabilityCustomData slot) {
        // getStatusByCode maps the stored code back to the enum, whose background drawable colours
        // the row.
        Constants.AvailableStatus status = Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus());
        // The label is the slot's start time, two spaces, then the localised available or
        // unavailable word.
        tvSlot.setText(slot.getStartTime() + "  " + Restring.getString(this,
                status == Constants.AvailableStatus.AVAILABLE ? R.string.available_text : R.string.unavailable_text));
        tvSlot.setBackgroundResource(status.background);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            Transition.exit(this);
        } else if (v.getId() == R.id.tvSave) {
            saveDay();
        }
    }

    /**
     * Sends the day's slots; once saved, the schedule reloads the week.
     */
    private void saveDay() {
        // The slots are turned into one JSON string by Gson from the same objects the taps
        // changed, so every toggle since opening is sent.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", day.getDate())
                .add("slots", new Gson().toJson(day.getSlots()))
                .build();
        RestClient.getApiInterface(this).setDayAvailability(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // RESULT_OK is what makes ScheduleActivity reload the week.
                        setResult(RESULT_OK);
                        Transition.exit(EditScheduleActivity.this);
                    }

                    // Nothing happens here: the screen stays open with the toggled slots, so save
                    // can be tapped again.
                    @Override
                    public void failure(APIError error) {
                    }
                });
    }
}
