/*
 * Shows a task's checklist as checkboxes and saves the whole list each time one is tapped. A tap
 * sets the item's flag, raises a pending-save counter and calls performSaveAction. That method
 * serializes every item to JSON and either writes it locally through updateDatabase when caching
 * is required or posts it to the server. Success, failure and the local write each lower the
 * counter, so getStatus reports whether a save is still in flight. The host must be a
 * CheckListActivity, which supplies the current task and its custom field.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> {

    private final String TAG = CheckListAdapter.class.getSimpleName();
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private CheckListActivity activity;
    /**
     * Number of saves started but not yet settled: each tap adds one and each outcome of
     * performSaveAction takes one away.
     */
    private int hitCount;
    private Constants.ActionEvent event;

    public CheckListAdapter(Activity activity, ArrayList<CustomFieldCheckListItem> checkListItems) {
        this.checkListItems = checkListItems;
        this.activity = (CheckListActivity) activity;
    }

    @Override
    public CheckListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout attributes on the row's root in the XML are
        // dropped and the RecyclerView supplies default layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checklist_item, null);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final CustomFieldCheckListItem checkListItem = checkListItems.get(position);
        viewHolder.cbCheckListItem.setText(checkListItem.getValue());
        viewHolder.cbCheckListItem.setChecked(checkListItem.getCheck());
        Log.i("getCheck", "==" + position + " " + checkListItem.getCheck());
        // Locks the box when the task can't be edited or the field is read-only. Once disabled
        // here, the box is not re-enabled in this method.
        if (!activity.getCurrentTask().isEditable() || activity.getCurrentTaskCustomField().isReadOnly()) {
            viewHolder.cbCheckListItem.setEnabled(false);
        }
        viewHolder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked());
                hitCount++;
                // The check is stored as the text "true" or "false", built from the box state
                // after the tap has toggled it.
                checkListItem.setCheck(viewHolder.cbCheckListItem.isChecked() + "");
                performSaveAction(view, viewHolder.pbCheckList, viewHolder.cbCheckListItem, checkListItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return checkListItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatCheckBox cbCheckListItem;

        private ProgressBar pbCheckList;

        ViewHolder(View itemView) {
            super(itemView);
            cbCheckListItem = itemView.findViewById(R.id.cbCheckListItem);
            pbCheckList = itemView.findViewById(R.id.pbCheckList);
        }
    }

    /**
     * This method will perform the save action on the data.
     */
    private void performSaveAction(final View view, final ProgressBar progressBar, final AppCompatCheckBox cbCheckListItem, final CustomFieldCheckListItem checkListItem) {
        Type type = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType();
        // The JSON holds every item in the list, not only the tapped one, so each save sends the
        // full checklist state.
        final String data = new Gson().toJson(checkListItems, type);
        Log.e(TAG, "performSaveAction: " + data);
        // Local path: the save is written to the database with no spinner and no network call, and
        // updateDatabase also settles the counter.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateDatabase(data);
            return;
        }
        event = Constants.ActionEvent.UPDATING;
        // The spinner shows and the tapped view stays disabled until the call settles, which keeps
        // that box from firing a second save during the request.
        progressBar.setVisibility(View.VISIBLE);
        view.setEnabled(false);
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                .add("data", data)
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                CustomField customField = activity.getCurrentTaskCustomField();
                // On success the field keeps the sent JSON as both its stored and its updated
                // value and is marked as not needing an update. This matches the local path except
                // for the sync flag and the timestamp.
                customField.setFleet_data(data);
                customField.setUpdatedValue(data);
                customField.setNeedsUpdate(false);
                hitCount--;
                progressBar.setVisibility(View.GONE);
                view.setEnabled(true);
            }

            @Override
            public void failure(APIError error) {
                progressBar.setVisibility(View.GONE);
                view.setEnabled(true);
                if (AppManager.getInstance().isCachingEnable(activity) &&
                        Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                    // updateDatabase takes this save off the pending count
                    updateDatabase(data);
                } else {
                    hitCount--;
                    // The box still shows the tapped value here, so both lines flip it back. For
                    // example, a box just checked becomes unchecked and its item's flag becomes
                    // "false", which undoes the tap both on screen and in the list.
                    checkListItem.setCheck(!cbCheckListItem.isChecked() + "");
                    cbCheckListItem.setChecked(!cbCheckListItem.isChecked());
                }
            }
        });
    }

    /**
     * True while at least one save is still pending.
     */
    public boolean getStatus() {
        return hitCount > 0;
    }

    /*
     * Update the database.
     */
    private void updateDatabase(String data) {
        // Marks the field for a later sync, stamped in yyyy-MM-dd HH:mm:ss format. It then puts
        // the field into the task's custom field list in place of the first entry with the same
        // label and stores the whole task through Realm.
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField customField = activity.getCurrentTaskCustomField();
        customField.setFleet_data(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        hitCount--;
        ArrayList<CustomField> customFields = activity.getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < customFields.size(); i++) {
            if (customFields.get(i).getLabel().equals(customField.getLabel())) {
                customFields.set(i, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

}
