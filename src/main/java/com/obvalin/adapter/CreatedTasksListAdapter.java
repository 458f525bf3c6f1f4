/*
 * Lists the tasks built on the create-task screen as a timeline. Each row shows the task's time
 * range or type, its name and address, and a dot joined to its neighbours by lines chosen from its
 * linking status. Tapping a row hands that task back to CreateTaskActivity.editTask. The Context
 * captured in onCreateViewHolder is reused in onBindViewHolder to look up strings, so binding
 * relies on a holder having been created first.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.TaskCreated;
import com.obvalin.utility.DateUtils;

import java.util.List;

public class CreatedTasksListAdapter extends RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder> {

    private List<TaskCreated> tasksList;

    private CreateTaskActivity activity;
    private Context context;

    public CreatedTasksListAdapter(CreateTaskActivity activity, List<TaskCreated> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
    }

    @Override
    public CreatedTasksListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the string lookups in onBindViewHolder and refreshed each time a row is
        // inflated.
        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_task_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CreatedTasksListAdapter.ViewHolder holder, final int position) {
        final TaskCreated task = tasksList.get(position);
        Constants.TaskType taskType = task.getTaskType();
        String timeAndType;
        // Delivery and pickup tasks show one time and the task type name, joined by " - ". Other
        // types show the start and end times, joined by the localized "to" word. Each time is
        // reformatted from yyyy-MM-dd HH:mm:ss to dd MMM, yyyy, hh:mm aa in the app's locale.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP)
            timeAndType = DateUtils.getInstance().parseDateAs(task.getDate(), "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", Dependencies.getLocale(activity)) + " - " + Restring.getString(context, taskType.resourceId);
        else
            timeAndType = DateUtils.getInstance().parseDateAs(task.getDate(), "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", Dependencies.getLocale(activity)) + " " + Restring.getString(context, R.string.to_text) + " " + DateUtils.getInstance().parseDateAs(task.getEndDate(), "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", Dependencies.getLocale(activity));

        holder.tvTaskTimeAndType.setText(timeAndType);
        // Newlines are removed from the address so it stays on one line. A non-empty name comes
        // first, followed by a comma and a space.
        if (task.getName().isEmpty()) {
            holder.tvTaskAddress.setText(task.getAddress().replaceAll("\\n", ""));
        } else {
            holder.tvTaskAddress.setText(task.getName() + ", " + task.getAddress().replaceAll("\\n", ""));
        }
        holder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
        // Draws the timeline link. A first task gets a filled dot with a line only below, a last
        // task a hollow dot with a line only above, an only task a filled dot with no lines, and
        // any other status a hollow dot with lines on both sides. Every case sets both separators
        // and the dot, so a recycled row keeps nothing from its previous task.
        switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {
            default:
                holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                holder.vSeparatorBelowDot.setVisibility(View.VISIBLE);
                holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
            case FIRST_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.VISIBLE);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;
            case LAST_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.GONE);
                holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
            case ONLY_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                break;
        }

        holder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.editTask(task);
            }
        });
    }


    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Tasks List Variables
        private View taskView;
        private TextView tvTaskAddress;
        private ImageView imgDot;
        private View vSeparatorBelowDot;
        private View vSeparatorAboveDot;
        private TextView tvTaskTimeAndType;
        private final ImageView imgRightArrow;
        private View rlTask;

        ViewHolder(View itemView) {
            super(itemView);
            taskView = itemView;
            this.tvTaskTimeAndType = itemView.findViewById(R.id.tvTimeAndType);
            this.tvTaskAddress = itemView.findViewById(R.id.tvAddress);
            this.vSeparatorBelowDot = itemView.findViewById(R.id.vSeparator);
            this.vSeparatorAboveDot = itemView.findViewById(R.id.vSeparatorAboveDot);
            this.imgDot = itemView.findViewById(R.id.imgDot);
            this.imgRightArrow = itemView.findViewById(R.id.imgRightArrow);
            this.rlTask = itemView.findViewById(R.id.rlTask);
        }

        public View getTaskView() {
            return taskView;
        }
    }
}
