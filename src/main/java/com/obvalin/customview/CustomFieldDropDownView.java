/*
 * Shows a task's dropdown custom field as a row that is either locked or editable, with a hidden
 * Spinner behind it, and saves each new choice. The constructor inflates the layout from a
 * TaskDetailsActivity context. render must be called next: it binds a CustomField, builds the
 * Spinner items with a prompt at index 0, and restores the position of the stored value. Choosing
 * an item leads to performSaveAction. If caching is required, it writes the field and the local
 * Realm database. Otherwise it posts to the server, and falls back to local storage for failure
 * status codes that call for caching. lastPosition is shared across these steps and restores the
 * label after a failed save.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Acts as the field's CustomField.Listener, so the field can swap in a new CustomField and read
 * the save status, and also as the Spinner's selection listener.
 */
public class CustomFieldDropDownView implements CustomField.Listener, AdapterView.OnItemSelectedListener {

    private final String TAG = CustomFieldDropDownView.class.getSimpleName();
    private TaskDetailsActivity activity;
    private View view;
    private Task task;
    private CustomField customField;
    private TextView tvCustomFieldLabel;
    private Spinner spnCustomFieldValues;
    private RelativeLayout rlDropDownParent;
    private TextView tvDropDownValue;
    private LinearLayout llDropDown;
    private ProgressBar vProgress;
    private TextView tvRequired;
    private View vDownArrow;
    /**
     * Null until the first save attempt, UPDATING while a request is pending, and SUCCESSFUL or
     * FAILED after it ends.
     */
    private Constants.ActionEvent event;
    /**
     * Spinner index of the last stored value. 0 means the prompt item, and any n of 1 or more maps
     * to dropdown entry n-1.
     */
    private int lastPosition = 0;
    private ImageView imgLock;

    public CustomFieldDropDownView(Context context) {
        // The cast needs a TaskDetailsActivity. A null context returns early with every view field
        // unset, so render must not be called then.
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;
        task = activity.getCurrentTask();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_custom_field_drop_down, null);

