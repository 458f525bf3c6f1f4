/*
 * Binds a list of tasks into RecyclerView rows, each showing time and type, a coloured status, the
 * customer and address, and a timeline made of a dot, separators and a divider. The adapter keeps
 * its own copy of the list, which the constructor fills and refreshAdapterDataSet refills before
 * rebinding. What a row shows and does depends on the host activity. Under a RelatedTaskActivity a
 * row gets a simple position-based timeline and hands clicks to that activity. Any other host is
 * treated as a HomeActivity, which supplies the sort filter and parent-task chains. Delivery rows
 * are disabled under an overlay while a linked pickup in this list is still pending; clicking an
 * enabled row reports insufficient data, opens task details with a shared-element transition, or
 * opens the taxi screen.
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

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Filters;
import com.obvalin.model.Task;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * <h1>TasksAsListAdapter</h1>
 * <p>
 * Adapter for RecyclerView to hold the
 * list of tasks available for login user.
 */
public class TasksAsListAdapter extends RecyclerView.Adapter<TasksAsListAdapter.ViewHolder> {

    private static final String TAG = TasksAsListAdapter.class.getName();
    /**
     * The adapter's own list, so later changes to the caller's list do not reach the rows until
     * refreshAdapterDataSet copies them in; the pickup check and the related-screen timeline both
     * scan this whole list.
     */
    private ArrayList<Task> tasksList = new ArrayList<>();
    private Activity activity;
    /**
     * Set from the parent in onCreateViewHolder and later used as the Intent context for task
     * details, so it stays null until the first holder has been created.
     */
    private Context context;

    /**
     * Constructor with arguments
     *
     * @param activity  Parent Activity reference
     * @param tasksList Tasks list to show
     */
    public TasksAsListAdapter(Activity activity, ArrayList<Task> tasksList) {
        this.activity = activity;
        // The field starts empty, so clear has no effect here; addAll copies the elements rather
        // than keeping the caller's list.
        this.tasksList.clear();
        this.tasksList.addAll(tasksList);
    }

    /**
     * Method to refresh adapter data set without
     * creating new object
     *
     * @param tasks Updated tasks list
     */
    public void refreshAdapterDataSet(ArrayList<Task> tasks) {
        this.tasksList.clear();
        this.tasksList.addAll(tasks);
        // Every row is rebound, not just the changed ones, because a row's timeline and overlay
        // depend on its position and on the other tasks in the list.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_task_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Task task = tasksList.get(position);

        Constants.TaskType taskType = task.getTaskType();
        // For example, a delivery shows its time, " - " and the type text, while any other type
        // shows only its time in lower case.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            // Show the time together with the task type
            holder.tvTaskTimeAndType.setText(task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(activity));
        } else
            holder.tvTaskTimeAndType.setText(task.getTimeOfTask(activity).toLowerCase());

        // The coloured status is appended after setText has reset the text, so a recycled row
        // never repeats an earlier status.
        holder.tvTaskTimeAndType.append("  ");
        holder.tvTaskTimeAndType.append(getColoredString(Restring.getString(activity, task.getTaskStatusDescription()),
                ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));

        Log.i("tvTaskTimeAndType", "==" + task.getTimeOfTask(activity).toLowerCase());


        if (task.getCustomerName().isEmpty()) {
            holder.tvTaskAddress.setText(task.getJobAddress().replaceAll("\\n", ""));
        } else {
            holder.tvTaskAddress.setText(task.getCustomerName() + ", " + task.getJobAddress().replaceAll("\\n", ""));
        }

