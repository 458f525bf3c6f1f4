/*
 * Shows a custom field's checklist items in a list and hands the field back to the caller as an
 * activity result. The field and task are read from saved state when it exists, otherwise from the
 * intent extras, keyed by their class names; onSaveInstanceState writes them under the same keys,
 * so a recreated screen restores them. setAdapter parses the items through getChecklist and gives
 * that same list instance to the adapter. performBackAction serializes that list into the field's
 * data on exit. Leaving is refused while the adapter's getStatus reports true.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pickup.au.driver.R;
import com.obvalin.adapter.CheckListAdapter;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class CheckListActivity extends BaseActivity implements View.OnClickListener
{
    private final String TAG = CheckListActivity.class.getName();
    private final int iBack = R.id.llBack;
    private Task currentTask;
    private CustomField customField;
    /**
     * Parsed checklist items shared with the adapter; null when the chosen JSON is null or parsing
     * throws, and in that case no adapter is attached.
     */
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private CheckListAdapter checkListAdapter;
    private RecyclerView rvCheckList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_check_list);
        // Runs after setContentView because init looks up views in the inflated layout.
        init(savedInstanceState);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == iBack)
        {
            performBackAction();
        }
    }

    private void init(Bundle savedInstanceState)
    {
        Log.e(TAG, "init");
        // Saved state wins over the intent extras, so after recreation the values stored by
        // onSaveInstanceState are used instead of the original launch values.
        Bundle bundle = savedInstanceState;

        if (bundle == null)
        {
            bundle = getIntent().getExtras();
        }

        if(bundle != null) {
            customField = bundle.getParcelable(CustomField.class.getName());
            currentTask = bundle.getParcelable(Task.class.getName());
        }
        TextView tvTitle = findViewById(R.id.tvTitle);
        findViewById(R.id.llBack).setOnClickListener(this);
        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        // The layout manager must be set and customField loaded before this, since setAdapter
        // parses the field and attaches the adapter to rvCheckList.
        setAdapter();
        tvTitle.setText(customField.getLabelName(this));
    }

    public void performBackAction()
    {
        // While the adapter reports an ongoing update, the screen stays open and only an info
        // snackbar is shown; no result is set.
        if (checkListAdapter != null && checkListAdapter.getStatus()) {
            Utils.snackBar(this, getString(com.obvalin.R.string.please_wait_while_updating_data_text), findViewById(com.obvalin.R.id.rlParent), Utils.SNACKBAR_INFO);
        } else {
            // The possibly edited items are written back into the field's data as JSON; if parsing
            // failed, checkListItems is null and the field's data is left as it was.
            String json = new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.getType());
            if (checkListItems != null) {
                customField.setData(json);
            }
            // The field goes back under its class-name key, the same key the caller used when it
            // launched this screen.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), customField);
            Log.e(TAG, "CustomField Sent: "+customField.toString());
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            Transition.exit(this);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Hardware back takes the same path, so the status check and the result also apply here.
        performBackAction();
    }

    private void setAdapter()
    {
        try
        {
            // An exception from parsing is caught below and shown as a parse-problem snackbar,
            // leaving the list null on first load.
            checkListItems = getChecklist(customField);
            if(checkListItems != null) {
                checkListAdapter = new CheckListAdapter(this, checkListItems);
                rvCheckList.setAdapter(checkListAdapter);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), findViewById(com.obvalin.R.id.rlParent), Utils.SNACKBAR_ERROR);
        }
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) {
        Log.e(TAG, "CustomField: "+customField.toString());
        Log.e(TAG, "CustomField Data: "+customField.getData());
        // Fleet data is preferred only when it is non-null and non-empty; e.g. fleet data "" with
        // data "[...]" parses data. Exit writes only to data, so a non-empty fleet data still
        // takes priority on the next parse.
        if (customField.getFleet_data() != null) {
            if (!customField.getFleet_data().equalsIgnoreCase("")) {
                return new Gson().fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.getType());
            }else {
                return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.getType());
            }
        }else {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.getType());
        }
    }

    /**
     * Exposes the field loaded in init to other code holding this activity.
     */
    public CustomField getCurrentTaskCustomField()
    {
        return customField;
    }

    public Task getCurrentTask()
    {
        return currentTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored under the same keys init reads, so both values survive recreation.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(outState);
    }
}
