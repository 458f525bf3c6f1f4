/*
 * Runs the task detail screen. It switches between a map and a signature pad inside a bottom
 * sheet, lets the user add notes and barcodes to stacked lists, and picks, compresses and uploads
 * task images. It also routes results from the camera, gallery, caption editor, document picker,
 * custom field editors and barcode scanner back into the task. Shared state is mainly currentTask,
 * whose history and custom field lists are changed in place, and addImageItems, which backs the
 * image adapter. Images flow selectImage → onActivityResult → compressAndSaveImageBitmap → caption
 * editor (returning as 538) or sendImageToServer, which either caches to Realm or uploads and
 * reconciles on the reply.
 */
package com.obvalin.activities;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.AddNotesView;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener for clicks, signature pad events, seek bar changes, media completion,
 * map readiness and task notification dialog callbacks.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Read by almost every method without a null check, so it must be set before any user action;
     * it is replaced wholesale by setCurrentTask and by request 531.
     */
    private Task currentTask;

    private AddedImagesAdapter addImagesAdapter;

    private AlertDialog alertdialog;

    private View layoutSlider, layoutMap, vOverlay, vSignatureView;

    private SignaturePad spSignaturePad;

    private Bitmap signatureBitmap;

    /**
     * Set to true only after a server-confirmed image upload; cached or failed uploads leave it
     * unchanged.
     */
    private boolean reloadRelatedTask;

    /**
     * Chosen before a scan starts and read when the scan result comes back: 523 sends the code to
     * the barcode list, and 525 sends it to the custom field barcode view.
     */
    private int barcodeRequestCode;

    /**
     * Entries are addressed by index from asynchronous upload callbacks, so removing entries
     * elsewhere while an upload is pending shifts what those captured indices point to.
     */
    private ArrayList<AddImageItem> addImageItems;

    private ImageUtils imageUtils;

    private RelativeLayout rlPositiveAction, rlSaveReset, rlUploadSignature;

    private Button btnNegativeAction;

    private TextView tvBackSignature;

    /**
     * Child index in llBarcode that addBarcode(String) replaces with the scanned result; it must
     * be a current child index when a scan returns.
     */
    private int appOtionalFieldBarCodePosition;

    private  LinearLayout llNotes, llBarcode;

    /**
     * Overwritten from the extras of request 535, even with null if that key is absent.
     */
    private ArrayList<Task> parentTasksList;

    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Shows the informational alert first, then fires the masked call request; both callbacks are
     * empty, so the reply never changes the screen.
     */
    private void callMe() {
        showAlert(Restring.getString(this, R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void showAlert(String message){
        // Dismissing the previous alert first keeps at most one alert open through this field;
        // replacing it without dismissing would leave the old dialog on screen with no reference
        // to close it.
        if(alertdialog != null)
            alertdialog.dismiss();
        alertdialog = new AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int index, Bundle extra) {
                    }
                })
                .build();
        alertdialog.show();
    }

    private void manageNegativeActionUI(){
        // Both views end up in the opposite of the overlay's old state: overlay VISIBLE → overlay
        // and negative button both GONE, overlay GONE → both VISIBLE, so repeated calls toggle
        // them together.
        boolean shouldShow = vOverlay.getVisibility() == View.VISIBLE;
        btnNegativeAction.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        vOverlay.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
    }

    private void hideSignatureView(){
        // Reverses openSignaturePad: brings the map back, expands the sheet and restores the 170dp
        // peek height that the pad had shrunk to 30dp.
        layoutMap.setVisibility(View.VISIBLE);
        vSignatureView.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170));
    }

    private void openSignaturePad(){
        // Hides the positive action and slider, then collapses the sheet to a 30dp peek so the pad
        // gets most of the screen.
        rlPositiveAction.setVisibility(View.GONE);
        layoutSlider.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        vSignatureView.setVisibility(View.VISIBLE);
        layoutMap.setVisibility(View.GONE);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        Log.i("signatureBitmap", "==" + signatureBitmap);
        // A kept bitmap is shown read-only (pad disabled). An incomplete task offers save/reset, a
        // completed one offers only the back control, and the upload control stays hidden in both
        // cases. With no bitmap the pad is cleared for a fresh signature.
        if(signatureBitmap != null){
            spSignaturePad.setSignatureBitmap(signatureBitmap);
            spSignaturePad.setEnabled(false);
            if(!currentTask.isCompleted()) {
                rlSaveReset.setVisibility(View.VISIBLE);
                tvBackSignature.setVisibility(View.GONE);
                rlUploadSignature.setVisibility(View.GONE);
            } else {
                rlSaveReset.setVisibility(View.GONE);
                tvBackSignature.setVisibility(View.VISIBLE);
                rlUploadSignature.setVisibility(View.GONE);
            }
        } else {
            clearSignaturePad();
        }
    }

    private void addNote(AddNoteItem item){
        View view = new AddNotesView(this).render(item);
        // A new note is refused while the existing edit field is empty or still enabled, meaning
        // not yet saved, so only one unsaved note exists at a time. findViewById returns the first
        // match in tree order, which is the row at index 0.
        if(llNotes.getChildCount()>0){
            EditText etCustomFieldValue = (EditText) llNotes.findViewById(R.id.etCustomFieldValue);
            if(etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()){
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_note_value), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        // Empty (new) notes go to index 0, which keeps the editable row first, where the check
        // above looks; notes that already have text are appended at the end.
        if(item.getNote().isEmpty())
            llNotes.addView(view, 0);
        else
            llNotes.addView(view);
    }

    private void addBarcode(AddBarcodeItem item, boolean showNote) {
        AddBarcodeView baseView = new AddBarcodeView(this);
        View view = baseView.render(item);
        // Same one-unsaved-entry rule as addNote, but child 0 is read explicitly; new empty
        // barcodes are inserted at index 0 below, so child 0 is always the newest editable row.
        if (llBarcode.getChildCount() > 0) {
            View cardView = llBarcode.getChildAt(0);
            EditText etCustomFieldValue = (EditText) cardView.findViewById(R.id.etCustomFieldValue);
            if (etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_barcode_value), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        if (item.getNote().isEmpty())
            llBarcode.addView(view,  0);
        else
            llBarcode.addView(view);
        // When showNote is set, the keyboard opens on the new row so the user can type the code
        // right away.
        if(showNote)
            Utils.showSoftKeyboard(this, view);
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Replacing the task always calls render(), so the screen follows the new task without a
     * separate call.
     */
    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
        render();
    }

    /**
     * Removes exactly the given row view; passing a view that is not a child of llNotes leaves the
     * list unchanged.
     */
    public void removeNotes(View view){
        llNotes.removeView(view);
    }

    private void selectImage(){
        if(imageUtils == null)
            imageUtils = new ImageUtils(this);
        // 514 and 515 are the camera and gallery codes handled by onActivityResult; its logging
        // names 514 as camera and 515 as gallery.
        imageUtils.pickImage(514, 515, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Code 72 goes wholly to OpenTokPermission and returns before any image handling.
        if(requestCode == 72){
            OpenTokPermission.getInstance().OnRequestPermissionResult(this, requestCode, permissions, grantResults);
            return;
        }
        if(imageUtils == null)
            imageUtils = new ImageUtils(this);
        // Only the first grant result is checked. Codes 2 and 4 reopen the camera or gallery, and
        // 3 and 5 compress the image already captured. A grant for any other code does nothing,
        // and any denial shows the same snackbar.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(imageUtils == null){
                imageUtils = new ImageUtils(this);
                imageUtils.setCameraRequestCode(512);
                imageUtils.setGalleryRequestCode(513);
            }
            switch (requestCode) {
                case 2:
                    imageUtils.startCamera();
                    break;
                case 4:
                    imageUtils.openGallery();
                    break;
                case 3:
                    compressAndSaveImageBitmap();
                    break;
                case 5:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            Utils.snackBar(this, Restring.getString(this, R.string.permission_was_not_granted_text), getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    private void compressAndSaveImageBitmap(){
        try {
            if(imageUtils == null)
                imageUtils = new ImageUtils(this);
            // A null path means the source could not be read; the snackbar uses duration 0 here
            // but duration 2 in the exception path below.
            String imagePath = imageUtils.compressImage();
            if(imagePath == null){
                Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), getWindow().getDecorView().findViewById(android.R.id.content), 0);
                return;
            }
            // With captions enabled the image goes to the caption editor and comes back as request
            // 538. Without captions it is sent straight away with an empty caption.
            if(currentTask.hasImagesCaption()){
                openAddCaptionsActivity(imagePath, 538);
            } else{
                sendImageToServer(imagePath,"");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    /**
     * Reached from compressAndSaveImageBitmap only after hasImagesCaption() is true, and from
     * there only with request code 538, so it reads the images_caption field directly to decide
     * whether the editor must demand a caption.
     */
    public void openAddCaptionsActivity(String image,int requestCode){
        Bundle bundle = new Bundle();
        bundle.putString("image", image);
        bundle.putBoolean("required", currentTask.getAppOptionalField("images_caption").isMandatory());

        Intent imageCaptionIntent = new Intent(this, EditImageActivity.class);
        imageCaptionIntent.putExtras(bundle);
        startActivityForResult(imageCaptionIntent, requestCode);
    }

    private void sendImageToServer(final String image, String caption){
        // The item and its history entry are added before any network call. Their indices are
        // captured as finals so the callbacks can update or roll back the same slots; for example,
        // with 2 images already listed, position becomes 2.
        addImageItems.add(new AddImageItem());
        final int position = addImageItems.size()-1;
        addImageItems.get(position).setImage(image);
        addImageItems.get(position).setCaptions(caption);

        currentTask.getTask_history().add(addImageItems.get(position).toTaskHistory());
        final int historyPosition = currentTask.getTask_history().size()-1;

        // In caching mode the network is skipped entirely, and the image is recorded locally with
        // a generated id.
        if(getAppManager().isCachingRequired(this)){
            insertCfAndUpdateDb(position, historyPosition, image, caption);
            return;
        }

        // Marked as uploading before the request is queued, so the adapter can show progress until
        // a callback changes the event.
        addImageItems.get(position).setEvent(Constants.ActionEvent.UPLOADING);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask.getJob_id())
                .add("extra_fields", caption)
                .addFile("image", new File(image))
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).addTaskDetails(Dependencies.getStringLocale(this), multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                // The server's inserted id is stored first. The history entry is then rebuilt from
                // the updated item so that it carries that id and the uploaded state.
                addImageItems.get(position).setId(universalPojo.getInsertedID());
                addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());

                addImagesAdapter.notifyDataSetChanged();
                itemAdded("image_added");
                reloadRelatedTask = true;

                // Update the stored task if it exists
                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
            }

            @Override
            public void failure(APIError error) {
                try {
                    // Some failure status codes mean the upload should be cached. The item is then
                    // shown as uploaded and queued through insertCfAndUpdateDb instead of being
                    // discarded.
                    if(TaskDetailsActivity.this.getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())){
                        addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        addImagesAdapter.notifyDataSetChanged();
                        insertCfAndUpdateDb(position, historyPosition, image, caption);
                    } else {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_upload_image), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                        // Rollback removes the item and history entry at the captured indices and
                        // reports image_deleted, undoing the optimistic additions made before the
                        // request.
                        addImageItems.remove(position);
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_deleted");
                        currentTask.getTask_history().remove(historyPosition);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void insertCfAndUpdateDb(int position, int historyPosition, String image, String caption){
        // The local id is the current time in milliseconds as text, giving the entry an id before
        // the server supplies one.
        addImageItems.get(position).setId(System.currentTimeMillis() + "");
        currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
        // The whole task is saved with the rebuilt history, and the image is then queued in Realm
        // with its job id, path and caption for a later upload.
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.insertImage(this, "", "image_added", currentTask.getJob_id(), image, "", caption);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        // Only RESULT_OK results are routed; any other result is dropped unless the request code
        // is 527.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 514:
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("task_detail_add_image_camera");
                    break;
                case 515:
                    try {
                        if(imageUtils == null)
                            imageUtils = new ImageUtils(this);
                        // A gallery pick is first copied from the content Uri into imageUtils's
                        // working file, because compressAndSaveImageBitmap compresses that file
                        // and not the Uri.
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        getAppManager().logFirebaseEvent("task_detail_add_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, Restring.getString(this, R.string.problem_in_fetching_image), 0);
                    }
                    break;
                case 538:
                    // Result of the caption editor opened for task images; it carries the image
                    // path and the captions text the user entered.
                    sendImageToServer(data.getStringExtra("image"), data.getStringExtra("captions"));
                    break;
                case 512: {
                    // 512 and 513 are the codes set on the custom field image flow in
                    // onRequestPermissionsResult. These results are handled by that view's own
                    // imageUtils and are ignored when no such view exists.
                    CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                    if (customFieldImageView != null)
                        customFieldImageView.compressAndSaveImageBitmap();
                    break;
                }
                case 513: {
                    CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                    if (customFieldImageView != null) {
                        try {
                            customFieldImageView.imageUtils.copyFileFromUri(data.getData());
                            customFieldImageView.compressAndSaveImageBitmap();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this, R.string.please_try_again_later), 0);
                        }
                    }
                    break;
                }
                case 546: {
                    String filePath = DocumentUtils.getFilePath(this, data.getData());
                    // Only these document types are accepted: PDF, CSV (both MIME spellings),
                    // Word, PowerPoint and Excel in their old and OOXML forms, and plain text. An
                    // empty path or an unknown type shows the unsupported-document alert.
                    if (Utils.isEmpty(filePath) || Utils.getMimeType(filePath) == null || (
                            !Utils.getMimeType(filePath).equals("application/pdf") &&
                                    !Utils.getMimeType(filePath).equals("text/csv") &&
                                    !Utils.getMimeType(filePath).equals("text/comma-separated-values") &&
                                    !Utils.getMimeType(filePath).equals("application/msword") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.ms-powerpoint") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.ms-excel") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") &&
                                    !Utils.getMimeType(filePath).equals("text/plain"))) {
                        new AlertDialog.Builder(this)
                                .message(Restring.getString(this, R.string.unsupported_documented_added))
                                .button(R.string.ok_text)
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int index, Bundle extra) {
                                    }
                                })
                                .build()
                                .show();
                    } else {
                        CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();
                        if (customFieldDocumentView != null)
                            customFieldDocumentView.uploadCustomFieldDocument(filePath, data.getStringExtra("captions"));
                    }
                    break;
                }
                case 541: {
                    // Result of the caption editor opened for a custom field image, sent to that
                    // view with its caption.
                    CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                    if (customFieldImageView != null) {
                        customFieldImageView.uploadCustomFieldImage(data.getStringExtra("image"), data.getStringExtra("captions"));
                    }
                    break;
                }
                case 517: {
                    CustomField customField = data.getParcelableExtra(CustomField.class.getName());
                    Log.e(TAG, "CustomField Received: " + customField.toString());
                    ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
                    // Fields are matched by label and only the first match is replaced. The new
                    // field takes over the old listener so the existing view reflects the edited
                    // value before the list slot is swapped.
                    for (int position = 0; position < customFieldArrayList.size(); position++) {
                        CustomField existingCustomField = customFieldArrayList.get(position);
                        if (existingCustomField.getLabel().equals(customField.getLabel())) {
                            try {
                                customField.setListener(existingCustomField.getListener());
                                customField.getListener().reflect(customField);
                                customFieldArrayList.set(position, customField);
                                Log.e(TAG, "CustomField Changed");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    // The checklist view, if present, also gets the edited field, whether or not a
                    // label match was found above.
                    if (getCustomFieldChecklist() != null) {
                        getCustomFieldChecklist().updateCustomField(customField);
                    }
                    return;
                }
                case 521: {
                    // Same label-matching replacement as 517, but with a guard for a missing
                    // extra; exceptions here are not caught.
                    CustomField customField = data.getParcelableExtra(CustomField.class.getName());
                    if (customField != null) {
                        Log.e(TAG, "CustomField Received: " + customField.toString());
                        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
                        for (int position = 0; position < customFieldArrayList.size(); position++) {
                            CustomField existingCustomField = customFieldArrayList.get(position);
                            if (existingCustomField.getLabel().equals(customField.getLabel())) {
                                customField.setListener(existingCustomField.getListener());
                                customField.getListener().reflect(customField);
                                customFieldArrayList.set(position, customField);
                                Log.e(TAG, "CustomField Changed");
                                break;
                            }
                        }
                    }
                    if (getCustomFieldChecklist() != null) {
                        getCustomFieldChecklist().updateCustomField(customField);
                    }
                    break;
                }
                case 531:
                    // The editor returns the whole updated task, which replaces the current one
                    // before the screen is re-rendered.
                    currentTask = data.getParcelableExtra(Task.class.getName());
                    render();
                    break;
                case 533:
                    Bundle bundle1 = data.getExtras();
                    if (bundle1 != null) {
                        // Order of precedence: open the next task if one is returned, otherwise
                        // leave the screen when the fleet still has an active task, otherwise
                        // re-render; with no extras nothing happens.
                        Task nextTask = bundle1.getParcelable("next_task");
                        if (nextTask != null) {
                            openNextJob(nextTask);
                            return;
                        }

                        if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                            performBackAction(false);
                            return;
                        }

                        render();
                    }
                    break;
                case 535:
                    Bundle bundle3 = data.getExtras();
                    if(bundle3 != null) {
                        // Same precedence as 533, but the parent task list is taken from the
                        // extras before the next-task decision.
                        parentTasksList = bundle3.getParcelableArrayList("parent_tasks_list");
                        Task nextTask = bundle3.getParcelable("next_task");
                        if(nextTask != null){
                            openNextJob(nextTask);
                        }else if(getFleetInfo() != null && getFleetInfo().isActiveTask()){
                            performBackAction(false);
                        } else{
                            render();
                        }
                    }
                    break;
                default: {
                    // Unmatched request codes are tried as ZXing scan results. parseActivityResult
                    // returns null for codes that are not the scanner's, and those codes are
                    // passed on to super. A cancelled scan has null contents and is ignored.
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanningResult != null) {
                        //we have a result
                        if (scanningResult.getContents() != null) {
                            switch (barcodeRequestCode) {
                                case 523: {
                                    addBarcode(scanningResult.getContents());
                                    break;
                                }
                                case 525: {
                                    CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                                    if (customFieldTextView != null) {
                                        customFieldTextView.addBarcode(scanningResult.getContents());
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                }
            }
        } else if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= 23) {
                Settings.canDrawOverlays(this);
            }
        }
    }

    private void addBarcode(String contents) {
        // The row at appOtionalFieldBarCodePosition is replaced in place by a row showing the
        // scanned code, so the list keeps its size and order.
        llBarcode.removeViewAt(appOtionalFieldBarCodePosition);
        AddBarcodeView addBarcodeView = new AddBarcodeView(this);
        View view = addBarcodeView.render(new AddBarcodeItem(contents));
        llBarcode.addView(view, appOtionalFieldBarCodePosition);
        // addNote gets its own new AddBarcodeItem with the same contents, separate from the one
        // passed to render.
        addBarcodeView.addNote(new AddBarcodeItem(contents));
    }

    /**
     * Removes exactly the given barcode row; passing a view that is not a child of llBarcode
     * leaves the list unchanged.
     */
    public void removeBarcode(View view){
        llBarcode.removeView(view);
    }
}
