/*
 * Shows one task, lets the driver change its status with a slider, and hands the updated task list
 * back to the screen that started it. Slider moves go through onProgressChanged and onSlide for
 * live feedback. On release, onStopTrackingTouch snaps the thumb to 0, 50 or 100 and
 * onSlideCompleted passes the result to resolveAction. After a status change, updateTask records
 * history and syncs parentTasksList, then checkNextOption picks the earnings screen, the invoice,
 * the next job, leaving, or a re-render. currentTask and parentTasksList are shared by almost
 * every method, while the boolean flags are only read in performBackAction, where they become the
 * result Intent. Push notifications arrive through onTaskStatusChanged, and helpers parse
 * directions JSON into a route polyline and a duration.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.Extras;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import io.realm.RealmResults;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides map, click and signature callbacks, the class listens for task notifications, for slider
 * movement and for the end of media playback.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * The task being shown; server refetches, related-task lookups, the next job and the pickup
     * dialog all replace it, and every other method acts on whatever it holds at that moment.
     */
    private Task currentTask;
    /**
     * List returned to the caller under "parent_tasks_list"; updateCurrentTask keeps its entry for
     * the current job in sync, and performBackAction builds a one-element list when it is null or
     * empty.
     */
    private ArrayList<Task> parentTasksList;
    /**
     * Set by a negative status change or a deletion notification, and returned as
     * "update_all_data".
     */
    private boolean taskDeleted;
    /**
     * Set when a pickup with a delivery (or a delivery with a pickup) changes, or on any task
     * notification, and returned as "reload_tasks_list".
     */
    private boolean reloadTasksList;
    /**
     * While true, performBackAction refuses to leave and only shows a wait message.
     */
    private boolean isStatusChangeInProgress;
    /**
     * Set when a notification concerns a job other than the one shown.
     */
    private boolean reloadRelatedTask;
    private boolean isTaskStatusChanged;

    private LinearLayout llImages;
    /**
     * Slider view of layout
     **/
    private LinearLayout llSlider;
    /**
     * Label for the status about to be applied; its alpha grows with the slider's distance from
     * the rest point.
     */
    private TextView tvChangingStatus;
    /**
     * Progress ends at 0 and 100; only those two exact values, reached after snapping, trigger a
     * status change.
     */
    private SeekBar slider;
    private TextView tvNegativeSlider;
    /**
     * When it has formula fields, a successful task opens the earnings screen before anything
     * else.
     */
    private JobEarningsReport jobEarningsReport;

    /**
     * Map variables
     **/
    private GoogleMap googleMap;
    /**
     * Route duration in whole minutes; integer division truncates, so 754 seconds gives 12.
     */
    private int googleTime;

    /**
     * The "required" labels below are shown or hidden by itemAdded according to whether their
     * fields hold any entries.
     */
    private LinearLayout llNotes;
    private TextView tvNotesRequired;
    private LinearLayout llBarcode;
    private TextView tvBarCodesRequired;
    private TextView tvSignatureRequired;
    private TextView tvImagesRequired;
    /**
     * View use to show and hides signature view.
     **/
    private View vSignatureView;

    /**
     * Fetches the task by id and replaces currentTask with the first element returned. An empty
     * array leaves the screen unchanged, and failures are ignored.
     */
    private void getTaskFromServer(String jobId) {
        Log.e(TAG, "getTaskFromServer: " + jobId);
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();
        RestClient.getApiInterface(this).viewTaskViaId(Dependencies.getStringLocale(this), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse response) {
                        Task[] tasks = response.toResponseModel(Task[].class);
                        if (tasks.length > 0) {
                            currentTask = tasks[0];
                            // In active-task mode a completed task is not shown again; the screen
                            // closes instead.
                            if (getAppManager().getFleetInfo() != null && getAppManager().getFleetInfo().isActiveTask() && currentTask.isCompleted()) {
                                performBackAction(false);
                            } else
                                render();
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Replaces the first entry whose job_id equals the current task's with currentTask, so edits
     * made here reach the caller's list. The loop reads a copy and writes to the original, and no
     * match leaves the list untouched. parentTasksList must be non-null.
     */
    private void updateCurrentTask() {
        if (!parentTasksList.isEmpty()) {
            ArrayList<Task> tasks = new ArrayList<>();
            tasks.addAll(parentTasksList);
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                {
                    if (tasks.get(i).getJob_id().equals(currentTask.getJob_id())) {
                        parentTasksList.set(i, currentTask);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a status change locally after it has been decided. It writes the code as a string,
     * appends a "state_changed" history entry with a localized description and a UTC timestamp,
     * reports the last location and syncs the list. It then either leaves the screen (negative) or
     * chooses what comes next (positive).
     */
    private void updateTask(final int statusCode, final boolean isPositive) {
        currentTask.setJob_status(statusCode + "");
        TaskHistory newTaskHistory = new TaskHistory();
        newTaskHistory.setType("state_changed");
        newTaskHistory.setDescription(Restring.getString(TaskDetailsActivity.this, currentTask.getTaskStatusDescription()) + " " + Restring.getString(this, R.string.at_text));
        // The time is formatted as an ISO-like string first and then passed through convertToUTC
        // for the stored value.
        String creationDate = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        newTaskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(creationDate));
        AppManager.getInstance().updateTaskStatus(LocationUtils.getLastLatLng(this));
        currentTask.getTask_history().add(newTaskHistory);
        updateCurrentTask();
        // First task in the list that is not completed yet
        Task nextTask = null;
        // A next task is looked for only when the list isn't filtered, the current task is
        // completed and the list is non-empty; it is the first uncompleted task in list order.
        if (getIntent().getExtras() != null && !getIntent().getExtras().getBoolean("is_filter_available") && currentTask.isCompleted() && parentTasksList != null && !parentTasksList.isEmpty()) {
            Iterator<Task> iterator = parentTasksList.iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                if (!task.isCompleted()) {
                    nextTask = task;
                    break;
                }
            }
        }
        // A negative change makes the caller reload all of its data.
        if (!isPositive) {
            taskDeleted = true;
        }
        // A linked pickup/delivery pair changes together, so the caller must reload its list.
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery()) ||
                (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup())) {
            reloadTasksList = true;
        }
        if (isPositive) {
            if (nextTask != null) {
                // On-demand fleets without customer OTP move an accepted or acknowledged non-taxi
                // next task forward straight away; every other case goes through the normal choice
                // of next screen.
                if (!getFleetInfo().isCustomerOtpEnabled() && !nextTask.isTaxiTask() && getFleetInfo().isOnDemand() && (nextTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED
                        || nextTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
                    changeTaskStatus(nextTask);
                } else {
                    checkNextOption(nextTask);
                }
            } else {
                checkNextOption(null);
            }
        } else {
            performBackAction(true);
        }
    }

    /**
     * The order of checks sets priority: earnings screen, invoice, next job, leaving when
     * completed without a delivery, load/unload timing when arrived with load_unload_status 0,
     * otherwise re-render. nextJob is forwarded so those screens can hand it back.
     */
    private void checkNextOption(Task nextJob) {
        if (isOpenEarningScreen())
            openEarningsActivity(true, nextJob);
        else if (isInvoiceAvailable())
            showInvoice(false, nextJob);
        else if (nextJob != null) {
            openNextJob(nextJob);
        } else if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
            performBackAction(true);
        } else if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED && currentTask.getLoad_unload_status() == 0) {
            // nextJob is always null on this branch, because the non-null case was taken above.
            changeJonLoadUnloadTime(true, nextJob);
        } else
            render();
    }

    /**
     * An invoice is only considered after a successful status.
     */
    private boolean isInvoiceAvailable() {
        return (currentTask.isSuccessful() && currentTask.hasInvoice(this));
    }

    /**
     * True for a successful task whose earnings report has driver or customer formula fields; in
     * that case the report's total is also copied into the task when the task already has a driver
     * total. Otherwise it falls back to the rating-and-comment flag, and it is false for any
     * unsuccessful task.
     */
    private boolean isOpenEarningScreen() {
        if (currentTask.isSuccessful()) {
            if (jobEarningsReport != null && (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields())) {
                if (currentTask.getDriverJobTotal() != null) {
                    currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
                }
                return true;
            }
            return currentTask.isRatingAndCommentEnable();
        }
        return false;
    }

    /**
     * Switches to the next job inside the same activity rather than starting a new one.
     */
    private void openNextJob(Task nextJob) {
        currentTask = nextJob;
        render();
    }


    /**
     * Loads the Realm record with this taskId, reads its stored JSON string and maps it to a Task
     * with Gson. Any exception while reading or parsing returns null.
     */
    private Task getPickupTask(String taskId) {
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(this).
                where(RealmTask.class).equalTo("taskId", taskId).findAll();
        String jsonString;
        try {
            // Parsing into a JSONObject first means a string that is not a JSON object fails
            // before Gson sees it.
            JSONObject dataObject = new JSONObject(realmTasks.get(0).getTask());

            Log.i("realm task", "==" + realmTasks.get(0).getTask());
            jsonString = dataObject.toString();

            Type userInfoList = new TypeToken<Task>() {
            }.getType();

            return new Gson().fromJson(jsonString, userInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup and parsing as getPickupTask, with null returned on any exception.
     */
    private Task getDeliveryTask(String taskId) {
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(this).
                where(RealmTask.class).equalTo("taskId", taskId).findAll();
        String jsonString;
        try {
            JSONObject dataObject = new JSONObject(realmTasks.get(0).getTask());

            Log.i("realm task", "==" + realmTasks.get(0).getTask());
            jsonString = dataObject.toString();

            Type userInfoList = new TypeToken<Task>() {
            }.getType();

            return new Gson().fromJson(jsonString, userInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Offers to switch to the pickup task; cancelling clears the loader and puts the slider back.
     */
    private void askUserToGoToPickup(Task pickupTask) {
        String message = Restring.getString(this, R.string.pickup_not_completed) + " " + Restring.getString(this, R.string.first_text);
        OptionsDialog optionsDialog = new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        currentTask = pickupTask;
                        render();
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {
                        showLoading(false);
                        resetSliders();
                    }
                })
                .build();
        optionsDialog.show();
    }

    /**
     * Builds the result for the calling screen and closes, in a fixed order. It refuses while a
     * status change runs, ensures the list holds at least the current task and hides the keyboard.
     * A visible signature view is only closed, so one back press dismisses it without leaving. It
     * then syncs the list, puts the flags in the result and finishes.
     */
    private void performBackAction(boolean isFinished) {
        if (isStatusChangeInProgress) {
            Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.please_wait_text));
            return;
        }
        if (parentTasksList == null || parentTasksList.isEmpty()) {
            parentTasksList = new ArrayList<>();
            parentTasksList.add(currentTask);
        }
        Utils.hideSoftKeyboard(this);
        // Returns early, so no result is set in this case.
        if (vSignatureView.getVisibility() == View.VISIBLE) {
            hideSignatureView();
            return;
        }
        boolean isTaskCompleted = false;
        // isTaskCompleted is true if any task in the list is completed, not only the current one.
        if (!parentTasksList.isEmpty()) {
            for (Task task : parentTasksList) {
                if (task.isCompleted()) {
                    isTaskCompleted = true;
                    break;
                }
            }
        }
        updateCurrentTask();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("parent_tasks_list", parentTasksList);
        bundle.putBoolean("reload_tasks_list", reloadTasksList);
        bundle.putBoolean("update_all_data", taskDeleted);
        bundle.putBoolean("is_task_status_changed", isTaskStatusChanged);
        bundle.putBoolean("is_task_completed", isTaskCompleted);
        Intent intentResult = new Intent();
        intentResult.putExtras(bundle);
        setResult(RESULT_OK, intentResult);
        // In active-task mode a completed task exits through Transition.exit; otherwise isFinished
        // chooses between finishing with the shared-element transition and a plain finish.
        if (getFleetInfo() != null && getFleetInfo().isActiveTask() && currentTask.isCompleted())
            Transition.exit(this);
        else {
            if (isFinished) {
                supportFinishAfterTransition();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onTaskStatusChanged(int flag, Bundle bundle) {
        reloadTasksList = true;
        if (bundle == null) {
            return;
        }
        AppNotification notification = bundle.getParcelable(AppNotification.class.getName());
        // The notification's job id is an int, so the string id is converted before comparing.
        if (notification != null && notification.getJob_id() == com.obvalin.utility.Utils.toInt(currentTask.getJob_id())) {
            if (getAppManager().getActivity() instanceof SubTaskActivity) {
                ((SubTaskActivity) getAppManager().getActivity()).performBackAction();
            } else if (getAppManager().getActivity() instanceof CheckListActivity) {
                ((CheckListActivity) getAppManager().getActivity()).performBackAction();
            }
            if (notification.getFlag() == 4) {
                taskDeleted = true;
                Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.this_job_has_been_deleted), 0);
                // Only onFinish matters; the one-second ticks do nothing, so this acts as a
                // three-second delay.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        getAppManager().dismissNotificationDialog();
                        performBackAction(true);
                    }
                }.start();
            } else {
                getTaskFromServer(currentTask.getJob_id());
            }
        } else {
            reloadRelatedTask = true;
        }
    }

    @Override
    protected void onPause() {
        getAppManager().pause(this);
        super.onPause();
        stopPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().registerTaskNotificationListener(this);
    }

    /**
     * Requests the tasks linked through pickup_delivery_relationship and switches to the first one
     * whose job_id differs from the current task. If all match, the current task is simply
     * re-rendered. A parse error shows a message instead.
     */
    private void getRelatedTask() {
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", currentTask.getPickupDeliveryRelationship())
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                try {
                    Task[] tasks = response.toResponseModel(Task[].class);
                    ArrayList<Task> relatedTasksList = new ArrayList<>(Arrays.asList(tasks));
                    for (Task task : relatedTasksList) {
                        if (!currentTask.getJob_id().equals(task.getJob_id())) {
                            currentTask = task;
                            break;
                        }
                    }
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.obvalin.utility.Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * This function is used to get path from LatLang's.
     */
    private synchronized void getPath(String result) {
        try {
            JSONObject data = new JSONObject(result);
            // getString throws when "status" is absent, which sends the whole parse to the catch
            // block.
            data.getString("status");

            JSONArray routeArray = data.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = MapUtils.decodeDirectionsPolyline(encodedString);
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(8)
                    .color(ContextCompat.getColor(TaskDetailsActivity.this, R.color.accent));
            // Each consecutive pair is added, so interior points appear twice: A, B, C become A,
            // B, B, C. A list of zero or one points adds nothing.
            for (int z = 0; z < list.size() - 1; z++) {
                LatLng src = list.get(z);
                LatLng dest = list.get(z + 1);
                polylineOptions.add(new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude));
            }
            googleMap.addPolyline(polylineOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the "required" labels in step with field edits. Any add or update hides the matching
     * label. A delete shows it again, if that field is mandatory, only once the container is
     * empty; images are judged by llImages being GONE rather than by child count. Unknown codes
     * are ignored.
     */
    public void itemAdded(String code) {
        switch (code) {
            case "barcode_added":
            case "barcode_updated":
                this.tvBarCodesRequired.setVisibility(View.GONE);
                break;
            case "barcode_deleted":
                if (llBarcode.getChildCount() == 0) {
                    this.tvBarCodesRequired.setVisibility(currentTask.getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            case "text_added":
            case "text_updated":
                this.tvNotesRequired.setVisibility(View.GONE);
                break;
            case "text_deleted":
                if (llNotes.getChildCount() == 0) {
                    this.tvNotesRequired.setVisibility(currentTask.getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            case "signature_image_added":
            case "signature_image_updated":
                this.tvSignatureRequired.setVisibility(View.GONE);
                break;

            case "image_added":
            case "image_updated":
                this.tvImagesRequired.setVisibility(View.GONE);
                break;

            case "image_deleted":
                if (llImages.getVisibility() == View.GONE) {
                    this.tvImagesRequired.setVisibility(currentTask.getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

    /**
     * This method is used to center the map to its current position/
     */
    private void moveToCurrentPosition() {
        if (googleMap != null) {
            LatLng currentLatLang = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLang)
                    .zoom(13).tilt(41.25f)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Gives live feedback while sliding, in two modes. With a negative action, 50 is the centre:
     * moving right shows the positive status in the success colour with alpha (v-50)/100*2, so 75
     * gives 0.5 and 100 gives 1.0, and moving left mirrors this, so 25 gives 0.5. At exactly 50
     * the label is left unchanged.
     */
    private void onSlide(int value) {
        llSlider.setVisibility(View.GONE);
        if (currentTask.isNegativeButtonEnable()) {
            if (value > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
                tvChangingStatus.setAlpha(((float) (value - 50) / (100)) * 2);
            } else if (value < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                tvChangingStatus.setAlpha(Math.abs(((float) (value - 50) / (100)) * 2));
            }
        } else {
            // Without a negative action the label alpha is v/100, so 60 gives 0.6, and a pickup
            // whose next positive status is SUCCESSFUL says "safely loaded" instead.
            if (value > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                if (currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.getNextPositiveStatusText() == Constants.TaskStatus.SUCCESSFUL.activeResourceId)
                    tvChangingStatus.setText(Restring.getString(this, R.string.safely_loaded_text));
                else
                    tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));

                tvChangingStatus.setAlpha(((float) value / (100)));
            } else {
                // Values of 5 or less are pushed back to 5, so the thumb cannot rest at the left
                // edge in this mode.
                slider.setProgress(5);
            }
        }
    }

    /**
     * Only the snapped end values act; the centre or any other value restores the slider.
     */
    private void onSlideCompleted(int value) {
        switch (value) {
            case 100:
                performSlidePositionAction();
                break;
            case 0:
                performSlideNegativeAction();
                break;
            default:
                resetSliders();
                break;
        }
    }

    /**
     * Hides the slider and shows a "changing" label before resolving the positive action.
     */
    private void performSlidePositionAction() {
        tvChangingStatus.setText(Restring.getString(this, R.string.changing));
        slider.setVisibility(View.GONE);
        resolveAction(true);
    }

    /**
     * A left swipe does nothing but reset when the task has no negative action.
     */
    private void performSlideNegativeAction() {
        if (currentTask.isNegativeButtonEnable()) {
            tvChangingStatus.setText(Restring.getString(this, R.string.changing));
            slider.setVisibility(View.GONE);
            resolveAction(false);
        } else {
            resetSliders();
        }
    }

    /**
     * Restores the slider after a cancelled or finished action. The null check covers calls made
     * before the views are bound. The status label is hidden and the slider container shown 50 ms
     * later, posted on the current thread's looper.
     */
    private void resetSliders() {
        if (slider == null) {
            return;
        }
        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() > 80) {
            seekBar.setProgress(100);
        } else if (seekBar.getProgress() < 20) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(50);
        }
        onSlideCompleted(seekBar.getProgress());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        {
            if (getCustomFieldAudioView() != null) {
                getCustomFieldAudioView().stopAudioPlayer(true);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This method is used to set the route duration in minutes.
     */
    private void setGoogleDistance(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("routes");
            JSONObject object = jsonArray.getJSONObject(0);
            JSONArray legs = object.getJSONArray("legs");
            JSONObject duration = legs.getJSONObject(0);
            JSONObject durationObject = duration.getJSONObject("duration");
            googleTime = (int) (durationObject.getInt("value") / 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get invoice data and open invoice web viw activity.
     *
     * @param nextJob The task model which have to return in onActivityResult.
     */
    private void showInvoice(final boolean showInvoice, final Task nextJob) {
        tvChangingStatus.setText(Restring.getString(this, R.string.getting_invoice));
        slider.setVisibility(View.GONE);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, showInvoice, true) {
            @Override
            public void success(CommonResponse response) {
                Extras extras = response.toResponseModel(Extras.class);
                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    openInvoiceActivity(nextJob);
                } else {
                    // Clears the invoice on the existing extras, which assumes getExtras() is
                    // already non-null.
                    currentTask.getFields().getExtras().setInvoice("");
                    if (!currentTask.hasDelivery()) {
                        performBackAction(true);
                    }
                }
            }

            @Override
            public void failure(APIError error) {
                render();
            }
        });
    }

    /**
     * to open Invoice activity.
     *
     * @param nextJob task object to have return to the onActivityResult.
     */
    private void openInvoiceActivity(Task nextJob) {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
        bundle.putParcelable("next_task", nextJob);
        Transition.transitForResult(this, InvoiceWebView.class, 533, bundle);
    }

}
