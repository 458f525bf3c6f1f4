/*
 * Binds a list of WeekTask earnings into rows of layout_earning_item, each showing time, job type,
 * a colored status, IDs, amount, distance and date. onCreateViewHolder stores the parent's
 * context, which the row click later uses to build the intent. onBindViewHolder picks the timeline
 * look (dot shape, dotted connector, date and divider visibility) from the row's position when
 * hosted by RelatedTaskActivity, and from each task's linked status otherwise. Tapping a row opens
 * EarningDetailsActivity with the task as a parcelable and a shared-element transition over four
 * views.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class EarningAdapter extends RecyclerView.Adapter<EarningAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<WeekTask> tasksList;
    /**
     * Set from the parent view in onCreateViewHolder and read by the row click handler, so it is
     * filled before any row can be tapped.
     */
    private Context context;

    public EarningAdapter(Activity activity, ArrayList<WeekTask> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
    }

    @Override
    public EarningAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_earning_item, parent, false);
        return new EarningAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EarningAdapter.ViewHolder holder, final int position) {
        WeekTask task = tasksList.get(position);

        // The raw value "Pickup" is shown as "PicUp"; every other job type is shown unchanged.
        String job_type;
        if (task.getJob_type().equals("Pickup")) {
            job_type = "PicUp";
        } else {
            job_type = task.getJob_type();
        }
        String timeAndType = task.getTime() + " - " + job_type;
        holder.tvTaskTimeAndType.setText(timeAndType);
        // Two spaces separate time and type from the status, which is appended as a span in the
        // status's color resource, so only the status word takes the color.
        holder.tvTaskTimeAndType.append("  ");
        holder.tvTaskTimeAndType.append(getColoredString(Restring.getString(activity, task.getTaskStatusDescription()), ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));
        holder.tvTaskId.setText(Restring.getString(activity, R.string.id) + " " + task.getJob_id());
        // Both branches set visibility because a recycled row keeps whatever the previous row
        // left; with no order ID the line is removed from the layout.
        if (!Utils.isEmpty(task.getOrder_id())) {
            holder.tvOrderId.setVisibility(View.VISIBLE);
            holder.tvOrderId.setText(Restring.getString(activity, R.string.order_ID) + ": " + task.getOrder_id());
        } else {
            holder.tvOrderId.setVisibility(View.GONE);
        }
        holder.tvMoneyEarned.setText(task.getTotal());
        holder.tvtaskDistanceTime.setText(task.getDistance() + " - " + task.getDuration());
        holder.tvDate.setText(task.getDate());

        holder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);

        // Inside RelatedTaskActivity the timeline comes from position alone: with three rows, row
        // 0 gets the filled dot and rows 1 and 2 the outlined dot, and the dotted connector shows
        // under rows 0 and 1 but not under row 2, the last.
        if (this.activity instanceof RelatedTaskActivity) {
            holder.vVerticalSeparator.setVisibility(position == tasksList.size() - 1 ? View.GONE : View.VISIBLE);
            holder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
            holder.imgRightArrow.setVisibility(View.GONE);
        } else {
            // Elsewhere each task's linked status places it in a chain: a single task and the
            // first of a chain show the date and a filled dot, later tasks show an outlined dot
            // joined from above, the connector below is drawn for first and middle tasks, and the
            // divider closes single and last tasks. Each case sets every view it touches because
            // recycled rows keep the previous row's visibility.
            switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {
                case ONLY_TASK:
                    holder.vVerticalSeparator.setVisibility(View.GONE);
                    holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    holder.vSeparatorAboveimgDot.setVisibility(View.GONE);
                    holder.tvDate.setVisibility(View.VISIBLE);
                    holder.vDivider.setVisibility(View.VISIBLE);
                    break;
                case FIRST_TASK:
                    holder.vVerticalSeparator.setVisibility(View.VISIBLE);
                    holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    holder.tvDate.setVisibility(View.VISIBLE);
                    holder.vSeparatorAboveimgDot.setVisibility(View.GONE);
                    holder.vDivider.setVisibility(View.GONE);
                    break;
                case LAST_TASK:
                    holder.vVerticalSeparator.setVisibility(View.GONE);
                    holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    holder.tvDate.setVisibility(View.GONE);
                    holder.vDivider.setVisibility(View.VISIBLE);
                    holder.vSeparatorAboveimgDot.setVisibility(View.VISIBLE);
                    break;
                // Any status other than the three named ones is drawn as a middle link: outlined
                // dot, connectors above and below, no date and no divider.
                default:
                    holder.vVerticalSeparator.setVisibility(View.VISIBLE);
                    holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    holder.tvDate.setVisibility(View.GONE);
                    holder.vDivider.setVisibility(View.GONE);
                    holder.vSeparatorAboveimgDot.setVisibility(View.VISIBLE);
                    break;
            }
        }
        holder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppManager.getInstance().logFirebaseEvent("open_earning_details");
                Intent intent = new Intent(context, EarningDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The whole task travels under the WeekTask class name as key, so the details
                // screen must read it with that same key.
                bundle.putParcelable(WeekTask.class.getName(), task);
                intent.putExtras(bundle);
                // Each pair ties a row view to a transition name; the details layout needs views
                // carrying the same names for the shared-element animation to match them.
                Pair<View, String> idPair = Pair.create(holder.tvTaskId, "taskId");
                Pair<View, String> typeTimePair = Pair.create(holder.tvTaskTimeAndType, "taskTypeAndTime");
                Pair<View, String> distanceTimePair = Pair.create(holder.tvtaskDistanceTime, "distanceDuration");
                Pair<View, String> earnedMoneyPair = Pair.create(holder.tvMoneyEarned, "moneyEarned");

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        idPair, typeTimePair, distanceTimePair, earnedMoneyPair);
                // Started for a result with request code 507, so the outcome returns to the
                // hosting activity's onActivityResult under that code.
                activity.startActivityForResult(intent, 507, options.toBundle());
                Utils.hideSoftKeyboard(activity);
            }
        });

    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Holds the row's views, looked up once per inflated layout, so binding does not repeat
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDate;
        private TextView tvTaskTimeAndType, tvTaskId;
        private View taskView;
        private final TextView tvMoneyEarned;
        private View rlTask;
        private final TextView tvtaskDistanceTime;
        private final TextView tvOrderId;
        private View vVerticalSeparator, vSeparatorAboveimgDot, vDivider;
        private ImageView imgDot;
        private final ImageView imgRightArrow;

        ViewHolder(View view) {
            super(view);
            taskView = view;
            tvDate = taskView.findViewById(R.id.tvDate);
            tvTaskTimeAndType = taskView.findViewById(R.id.tvTimeAndType);
            tvTaskId = taskView.findViewById(R.id.tvTaskId);
            tvOrderId = taskView.findViewById(R.id.tvOrderId);
            tvtaskDistanceTime = taskView.findViewById(R.id.tvtaskDistanceTime);
            tvMoneyEarned = taskView.findViewById(R.id.tvMoneyEarned);
            vVerticalSeparator = taskView.findViewById(R.id.vSeparator);
            vSeparatorAboveimgDot = taskView.findViewById(R.id.vSeparatorAboveimgDot);
            imgDot = taskView.findViewById(R.id.imgDot);
            imgRightArrow = taskView.findViewById(R.id.imgRightArrow);
            rlTask = taskView.findViewById(R.id.rlTask);
            vDivider = taskView.findViewById(R.id.vDivider);
        }

        public View getTaskView() {
            return taskView;
        }
    }

    /**
     * Wraps the text in one span covering its whole length; the exclusive-exclusive flag leaves
     * text later inserted at either edge uncolored. An empty string yields a zero-length span.
     */
    private Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
