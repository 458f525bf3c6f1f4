/*
 * Captures a signature drawn on a pad, fills in a solid background behind it and writes it as a
 * PNG to the app's files directory. It then either posts it to the server as a task-history entry
 * or, when caching is required, records it locally through RealmOperations. Whether the entry is
 * added or updated depends on signatureInsertedId: null or empty means add, and a successful add
 * stores the server's id so the next save becomes an update. Both paths append a TaskHistory entry
 * to currentTask, and showSignature then loads the image from a URL or a local path into
 * imgSignature and keeps a decoded copy in signatureBitmap. The class also starts ZXing barcode
 * scans, deletes entries from custom-field image and document views, advances the load/unload
 * status before a status change, and logs events for status actions.
 */
package com.obvalin.activities;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
            TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
    private final String TAG = getClass().getSimpleName();
    private SignaturePad spSignaturePad;
    private TextView tvBackSignature;
    private RelativeLayout rlSaveReset, rlUploadSignature, rlAddSignature;
    private RelativeLayout rlSignatureImage;
    private ImageView imgSignature;
    private Task currentTask;
    private int customFieldImageViewPosition;
    /**
     * Holds the index of the barcode view within llBarcode, or -1 if the view passed to
     * setBarcodeView is not a direct child of llBarcode.
     */
    private int appOtionalFieldBarCodePosition;
    /**
     * Set to true only after a signature add succeeds on the server.
     */
    private boolean reloadRelatedTask;
    /**
     * The PNG file that is uploaded and recorded as the TaskHistory description. saveUserSignature
     * points it at task_signature.png in getFilesDir(), and showSignature repoints it at any
     * existing local file it displays.
     */
    private File acknowledgementImage;
    private LinearLayout llBarcode;
    /**
     * Server id of the signature history entry. Null or empty routes the next save to
     * sendUserSignature, and any other value routes it to updateUserSignature. The offline add
     * path sets it to "".
     */
    private String signatureInsertedId;
    /**
     * Decoded copy of the displayed signature. For remote images it is filled later on a
     * background thread, so it can still be stale or null right after showSignature returns.
     */
    private Bitmap signatureBitmap;
    /**
     * In the shown code, only the value 525 is checked, and it is what enables manual barcode
     * entry in scanBarcodePopup.
     */
    private int barcodeRequestCode;

    public void openScanner() {
        getAppManager().logFirebaseEvent("barcode_add_scan");
        IntentIntegrator integrator = new IntentIntegrator(TaskDetailsActivity.this);
        // Unlocking orientation lets the scanner follow the device rotation instead of a fixed
        // orientation.
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    public void setBarcodeRequestCode(int barcodeRequestCode) {
        this.barcodeRequestCode = barcodeRequestCode;

    }

    public void setBarcodeView(View view) {
        this.appOtionalFieldBarCodePosition = llBarcode.indexOfChild(view);
    }

    /**
     * The first stroke on the pad hides the hint text and reveals the save/reset and upload
     * controls.
     */
    @Override
    public void onStartSigning() {
        tvBackSignature.setVisibility(View.GONE);
        rlSaveReset.setVisibility(View.VISIBLE);
        rlUploadSignature.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the pad and restores the hint, but leaves rlUploadSignature visible. Any Throwable,
     * including errors from the pad, is reported with a snackbar instead of crashing the activity.
     */
    private void clearSignaturePad() {
        try {
            getAppManager().logFirebaseEvent("signature_reset");
            spSignaturePad.clear();
            spSignaturePad.setEnabled(true);
            rlSaveReset.setVisibility(View.GONE);
            tvBackSignature.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
            Utils.snackBar(this, Restring.getString(this, R.string.an_error_occured_while_clearing_signature), rlSaveReset, 2);
        }
    }

    private void verifyAndSendUserSignature() {
        getAppManager().logFirebaseEvent("signature_done");
        try {
            // The file has to be written before either send path runs, because both read
            // acknowledgementImage. Write errors are only printed, and the send step below runs
            // either way.
            saveUserSignature();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }
        // For example, on a first save with the id null, this calls sendUserSignature. If the
        // server returns id 57, a later save takes the update path with id 57.
        if (signatureInsertedId != null && !signatureInsertedId.equalsIgnoreCase("")) {
            updateUserSignature();
        } else {
            sendUserSignature();
        }
    }

    /**
     * Replaces the existing signature entry. When caching is required, it records the change
     * locally under the current id and returns before any UI or network work.
     */
    private void updateUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            updateSignature("" + signatureInsertedId);
            RealmOperations.updateRealmDatabase(this, currentTask);
            RealmOperations.updateSignature(this, "signature_image_updated", currentTask.getJob_id(),
                    acknowledgementImage.getAbsolutePath(), signatureInsertedId);
            return;
        }
        // While the upload is in flight, this shows a placeholder, hides the pad and blocks taps
        // on the signature image.
        imgSignature.setBackground(ContextCompat.getDrawable(this, R.mipmap.image_placeholder));
        hideSignatureView();
        rlSignatureImage.setClickable(false);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_updated")
                .add("text", "")
                .add("job_id", currentTask.getJob_id())
                .add("id", signatureInsertedId)
                .addFile("image", acknowledgementImage)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).updateTaskDetail(Dependencies.getStringLocale(this), multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Adopts the id the server returns, which may differ from the one sent. It appends
                // an updated-type history entry and persists the task only if it is already
                // stored.
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                signatureInsertedId = universalPojo.getInsertedID();
                updateSignature(signatureInsertedId);
                itemAdded("signature_image_updated");
                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
            }

            @Override
            public void failure(APIError error) {
                // Falls back to the same local recording as the offline branch above, but only for
                // status codes that getAppManager says require caching.
                if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                    updateSignature("" + signatureInsertedId);
                    RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
                    RealmOperations.updateSignature(TaskDetailsActivity.this, "signature_image_updated",
                            currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), signatureInsertedId);
                }
                rlSignatureImage.setEnabled(true);
                imgSignature.setBackground(null);
            }
        });
    }

    /**
     * Adds a new signature entry. When caching is required, it goes straight to insertImage and no
     * request is made.
     */
    private void sendUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            insertImage();
            return;
        }
        imgSignature.setBackground(ContextCompat.getDrawable(this, R.mipmap.image_placeholder));
        rlSignatureImage.setClickable(false);
        hideSignatureView();
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_added")
                .add("job_id", currentTask.getJob_id())
                .add("text", "")
                .addFile("image", acknowledgementImage)
                .add("app_id", null)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).addTaskDetails(Dependencies.getStringLocale(this), multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                // Storing this id makes the next save from the pad go through updateUserSignature.
                signatureInsertedId = universalPojo.getInsertedID();
                Log.e("Signature Inserted Id", "" + signatureInsertedId);
                addSignature(signatureInsertedId);
                itemAdded("signature_image_added");
                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                reloadRelatedTask = true;
            }

            @Override
            public void failure(APIError error) {
                // Failures that need caching are saved locally as an add with an empty id.
                if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                    insertImage();
                }
                // Taps on the signature image are allowed again so the user can retry after a
                // failure.
                rlSignatureImage.setClickable(true);
                imgSignature.setBackground(null);
            }
        });
    }

    /**
     * Offline add. Keeping the id empty means the next save is again treated as an add, and the
     * Realm record is stored with an empty id as well.
     */
    private void insertImage() {
        signatureInsertedId = "";
        addSignature("" + signatureInsertedId);
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.updateSignature(this, "signature_image_added", currentTask.getJob_id(),
                acknowledgementImage.getAbsolutePath(), "");
    }

    /**
     * Appends an added-type history entry whose description is the local file path, then swaps the
     * pad for the saved image.
     */
    private void addSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_added");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);
        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * Same as addSignature but with the updated type. Earlier entries are not removed, so each
     * save adds one more history entry.
     */
    private void updateSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_updated");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);
        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    private void saveUserSignature() throws OutOfMemoryError, IOException {
        // The file name is fixed, so every save overwrites the previous signature on disk.
        acknowledgementImage = new File(getFilesDir(), "task_signature.png");
        Bitmap blackSignatureBitmap = getBlackSignatureBitmap();
        if (blackSignatureBitmap == null) {
            Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.unable_to_capture_signature), 0);
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 0 here.
        blackSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        FileOutputStream fileOutputStream = new FileOutputStream(acknowledgementImage);
        fileOutputStream.write(byteArrayOutputStream.toByteArray());
        fileOutputStream.flush();
        fileOutputStream.close();
    }

    /**
     * Builds an ARGB_8888 bitmap the same size as the pad's transparent bitmap, fills it with
     * color_signature_bg and draws the strokes on top at (0, 0). Transparent areas therefore
     * become the background color in the saved PNG.
     */
    private Bitmap getBlackSignatureBitmap() {
        Bitmap transparentSignatureBitmap = spSignaturePad.getTransparentSignatureBitmap();
        Bitmap bmOverlay = Bitmap.createBitmap(transparentSignatureBitmap.getWidth(), transparentSignatureBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(ContextCompat.getColor(TaskDetailsActivity.this, R.color.color_signature_bg));
        canvas.drawBitmap(transparentSignatureBitmap, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Does nothing for a null path. Otherwise it hides the add button and shows the image
     * container, which stays unclickable until loading succeeds and is then clickable only when
     * the task is editable.
     */
    private void showSignature(String image) {
        Log.e(TAG, "loadImage: " + image);
        if (image == null) {
            return;
        }
        rlAddSignature.setVisibility(View.GONE);
        rlSignatureImage.setClickable(false);
        rlSignatureImage.setVisibility(View.VISIBLE);
        if (image.startsWith("http://") || image.startsWith("https://")) {
            // NO_CACHE matters because each save reuses the same file path, so a cached bitmap
            // would show the previous signature.
            Picasso.get().load(image).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.image_placeholder).into(imgSignature, new Callback() {
                @Override
                public void onSuccess() {
                    rlSignatureImage.setClickable(currentTask.isEditable());
                    Log.e(TAG, "Image Load Success");
                    imgSignature.setBackground(null);
                    // The image is downloaded a second time, independently of Picasso, on its own
                    // thread because Android forbids network I/O on the main thread. The result is
                    // written to signatureBitmap from that thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                URL url = new URL(image);
                                signatureBitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Image Load Error");
                }
            });
        } else {
            Log.e("Local Image", image);
            File file = new File(image);
            if (file.exists()) {
                // Adopting the displayed file means a later re-upload sends this image.
                acknowledgementImage = file;
                Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.image_placeholder).into(imgSignature, new Callback() {
                    @Override
                    public void onSuccess() {
                        imgSignature.setBackground(null);
                        rlSignatureImage.setClickable(currentTask.isEditable());
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // Decodes synchronously on the calling thread with ARGB_8888. An
                    // OutOfMemoryError leaves signatureBitmap unchanged.
                    signatureBitmap = BitmapFactory.decodeFile(image, bmOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.fillInStackTrace();
                }
            }
        }
    }

    public void setCustomFieldPosition(int position) {
        this.customFieldImageViewPosition = position;
    }


    /**
     * The positive button starts a ZXing scan, just like openScanner. The negative button opens
     * manual entry only when barcodeRequestCode is 525; with any other code, it only logs the
     * event.
     */
    public void scanBarcodePopup(String message) {
        getAppManager().logFirebaseEvent("barcode_add");
        new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogAction, Bundle extras) {
                        getAppManager().logFirebaseEvent("barcode_add_scan");
                        IntentIntegrator integrator = new IntentIntegrator(TaskDetailsActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int dialogAction, Bundle extras) {
                        getAppManager().logFirebaseEvent("barcode_add_manual");
                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(TaskDetailsActivity.this);
                            CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                            // getCustomFieldBarcode may return null, in which case nothing happens
                            // beyond showing the keyboard.
                            if (customFieldTextView != null) {
                                customFieldTextView.addBarcodeManually();
                            }
                        }
                    }
                }).build().show();
    }


    /**
     * Does nothing when getCustomFieldImageView returns null.
     */
    public void deleteCustomFieldImage(int photoId) {
        CustomFieldImageView customFieldImageView = getCustomFieldImageView();
        if (customFieldImageView == null) return;
        customFieldImageView.deleteImage(photoId);
    }

    /**
     * Does nothing when getCustomFieldDocumentView returns null.
     */
    public void deleteCustomFieldDocument(int documentId) {
        CustomFieldDocumentView customFieldImageView = getCustomFieldDocumentView();
        if (customFieldImageView == null) return;
        customFieldImageView.deleteDocument(documentId);
    }

    /**
     * Shorthand that passes positive false, an empty reason and no location error.
     */
    private void changeJonLoadUnloadTime(boolean arrive, Task task) {
        changeJonLoadUnloadTime(arrive, task, false, "", false);
    }

    /**
     * Sends exactly one timing flag, chosen from currentTask's type and status. For PICK_UP,
     * status 0 sends is_load_start_time and any other status sends is_load_end_time. Other task
     * types send the matching unload flags.
     */
    private void changeJonLoadUnloadTime(final boolean arrive, final Task task, final boolean positive, String reason, final boolean errorInLocationUpdate) {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("job_id", currentTask.getJob_id());
        if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
            if (currentTask.getLoad_unload_status() == 0) {
                builder.add("is_load_start_time", "1");
            } else {
                builder.add("is_load_end_time", "1");
            }
        } else {
            if (currentTask.getLoad_unload_status() == 0) {
                builder.add("is_unload_start_time", "1");
            } else {
                builder.add("is_unload_end_time", "1");
            }
        }
        RestClient.getApiInterface(this).changeJobLoadTime(Dependencies.getStringLocale(this), builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // load/unload status: 0 = not started, 1 = started, 2 = completed
                if (currentTask.getLoad_unload_status() == 0) {
                    // For example, a status of 1 sent the end flag, so the task moves to 2. With
                    // arrive false, the status change then goes ahead.
                    currentTask.setLoad_unload_status(1);
                } else {
                    currentTask.setLoad_unload_status(2);
                }
                // For an arrival the screen is only redrawn. The status change runs only once
                // loading or unloading has completed.
                if (arrive) {
                    render();
                } else if (currentTask.getLoad_unload_status() == 2) {
                    changeTaskStatus(positive, reason, errorInLocationUpdate);
                }
            }

            // The status is left unchanged, so the next call sends the same flag again.
            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Stops any playback first. A positive action needs checkTaskForCompletion to pass, while a
     * negative action always proceeds. If the task's "confirm" optional field is shown, the user
     * is asked before the status changes.
     */
    private void resolveAction(boolean positive) {
        stopPlayer();
        logFirebaseEvent(positive);
        if (positive ? checkTaskForCompletion() : true) {
            AppOptionalField appOptionalField = currentTask.getAppOptionalField("confirm");
            if (appOptionalField != null && appOptionalField.isShow()) {
                askUserToChangeTaskStatus(positive);
            } else {
                performChangeTaskStatusAction(positive);
            }
        }
    }

    private void logFirebaseEvent(boolean positive) {
        // The event records the label of the next status in the chosen direction and whether the
        // task uses sliders.
        int resourceId = positive ? currentTask.getNextPositiveStatus().passiveResourceId : currentTask.getNextNegativeStatus().passiveResourceId;
        Bundle bundle = new Bundle();
        bundle.putString("status", Restring.getString(this, resourceId));
        bundle.putBoolean("is_slider_enable",currentTask.hasSliders());
        getAppManager().logFirebaseEvent("task_detail_view_task_status", bundle);
    }

}
