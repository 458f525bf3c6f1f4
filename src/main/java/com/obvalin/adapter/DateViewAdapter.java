/*
 * Lists schedule dates as tappable text rows for ScheduleActivity. Each row shows a DateData
 * string and is enabled only while the activity's availability data is in edit mode. Tapping a row
 * passes the Day at the same position to EditScheduleActivity, which is opened for a result. The
 * adapter requires its host to be a ScheduleActivity and casts to it on every bind.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.availability.DateData;
import com.obvalin.model.availability.Day;
import com.obvalin.utility.Transition;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * The type Date view adapter.
 * </p>
 *
 */
public class DateViewAdapter extends RecyclerView.Adapter<DateViewAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<DateData> arrayListDates;
    private Locale mLocale;

    /**
     * Instantiates a new Date view adapter.
     *
     * @param activity         the activity
     * @param arrayListDates the array list dates
     */
    public DateViewAdapter(Activity activity, ArrayList<DateData> arrayListDates) {
        this.activity = activity;
        this.arrayListDates = arrayListDates;
        mLocale = Dependencies.getLocale(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates through the activity's system inflater service with attachToRoot false, because
        // RecyclerView attaches the row itself.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DateData date = arrayListDates.get(position);
        holder.tvDate.setText(date.getDate());
        // The cast throws ClassCastException if the adapter was built with any other activity.
        final ScheduleActivity scheduleActivity = (ScheduleActivity) activity;
        // Rows are disabled outside edit mode, so taps reach the listener only when isEdit() is
        // true.
        holder.tvDate.setEnabled(scheduleActivity.getAvailabilityData().isEdit());
        holder.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event before opening the editor.
                AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                Bundle bundle = new Bundle();
                // The day is looked up at the same index as the date, so this list and getDays()
                // have to stay in step.
                bundle.putSerializable(Day.class.getName(), scheduleActivity.getAvailabilityData().getDays().get(position));
                // Opened for a result with request code 528, so ScheduleActivity's result handling
                // has to check that same code to recognise the reply.
                Transition.transitForResult(scheduleActivity, EditScheduleActivity.class, 528, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per date.
        return arrayListDates.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDate;

        ViewHolder(View view) {
            super(view);
            tvDate = view.findViewById(R.id.tvDate);
        }
    }
}
