/*
 * Shows one barcode row on the task details screen and keeps its value in step with the current
 * task's history, either on the server or in the local database when caching is on. The caller
 * builds the view, calls render with an item and attaches the returned View. The row's single
 * action button changes meaning through its tag string: "camera" opens the activity's scanner,
 * "done" saves the typed text through addNote, and "delete" removes it through deleteNote and asks
 * the activity to drop the row. The text watcher switches the tag between "camera" and "done" as
 * the field fills or empties. Saved entries are appended to the current task's history, either
 * with the server's id or with a local id made of "offline" followed by the current millisecond
 * clock.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

import retrofit2.Call;

public class AddBarcodeView implements View.OnClickListener, TextWatcher {

    private final String TAG = getClass().getSimpleName();

    private TaskDetailsActivity activity;

    private View view;

    private AddBarcodeItem item;

    private TextView tvCustomFieldLabel;
    private EditText etCustomFieldValue;

    private ImageView imgLock;
    private TextView tvCustomFieldValue;
    private View vEdit;
    private View vSave;

    private RelativeLayout rlEdit;
    private RelativeLayout rlEditSave;

    private String dataType;

    private View vSeparator;

    private View vCustomFieldIcon;

    private Constants.ActionEvent event;
    private ProgressBar vProgress;

    private LinearLayout llSaveDelete;
    private ImageView imgSaveDelete;
    private String lastData;
    private Task task;

    public AddBarcodeView(Context context) {

        // The context must be a TaskDetailsActivity, because any other type makes the cast throw.
        // A null context skips inflation and leaves every view field null.
        activity = (TaskDetailsActivity) context;

        if (activity == null)
            return;

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so the caller decides where the returned row is
        // attached.
        view = mInflater.inflate(R.layout.layout_add_barcode_field, null);

        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);

        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue);

        llSaveDelete = view.findViewById(R.id.llSaveDelete);
        // One listener serves the action button, and its tag string, not its id, selects the
        // action in onClick.
        llSaveDelete.setOnClickListener(this);

        imgSaveDelete = view.findViewById(R.id.imgSaveDelete);

    }

    /**
     * Fills the row from the item and picks the button's starting state. An empty note gets focus,
     * the keyboard and the scanner button; a filled note is locked behind a delete button. On a
     * completed task the button is hidden and the field stays disabled either way.
     */
    public View render(AddBarcodeItem item) {

        this.item = item;

        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.setVisibility(View.VISIBLE);

        tvCustomFieldLabel.setText(Restring.getString(activity, R.string.barcode));
        etCustomFieldValue.setText(item.getNote());
        etCustomFieldValue.setHint(Restring.getString(activity, R.string.enter_note));

        if (item.getNote().isEmpty()) {
            etCustomFieldValue.requestFocus();
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
            llSaveDelete.setTag("camera");
            etCustomFieldValue.setEnabled(true);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera);
        } else {
            llSaveDelete.setTag("delete");
            etCustomFieldValue.setEnabled(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
        }

        if (activity.getCurrentTask().isCompleted()) {

            llSaveDelete.setVisibility(View.GONE);

            etCustomFieldValue.setEnabled(false);
        }

        // The watcher is added after setText, so loading an existing note keeps the "delete" tag
        // instead of flipping it to "done".
        etCustomFieldValue.addTextChangedListener(this);

        return view;

    }

    private void enableControls(boolean isEnable) {
        etCustomFieldValue.setEnabled(isEnable);
        vProgress.setVisibility(View.GONE);
    }

    public void addNote(final AddBarcodeItem addBarcodeItem) {

        final Task currentTask = activity.getCurrentTask();

        // In caching mode no request is made: the item is marked uploaded, given a local "offline"
        // id and saved with the task at once.
        if (AppManager.getInstance().isCachingRequired(activity)) {

            addBarcodeItem.setUploaded(true);

            addBarcodeItem.setId("offline" + System.currentTimeMillis());

            currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());

            RealmOperations.updateRealmDatabase(activity, currentTask);

            return;

        }


        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_added")
                .add("job_id", currentTask.getJob_id())
                .add("text", addBarcodeItem.getNote())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity)).build();

        Call<CommonResponse> responseCall = RestClient.getApiInterface(activity).addTaskDetails(Dependencies.getStringLocale(activity), params.getMap());
        responseCall.enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse responseModel) {

                UniversalPojo response = responseModel.toResponseModel(UniversalPojo.class);

                // The server's inserted id replaces any earlier id, so a later delete sends the id
                // the server knows.
                addBarcodeItem.setId(response.getInsertedID());

                addBarcodeItem.setUploaded(true);

                currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());

                RealmOperations.updateTaskIfExist(activity, currentTask);

                // The activity is told of the addition only after the history and the database are
                // updated.
                activity.itemAdded("barcode_added");
            }

            @Override
            public void failure(APIError error) {

                // The failure's status code decides whether the item is stored offline like the
                // caching branch above. Otherwise it only gets "Retry" information and is not
                // added to the history.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {

                    addBarcodeItem.setUploaded(true);
                    addBarcodeItem.setId("offline" + System.currentTimeMillis());

                    currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
                    RealmOperations.updateRealmDatabase(activity, currentTask);

                } else
                    addBarcodeItem.setInformation("Retry");
            }
        });

    }

    /**
     * Finds the item's history entry, changes or removes it locally, and then either saves the
     * task in caching mode or sends a delete request.
     */
    private void deleteNote(AddBarcodeItem addBarcodeItem) {

        try {
            ArrayList<TaskHistory> taskHistories = activity.getCurrentTask().getTask_history();

            for (int i = 0; i < taskHistories.size(); i++) {

                TaskHistory taskHistory = taskHistories.get(i);

                // Only barcode entries are compared, so an entry of another type that shares the
                // same id is left alone.
                if (!(taskHistory.getType().equals("barcode_added")
                        || taskHistory.getType().equals("barcode_updated")
                        || taskHistory.getType().equals("barcode_deleted")))
                    continue;

                if (taskHistory.getId().equals(addBarcodeItem.getId())) {

                    // In caching mode an entry with a server id is kept but retyped to
                    // "barcode_deleted" and given a prefixed id, for example "123" becomes
                    // "offline123", and the item takes that id too. An entry whose id already
                    // holds "offline" is removed outright.
                    if (AppManager.getInstance().isCachingRequired(activity) && !taskHistory.getId().contains("offline")) {
                        taskHistory.setType("barcode_deleted");
                        taskHistory.setId("offline" + taskHistory.getId());
                        addBarcodeItem.setId(taskHistory.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());

                    } else
                        taskHistories.remove(i);

                    // Only the first matching entry is handled.
                    break;
                }
            }

        } catch (Exception e) {
            // Any exception during the scan, such as a null type or id, is only printed, and the
            // method still goes on to save or send the delete.
            e.printStackTrace();
        }

        // In caching mode the local change is stored and no request is sent.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
            return;
        }

        // When online, the entry has already been removed locally before this request is sent with
        // the item's id.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_deleted")
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("id", addBarcodeItem.getId())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity)
                ).build();

        Call<CommonResponse> responseCall = RestClient.getApiInterface(activity).deleteTaskDetail(Dependencies.getStringLocale(activity), params.getMap());
        responseCall.enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse response) {
                activity.itemAdded("barcode_deleted");
            }

            @Override
            public void failure(APIError error) {
            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.llSaveDelete:

                // The tag is set only by render, afterTextChanged and the cases below, and each
                // case moves the button to its next state.
                String tag = llSaveDelete.getTag().toString();

                switch (tag) {

                    case "done":

                        item.setNote(Utils.get(etCustomFieldValue));

                        addNote(item);

                        // The field is locked and the button becomes delete straight after addNote
                        // is called, without waiting for the request's result.
                        etCustomFieldValue.setEnabled(false);

                        llSaveDelete.setTag("delete");
                        imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);

                        break;

                    case "camera":

                        // The activity gets request code 523 and this row's view, so it can write
                        // the scan result back into this row.
                        activity.setBarcodeRequestCode(523);
                        activity.setBarcodeView(view);
                        activity.openScanner();
                        break;

                    case "delete":

                        deleteNote(item);
                        // The row is dropped from the activity right away, whether or not the
                        // delete request later succeeds.
                        activity.removeBarcode(view);

                        break;

                }

                break;
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any text, even a single space, turns the button into "done"; clearing the field brings
        // back the scanner.
        if (s.toString().length() > 0) {
            llSaveDelete.setTag("done");
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small);
        } else {
            llSaveDelete.setTag("camera");
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera);
        }

    }

}
