/*
 * Renders AppNotification items in two forms: a delayed-job flag shows only the job ID and message
 * block, while every other flag shows a time line, a status word and the customer address. Each
 * branch toggles both llBottom and llDelayJob, so a recycled row never shows both blocks at once.
 * For delivery and pick-up jobs the time line also carries the date and the localized job type;
 * other types show only the time.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.NotificationsActivity;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    /**
     * Tag for the address log line written in onBindViewHolder.
     */
    private final String TAG = getClass().getSimpleName();
    private NotificationsActivity activity;
    private ArrayList<AppNotification> appNotificationList;

    public NotificationsAdapter(NotificationsActivity activity, ArrayList<AppNotification> appNotificationList) {
        this.activity = activity;
        this.appNotificationList = appNotificationList;
    }

    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_new_notification_item, parent, false);
        return new NotificationsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationsAdapter.ViewHolder holder, final int position) {
        AppNotification notification = appNotificationList.get(position);
        Constants.TaskType jobType = notification.getJob_type();

        // flag 26: delayed job notification
        if (notification.getFlag() == Constants.NotificationFlags.DELAY_JOB) {
            holder.llBottom.setVisibility(View.GONE);
            holder.llDelayJob.setVisibility(View.VISIBLE);
            // The job ID follows a fixed uppercase label with no space after the colon.
            holder.tvJobId.setText("JOB ID:" + String.valueOf(notification.getJob_id()));
            holder.tvMessage.setText(notification.getMessage());

        } else {
            holder.llBottom.setVisibility(View.VISIBLE);
            holder.llDelayJob.setVisibility(View.GONE);
            if (jobType == Constants.TaskType.DELIVERY || jobType == Constants.TaskType.PICK_UP) {

                String time;
                String dateTime = notification.getDate();
                // Keeps the text before the first comma of the value returned by Utils.assign: a
                // value "A, B" gives "A", and a value with no comma is kept whole.
                String date = Utils.assign(dateTime).split(",")[0];
                // Reads as "time, date - type", with the type name taken from the job type's
                // string resource.
                time = notification.getTime() + ", " + date + " - " + Restring.getString(activity, notification.getJob_type().resourceId);

                holder.tvTaskTimeAndType.setText(time);

            } else {
                holder.tvTaskTimeAndType.setText(notification.getTime());
            }


            // Deleted jobs show the deleted string and every other non-delay flag the updated
            // string, both in the assigned-status color.
            if (notification.getFlag() == Constants.NotificationFlags.JOB_DELETED) {
                holder.tvTaskStatus.setText(Restring.getString(activity, R.string.deleted));
            } else {
                holder.tvTaskStatus.setText(Restring.getString(activity, R.string.updated_text));
            }
            holder.tvTaskStatus.setTextColor(ContextCompat.getColor(activity, R.color.status_assigned));
            Log.e(TAG, "Address of notification :: " + notification.getAddress());
            // With an empty customer name the address stands alone, otherwise the name leads
            // followed by a comma. The regex strips newline characters, so the lines of a
            // multi-line address join with no space between them.
            if (notification.getCust_name().isEmpty()) {
                holder.tvTaskAddress.setText(notification.getAddress().replaceAll("\\n", ""));
            } else {
                holder.tvTaskAddress.setText(notification.getCust_name() + ", " + notification.getAddress().replaceAll("\\n", ""));
            }
        }
    }

    @Override
    public int getItemCount() {
        return appNotificationList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTaskTimeAndType, tvTaskAddress, tvTaskStatus, tvMessage, tvJobId;
        private LinearLayout llBottom, llDelayJob;

        ViewHolder(View view) {
            super(view);
            tvTaskTimeAndType = view.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = view.findViewById(R.id.tvAddress);
            tvTaskStatus = view.findViewById(R.id.tvTaskStatus);
            llBottom = view.findViewById(R.id.llBottom);
            llDelayJob = view.findViewById(R.id.llDelayJob);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvJobId = view.findViewById(R.id.tvJobIdDisplay);

        }
    }
}
