/*
 * Shows one task's details screen and keeps it in step with a Task object. render() fills the
 * header, status, related-task link, description and reference images, then calls helpers in a set
 * order that decide which contact buttons, optional sections (notes, barcodes, images, signature,
 * invoice), custom-field views and action controls appear. The helpers share currentTask,
 * addImageItems, signatureInsertedId and jobEarningsReport, and read each other's results through
 * view state. For example, setAppOptionalFields reads the child counts of llNotes and llBarcode,
 * and manageActionButtonsVisibility reads whether vSignatureView is visible. A one-time slider
 * preview of the negative action is limited per install by a stored "cancel_count" counter and per
 * screen by previewSeen.
 */
package com.obvalin.activities;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.obvalin.R;
import com.obvalin.adapter.RefrenceImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCalendarView;
import com.obvalin.customview.CustomFieldCheckBox;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldDropDownView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Locale;

public class TaskDetailsActivity extends BaseActivity implements
        OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    private AppManager appManager;
    private View layoutSlider, layoutActionButtons;
    private RelativeLayout rlPositiveAction;
    private TextView tvPositiveAction;
    private Button btnStartEndLoad;
    private TextView tvTaskTimeAndType, tvTaskStatus,tvTaskStatusMinimized, tvName, tvDescription, tvTaskId, tvTimeAndTypeMinimized;
    private TextView tvOrderID, tvAddressMinimized;
    private TextView tvBarCodesRequired, tvNotesRequired, tvImagesRequired, tvSignatureRequired, tvLoadingText;
    private ImageView imgSignature, imgArrowRelatedTask;
    private View vSignatureView;
    private Button btnNegativeAction;
    private TextView tvTaskAddress;
    private TextView tvRelatedTasks;
    private RelativeLayout rlOrderID, rlCall, rlMessage, rlVideoCall, rlBarCode, rlMoreOptions;
    private RelativeLayout rlAddNotes, rlAddImages, rlAddSignature;
    private LinearLayout llViewRelatedTask;
    private LinearLayout llNotes, llBarcode, llCustomFields;
    private View layoutEarning, vOverlay;
    private ProgressBar progressBar;
    /**
     * Earnings report for the task. render() only reads it, and only for completed tasks, to
     * decide whether the earnings panel shows; null is treated as having no formula fields.
     */
    private JobEarningsReport jobEarningsReport;

    private SeekBar slider;
    private RelativeLayout rlShimmerSlider;
    private TextView tvNegativeSlider, tvPositiveSlider;
    /**
     * Set once the negative-action preview has been shown, so the delayed check in render() does
     * not show it a second time on this screen.
     */
    private boolean previewSeen;

    private Task currentTask;
    /**
     * Images captured for the task. setAppOptionalFields uses its size both to show the images
     * section and to decide the "required" marker.
     */
    private ArrayList<AddImageItem> addImageItems;
    /**
     * Id of a stored signature. A non-null value counts as a captured signature when deciding
     * section visibility and the required marker.
     */
    private String signatureInsertedId;

    /**
     * Set by showCustomFields from the template name of the first custom field.
     */
    private boolean isFurnitureFlow;
    /**
     * Key assigned in showCustomFields; both template branches set the same value.
     */
    private String keyTimeToLoad;


    /**
     * Pricing values picked out of the custom fields by label while they are being rendered.
     */
    private String dumpingCost;
    private String baseFare;
    private String deliveryCost;

    /*
     * Set UI data through task object
     */
    private void render() {

        // Registers a listener on the task history so that images are redrawn when the history
        // list updates. Any exception, including one from a null history, is printed and rendering
        // continues.
        try {
            currentTask.getTask_history().setListener(new ResponsiveList.Listener() {
                @Override
                public void onUpdate(boolean isUpdated) {
                    setImages();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        String customerName = Utils.assign(currentTask.getCustomerName());
        String jobAddress = Utils.assign(currentTask.getJobAddress());
        // The later visibility check treats a result of "-" as meaning there is no description.
        String jobDescription = Utils.assign(currentTask.getJob_description(), "", "-");

        String timeOfTask;
        String orderId = Utils.assign(currentTask.getOrder_id());
        final Constants.TaskType type = currentTask.getTaskType();

        // The order row appears only for a non-empty id, and the text is built as the localised
        // label, then " #", then the id.
        if (!Utils.isEmpty(orderId)) {
            rlOrderID.setVisibility(View.VISIBLE);
            tvOrderID.setText(getString(R.string.order_id));
            tvOrderID.append(" #");
            tvOrderID.append(orderId);
        } else {
            rlOrderID.setVisibility(View.GONE);
        }


        // Only delivery and pick-up tasks get the type label appended. For example, a time text
        // "10:30 AM" becomes "10:30 am - " followed by the type text; other types show just the
        // lower-cased time.
        if (type == Constants.TaskType.DELIVERY || type == Constants.TaskType.PICK_UP) {
            timeOfTask = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask.getTaskTypeText(this);
        } else {
            timeOfTask = currentTask.getTimeOfTask(this).toLowerCase();
        }
        tvTaskTimeAndType.setText(timeOfTask);
        tvTimeAndTypeMinimized.setText(timeOfTask);

        // The earnings panel needs a completed task plus one of these: report formula fields,
        // customer formula fields, rating/comments enabled, or a driver or customer total. Any
        // task that is not completed always hides it.
        if(currentTask.isCompleted()){
            if(jobEarningsReport != null && jobEarningsReport.hasFormulaFields())
                layoutEarning.setVisibility(View.VISIBLE);
            else if(jobEarningsReport != null && jobEarningsReport.hasCustomerFormulaFields())
                layoutEarning.setVisibility(View.VISIBLE);
            else if(currentTask.isRatingAndCommentEnable() || currentTask.getDriverJobTotal() != null || currentTask.getCustomerJobTotal() != null){
                layoutEarning.setVisibility(View.VISIBLE);
            }else
                layoutEarning.setVisibility(View.GONE);
        } else
            layoutEarning.setVisibility(View.GONE);

        String relatedTaskText;
        // Related type 3 in English builds the link text from a prefix, the app's own name for
        // tasks lower-cased in the app language's locale, and a plural suffix. Every other case
        // uses the string resource the task supplies.
        if (currentTask.getRelated_job_type() == 3 && getAppManager().isEnglishLanguage(this)) {
            relatedTaskText = Restring.getString(this, R.string.go_to_related) +" " + getAppManager().callTaskas(this).toLowerCase(new Locale(appManager.getLanguage(this))) + Restring.getString(this, R.string.s_word);
        }
        else{
            relatedTaskText = Restring.getString(this,currentTask.getRelatedTaskText());
        }

        tvRelatedTasks.setText(relatedTaskText);
        // The link is hidden when the related type equals the SINGLE value. The arrow needs more
        // than two related jobs, so a count of 2 shows the link without the arrow.
        llViewRelatedTask.setVisibility(currentTask.getRelated_job_type() == Constants.RelatedTaskType.SINGLE.value ? View.GONE: View.VISIBLE);
        imgArrowRelatedTask.setVisibility(currentTask.getRelated_job_count() > 2 ? View.VISIBLE : View.GONE);

        // The regex removes line-feed characters so the address fits on one line in both the full
        // and minimised views.
        tvTaskAddress.setText(jobAddress.replaceAll("\\n", ""));
        tvAddressMinimized.setText(jobAddress.replaceAll("\\n", ""));
        tvTaskId.setText(currentTask.getJob_id());

        tvTaskStatus.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        // Text colour comes from the colour resource carried on the status enum, so each status
        // keeps a fixed colour.
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));

        tvTaskStatusMinimized.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));



        tvName.setText(customerName);
        // An empty customer name is replaced by a placeholder rather than leaving the name view
        // blank.
        if (customerName.isEmpty())
            tvName.setText(Restring.getString(this, R.string.no_recipient_text));

        // The description block shows when there are reference images or a real description.
        // Images go into a horizontal list; with no images, only the text is set.
        boolean isVisible = currentTask.hasReferenceImages() || !jobDescription.equalsIgnoreCase("-");


        if (isVisible) {
            tvDescription.setText(jobDescription);

            if (currentTask.hasReferenceImages()) {
                RecyclerView rvRefrenceImage = findViewById(R.id.rvRefrenceImages);
                rvRefrenceImage.setVisibility(View.VISIBLE);
                rvRefrenceImage.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                rvRefrenceImage.setAdapter(new RefrenceImagesAdapter(this, currentTask.getFields().getRef_images()));
            }
        } else {
            findViewById(R.id.rlDescription).setVisibility(View.GONE);
        }

        // Load/unload button: status 2 keeps it hidden. Otherwise status 0 picks the "start" label
        // and any other value picks "end". Pick-up tasks use load wording and all other types use
        // unload wording.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
            if (currentTask.getLoad_unload_status() == 2) {
                btnStartEndLoad.setVisibility(View.GONE);

            } else {

                btnStartEndLoad.setVisibility(View.GONE);

                if (currentTask.getLoad_unload_status() == 0) {
                    if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                        btnStartEndLoad.setText(R.string.start_load_text);
                    } else {
                        btnStartEndLoad.setText(R.string.start_unload_text);
                    }
                } else {
                    if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                        btnStartEndLoad.setText(R.string.end_load_text);
                    } else {
                        btnStartEndLoad.setText(R.string.end_unload_text);
                    }
                }
            }
        } else {
            btnStartEndLoad.setVisibility(View.GONE);
        }

        // The order matters. setAppOptionalFields runs after the notes, barcodes and images are
        // filled because it reads their counts. manageActionButtonsVisibility runs after
        // showSignature because it checks whether the signature view is visible.
        setContactDetailsVisibility();
        setNotesAndBarCodes();
        setImages();
        showCustomFields();
        setAppOptionalFields();
        showSignature();
        updateMap();
        manageActionButtonsVisibility();
        setImages();

        // Clears the loading state (progress, overlay, loading text) and hides the plain negative
        // button before the action labels are refreshed.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText);
        tvPositiveAction.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
        btnNegativeAction.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));

        // A pick-up whose next positive step is SUCCESSFUL shows a "safely loaded" label on the
        // slider instead of the generic status text; the comparison is between resource ids.
        if(currentTask.getTaskType() == Constants.TaskType.PICK_UP
                && currentTask.getNextPositiveStatusText() == Constants.TaskStatus.SUCCESSFUL.activeResourceId){
            tvPositiveSlider.setText(Restring.getString(this, R.string.safely_loaded_text));
        }
        else{
            tvPositiveSlider.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
        }

        tvNegativeSlider.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));
        // Sets rlMoreOptions visibility, which the delayed preview below checks before doing
        // anything.
        manageNegativeButtonsVisibility(rlMoreOptions);

        // Waits one second, then shows the negative-action preview unless it was already seen on
        // this screen. The tick callback does nothing.
        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!previewSeen) {
                    showNegativeButton();
                }
            }
        }.start();

        setImages();
        // Completed tasks hide navigation and disable the address row, so the address can no
        // longer be tapped.
        findViewById(R.id.rlNavigation).setVisibility(currentTask.isCompleted() ? View.GONE : View.VISIBLE);
        findViewById(R.id.rlAddress).setEnabled(!currentTask.isCompleted());
    }

    /**
     * Picks one of three action layouts. If there is no next status (value -1), both the button
     * and the slider are hidden. If the task uses sliders, they are shown and reset. Otherwise the
     * buttons are shown.
     */
    private void manageActionButtonsVisibility() {
        /*
        if there is no next positive status then hide the positive action and the slider
         */
        if (currentTask.getNextPositiveStatus().value == -1) {
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
        } else if (currentTask.hasSliders()) {
            // While the signature view is visible the slider is not forced on; its current
            // visibility is kept.
            if (vSignatureView.getVisibility() != View.VISIBLE)
                layoutSlider.setVisibility(View.VISIBLE);

            layoutActionButtons.setVisibility(View.GONE);
            rlPositiveAction.setVisibility(View.GONE);
            resetSliders();

        } else {
            rlPositiveAction.setVisibility(View.VISIBLE);
            layoutSlider.setVisibility(View.GONE);
            layoutActionButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each optional section shows when the task has the field and is either in progress, or
     * completed with something captured. Example: mandatory notes, task in progress, zero notes,
     * so the section and its "required" marker both show; after one note is added, only the
     * section shows.
     */
    private void setAppOptionalFields() {

        boolean isNotesVisible = currentTask.hasNotes() && (currentTask.isInProgress() ||
                (currentTask.isCompleted() && llNotes.getChildCount() > 0));
        boolean isBarCodesVisible = currentTask.hasBarcode() && (currentTask.isInProgress() ||
                (currentTask.isCompleted() && llBarcode.getChildCount() > 0));

        // Unlike the other sections, images depend only on at least one captured image, whatever
        // the status.
        boolean isImagesVisible = currentTask.hasImages() && addImageItems.size() > 0;
        boolean isSignatureVisible = currentTask.hasSignature() && (currentTask.isInProgress() ||
                (currentTask.isCompleted() && signatureInsertedId != null));
        boolean isShowInvoicesVisible = currentTask.isSuccessful() && currentTask.hasInvoice(this);

        // The invoice section is only ever made visible here, for a successful task that has an
        // invoice; this method never hides it.
        if (isShowInvoicesVisible)
            findViewById(R.id.layoutInvoice).setVisibility(View.VISIBLE);

        if (isNotesVisible) {
            tvNotesRequired.setVisibility((currentTask.isInProgress() && llNotes.getChildCount() == 0 &&
                    currentTask.getAppOptionalField("notes").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);

        if (isBarCodesVisible) {
            tvBarCodesRequired.setVisibility((currentTask.isInProgress() && llBarcode.getChildCount() == 0 &&
                    currentTask.getAppOptionalField("barcode").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);

        if (isImagesVisible) {
            tvImagesRequired.setVisibility((currentTask.isInProgress() && addImageItems.isEmpty() &&
                    currentTask.getAppOptionalField("images").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
        }else {
            // With no captured images, an ARRIVED task still shows the images section so images
            // can be added, but without the required marker.
            if(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ){
                findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
                findViewById(R.id.tvImagesRequired).setVisibility(View.GONE);
            }
        }


        if (isSignatureVisible) {
            tvSignatureRequired.setVisibility((currentTask.isInProgress() && signatureInsertedId == null &&
                    currentTask.getAppOptionalField("signature").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);

        // Completed tasks never show required markers, whatever the mandatory flags say.
        if (currentTask.isCompleted()) {
            tvNotesRequired.setVisibility(View.GONE);
            tvBarCodesRequired.setVisibility(View.GONE);
            tvImagesRequired.setVisibility(View.GONE);
            tvSignatureRequired.setVisibility(View.GONE);
        }

        // Editability controls the add buttons, and the signature image is enabled only when the
        // task is not editable.
        final boolean isEditable = currentTask.isEditable();
        rlAddImages.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddNotes.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddSignature.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlBarCode.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        imgSignature.setEnabled(!isEditable);
      // The add-images button is then decided by ARRIVED status alone, replacing the
      // editable-based value set just above.
      if(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED){
          rlAddImages.setVisibility(View.VISIBLE);
      }else {
          rlAddImages.setVisibility(View.GONE);
      }
        // These two checks run last, so for non-editable tasks that are accepted, assigned,
        // acknowledged, or started on the way to arrival, they override any earlier choice to show
        // notes, barcode and signature.
        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED || currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED || currentTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }

        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.STARTED && (currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED))) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }
    }

    /**
     * Contact actions exist only while the task is accepted, started or arrived.
     */
    private void setContactDetailsVisibility() {
        boolean isCallAndMessageEnable = (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED);

        // Calling needs a non-empty phone number on top of an active status.
        boolean isPhoneNoPresent = isCallAndMessageEnable && !Utils.isEmpty(currentTask.getPhoneNumber());

        rlCall.setVisibility(isPhoneNoPresent ? View.VISIBLE : View.GONE);
        // Messaging shows when chat is enabled in the fleet info and the task's creator code is 4,
        // or when the number is unmasked and present.
        rlMessage.setVisibility(isCallAndMessageEnable &&
                ((getFleetInfo() != null && getFleetInfo().isFuguChatEnable() && currentTask.getCreated_by() == 4)
                        || (!currentTask.hasMasking() && isPhoneNoPresent)) ? View.VISIBLE : View.GONE);

        // Both rows are enabled only with a phone number, so a message row shown for chat alone
        // stays disabled.
        rlCall.setEnabled(isPhoneNoPresent);
        rlMessage.setEnabled(isPhoneNoPresent);


        // Video call needs an active status, non-null fleet info with video enabled, and the same
        // creator code of 4.
        rlVideoCall.setVisibility(!isCallAndMessageEnable || getFleetInfo() == null ? View.GONE :
                ((getFleetInfo().isVideoCallEnabled() && currentTask.getCreated_by() == 4)) ? View.VISIBLE :
                        View.GONE);

    }

    /**
     * Shows the negative-action preview at most ten times per install. A stored count of 9 still
     * shows it and saves 10, after which the check fails for good. Nothing happens unless the
     * more-options row is visible.
     */
    private void showNegativeButton() {
        if (rlMoreOptions.getVisibility() == View.VISIBLE) {

            // If user not has seen this UI last 10 time then UI will appear, otherwise not
            if (Prefs.with(this).getInt("cancel_count", 0) < 10) {

                // To manage negative UI
                manageNegativeActionUI();

                previewSeen = true;

                // Count how many times the negative UI preview has been shown
                int currentCount = Prefs.with(this).getInt("cancel_count", 0);
                Prefs.with(this).save("cancel_count", currentCount + 1);
                Log.e("CurrentCount", "" + currentCount);

                // To remove negative UI after 1.5 seconds
                new CountDownTimer(1500, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        // If negative view is already visible then handle same UI again
                        if (vOverlay.getVisibility() == View.VISIBLE)
                            manageNegativeActionUI();

                    }
                }.start();
            }
        }
    }


    /**
     * Sets up the slider for the task state. The parameter hides the field of the same name, but
     * callers pass that field. When more options are available, the slider starts at 50 with the
     * two-way thumb and the label pushed right by 40dp. Otherwise it starts at 5 with the
     * single-direction thumb and a centred label.
     */
    private void manageNegativeButtonsVisibility(View rlMoreOptions) {

        // For assigned tasks, isDecline() true means more options are shown; in the branches
        // below, a true flag hides them instead.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            rlMoreOptions.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
            slider.setProgress(!currentTask.isDecline() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, !currentTask.isDecline() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isDecline() ? Utils.dpToPx(this, 40f) : 0, 0);
            tvPositiveSlider.setGravity(!currentTask.isDecline() ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
            rlShimmerSlider.setPadding(0, 0, 0, 0);

        }else if (currentTask.isEditable()) {

            rlMoreOptions.setVisibility(!currentTask.isFailedOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isFailedOption() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isFailedOption() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isFailedOption() ? 0 : Utils.dpToPx(this, 40f), 0);
            tvPositiveSlider.setGravity(currentTask.isFailedOption() ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
            // The shimmer layer gets a 33dp start inset when only the positive direction remains,
            // and none otherwise.
            float dpToPx = currentTask.isFailedOption() ? 33 : 0;
            rlShimmerSlider.setPadding(Utils.dpToPx(this, dpToPx), 0, 0, 0);

        } else if(currentTask.isCompleted()){
            rlMoreOptions.setVisibility(View.GONE);
        }
        else {

            float dpToPx = currentTask.isCancelOption() ? 33 : 0;
            rlShimmerSlider.setPadding(Utils.dpToPx(this, dpToPx), 0, 0, 0);
            rlMoreOptions.setVisibility(!currentTask.isCancelOption()
                    ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isCancelOption() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isCancelOption() ? R.drawable.ic_only_positive_thumb :
                    R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isCancelOption() ? 0 : Utils.dpToPx(this, 40f), 0);
            tvPositiveSlider.setGravity(currentTask.isCancelOption() ? Gravity.CENTER :
                    Gravity.END | Gravity.CENTER_VERTICAL);

        }
    }

    /**
     * Builds one view per visible custom field into llCustomFields. It clears the container first
     * so that calling render() again does not duplicate the views.
     */
    private void showCustomFields() {

        llCustomFields.removeAllViews();

        if (currentTask.hasCustomFields()) {
            ArrayList<CustomField> list = currentTask.getFields().getCustom_field();



            if(list.size()>0) {

                // Only the first field's template name is checked. A template "Furniture_Move"
                // (any case) sets the furniture flag, and any other name clears it.
                if (list.get(0).getTemplateName().equalsIgnoreCase("Furniture_Move")) {
                    isFurnitureFlow = true;
                    keyTimeToLoad = "totalTimeTaken";

                } else {
                    isFurnitureFlow = false;
                    keyTimeToLoad = "totalTimeTaken";
                }
            }
            for (CustomField customField : list) {
                Log.e(TAG,customField.toString());
                // Pricing values are captured by label even from fields that are not shown. The
                // waste weight takes the updated value; base fare and delivery charge take the raw
                // data.
                if (customField.getLabel().equalsIgnoreCase("weight_estimate_of_waste")){
                    dumpingCost = customField.getUpdatedValue();
                }
                if(customField.getLabel().equalsIgnoreCase("base_fare")){
                    baseFare = customField.getData();
                }
                if(customField.getLabel().equalsIgnoreCase("delivery_charge")){
                    deliveryCost = customField.getData();
                }

                if (customField.isShow()) {
                    View childView = null;
                    // The data type picks the view class. Checkbox views also receive the task
                    // status, and any unknown type adds no view and has its required flag turned
                    // off.
                    switch (customField.getData_type()) {
                        case "Telephone":
                        case "Text":
                        case "Number":
                        case "Email":
                        case "URL":
                        case "Barcode":
                            childView = new CustomFieldTextView(this).render(customField);
                            break;
                        case "Date":
                        case "Date-Today":
                        case "Date-Future":
                        case "Date-Past":
                        case "Date-Time":
                        case "Datetime-Future":
                        case "Datetime-Past":
                            childView = new CustomFieldCalendarView(this).render(customField);
                            break;
                        case "Checkbox":
                            childView = new CustomFieldCheckBox(this).render(customField, currentTask.getTaskStatus());
                            break;
                        case "Dropdown":
                            childView = new CustomFieldDropDownView(this).render(customField);
                            break;
                        case "Audio":
                            childView = new CustomFieldAudioView(this).render(customField);
                            break;
                        case "Document":
                            childView = new CustomFieldDocumentView(this).render(customField);
                            break;
                        case "Checklist":
                        case "Table":
                            childView = new CustomFieldCheckList(this).render(customField);
                            break;
                        case "Image":
                            childView = new CustomFieldImageView(this).render(customField);
                            break;
                        default:
                            customField.setRequired("0");// non mandatory
                            break;
                    }
                    // Only types that produced a view add a child, so unknown types leave no gap
                    // in the container.
                    if (childView != null)
                        llCustomFields.addView(childView);
                }
            }
        }
    }


}