        holder.vVerticalSeparator
                .setBackgroundResource(R.drawable.vertical_dotted_line);
        // On the related-tasks screen, the first row gets a filled dot and every other row an
        // outlined one, and the last row has no separator below it. With three tasks: position 0
        // filled with a line, 1 outlined with a line, 2 outlined with no line.
        if (activity instanceof RelatedTaskActivity) {
            // For listing related tasks the separator is hidden after the last task
            holder.vVerticalSeparator.setVisibility(position == tasksList.size() - 1 ? View.GONE
                    : View.VISIBLE);
            holder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
            holder.imgRightArrow.setVisibility(View.GONE);
        } else {
            // Any host that is not a RelatedTaskActivity must be a HomeActivity, or this cast
            // throws.
            Filters filter = ((HomeActivity) activity).getFilter();
            // Any sorting other than the default breaks the chains apart, so each row is drawn as
            // a standalone task, just like ONLY_TASK.
            if (filter != null && filter.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
                holder.vVerticalSeparator.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                holder.vDivider.setVisibility(View.VISIBLE);
            } else {
                // Linking status picks the timeline piece: ONLY_TASK is standalone with a divider;
                // FIRST_TASK has a filled dot with a line below; LAST_TASK has an outlined dot
                // with a line above and a divider; any other status is a middle link with lines on
                // both sides. Each branch sets all four views because holders are recycled.
                switch (Constants.TASK_LINKING_STATUS
                        .getLinkingStatusByValue(task.getLinkedStatus())) {
                    case ONLY_TASK:// For handling linking related changes
                        holder.vVerticalSeparator.setVisibility(View.GONE);
                        holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        holder.vSeparatorAboveDot.setVisibility(View.GONE);
                        holder.vDivider.setVisibility(View.VISIBLE);
                        break;
                    case FIRST_TASK:
                        holder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        holder.vSeparatorAboveDot.setVisibility(View.GONE);
                        holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        holder.vDivider.setVisibility(View.GONE);
                        break;
                    case LAST_TASK:
                        holder.vVerticalSeparator.setVisibility(View.GONE);
                        holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                        holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        holder.vDivider.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                        holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        holder.vDivider.setVisibility(View.GONE);
                        break;
                }
            }
        }
        // Delivery Disable Case Works for
        // Delivery task order combined with Pickup Task Order
        if (task.isDeliveryDisable() && task.getTaskType() == Constants.TaskType.DELIVERY) {
            //Handles check for linked pickup tasks and
            // disable delivery tasks which are linked
            // with any pick up task which is not completed.
            boolean pickupCompleted = true;
            // The chain comes from the host: HomeActivity looks up this task's parents, while
            // RelatedTaskActivity returns its own list directly, which may be null.
            ArrayList<Task> mTasksList = new ArrayList<>();
            if (activity instanceof HomeActivity) {
                mTasksList.addAll(((HomeActivity) activity).getParentTaskList(task));
            } else if (activity instanceof RelatedTaskActivity) {
                mTasksList = ((RelatedTaskActivity) activity).getParentTaskList();
            }
            if (mTasksList != null) {
                // A pending pickup in the chain blocks the delivery only if an entry with the same
                // job id (case ignored) in this adapter's list is also not completed. For example,
                // if chain pickup P1 is pending but this list holds P1 as completed, or holds no
                // P1 at all, the delivery stays enabled. The loop stops at the first pickup that
                // blocks.
                for (Task linkedTask : mTasksList) {
                    // Only pending pickup tasks can block the delivery
                    if (linkedTask.getTaskType() == Constants.TaskType.PICK_UP && !linkedTask.isCompleted()) {
                        // Checks for task list whether that pickup task
                        // completed or not
                        boolean pickUpTaskInProgress = false;
                        for (Task mTask : tasksList) {
                            if (mTask.getJob_id().equalsIgnoreCase(linkedTask.getJob_id())) {
                                if (!mTask.isCompleted()) {
                                    pickUpTaskInProgress = true;
                                    break;
                                }
                            }
                        }
                        pickupCompleted = !pickUpTaskInProgress;
                        if (!pickupCompleted)
                            break;
                    }
                }
            }
            // A disabled rlTask does not fire its click listener, so a blocked delivery cannot be
            // opened.
            if (!pickupCompleted) {
                // Show overlay and disable the delivery task
                // while any related pick up task is not completed
                holder.rlTask.setEnabled(false);
                holder.vOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.rlTask.setEnabled(true);
                holder.vOverlay.setVisibility(View.GONE);
            }
        } else {
            // Recycled holders may still carry a disabled state and overlay from another task, so
            // both are reset here.
            holder.rlTask.setEnabled(true);
            holder.vOverlay.setVisibility(View.GONE);
        }
        holder.rlTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isClickable()) {
                    return;
                }
                // Handle task type vertical
                //
                // An incomplete task of the Taxi vertical
                // opens the taxi screen instead of task details
                if (task.getFields() == null) {// isInsufficientData case
                    // In English the message is built as the this_text string, the app's name for
                    // a task in lower case for the current language, then has_insufficient_data;
                    // other languages use the single insufficient_data string.
                    String errorMsg = AppManager.getInstance().isEnglishLanguage(activity) ?
                            Restring.getString(activity, R.string.this_text) + " " +
                                    AppManager.getInstance().callTaskas(activity).toLowerCase(
                                            new Locale(AppManager.getInstance().getLanguage(activity))
                                    ) + " " + Restring.getString(activity, R.string.has_insufficient_data)
                            : Restring.getString(activity, R.string.insufficient_data);
                    Utils.snackBar(activity, errorMsg, Utils.SNACKBAR_ERROR);
                    return;
                } else if (activity instanceof RelatedTaskActivity) {
                    ((RelatedTaskActivity) activity).showTaskDetails(task);
                    // Returning here skips hiding the keyboard at the end.
                    return;
                } else {

                    // Open task details for completed tasks
                    // and for tasks of any vertical other than Taxi
                    if (task.isCompleted() || task.getVertical() != Constants.Vertical.TAXI) {
                        // Set when any task in the whole list, not just this one, is STARTED or
                        // ARRIVED; the details screen receives it.
                        boolean isAnyTaskInProgress = false;
                        for (Task inProgressTask : tasksList) {
                            if (inProgressTask.getTaskStatus() == Constants.TaskStatus.STARTED ||
                                    inProgressTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                                isAnyTaskInProgress = true;
                                break;
                            }
                        }
                        // Reaching this cast means the host is not a RelatedTaskActivity, since
                        // that case returned above.
                        HomeActivity homeActivity = (HomeActivity) activity;
                        Filters taskFilter = homeActivity.getFilter();
                        AppManager.getInstance().logFirebaseEvent("task_list_task_card");
                        Intent intent = new Intent(context, TaskDetailsActivity.class);
                        // True only when a filter exists and sorts by TIME or DISTANCE; a missing
                        // filter or any other sorting gives false.
                        boolean isFilterAvailable = (taskFilter != null && (taskFilter.getTaskSorting() == Constants.TaskSortingFilter.TIME.code ||
                                taskFilter.getTaskSorting() == Constants.TaskSortingFilter.DISTANCE.code));
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(Task.class.getName(), task);
                        bundle.putBoolean("is_task_in_progress", isAnyTaskInProgress);
                        bundle.putBoolean("is_filter_available", isFilterAvailable);
                        ArrayList<Task> relatedTasks = homeActivity.getParentTaskList(task);
                        ArrayList<Task> taskList = new ArrayList<>();
                        if (relatedTasks != null && !relatedTasks.isEmpty()) {
                            // Long chains are cut down. With 60 related tasks, subList(0, 49)
                            // copies indexes 0 to 48, 49 tasks in all. If the selected task is not
                            // among them, it is appended, making 50.
                            if (relatedTasks.size() > 50) {

                                // Restrict the chain of parent tasks when the list
                                // is longer than 50, making sure it still contains
                                // the selected task
                                taskList.addAll(relatedTasks.subList(0, 49));
                                boolean isContainWorkingTask = false;
                                for (Task mTask : taskList) {
                                    if (mTask.getJob_id().equalsIgnoreCase(task.getJob_id())) {
                                        isContainWorkingTask = true;
                                        break;
                                    }
                                }
                                if (!isContainWorkingTask) {
                                    taskList.add(task);
                                }
                                bundle.putParcelableArrayList("parent_tasks_list", taskList);
                            } else {
                                bundle.putParcelableArrayList("parent_tasks_list", relatedTasks);
                            }
                        } else {
                            // A null or empty chain is passed through as it is.
                            bundle.putParcelableArrayList("parent_tasks_list", relatedTasks);
                        }
                        intent.putExtras(bundle);
                        // These pairs animate the address and time/type views into the details
                        // screen under the names "address" and "taskTypeAndTime".
                        Pair<View, String> addressPair = Pair.create(holder.tvTaskAddress, "address");
                        Pair<View, String> timeAndTypePair = Pair.create(holder.tvTaskTimeAndType, "taskTypeAndTime");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, addressPair, timeAndTypePair);
                        // The result of the details screen returns to the host's onActivityResult
                        // under request code 507.
                        activity.startActivityForResult(intent, 507, options.toBundle());
                    } else {
                        // An incomplete taxi task opens the taxi screen only while the fleet
                        // status is on; otherwise an on-duty snackbar is shown and the keyboard is
                        // left as it is.
                        if (AppManager.getInstance().getFleetStatus(activity)) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(Task.class.getName(), task);
                            Transition.transit(activity, TaxiActivity.class, bundle);
                        } else {
                            Utils.snackBar(activity, Restring.getString(activity, R.string.switch_to_on_duty), Utils.SNACKBAR_INFO);
                            return;
                        }
                    }
                }
                // Reached only after the details or taxi screen has been opened.
                Utils.hideSoftKeyboard(activity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * The span covers the whole text. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
     * uncoloured, so later appends to the TextView are not coloured.
     */
    private Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Returns the internal list itself; a caller that changes it must also notify the adapter.
     */
    public ArrayList<Task> getTasksList() {
        return tasksList;
    }

    /**
     * <h2>ViewHolder</h2>
     * ViewHolder for the list item of tasks.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTaskTimeAndType, tvTaskAddress;
        private View vVerticalSeparator, vDivider;
        private ImageView imgDot;
        private final ImageView imgRightArrow;
        /**
         * taskView is the root of the row, and rlTask is the clickable area that gets enabled or
         * disabled and carries the click listener.
         */
        private View taskView, rlTask;
        private View vSeparatorAboveDot;
        private View vOverlay;


        ViewHolder(View view) {
            super(view);
            taskView = view;
            tvTaskTimeAndType = view.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = view.findViewById(R.id.tvAddress);
            vVerticalSeparator = view.findViewById(R.id.vSeparator);
            imgDot = view.findViewById(R.id.imgDot);
            imgRightArrow = view.findViewById(R.id.imgRightArrow);
            rlTask = view.findViewById(R.id.rlTask);
            vDivider = view.findViewById(R.id.vDivider);
            vSeparatorAboveDot = view.findViewById(R.id.vSeparatorAboveDot);
            vOverlay = view.findViewById(R.id.vOverlay);
        }

        public View getTaskView() {
            return taskView;
        }
    }

}
