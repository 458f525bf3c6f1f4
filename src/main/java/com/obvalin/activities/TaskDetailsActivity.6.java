/*
 * Drives the status change of a delivery task from the details screen. A change starts at the
 * confirmation dialog, may ask for a failure reason, and checks that the last location upload is
 * fresh. It then asks for a customer OTP if one is needed, and finally either changes the status
 * or, when caching is on, stores the change as a pending action. checkTaskForCompletion blocks
 * completion until uploads have finished and mandatory notes, barcode, images, signature and
 * custom fields are filled. getTaskById swaps the shown task, keeping a copy of the previous one
 * in a queue.
 */
package com.obvalin.activities;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import io.realm.Realm;
import io.realm.RealmResults;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, SeekBar.OnSeekBarChangeListener, TaskNotificationDialog.Listener,
        MediaPlayer.OnCompletionListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Tasks switched away from, kept as Gson copies so getTaskById can bring them back without a
     * network call.
     */
    private ArrayList<Task> queuedTasks;
    private ArrayList<AddImageItem> addImageItems;
    private FleetInfo fleetInfo;
    private OtpDialog otpDialog;
    /**
     * isTaskStatusChanged is set to true when a status change is sent; isStatusChangeInProgress is
     * cleared when the change is handed to the offline cache.
     */
    private boolean isStatusChangeInProgress, isTaskStatusChanged;
    private RelativeLayout rlPositiveAction;
    private Button btnNegativeAction;
    private TextView tvLoadingText;
    private ProgressBar progressBar;
    private Task currentTask;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * A non-null value is the only thing checkTaskForCompletion takes as proof that a signature
     * was added.
     */
    private String signatureInsertedId;

    /**
     * Returns true when the next positive step may go ahead. Only a move to SUCCESSFUL is checked;
     * any other next status passes at once.
     */
    private boolean checkTaskForCompletion() {
        int status = this.currentTask.getNextPositiveStatus().value;
        if (status != Constants.TaskStatus.SUCCESSFUL.value) {
            return true;
        }
        boolean isSignAdded = this.signatureInsertedId != null;
        int imageCount = 0;
        int textCount = 0;
        int barcodeCount = 0;
        // Counts notes, barcodes and images from the task history instead of the on-screen views.
        // Added and updated events count alike, and other event types are ignored.
        ArrayList<TaskHistory> histories = currentTask.getTask_history();
        for (int i = 0; i < histories.size(); i++) {
            String type = histories.get(i).getType();
            switch (type) {
                case "text_added":
                case "text_updated":
                    textCount += 1;
                    break;
                case "barcode_added":
                case "barcode_updated":
                    barcodeCount += 1;
                    break;
                case "image_added":
                    imageCount += 1;
                    break;
            }
        }
        boolean isNotesFilled = true;
        boolean isBarcodeFilled = true;
        boolean isImagesFilled = true;
        boolean isSignatureFilled = true;
        boolean isCustomFieldsFilled = true;
        ArrayList<String> reason = null;

        // Pending uploads are checked before mandatory fields, so the user sees only the first
        // matching upload message (images, then audio, then document). The sliders are reset so
        // the swipe can be tried again.
        if (isImageUploading()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text), 2);
            resetSliders();
            return false;
        } else if (isAudioUploading()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_audio_text), 2);
            resetSliders();
            return false;
        } else if (isDocumentUploading()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text), 2);
            resetSliders();
            return false;
        }


        // A field fails only when the task has it as an app optional field, it is mandatory, and
        // its count is zero. Example: mandatory notes with no text_added or text_updated history
        // gives isNotesFilled false.
        if (currentTask.hasAppOptionalField("notes") && currentTask.getAppOptionalField("notes").isMandatory() && textCount <= 0) {
            isNotesFilled = false;
        }
        if (currentTask.hasAppOptionalField("barcode") && currentTask.getAppOptionalField("barcode").isMandatory() && barcodeCount <= 0) {
            isBarcodeFilled = false;
        }
        if (currentTask.hasAppOptionalField("images") && currentTask.getAppOptionalField("images").isMandatory() && imageCount <= 0) {
            isImagesFilled = false;
        }
        if (currentTask.hasAppOptionalField("signature") && currentTask.getAppOptionalField("signature").isMandatory() && !isSignAdded) {
            isSignatureFilled = false;
        }
        // reason is created only here, and isCustomFieldsFilled can only turn false inside this
        // block, so reason is never null when the dialog reads it later.
        if (currentTask.hasCustomFields()) {
            reason = new ArrayList<>();
            for (CustomField field : currentTask.getFields().getCustom_field()) {
                if (field.isInComplete()) {
                    String subReason = "";
                    Constants.ActionEvent event = field.getStatus();
                    // Adds the field's current action state, such as an upload in progress, to its
                    // line in the dialog. NONE and SUCCESSFUL add nothing.
                    if (event != null && event != Constants.ActionEvent.NONE && event != Constants.ActionEvent.SUCCESSFUL) {
                        subReason += " (" + event.getMessage(this) + "...)";
                    }
                    reason.add(field.getLabelName(this) + " " + subReason);
                    isCustomFieldsFilled = false;
                }
                // One field can add two reasons: one for being incomplete and one for an invalid
                // value.
                if (field.needsUpdate()) {
                    String data = "";
                    // The value checked is picked from the updated value, then fleet data, then
                    // the original data, as Utils.assign decides. getUpdatableCustomFields picks
                    // the value the same way.
                    data = Utils.assign(field.getUpdatedValue(), Utils.assign(field.getFleet_data(), field.getData()));
                    try {
                        switch (field.getData_type()) {
                            case "Email":
                                // An empty optional value is skipped. An empty mandatory value is
                                // passed to the validator and fails if the validator rejects it.
                                if ((!data.isEmpty() || field.isMandatory()) && !Utils.isEmailValid(data)) {
                                    isCustomFieldsFilled = false;
                                    reason.add(field.getLabelName(this) + "(" + Restring.getString(this, R.string.invalid_email) + ")");
                                }
                                break;
                            case "Telephone":
                                if ((!data.isEmpty() || field.isMandatory()) && !Utils.isValidPhoneNumber(data)) {
                                    isCustomFieldsFilled = false;
                                    reason.add(field.getLabelName(this) + "(" + Restring.getString(this, R.string.invalid_phone_number) + ")");
                                }
                                break;
                            case "URL":
                                if ((!data.isEmpty() || field.isMandatory()) && !Utils.isUrlValid(data)) {
                                    isCustomFieldsFilled = false;
                                    reason.add(field.getLabelName(this) + "(" + Restring.getString(this, R.string.invalid_url) + ")");
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // cont is the number of failing categories; any value above zero blocks completion.
        // Example: missing notes plus a missing signature gives cont = 2 and two entries in the
        // dialog.
        int cont = 0;
        if (!isNotesFilled) {
            cont++;
        }
        if (!isBarcodeFilled) {
            cont++;
        }
        if (!isImagesFilled) {
            cont++;
        }
        if (!isSignatureFilled) {
            cont++;
        }
        if (!isCustomFieldsFilled) {
            cont++;
        }
        if (cont > 0) {
            final TaskMandatoryFieldsDialog.Builder dialog = new TaskMandatoryFieldsDialog.Builder(this);
            dialog.message(Restring.getString(this, R.string.fields_mandatory_text));
            if (!isNotesFilled) {
                dialog.add(Restring.getString(this, R.string.add_notes), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isBarcodeFilled) {
                dialog.add(Restring.getString(this, R.string.add_barcode), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isImagesFilled) {
                dialog.add(Restring.getString(this, R.string.add_images), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isSignatureFilled) {
                dialog.add(Restring.getString(this, R.string.add_signature), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isCustomFieldsFilled) {
                // Only the custom fields entry carries sub-items: one line per failing field,
                // shown with a '-' bullet.
                dialog.add(Restring.getString(this, R.string.custom_fields_text), reason.toArray(new String[reason.size()]), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            // Expands the bottom sheet before the dialog appears.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            TaskMandatoryFieldsDialog alertDialog = dialog.itemBullet('*').subItemBullet('-').listener(new TaskMandatoryFieldsDialog.Listener() {
                @Override
                public void performPostAlertAction(Bundle bundle) {
                    // Resets the sliders after the dialog closes so the swipe can be tried again.
                    resetSliders();
                }
            }).build();
            alertDialog.show();
            return false;
        }
        return true;
    }

    /**
     * True if any image item is still in the UPLOADING state. An empty list gives false.
     */
    private boolean isImageUploading() {
        for (AddImageItem item : addImageItems) {
            if (item.getEvent() == Constants.ActionEvent.UPLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * The getter is called twice; a null view means there is no audio field, which counts as not
     * uploading.
     */
    private boolean isAudioUploading() {
        return getCustomFieldAudioView() != null && getCustomFieldAudioView().getStatus() == Constants.ActionEvent.UPLOADING;
    }

    private boolean isDocumentUploading() {
        return getCustomFieldDocumentView() != null && getCustomFieldDocumentView().getStatus() == Constants.ActionEvent.UPLOADING;
    }

    /**
     * The user's answer decides what happens: confirming goes on to the status change in the
     * chosen direction, and cancelling only resets the sliders.
     */
    private void askUserToChangeTaskStatus(final boolean isPositive) {
        ConfirmationDialog alertDialog = new ConfirmationDialog.Builder(this)
                .listener(new ConfirmationDialog.Listener() {
                    @Override
                    public void performPositiveAction(int action, Bundle bundle) {
                        performChangeTaskStatusAction(isPositive);
                    }

                    @Override
                    public void performNegativeAction(int action, Bundle bundle) {
                        resetSliders();
                    }
                }).build();
        alertDialog.show();
    }

    /**
     * A reason is required only for a negative change whose target is CANCELED or FAILED. Every
     * other change goes straight on with a null reason.
     */
    private void performChangeTaskStatusAction(boolean isPositive) {
        boolean addReasonRequired = false;
        if (!isPositive) {
            addReasonRequired = checkTaskForFailure();
        }
        if (addReasonRequired) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null);
        }
    }

    /**
     * The reason dialog cannot be cancelled by touching outside or pressing back, so it ends only
     * through Submit or Discard. Both log an analytics event with the name of the failure status.
     */
    private void addReasonDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Restring.getString(this, R.string.add_a_reason_text));
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the decor view only for layout parameters; the view is not attached
        // there.
        View dialogLayout = inflater.inflate(R.layout.text_inpu_password, ((ViewGroup) getWindow().getDecorView().getRootView()), false);
        final EditText input = (EditText) dialogLayout.findViewById(R.id.input);
        input.setHint(Restring.getString(this, R.string.add_a_reason_text));
        builder.setView(dialogLayout);
        Utils.showSoftKeyboard(this);
        builder.setPositiveButton(Restring.getString(this, R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(Restring.getString(this, R.string.discard_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                Bundle bundle = new Bundle();
                bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                dialog.cancel();
                resetSliders();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The positive button's listener is replaced after show(), because AlertDialog creates its
        // buttons only then. This keeps the dialog open when the input is empty. The listener
        // passed to setPositiveButton is never used.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is trimmed, so text made only of spaces is rejected with an inline error.
                String data = input.getText().toString().trim();
                if (data.isEmpty()) {
                    input.setError(Restring.getString(TaskDetailsActivity.this, R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                    getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    // A non-empty reason is always sent with a negative change.
                    sendLocationAndChangeTaskStatus(false, data);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * If the last location upload is more than 5000 ms old, the change is handed to
     * PathUploadReceiver.retrievePaths with the direction and reason, and loading is shown.
     * Otherwise the status is changed at once with errorInLocationUpdate false. Example: last
     * upload 3000 ms ago goes straight to performChangeTaskStatus.
     */
    private void sendLocationAndChangeTaskStatus(boolean isPositive, String reason) {
        long lastUpdated = PathUploadReceiver.getLastLocationUpdated(this);
        isTaskStatusChanged = true;
        if (System.currentTimeMillis() - lastUpdated > 5000L) {
            showLoading(true);
            // Clears the "hit_in_progress" preference before path retrieval starts.
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositive, reason);
        } else {
            performChangeTaskStatus(isPositive, reason, false);
        }
    }

    /**
     * Loading hides both action controls and shows the progress views. Turning loading off brings
     * the buttons back through manageActionButtonsVisibility instead of simply showing them.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            rlPositiveAction.setVisibility(View.GONE);
            btnNegativeAction.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            manageActionButtonsVisibility();
            tvLoadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the next negative status is CANCELED or FAILED.
     */
    private boolean checkTaskForFailure() {
        int status = currentTask.getNextNegativeStatus().value;
        return status == Constants.TaskStatus.CANCELED.value || status == Constants.TaskStatus.FAILED.value;
    }

    /**
     * Caches the fleet info on first use. If AppManager returns null, nothing is cached and the
     * next call asks again.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    /**
     * An OTP is needed only when the target is STARTED, the fleet has customer OTP turned on, and
     * the task's OTP is not yet verified. In every other case the status changes directly.
     */
    public void performChangeTaskStatus(final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        int status = isPositive ? currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value;
        if (status == Constants.TaskStatus.STARTED.value && getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled()
                && currentTask.isOtpNotVerified()) {
            // The dialog work is posted to the UI thread, so this method may be called from a
            // background thread. When the device is offline, only a snackbar is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.not_connected_to_internet_text));
                    } else {
                        otpDialog = new OtpDialog.Builder(TaskDetailsActivity.this).listener(new OtpDialog.Listener() {
                            @Override
                            public void performPositiveAction(int action, Bundle bundle) {
                                // The OTP typed in the dialog arrives in the bundle under
                                // "message". The direction, reason and location flag are kept so
                                // the change can go on after verification.
                                checkOtp(bundle.getString("message"), isPositive, reason, errorInLocationUpdate);
                            }

                            @Override
                            public void performNegativeAction(int action, Bundle bundle) {
                                // Cancelling the OTP dialog turns loading off and resets the
                                // sliders, so no status change is made.
                                showLoading(false);
                                resetSliders();
                            }
                        }).build();
                        otpDialog.show();
                    }
                }
            });
        } else {
            changeTaskStatus(isPositive, reason, errorInLocationUpdate);
        }
    }

    //Verify Otp from server
    private void checkOtp(String otp, final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        Call<CommonResponse> response = RestClient.getApiInterface(this).verifyTaskOtp(Dependencies.getStringLocale(this), params.getMap());
        // On success the task is marked with setOtpVerified(0), the dialog is hidden, and the
        // status change goes on. On failure only the entered OTP is cleared, leaving the dialog
        // open for another try.
        response.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                currentTask.setOtpVerified(0);
                if (otpDialog != null) {
                    otpDialog.hide();
                }
                changeTaskStatus(isPositive, reason, errorInLocationUpdate);
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null) {
                    otpDialog.clearOtp();
                }
            }
        });
    }

    /**
     * Returns true when the change is handled offline or through the pending queue instead of the
     * direct API call. Returns false when caching is off, or when the device is online with
     * nothing pending.
     */
    private boolean isCachingRequired(int status, boolean isPositive, String reason, Task currentTask) {
        if (getAppManager().isCachingEnable(this)) {
            if (!NetworkUtils.isDeviceOnline(this)) {
                isStatusChangeInProgress = false;
                // Offline, accepting or starting a delivery whose pickup task exists and is not
                // completed is stopped. The screen is re-rendered and the user is pointed to the
                // pickup, with nothing queued.
                if (this.currentTask.hasPickup()) {
                    if (status == Constants.TaskStatus.ACCEPTED.value || status == Constants.TaskStatus.STARTED.value) {
                        Task task = getPickupTask(this.currentTask.getPickupJobId());
                        if (task != null && !task.isCompleted()) {
                            render();
                            askUserToGoToPickup(task);
                            return true;
                        }
                    }
                }
                // Offline, an ACCEPTED change also moves the linked delivery task: it is written
                // to Realm and a pending action is queued for it before the current task.
                if (this.currentTask.hasDelivery()) {
                    if (status == Constants.TaskStatus.ACCEPTED.value) {

                        Task multiTask = getDeliveryTask(currentTask.getDelivery_job_id());
                        multiTask.setJob_status("" + status);
                        //update database for delivery task.
                        RealmOperations.updateRealmDatabase(this, multiTask);
                        RealmOperations.insertPendingAction(this, multiTask.getJob_id(), "" + getUpdatableCustomFields(status), status, reason);
                    }
                }
                updateTask(status, isPositive);
                //update database
                RealmOperations.updateRealmDatabase(this, currentTask);
                // The custom field array is joined to a String; when getUpdatableCustomFields
                // returns null, the stored text is "null".
                RealmOperations.insertPendingAction(this, currentTask.getJob_id(), "" + getUpdatableCustomFields(status), status, reason);
                return true;
            } else if (RealmOperations.isPending(this)) {
                isStatusChangeInProgress = false;
                RealmOperations.syncPendingTask(this, isPositive, reason);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the custom field payload only for a move to SUCCESSFUL. Each field that needs an
     * update becomes an object with custom_field_label and data. Null means there is nothing to
     * send.
     */
    private JSONArray getUpdatableCustomFields(int status) {
        Log.e(TAG, "getUpdatableCustomFields");
        if (status != Constants.TaskStatus.SUCCESSFUL.value) {
            return null;
        }
        JSONArray result = new JSONArray();
        JSONObject object;
        if (currentTask.hasCustomFields()) {
            for (CustomField field : currentTask.getFields().getCustom_field()) {
                if (field.needsUpdate()) {
                    try {
                        String label = field.getLabel();
                        String data = Utils.assign(field.getUpdatedValue(), Utils.assign(field.getFleet_data(), field.getData()));
                        object = new JSONObject();
                        object.put("custom_field_label", label);
                        object.put("data", data);
                        // Writes the resolved value back into fleet_data, so the local task
                        // already holds what is being sent.
                        field.setFleet_data(data);
                        result.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + result);
        if (result.length() != 0) {
            return result;
        }
        return null;
    }

    /**
     * Switches the screen to the task with the given job id. A queued task is used first;
     * otherwise, with caching required, the Realm copy is used; otherwise the task is fetched from
     * the server.
     */
    private void getTaskById(String taskId) {
        Log.e(TAG, "getTaskById: " + taskId);
        Task task = null;
        for (Task stask : queuedTasks) {
            // Utils.assign is applied to both ids before comparing them.
            if (Utils.assign(stask.getJob_id()).equals(Utils.assign(taskId))) {
                task = stask;
                break;
            }
        }
        Gson gson = new Gson();
        if (task != null) {
            //Store previous task in queue
            String taskData = gson.toJson(currentTask);
            Task previousTask = gson.fromJson(taskData, Task.class);
            queuedTasks.add(previousTask);
            //Set new task to current active task
            currentTask = task;
            //Remove current task from task queue;
            queuedTasks.remove(task);
            render();
        } else {
            if (getAppManager().isCachingRequired(this)) {
                Realm realm = RealmOperations.getRealmInstance(this);
                RealmResults<RealmTask> realmResults = realm.where(RealmTask.class).equalTo("taskId", taskId).findAll();
                // With caching required and no Realm row for this id, only a snackbar is shown and
                // no server request is made.
                if (realmResults == null || realmResults.size() <= 0) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
                    return;
                } else {
                    try {
                        JSONObject assignment1 = new JSONObject(realmResults.get(0).getTask());
                        Log.i("realm task", "==" + realmResults.get(0).getTask());
                        Gson gson1 = new Gson();
                        // The Realm copy replaces the current task without queueing the previous
                        // one, unlike the other two paths.
                        currentTask = gson1.fromJson(assignment1.toString(), new TypeToken<Task>() {
                        }.getType());
                        render();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                    }
                    return;
                }

            }
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_id", taskId)
                    .build();
            // The request uses two true flags on ResponseResolver, where checkOtp passes false,
            // false.
            RestClient.getApiInterface(this).viewTaskViaId(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    Task[] getTaskResponse = commonResponse.toResponseModel(Task[].class);
                    // The previous task is queued only when the server returns at least one task,
                    // and the first one becomes current. render() runs on every success, even when
                    // the result is empty.
                    if (getTaskResponse != null && getTaskResponse.length > 0) {
                        try {
                            String taskData = gson.toJson(currentTask);
                            Task previousTask = gson.fromJson(taskData, Task.class);
                            queuedTasks.add(previousTask);
                        } catch (Exception ec) {
                            ec.printStackTrace();
                        }
                        currentTask = getTaskResponse[0];
                    }
                    render();
                }

                // A failed fetch leaves the current task and the queue unchanged.
                @Override
                public void failure(APIError error) {
                }
            });
        }
    }

}
