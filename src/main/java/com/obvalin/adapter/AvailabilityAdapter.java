/*
 * Shows each availability entry as a row of up to four colored status dots and, when the hosting
 * schedule screen is in edit mode, opens the day editor for the tapped row. The adapter keeps the
 * caller's list by reference, and updateList swaps it and redraws every row. Rows read their
 * sub-entries only at bind time, so a change to the list appears only after a notify call.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.Day;
import com.obvalin.utility.Transition;

import java.util.ArrayList;

public class AvailabilityAdapter extends RecyclerView.Adapter<AvailabilityAdapter.ViewHolder> {

    /**
     * Must be a ScheduleActivity when a row is clicked, because the click handler casts it,
     * although the constructor accepts any Activity.
     */
    private Activity activity;
    private ArrayList<AvailabilityCustomData> availabilityList;

    public AvailabilityAdapter(Activity activity, ArrayList<AvailabilityCustomData> list) {
        this.activity = activity;
        this.availabilityList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the parent but attachToRoot false takes the row's layout params from the
        // RecyclerView and leaves attaching the row to it.
        View view = inflater.inflate(R.layout.availability_item, parent, false);
        view.setMinimumWidth(600);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each row holds up to four sub-entries, drawn into the four status dots in order. A fifth
        // entry or more would keep repainting the fourth dot. The dots start blank, so an unused
        // dot, or a status outside the three handled, shows nothing from a recycled row.
        ArrayList<AvailabilityCustomData> arrayList = availabilityList.get(position).getAvailabilityCustomDatas();
        for (View dot : new View[]{holder.vStatus, holder.vStatus2, holder.vStatus3, holder.vStatus4}) {
            dot.setBackground(null);
        }
        View view = null;
        for (int i = 0; i < arrayList.size(); i++) {
            switch (i) {
                case 0:
                    view = holder.vStatus;
                    break;
                case 1:
                    view = holder.vStatus2;
                    break;
                case 2:
                    view = holder.vStatus3;
                    break;
                case 3:
                    view = holder.vStatus4;
                    break;
            }
            switch (Constants.AvailableStatus.getStatusByCode(arrayList.get(i).getAvailableStatus())) {
                case AVAILABLE:
                    view.setBackgroundResource(R.drawable.available_oval);
                    break;
                case UNAVAILABLE:
                    view.setBackgroundResource(R.drawable.unavailable_oval);
                    break;
                case BUSY:
                    view.setBackgroundResource(R.drawable.busy_oval);
                    break;
            }
        }
        // A new listener is set on every bind and replaces the one left by the last row bound to
        // this holder.
        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScheduleActivity activity = (ScheduleActivity) AvailabilityAdapter.this.activity;
                if (activity.getAvailabilityData().isEdit()) {
                    AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                    Bundle bundle = new Bundle();
                    // Maps the row position onto the days list. With NO_OF_DAYS 7, position 9
                    // becomes 2 and position 6 stays 6, so rows past the first NO_OF_DAYS wrap
                    // around and reuse days.
                    int pos = position;
                    if (pos >= activity.NO_OF_DAYS) {
                        pos = pos % activity.NO_OF_DAYS;
                    }
                    bundle.putSerializable(Day.class.getName(), activity.getAvailabilityData().getDays().get(pos));
                    // The chosen Day goes into the bundle keyed by its class name, and the editor
                    // is started with request code 528.
                    Transition.transitForResult(AvailabilityAdapter.this.activity, EditScheduleActivity.class, 528, bundle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return availabilityList.size();
    }

    /**
     * Replaces the held list with the given one, not a copy, and redraws every row, because
     * notifyDataSetChanged reports no item-level changes.
     */
    public void updateList(ArrayList<AvailabilityCustomData> availabilityList) {
        this.availabilityList = availabilityList;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's clickable container and its four dot views, looked up once for each
     * inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout llParent;
        View vStatus, vStatus4, vStatus2, vStatus3;

        ViewHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.llParent);
            vStatus = itemView.findViewById(R.id.vStatus);
            vStatus4 = itemView.findViewById(R.id.vStatus4);
            vStatus2 = itemView.findViewById(R.id.vStatus2);
            vStatus3 = itemView.findViewById(R.id.vStatus3);

        }
    }
}