        vProgress = view.findViewById(R.id.vProgress);
        imgLock = view.findViewById(R.id.imgLock);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues);
        rlDropDownParent = view.findViewById(R.id.rlDropDownParent);
        // The visible row passes taps on to the hidden Spinner so its popup opens. Disabling the
        // row blocks this.
        rlDropDownParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spnCustomFieldValues.performClick();
            }
        });
        llDropDown = view.findViewById(R.id.llDropDown);
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        vDownArrow = view.findViewById(R.id.vDownArrow);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        // A stored value containing a comma is treated as no selection: for example, "A,B" becomes
        // empty and the prompt is shown.
        if (this.customField.getFleet_data() != null && this.customField.getFleet_data().contains(",")) {
            this.customField.setFleet_data("");
        }

        // Fields start locked. Only weight_estimate_of_waste is editable, and only while the task
        // status is ARRIVED. Delivery_address is forced to stay locked.
        boolean isLocked = true;
        if (customField.getLabel().equalsIgnoreCase("weight_estimate_of_waste") &&
                task.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
            isLocked = false;
        }

        if (customField.getLabel().equalsIgnoreCase("Delivery_address")) {
            isLocked = true;
        }

        rlDropDownParent.setEnabled(!isLocked);
        imgLock.setVisibility(isLocked ? View.VISIBLE : View.GONE);
        llDropDown.setVisibility(isLocked ? View.GONE : View.VISIBLE);
        String data = Utils.assign(this.customField.getFleet_data());
        // The required badge shows only when the task is in progress, the field is mandatory and
        // no value is stored.
        tvRequired.setVisibility(task.isInProgress() && this.customField.isMandatory() && data.isEmpty() ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        Log.e(TAG, "render: data=" + data);
        ArrayList<CustomFieldDropDownItem> dropdown = this.customField.getDropdown();
        String items[];
        if (dropdown != null) {
            // The items array is one longer than the dropdown, so dropdown entry i sits at Spinner
            // position i+1. For example, a stored " large" matching entry 2 "Large" gives
            // lastPosition 3, since matching ignores case and surrounding spaces. If entries
            // repeat, the last match wins.
            items = new String[dropdown.size() + 1];
            items[0] = Restring.getString(activity, R.string.select_text);
            for (int i = 0; i < dropdown.size(); i++) {
                items[i + 1] = dropdown.get(i).getValue();
                if (data.trim().equalsIgnoreCase(items[i + 1].trim()))
                    lastPosition = i + 1;
            }
            // An empty mandatory value flags the field as needing an update, with an empty updated
            // value.
            if (data.equalsIgnoreCase("") && this.customField.isMandatory()) {
                this.customField.setNeedsUpdate(true);
                this.customField.setUpdatedValue("");
            }
            tvDropDownValue.setText(data.equalsIgnoreCase("") ? Restring.getString(activity, R.string.select_text) : data);
            ArrayAdapter adapter = new ArrayAdapter<>(activity,
                    R.layout.layout_custom_field_drop_down_list_item, items);
            spnCustomFieldValues.setAdapter(adapter);
            spnCustomFieldValues.setOnItemSelectedListener(this);
            // When the Spinner reports this selection, position equals lastPosition, so
            // onItemSelected only refreshes the label and does not save again.
            spnCustomFieldValues.setSelection(lastPosition);
        }
        return view;
    }

    /**
     * position is the spinner position of data. It becomes lastPosition once the value is stored,
     * on the server or locally.
     */
    private void performSaveAction(final String data, final int position) {
        Log.e(TAG, "performSaveAction: " + data);
        // In caching mode the value is stored locally and marked for sync, with no request sent.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCfAndDb(data);
            lastPosition = position;
        } else {
            // Hiding the arrow, showing progress and disabling the row stop another selection from
            // starting while the request is pending.
            vDownArrow.setVisibility(View.GONE);
            vProgress.setVisibility(View.VISIBLE);
            rlDropDownParent.setEnabled(false);
            event = Constants.ActionEvent.UPDATING;
            // isPushRequired is 1 only for the weight_estimate_of_waste label.
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("isPushRequired", customField.getLabel().equalsIgnoreCase("weight_estimate_of_waste") ? 1 : 0)
                    .add("data", data)
                    .add("job_id", task.getJob_id())
                    .add("lat",  LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(final CommonResponse commonResponse) {
                            event = Constants.ActionEvent.SUCCESSFUL;
                            customField.setFleet_data(data);
                            customField.setUpdatedValue(data);
                            // needsUpdate stays true only when the saved value is empty.
                            customField.setNeedsUpdate(data.isEmpty());
                            vProgress.setVisibility(View.GONE);
                            vDownArrow.setVisibility(View.VISIBLE);
                            rlDropDownParent.setEnabled(true);
                            lastPosition = position;
                            RealmOperations.updateTaskIfExist(activity, task);
                            tvRequired.setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(APIError error) {
                            event = Constants.ActionEvent.FAILED;
                            // Failure status codes that call for caching still count as success,
                            // with the value stored locally. Otherwise the label goes back to the
                            // item at lastPosition (position n shows dropdown entry n-1), or to
                            // the prompt when lastPosition is 0. The Spinner's own selection is
                            // left as chosen.
                            if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                                updateCfAndDb(data);
                                lastPosition = position;
                                event = Constants.ActionEvent.SUCCESSFUL;
                            } else {
                                if (lastPosition != 0) {
                                    tvDropDownValue.setText(customField.getDropdown().get(lastPosition - 1).getValue());
                                } else {
                                    tvDropDownValue.setText(Restring.getString(activity, R.string.select_text));
                                }
                            }
                            vProgress.setVisibility(View.GONE);
                            vDownArrow.setVisibility(View.VISIBLE);
                            rlDropDownParent.setEnabled(true);
                        }
                    });
        }
    }

    /**
     * Writes the value into the field, flags it for later sync with a local timestamp in
     * yyyy-MM-dd HH:mm:ss form, then saves the whole task to Realm.
     */
    private void updateCfAndDb(String value) {
        customField.setFleet_data(value);
        customField.setUpdatedValue(value);
        customField.setNeedsUpdate(value.isEmpty());
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        RealmOperations.updateRealmDatabase(activity, task);
        tvRequired.setVisibility(View.GONE);
    }

    @Override
    public void reflect(CustomField inCustomField) {
        // Later selections and saves read and write this new object.
        this.customField = inCustomField;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Null if no save has been attempted yet.
        return event;
    }

    @Override
    public Object getView() {
        // Returns this controller, not the inflated View, which render returns instead.
        return this;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.e(TAG, "onFleetRightSelected: position=" + position + ", last_position=" + lastPosition);
        // Selections on a completed task are ignored.
        if (task.isCompleted())
            return;
        // Picking the prompt only resets lastPosition. The stored value is left as it is and
        // nothing is saved.
        if (position == 0) {
            lastPosition = position;
            return;
        } else if (position == this.lastPosition) {
            if (position != 0) {
                tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
            } else {
                customField.setNeedsUpdate(true);
                customField.setFleet_data("");
                customField.setUpdatedValue("");
            }
        } else {
            // The label changes right away, before the save result arrives. A failed save puts it
            // back.
            tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
            Log.e(TAG, "onFleetRightSelected: not returned");
            performSaveAction(customField.getDropdown().get(position - 1).getValue(), position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
