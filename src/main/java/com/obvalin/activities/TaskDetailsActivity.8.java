/*
 * Drives the status flow of one task on its details screen, sending each status change to the
 * server or queuing it locally when caching is required, then updating the Realm copy, the parent
 * task list and the view. Paper holds a timestamp keyed by job id: the first status change writes
 * it, and a later one turns it into whole minutes. Those minutes go into the request and into a
 * matching custom field. Custom field views for images, audio, documents, checklists and barcodes
 * are fetched by a saved list position. A flag blocks a second change while one is pending, and a
 * background task fetches route directions for travel time or map drawing.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;

import io.paperdb.Paper;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;

@SuppressWarnings({"WeakerAccess", "unchecked", "deprecation"})
public class TaskDetailsActivity extends BaseActivity  implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
    // Log tag taken from the runtime class name, so a subclass logs under its own name.
    private final String TAG = getClass().getSimpleName();
    // Set just before a status request is built and cleared on success, on failure and on the
    // location-error path. While it is set, the three-argument changeTaskStatus returns at once.
    private boolean isStatusChangeInProgress;

    // Sent as "totalFare" with every status change request.
    private long totalFare;

    // Filled from the server response only when the status just applied is SUCCESSFUL.
    private JobEarningsReport jobEarningsReport;
    // The task being shown and changed. It is saved under the Task class name in the instance
    // state.
    private Task currentTask;
    // Set when a stored timestamp exists and the task is ARRIVED. After the next successful
    // change, the Paper entry for the job id is deleted, so the following step starts a fresh
    // timer.
    private boolean deletePaperDb;

    // Hidden together with layoutSlider when the task has no next status (-1).
    private RelativeLayout rlPositiveAction;
    // After an ACCEPTED or DECLINED change, every parent task is appended here with the new
    // status.
    private ArrayList<Task> queuedTasks;
    // Kept in step with status changes: afterTaskStatusChanged replaces the entry whose job id
    // matches.
    private ArrayList<Task> parentTasksList;
    // Set after a successful change when parentTasksList holds exactly two tasks.
    private boolean reloadRelatedTask;
    private View layoutSlider;

    // Sent under the keyTravelTime parameter name with each status change.
    private int googleTime;
    // Minutes elapsed since the stored Paper timestamp, from integer division of milliseconds. For
    // example, 450000 ms gives 7. It is also the value written into the keyTimeToLoad custom
    // field.
    private long diffInMin;
    // Index into the task's custom field list used by all getCustomField* lookups. It is saved in
    // the instance state so the right view is found after recreation.
    private int customFieldImageViewPosition;
    // Used both as the request parameter name for elapsed minutes and as the custom field label
    // searched by getCustomFeild.
    private String keyTimeToLoad;
    private String keyTravelTime;
    private int barcodeRequestCode;
    // Set when the server reports the task as deleted, just before the screen is closed.
    private boolean taskDeleted;



    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Task and FleetInfo are stored under their class names, lists and ints under literal
        // keys. Any restore has to read these same keys.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelableArrayList("queued_tasks", queuedTasks);
        outState.putParcelableArrayList("parent_tasks_list", parentTasksList);
        outState.putInt("custom_field_image_view_position", customFieldImageViewPosition);
        outState.putInt("barcode_request_code", barcodeRequestCode);
        outState.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        // Called after the values are added, so the framework saves view state into the same
        // bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            View v = getCurrentFocus();
            // Only focused EditText views on UP or MOVE events are checked. Every other touch is
            // dispatched unchanged.
            if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText) {
                int[] coordinates = new int[2];
                v.getLocationOnScreen(coordinates);
                // Converts the raw screen point into the same parent coordinates as
                // getLeft/getTop. For example, a view at screen x 100 with left 20 and a touch at
                // raw x 90 gives 90+20-100=10, which is below left 20 and so outside.
                float x = ev.getRawX() + v.getLeft() - coordinates[0];
                float y = ev.getRawY() + v.getTop() - coordinates[1];
                // Focus is cleared on every such touch, inside or outside the field. Only the
                // keyboard hiding depends on the bounds check.
                findViewById(android.R.id.content).setFocusableInTouchMode(true);
                findViewById(android.R.id.content).clearFocus();
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    Utils.hideSoftKeyboard(this);
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Required by SignaturePad.OnSignedListener; clearing the pad needs no action here.
    @Override
    public void onClear() {

    }



    // Required by SignaturePad.OnSignedListener; nothing happens when a signature is completed.
    @Override
    public void onSigned() {

    }



    // Required by SeekBar.OnSeekBarChangeListener; starting a drag needs no action.
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    // Returns the view at customFieldImageViewPosition only if it is a CustomFieldAudioView. It
    // returns null when the task has no fields, the list is empty, the position is past the end,
    // or the view is another type.
    private CustomFieldAudioView getCustomFieldAudioView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldImageViewPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldImageViewPosition).getView();
            }
            return (object instanceof CustomFieldAudioView) ? (CustomFieldAudioView) object : null;
        } else {
            return null;
        }
    }

    
    // Same lookup as the audio one, typed to CustomFieldCheckList, and also null-tolerant about
    // getFields().
    private CustomFieldCheckList getCustomFieldChecklist() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldImageViewPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldImageViewPosition).getView();
            }
            return (object instanceof CustomFieldCheckList) ? (CustomFieldCheckList) object : null;
        } else {
            return null;
        }
    }

    // Same lookup typed to CustomFieldImageView. Unlike the audio lookup, it calls getFields()
    // directly, so the task must have a fields object.
    private CustomFieldImageView getCustomFieldImageView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldImageViewPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldImageViewPosition).getView();
            }
            return (object instanceof CustomFieldImageView) ? (CustomFieldImageView) object : null;
        } else {
            return null;
        }
    }

    // Same null-tolerant lookup typed to CustomFieldDocumentView.
    private CustomFieldDocumentView getCustomFieldDocumentView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldImageViewPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldImageViewPosition).getView();
            }
            return (object instanceof CustomFieldDocumentView) ? (CustomFieldDocumentView) object : null;
        } else {
            return null;
        }
    }

    // Same lookup typed to CustomFieldTextView for barcode results. Like the image lookup, it
    // requires getFields() to be non-null.
    private CustomFieldTextView getCustomFieldBarcode() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldImageViewPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldImageViewPosition).getView();
            }
            return (object instanceof CustomFieldTextView) ? (CustomFieldTextView) object : null;
        } else {
            return null;
        }
    }

    // Walks every custom field rather than the saved position, and stops each audio view that is
    // currently playing. It does nothing when there are no fields.
    public void stopPlayer(){
        if(currentTask.getFields() != null){
            ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
            if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
                for (CustomField customField : customFieldArrayList){
                    Object resultView = customField.getView();
                    if(resultView instanceof CustomFieldAudioView){
                        if (((CustomFieldAudioView)resultView).getAudioPlayer().isAudioPlaying()){
                            ((CustomFieldAudioView)resultView).stopAudioPlayer(true);
                        }
                    }
                }
            }
        }
    }

    // Records the new status on the task and updates any stored Realm copy. It then swaps the task
    // into parentTasksList by job id and hands control to checkNextOption.
    private void afterTaskStatusChanged(int status, Task task) {
        task.setJob_status(String.valueOf(status));
        RealmOperations.updateTaskIfExist(this, task);
        // This is an alias, not a copy, so the set() below edits parentTasksList directly. Only
        // the first matching job id is replaced.
        ArrayList<Task> taskArrayList = parentTasksList;
        for (int i = 0; i < taskArrayList.size(); i++) {
            if (taskArrayList.get(i).getJob_id().equals(task.getJob_id())) {
                parentTasksList.set(i, task);
                break;
            }
        }
        Log.e(TAG, "Task Status :: " + task.getTaskStatus());
        checkNextOption(task);
    }

    // When the app manager says caching is required, it stores the task and queues a pending
    // action with the intended status. It returns true so the caller skips the network request.
    private boolean isTaskCachingRequired(int status, Task task) {
        if (getAppManager().isCachingRequired(this)) {
            RealmOperations.updateRealmDatabase(this, task);
            RealmOperations.insertPendingAction(this, task.getJob_id(), "", status, "");
            return true;
        }
        return false;
    }

    private void requestPermissions() {
        // Opens the call screen straight away when permissions are already held. Otherwise it asks
        // for them with a localized explanation.
        if (OpenTokPermission.getInstance().hasPermissions(this)) {
            openObvalinTok(true);
        } else {
            OpenTokPermission.getInstance().requestPermission(this, Restring.getString(this, R.string.error_request_access_video_call));
        }
    }

    private void openObvalinTok(boolean isOngoingCall) {
        Intent intent = new Intent(this, OpenTokActivity.class);
        // The user id is turned into a String by concatenation, so a numeric id arrives as text.
        intent.putExtra("user_id", "" + getFleetInfo().getUser_id());

        intent.putExtra("name", currentTask.getCustomerName());
        intent.putExtra("job_id", currentTask.getJob_id());
        intent.putExtra("is_ongoing", isOngoingCall);
        startActivity(intent);
    }

    private void getRouteTime(Task task) {
        // No route lookup is made when the job address equals the pickup address, ignoring case.
        // googleTime then keeps its current value.
        if (task.getJobAddress().equalsIgnoreCase(task.getJob_pickup_address())) return;
        // getDistance is true, so the result goes to setGoogleDistance instead of being drawn on
        // the map.
        new GetRouteTask(task.getPickupLatLong(), task.getJobAddressLatLong(), true).execute();
    }

    // Moves a given task to STARTED. With caching required, the change is only applied locally.
    // Otherwise it is sent to the server, and on failure it is cached if caching has become
    // required, or else the flow simply continues to checkNextOption.
    private void changeTaskStatus(final Task mNextTask) {
        final int intendedStatus = Constants.TaskStatus.STARTED.value;
        if (isTaskCachingRequired(intendedStatus, mNextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(intendedStatus, mNextTask);
        } else {
            long difference = 0;
            // The timer is keyed by currentTask's job id, not mNextTask's. On the first call it is
            // written and difference stays 0. On a later call it becomes whole minutes, for
            // example 125000 ms gives 2.
            if (Paper.book().exist(currentTask.getJob_id())) {
                // the stored start time is written as a long timestamp
                long time = Paper.book().read(currentTask.getJob_id(), 0L);
                difference = getDiffrence(time, new Date().getTime());
                difference = difference / 60000;
            } else {
                Paper.book().write(currentTask.getJob_id(), new Date().getTime());
            }
            // Pickup tasks also push the elapsed minutes into the matching custom field before the
            // request is built.
            if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                GetTotalFare();
            }
            // reason and custom_fields are sent empty for this automatic start.
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", intendedStatus)
                    .add("job_id", mNextTask.getJob_id())
                    .add("reason", "")
                    .add(keyTimeToLoad, difference)
                    .add(keyTravelTime, googleTime)
                    .add("totalFare", totalFare)
                    .add("custom_fields", "")
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    afterTaskStatusChanged(intendedStatus, mNextTask);
                }

                @Override
                public void failure(APIError error) {
                    // A failed request is retried through the caching path. If caching is still
                    // not required, the task keeps its old status but the flow continues.
                    if (isTaskCachingRequired(intendedStatus, mNextTask)) {
                        afterTaskStatusChanged(intendedStatus, mNextTask);
                    } else {
                        checkNextOption(mNextTask);
                    }
                }
            });
        }
    }

    // Main status change for currentTask: isPositive picks the next positive or negative status,
    // and reason travels with the request. errorInLocationUpdate diverts to a Proceed/Retry dialog
    // instead of sending anything.
    private void changeTaskStatus(final boolean isPositive, final String reason, boolean errorInLocationUpdate) {
        // This runs before the in-progress guard, so the load/unload timing call happens even when
        // another change is pending.
        if (this.currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED && this.currentTask.getLoad_unload_status() == 1) {
            changeJonLoadUnloadTime(false, this.currentTask, isPositive, reason, errorInLocationUpdate);
        }
        if (isStatusChangeInProgress) return;
        // The first change for a job stores a timestamp. A later one computes diffInMin; for
        // example, stored 10:00:00 and now 10:07:30 gives 450000 ms, which is 7 minutes.
        if (currentTask != null && Paper.book().exist(currentTask.getJob_id())) {
            long time = Paper.book().read(currentTask.getJob_id());
            diffInMin = getDiffrence(time, new Date().getTime());
            diffInMin = diffInMin / 60000;
            if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                deletePaperDb = true;
            }
        } else {
            if (currentTask != null) {
                Paper.book().write(currentTask.getJob_id(), new Date().getTime());
            }
        }
        isStatusChangeInProgress = true;
        if (!errorInLocationUpdate) {
            // value of the chosen next status. The negative branch is what a decline or failure
            // path takes.
            final int intendedStatus = (isPositive ? currentTask.getNextPositiveStatus() : currentTask.getNextNegativeStatus()).value;
            // -1 means the task has no next status in that direction. Loading, sliders, the action
            // views and the in-progress flag are reset here.
            if (intendedStatus == -1) {
                showLoading(false);
                resetSliders();
                isStatusChangeInProgress = false;
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
            }
            // When isCachingRequired returns true, no request is made here and only the on-demand
            // auto-accept check below runs.
            if (!isCachingRequired(intendedStatus, isPositive, reason, this.currentTask)) {
                if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                    GetTotalFare();
                }
                // Unlike the start-only variant, custom_fields carries the fields that must go up
                // with this status, and reason is the caller's text.
                CommonParams params = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("job_status", intendedStatus)
                        .add("job_id", this.currentTask.getJob_id())
                        .add("reason", reason)
                        .add(keyTimeToLoad, diffInMin)
                        .add(keyTravelTime, googleTime)
                        .add("totalFare", totalFare)
                        .add("custom_fields", getUpdatableCustomFields(intendedStatus))
                        .add("lat", LocationUtils.getLATITUDE(this))
                        .add("version", "v2")
                        .add("lng", LocationUtils.getLONGITUDE(this))
                        .build();
                RestClient.getApiInterface(this).changeJobStatus(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        // Cleared first so any follow-up change started from this callback is not
                        // blocked by the guard.
                        isStatusChangeInProgress = false;
                        if (deletePaperDb) {
                            Paper.book().delete(currentTask.getJob_id());
                        }
                        // The server refuses this step because a linked pickup is not done, and
                        // returns that pickup's job id. Without an id nothing more happens.
                        // Otherwise the dialog offers to open the pickup or to reset the sliders.
                        if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.PICK_UP_INCOMPLETE) {
                            final String jobId = ((UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class)).getJob_id();
                            if (jobId == null) return;
                            String pickUpNotCompletedMessage = "";
                            String firstText = Restring.getString(TaskDetailsActivity.this, R.string.pickup_not_completed);
                            String secondText = Restring.getString(TaskDetailsActivity.this, R.string.first_text);
                            pickUpNotCompletedMessage += firstText + " " + secondText;

                            OptionsDialog optionsDialog = new OptionsDialog.Builder((Activity) TaskDetailsActivity.this)
                                    .message(pickUpNotCompletedMessage)
                                    .positiveButton(R.string.go_to_pickup_text)
                                    .negativeButton(R.string.cancel_text)
                                    .listener(new OptionsDialog.Listener() {
                                        @Override
                                        public void performPositiveAction(int requestCode, Bundle data) {
                                            getTaskById(jobId);
                                        }

                                        @Override
                                        public void performNegativeAction(int requestCode, Bundle data) {
                                            showLoading(false);
                                            resetSliders();
                                        }
                                    })
                                    .build();
                            optionsDialog.show();

                        } else {
                            // A deleted task ends the flow: the server message is shown,
                            // taskDeleted is set and the screen closes without updating local
                            // state.
                            if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                Utils.snackBar(TaskDetailsActivity.this, commonResponse.getMessage(), Toast.LENGTH_SHORT);
                                taskDeleted = true;
                                performBackAction(true);
                                return;
                            }
                            if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                                jobEarningsReport = (JobEarningsReport) commonResponse.toResponseModel(JobEarningsReport.class);
                            }
                            // Accepting or declining applies to every parent task, and each one is
                            // queued with the new status.
                            if (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.DECLINED.value) {
                                for (Task task : parentTasksList) {
                                    task.setJob_status("" + intendedStatus);
                                    queuedTasks.add(task);
                                }
                            }
                            if (parentTasksList.size() == 2) {
                                reloadRelatedTask = true;
                            }
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                            currentTask.setJob_status("" + intendedStatus);
                            // On-demand fleets, for a non-taxi task opened when not already in
                            // progress, chain straight into the next positive change after
                            // ACCEPTED. updateTask is skipped for this step.
                            if (getFleetInfo() != null && getFleetInfo().isOnDemand() && !currentTask.isTaxiTask()) {
                                Bundle bundle = getIntent().getExtras();
                                if (bundle != null && !bundle.getBoolean("is_task_in_progress", false) && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                                    performChangeTaskStatus(true, "", false);
                                    return;
                                }
                            }
                            updateTask(intendedStatus, isPositive);
                        }
                    }

                    @Override
                    public void failure(final APIError error) {
                        // The flag is cleared and the screen re-rendered on the UI thread, so the
                        // sliders reflect the unchanged status.
                        isStatusChangeInProgress = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                render();
                            }
                        });

                        switch (Codes.StatusCode.get(error.getStatusCode())) {
                            case NETWORK_ERROR:
                                // On a network error with caching enabled, the screen is updated
                                // as though the change succeeded. Otherwise only the error message
                                // is shown.
                                if (getAppManager().isCachingEnable(TaskDetailsActivity.this)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateTask(intendedStatus, isPositive);
                                        }
                                    });
                                } else
                                    Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                                break;
                            default:
                                Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                });
            } else {
                // Cached path: the same on-demand auto-advance after ACCEPTED applies, without the
                // taxi check.
                if (getFleetInfo() != null && getFleetInfo().isOnDemand()) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null && !bundle.getBoolean("is_task_in_progress", false) && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                        performChangeTaskStatus(true, "", false);
                    }
                }
            }
        } else {
            isStatusChangeInProgress = false;
            // The English word for task in the message is replaced with the name the app manager
            // uses for tasks.
            String message = Restring.getString(this, R.string.task_without_location).replace(getString(R.string.task_en), getAppManager().callTaskas(this));
            final OptionsDialog optionsDialogOnDemand = new OptionsDialog.Builder(this)
                    .message(message)
                    .positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text))
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int requestCode, Bundle data) {
                            // Proceed re-runs the change with errorInLocationUpdate false, so it
                            // is sent without a fresh location update.
                            changeTaskStatus(isPositive, reason, false);
                        }

                        @Override
                        public void performNegativeAction(int requestCode, Bundle data) {
                            // Retry tries the location update again before changing the status.
                            sendLocationAndChangeTaskStatus(isPositive, reason);
                        }
                    })
                    .build();
            optionsDialogOnDemand.show();
            // Each location failure is logged as an api_failure analytics event naming the
            // location endpoint.
            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            getAppManager().logFirebaseEvent("api_failure", bundle);
        }
    }

    // Only pushes the elapsed minutes to the custom field labelled keyTimeToLoad. totalFare itself
    // is not changed here.
    public void GetTotalFare() {
        getCustomFeild(keyTimeToLoad);// time to load and unload

    }

    // Finds the custom field whose label matches case-insensitively; the last match wins because
    // the loop does not stop. It always sends diffInMin and sends nothing when no label matches.
    // It requires getFields() to be non-null.
    private void getCustomFeild(String label) {
        CustomField customField = null;
        ArrayList<CustomField> keysList = currentTask.getFields().getCustom_field();
        for (CustomField customField1 : keysList) {
            if (customField1.getLabel().equalsIgnoreCase(label)) {
                customField = customField1;
            }
        }
        if (customField != null) {
            updateCustomFields(customField, "" + diffInMin);
        }

    }

    private void updateCustomFields(CustomField customField, String data) {
        // The local field data is set before the request, so it keeps the new value even if the
        // upload fails.
        customField.setData(data);
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", customField.getLabel())
                .add("data", data)
                .add("job_id", currentTask.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).updateCustomFields(Dependencies.getStringLocale(this), params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {

            @Override
            public void success(CommonResponse commonResponse) {
                // On success the sent value becomes both the fleet data and the updated value.
                customField.setFleet_data(customField.getData());
                customField.setUpdatedValue(customField.getData());
                // The field is flagged as needing an update only when the value sent was empty.
                customField.setNeedsUpdate(data.isEmpty() ? true : false);
            }

            // Failures are ignored: no retry and no message.
            @Override
            public void failure(APIError error) {

            }
        });
    }

    // Plain end minus start in milliseconds. It is negative if the clock moved back between the
    // two readings.
    private long getDiffrence(long start, long end) {
        long diff = 0;
        diff = end - start;
        return diff;
    }

    // Fetches directions JSON between two points off the main thread. The result either feeds
    // travel time through setGoogleDistance or is drawn as a path before the map camera moves.
    private class GetRouteTask extends AsyncTask<Void, Void, String> {
        String url;
        LatLng source;
        LatLng destination;
        boolean getDistance;

        GetRouteTask(LatLng source, LatLng destination, boolean getDistance) {
            this.source = source;
            this.destination = destination;
            // The URL is built in the constructor, on the calling thread, before execute() is
            // called.
            url = MapUtils.makeDirectionUrl(TaskDetailsActivity.this, source, destination);
            this.getDistance = getDistance;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpRequester httpRequester = new HttpRequester();
            return httpRequester.getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // In distance mode the result is passed on even when null. In map mode only a non-null
            // result is drawn, but the camera always moves.
            if (getDistance) setGoogleDistance(result);
            else {
                if (result != null) {
                    Log.e(TAG, "Directions url:" + url);
                    Log.e(TAG, "Directions url:" + url);
                    getPath(result);
                }
                moveMapCameraPosition(true);
            }
        }

    }
}
