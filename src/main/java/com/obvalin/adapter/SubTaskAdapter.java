/*
 * Displays each row of a sub-task table as a list item and saves status changes made from it. Each
 * row is a list of Body cells whose column types come from the shared Head list. onBindViewHolder
 * renders non-status cells as TableField views and uses the status cell's value to choose between
 * the Complete/Cancel buttons and a completed or canceled label. A tap in ViewHolder writes the
 * new status into the row. performSaveAction then either stores it locally through updateDatabase
 * and RealmOperations or sends it to the server, reverting the cell on a failure that is not
 * cached. hitCount tracks saves still in progress, and getStatus reports whether any remain.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.TableField;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows and head are indexed in parallel: cell i of every row belongs to column head.get(i), so
 * head must have at least as many entries as the longest row.
 */
public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> {

    private final String TAG = SubTaskAdapter.class.getSimpleName();

    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind that uses it for
     * button labels.
     */
    private Context context;
    private List<List<Body>> bodyList;
    private final List<Head> head;
    private SubTaskActivity activity;
    /**
     * Number of status saves started but not yet resolved. performSaveAction adds one, and each
     * success, local save or non-cached failure takes one away.
     */
    private int hitCount;

    /**
     * Stage of the most recent save: UPDATING when started, then SUCCESSFUL or FAILED.
     */
    private Constants.ActionEvent event;

    public SubTaskAdapter(Activity activity, List<List<Body>> bodyList, List<Head> head) {
        this.bodyList = bodyList;
        this.head = head;
        // The cast means the adapter only works inside a SubTaskActivity; any other Activity
        // throws ClassCastException here.
        this.activity = (SubTaskActivity) activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_subtask_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Shadows the field: here bodyList holds only the cells of this one row.
        final List<Body> bodyList = this.bodyList.get(position);
        final int cellCount = bodyList.size();
        // Cleared first because holders are recycled; without it, fields from a previously bound
        // row would stay above this row's fields.
        holder.llTableFields.removeAllViews();
        holder.btnComplete.setText(Restring.getString(context, R.string.complete));
        holder.btnCancel.setText(Restring.getString(context, R.string.cancel));
        for (int i = 0; i < cellCount; i++) {

            // Status cells get no TableField; they only decide which status controls the row
            // shows.
            if (head.get(i).getType().equalsIgnoreCase("status")) {
                // When both the task and the field can be edited, value "1" shows the completed
                // label, "2" the canceled label, and anything else the Complete and Cancel
                // buttons.
                if (activity.getCurrentTask().isEditable() && !activity.getCurrentTaskCustomField().isReadOnly()) {
                    switch (bodyList.get(i).getVal("")) {
                        case "1":
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            holder.llCompleteCancel.setVisibility(View.GONE);
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                            holder.btnAction.setText(Restring.getString(activity, R.string.completed));
                            break;
                        case "2":
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            holder.llCompleteCancel.setVisibility(View.GONE);
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                            holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text));
                            break;
                        default:
                            holder.llCompleteCancel.setVisibility(View.VISIBLE);
                            holder.linearTaskCompleted.setVisibility(View.GONE);
                            break;
                    }

                } else {
                    // In the read-only case no buttons are shown. The label appears only for a
                    // completed task whose status is "1" or "2", and the undo area is hidden.
                    holder.llCompleteCancel.setVisibility(View.GONE);
                    holder.linearTaskCompleted.setVisibility(View.GONE);
                    if (activity.getCurrentTask().isCompleted()) {
                        holder.rlUndo.setVisibility(View.GONE);
                        holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                        switch (bodyList.get(i).getVal("")) {
                            case "1":
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                                holder.btnAction.setText(Restring.getString(activity, R.string.completed));
                                break;
                            case "2":
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                                holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text));
                                break;
                            default:
                                holder.linearTaskCompleted.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            } else {
                View itemView = new TableField(activity).render(bodyList.get(i), head.get(i));
                holder.llTableFields.addView(itemView);
            }
            // Runs after the status branch for every cell, so one editable cell in the row hides
            // both status areas whatever the status value was.
            if (bodyList.get(i).isEditable()) {
                holder.llCompleteCancel.setVisibility(View.GONE);
                holder.linearTaskCompleted.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One list item per table row.
        return bodyList.size();
    }


    /**
     * Holds the row's views. Its click listener is attached to Complete, Cancel and the undo area,
     * so each tap is routed through onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RelativeLayout rlUndo;
        private LinearLayout llTableFields, linearTaskCompleted, llCompleteCancel;
        private final Button btnCancel, btnComplete, btnAction;

        ViewHolder(View itemView) {
            super(itemView);
            this.llTableFields = itemView.findViewById(R.id.llTablesItems);
            this.linearTaskCompleted = itemView.findViewById(R.id.linearTaskCompleted);
            this.llCompleteCancel = itemView.findViewById(R.id.llCompleteCancel);
            this.btnComplete = itemView.findViewById(R.id.btnComplete);
            this.btnCancel = itemView.findViewById(R.id.btnCancel);
            this.btnAction = itemView.findViewById(R.id.btnAction);
            this.rlUndo = itemView.findViewById(R.id.rlRevert);
            btnComplete.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            rlUndo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick " + getAdapterPosition() + " ");
            final int clickPosition = getAdapterPosition();
            // Until the relayout after a click, the row has no position; a tap then does nothing.
            if (clickPosition == RecyclerView.NO_POSITION) return;
            final List<Body> bodyList = SubTaskAdapter.this.bodyList.get(clickPosition);
            // Kept so the cell can be restored if the server rejects the change and it is not
            // cached.
            final String oldStatus = bodyList.get(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition))).getVal("");
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                // Each branch writes the status into the adapter's row at once, so the list shows
                // the new state before the save returns. Complete writes "1", Cancel "2" and undo
                // "0".
                case R.id.btnComplete:
                    try {
                        bundle.putString("action", "COMPLETED");
                        SubTaskAdapter.this.bodyList.get(clickPosition)
                                .get(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition)))
                                .setVal("1");
                        performSaveAction(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition)), clickPosition, "1", oldStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnCancel:
                    try {
                        bundle.putString("action", "CANCELLED");
                        SubTaskAdapter.this.bodyList.get(clickPosition).
                                get(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition)))
                                .setVal("2");
                        performSaveAction(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition)), clickPosition, "2", oldStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.rlRevert:
                    try {
                        bundle.putString("action", "INITIAL");
                        SubTaskAdapter.this.bodyList.get(clickPosition).
                                get(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition)))
                                .setVal("0");
                        performSaveAction(getStatusPosition(SubTaskAdapter.this.bodyList.get(clickPosition)), clickPosition, "0", oldStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Logged for every tap; the bundle carries the action name set by the branch taken.
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status",bundle);
            // Rebinds all rows so onBindViewHolder applies the visibility for the new status.
            notifyDataSetChanged();
        }
    }

    /**
     * col is the status column, row the list position and data the new status value. oldStatus is
     * used only to undo the change after a failure.
     */
    private void performSaveAction(final int col, final int row, final String data, final String oldStatus) {
        hitCount++;
        event = Constants.ActionEvent.UPDATING;
        // When caching is required, the change is saved locally only and no request is sent;
        // updateDatabase balances the hitCount increment above.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateDatabase(data, row, col);
            RealmOperations.updateSubTask(activity, activity.getCurrentTaskCustomField().getLabel(), activity.getCurrentTask().getJob_id(), data, "" + row, "" + col);
        } else {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("row", row)
                    .add("col", col)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            // The request is asynchronous, so hitCount stays raised until one of the callbacks
            // below runs.
            RestClient.getApiInterface(activity).updateTableFields(Dependencies.getStringLocale(activity), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(
                    activity, false, true) {
                @Override
                public void success(CommonResponse response) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    try {
                        // Updates the activity's table copy, not the adapter rows, which onClick
                        // already changed, and stores it as JSON in the field's fleet_data.
                        TableData tableData = activity.getSubTasks();
                        tableData.getBody().get(row).get(col).setVal(data);
                        activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(tableData));
                        Log.e(TAG, "performSaveAction: " + tableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hitCount--;
                }

                @Override
                public void failure(APIError error) {
                    // A failure that still calls for caching is treated like an offline save, so
                    // the new status stays on screen.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        // updateDatabase already decrements the pending hit count
                        updateDatabase(data, row, col);
                        RealmOperations.updateSubTask(activity, activity.getCurrentTaskCustomField().getLabel(), activity.getCurrentTask().getJob_id(), data, "" + row, "" + col);
                    } else {
                        event = Constants.ActionEvent.FAILED;
                        // Otherwise the row goes back to its old status and the list is rebound to
                        // show it.
                        bodyList.get(row).get(col).setVal(oldStatus);
                        notifyDataSetChanged();
                        hitCount--;
                    }
                }
            });
        }
    }

    /**
     * Applies one status change to the activity's table and writes it as JSON into the current
     * custom field. It then replaces the field with the same label in the task's field list and
     * persists the whole task.
     */
    private void updateDatabase(String data, int row, int col) {
        event = Constants.ActionEvent.SUCCESSFUL;

        CustomField customField = activity.getCurrentTaskCustomField();
        try {
            TableData tableData = activity.getSubTasks();
            tableData.getBody().get(row).get(col).setVal(data);
            customField.setFleet_data(new Gson().toJson(tableData));
            Log.e(TAG, "performSaveAction: " + tableData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed outside the try so the pending count falls even when the table update throws.
        hitCount--;
        ArrayList<CustomField> customFieldList = activity.getCurrentTask().getFields().getCustom_field();
        // Stops at the first matching label. If none matches, the list is left as it is and the
        // task is still saved.
        for (int i = 0; i < customFieldList.size(); i++) {
            if (customFieldList.get(i).getLabel().equals(customField.getLabel())) {
                customFieldList.set(i, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

    /**
     * Returns the index of the first column whose head type is "status", ignoring case. For heads
     * [text, status, number] it returns 1. With no status column it falls back to 0, the first
     * column.
     */
    private int getStatusPosition(List<Body> bodyList) {
        int statusPosition = 0;
        for (int i = 0; i < bodyList.size(); i++) {
            if (head.get(i).getType().equalsIgnoreCase("status")) {
                statusPosition = i;
                break;
            }
        }
        return statusPosition;
    }

    /**
     * True while any save is pending. Two quick taps give hitCount 2; after one callback it is 1
     * and this still returns true, and after both it returns false.
     */
    public boolean getStatus() {
        return hitCount > 0;
    }
}
