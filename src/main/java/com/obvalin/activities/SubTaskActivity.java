/*
 * Shows a task's custom field table in a list and lets the user edit and save it. init reads the
 * Task and CustomField from the saved state or the intent, and setAdapter parses the table from
 * the field's JSON into subTasks. The Edit and Cancel buttons switch the toolbar and each cell's
 * editable flag. Save checks mandatory columns, writes the values into the cells, and stores the
 * table JSON back on the field. It then either writes to the local Realm cache or posts to the
 * server, falling back to the cache on some errors. The event field and the adapter status keep
 * the user from leaving while an update is running, and leaving returns the field as the result.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.adapter.SubTaskAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubTaskActivity extends BaseActivity implements View.OnClickListener {

    private final int iBack = com.pickup.au.driver.R.id.llBack;
    private static final int iCancel = R.id.llCancel;
    private static final int iEdit = R.id.llEdit;
    private static final int iSave = R.id.llSave;
    private final String TAG = SubTaskActivity.class.getName();

    private LinearLayout llEdit, llBack, llSave, llCancel;
    private ImageView imgNoData;
    private RecyclerView rvCheckList;
    private RelativeLayout rlParent;

    /**
     * These fields are set by init. subTasks is the parsed table: editing, validation and
     * serialization all change these same row and head lists in place.
     */
    private Task currentTask;
    private CustomField customField;
    private TableData subTasks;
    private SubTaskAdapter subTaskAdapter;

    /**
     * Null until the first save. performSaveAction sets it to UPDATING, and it becomes SUCCESSFUL
     * when the server succeeds, when a failure does not need caching, or when updateDatabase runs.
     */
    private Constants.ActionEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        init(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // The four toolbar buttons map to these four ids. Edit and Cancel call the same two
        // toggles with opposite flags.
        switch (v.getId()) {
            case iEdit:
                getAppManager().logFirebaseEvent("custom_field_table_edit");
                toggleEditMode(true);
                toggleView(true);
                break;
            case iBack:
                performBackAction();
                break;
            case iSave:
                sendData();
                break;
            case iCancel:
                toggleEditMode(false);
                toggleView(false);
                break;
        }
    }

    private void init(Bundle savedBundle) {
        Log.e(TAG, "init");
        // Saved state is read first, so after the activity is recreated it uses the field as last
        // saved instead of the original extras. If both bundles are null, the getParcelable calls
        // throw.
        Bundle b = savedBundle != null ? savedBundle : getIntent().getExtras();
        customField = b.getParcelable(CustomField.class.getName());
        currentTask = b.getParcelable(Task.class.getName());

        rlParent        =       findViewById(R.id.rlParent);
        TextView tvTitle         =       findViewById(com.pickup.au.driver.R.id.tvTitle);
        llBack          =       findViewById(com.pickup.au.driver.R.id.llBack);
        llCancel        =       findViewById(R.id.llCancel);
        llEdit          =       findViewById(R.id.llEdit);
        // Edit is offered only when the task is editable and the field's app_side is 3. This uses
        // getCurrentTask, so currentTask must already be read from the bundle.
        llEdit.setVisibility(getCurrentTask().isEditable() && getCurrentTaskCustomField().getApp_side() == 3 ? View.VISIBLE : View.GONE);
        llSave          =       findViewById(R.id.llSave);
        rvCheckList     =       findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        imgNoData       =       findViewById(R.id.imgNoData);

        // This must run after the views are found, because setAdapter uses rlParent, rvCheckList,
        // imgNoData and llEdit.
        setAdapter();

        tvTitle.setText(customField.getLabelName(this));

        // Setting Click Listeners
        Utils.setOnClickListener(this, llBack, llEdit, llSave, llCancel);
    }

    public void performBackAction() {
        getAppManager().logFirebaseEvent("custom_field_table_back");
        // The user cannot leave while the adapter reports it is busy or a save is UPDATING; a
        // snackbar is shown instead. A save that has already ended as SUCCESSFUL does not block
        // leaving.
        if ((subTaskAdapter != null && subTaskAdapter.getStatus()) || event == Constants.ActionEvent.UPDATING) {
            Utils.snackBar(SubTaskActivity.this, getString(R.string.please_wait_while_updating_data_text), rlParent, Utils.SNACKBAR_INFO);
        } else {
            // The result carries the field under the same key init reads. After a save this
            // includes the new fleet_data, so the caller sees the edited table.
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), customField);
            Log.e(TAG, "CustomField Sent: " + customField.toString());
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            Transition.exit(SubTaskActivity.this);
        }
    }

    /**
     * The system back button goes through the same busy check as the toolbar Back.
     */
    @Override public void onBackPressed() {
        performBackAction();
    }

    private void setAdapter() {
        try {
            subTasks = getSubTasks();
            // An empty body shows the no-data image instead of the list. A parse failure in
            // getSubTasks, or no table at all, lands in the catch, which shows a snackbar and
            // hides Edit, since there is nothing to edit.
            if (subTasks.getBody().size() > 0) {
                rlParent.setBackgroundResource(R.color.list_background);
                // The adapter gets the lists held by subTasks itself. Changes made by toggleView
                // and sendData show up after notifyDataSetChanged without building a new adapter.
                subTaskAdapter = new SubTaskAdapter(this, subTasks.getBody(), subTasks.getHead());
                rvCheckList.setAdapter(subTaskAdapter);
                rvCheckList.setVisibility(View.VISIBLE);
                imgNoData.setVisibility(View.GONE);
            } else {
                rlParent.setBackgroundResource(R.color.white);
                rvCheckList.setVisibility(View.GONE);
                imgNoData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(SubTaskActivity.this, getString(R.string.parse_problem), rlParent, Utils.SNACKBAR_ERROR);
            llEdit.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty fleet_data is used before data. For example, if fleet_data is "" or null, the
     * table comes from data. Once a save has stored the whole table in fleet_data, reopening the
     * screen shows the saved values.
     */
    public TableData getSubTasks() throws Exception {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        if (customField.getFleet_data() == null) {
            return new Gson().fromJson(customField.getData(), TableData.class);
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            return new Gson().fromJson(customField.getData(), TableData.class);
        } else {
            Log.e(TAG, "CustomField fleet Data: " + customField.getFleet_data());
            return new Gson().fromJson(customField.getFleet_data(), TableData.class);
        }
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones init reads, so a recreated activity gets the same task and field
        // objects back.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds one new row with an empty value for each cell in the first row, copying that cell's
     * head, then appends the row. With no rows, get(0) throws, and the catch shows the parse
     * snackbar.
     */
    public void addRow() {
        try {
            List<Body> bodies = new ArrayList<>();
            Head head = new Head();
            List<Body> bodyList = subTasks.getBody().get(0);
            for (int i = 0; i < bodyList.size(); i++) {
                Body body = new Body();
                body.setVal("");
                body.setHead(bodyList.get(i).getHead());
                head.setType(subTasks.getHead().get(i).getType());
                bodies.add(body);
                subTasks.addHead(head);
            }
            subTasks.addBody(bodies);
            if (subTaskAdapter != null) {
                subTaskAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(SubTaskActivity.this, getString(R.string.parse_problem), rlParent, Utils.SNACKBAR_ERROR);
        }
    }

    private void toggleEditMode(boolean flag) {
        Utils.hideSoftKeyboard(this);
        // Save and Cancel appear only in edit mode, and Edit and Back only outside it. While
        // editing, the toolbar offers no Back; the system back button still goes through
        // performBackAction.
        llSave.setVisibility(flag ? View.VISIBLE : View.GONE);
        llCancel.setVisibility(flag ? View.VISIBLE : View.GONE);
        llEdit.setVisibility(flag ? View.GONE : View.VISIBLE);
        llBack.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    private void sendData() {
        Utils.hideSoftKeyboard(this);
        // Cells are checked row by row. column restarts at 0 for each row and indexes the head
        // list, so a row with more cells than there are heads would go past the end of that list.
        for (List<Body> bodyList : subTasks.getBody()) {
            int column = 0;
            for (Body body : bodyList) {
                body.setEditable(false);
                String updatedValue = Utils.assign(body.getUpdatedValue());
                // A cell is required only if its column is both mandatory and editable. For
                // example, in a required column with no updated value and a stored val of "", the
                // cell is invalid. With an updated value of "5", val becomes "5" and the updated
                // value is cleared.
                boolean isMandatory = subTasks.getHead().get(column).isMandatory() && subTasks.getHead().get(column).isEditable();
                boolean isValid = (!isMandatory || !(body.getUpdatedValue() == null ? body.getVal("").isEmpty() : body.getUpdatedValue().isEmpty()));
                if (isValid) {
                    if (body.getUpdatedValue() != null) {
                        body.setVal(updatedValue);
                        body.setUpdatedValue(null);
                    }
                } else {
                    Utils.snackBar(SubTaskActivity.this, getString(R.string.please_fill_all_mandatory_fields), rlParent, Utils.SNACKBAR_ERROR);
                    // Saving stops at the first failing cell. Cells already visited in this pass
                    // have been committed; every cell is editable again, so edit mode stays usable
                    // and the failing cell can be filled in.
                    toggleView(true);
                    return;
                }
                column++;
            }
        }
        // The whole table, heads included, goes into fleet_data so getSubTasks reads it next time.
        // The server and the Realm subtask record get only the body JSON.
        getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));
        Log.i("body", "==" + new Gson().toJson(subTasks.getBody()));
        toggleEditMode(false);
        performSaveAction(new Gson().toJson(subTasks.getBody()));
        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    private void toggleView(boolean isEdit) {
        for (List<Body> bodyList : subTasks.getBody()) {
            for (Body body : bodyList) {
                body.setEditable(isEdit);
            }
        }
        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    private void performSaveAction(final String data) {
        // Set before either branch, so back stays blocked until the cache write or the network
        // callback changes event.
        event = Constants.ActionEvent.UPDATING;

        // When caching is required, the update is stored locally and no request is made.
        // updateDatabase sets event back to SUCCESSFUL at once.
        if (getAppManager().isCachingRequired(this)) {
            updateDatabase();
            RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
        } else {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(SubTaskActivity.this))
                    .add("custom_field_label", getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", getCurrentTask().getJob_id())
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(SubTaskActivity.this))
                    .add("lng", LocationUtils.getLONGITUDE(SubTaskActivity.this))
                    .build();
            RestClient.getApiInterface(this).updateTableFields(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(SubTaskActivity.this, false, true) {
                @Override public void success(CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                }

                @Override public void failure(APIError error) {
                    // The error status code decides whether the update is kept locally. Otherwise
                    // event is still set to SUCCESSFUL, so the screen can be left even though the
                    // server did not take the change.
                    if (getAppManager().isCachingRequired(SubTaskActivity.this, error.getStatusCode())) {
                        updateDatabase();
                        RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
                    } else {
                        event = Constants.ActionEvent.SUCCESSFUL;
                    }
                }
            });
        }
    }

    private void updateDatabase() {
        // Set first, so a failure while serializing below does not leave the screen blocked.
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField field = getCurrentTaskCustomField();
        try {
            field.setFleet_data(new Gson().toJson(subTasks));
            Log.e(TAG, "performSaveAction: " + subTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is matched by label, and the first match in the task's own field list is
        // replaced, so the stored task holds the new table. If no label matches, the list stays as
        // it is and the task is still written.
        ArrayList<CustomField> fields = getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getLabel().equals(field.getLabel())) {
                fields.set(i, field);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(this, getCurrentTask());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 527 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this);
        }
    }
}
