/*
 * Builds one row for a task's text-like custom field and switches it between a read-only display
 * and an editable EditText. render binds a CustomField to the inflated layout, picks the input
 * type and icon from the field's data type, and wires the click, focus and text-change listeners.
 * Typing copies each change into the CustomField and shows the save icon. Taps on the edit/save
 * areas go through resolveEditSaveAction, which either opens editing through enableControls(true)
 * or calls performSaveAction. A save validates the text, then either stores it locally through
 * updateCustomFieldAndDb or sends it to the server. Barcode fields hand scanning to the activity,
 * which returns results through addBarcode or addBarcodeManually.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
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
import com.obvalin.appdata.Constants.ActionEvent;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.lang.reflect.Field;

/**
 * <h1>CustomFieldTextView</h1>
 * <p>Renders a text-based custom field of a task and handles its editing and saving.</p>
 * @see CustomField
 */
public class CustomFieldTextView
        implements TextWatcher, CustomField.Listener,
        View.OnFocusChangeListener {

    private final String TAG = getClass().getSimpleName();

    //Calling Activity
    private TaskDetailsActivity activity;
    private Task task;
    private View view;
    private CustomField customField;
    private ImageView imgLock;
    private RelativeLayout rlEdit;
    private LinearLayout llEditSave;

    private View vEdit;
    private View vSave;
    private ProgressBar vProgress;
    private TextView tvCustomFieldLabel, tvRequired;
    private TextView tvCustomFieldValue;
    private EditText etCustomFieldValue;
    private ImageView vCustomFieldIcon;
    private String dataType;
    /**
     * Last value taken as saved: render builds it from fleet data, data and updated value, and
     * each save path replaces it; performSaveAction compares the EditText against it to skip
     * unchanged saves.
     */
    private String lastData;
    /**
     * Status returned by getStatus: NONE for an empty editable field, UPDATING during a network
     * save, FAILED after a failed request that is not cached, SUCCESSFUL otherwise.
     */
    private ActionEvent event;

    public CustomFieldTextView(Context context) {
        // The cast requires a TaskDetailsActivity; with a null context every view field stays null
        // and render would fail on its first view access.
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;

        // The task reference is captured once, so every later render of this instance works
        // against this same Task object.
        task = activity.getCurrentTask();
        LayoutInflater inflater = (LayoutInflater)         activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller must attach the view that render returns.
        view = inflater.inflate(R.layout.layout_custom_field_text, null);

        imgLock = view.findViewById(R.id.imgLock);

        rlEdit = view.findViewById(R.id.rlEdit);
        llEditSave = view.findViewById(R.id.llEditSave);

        vEdit = view.findViewById(R.id.vEdit);
        vSave = view.findViewById(R.id.vSave);
        vProgress = view.findViewById(R.id.vProgress);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue);
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue);
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldsIcon);

        // Runs after the lookups because it writes into tvRequired and etCustomFieldValue.
        setStrings();
    }

    /**
     * <p>Sets localized texts and hints.</p>
     */
    private void setStrings() {
        tvRequired.setText(Restring.getString(activity, R.string.required));
        etCustomFieldValue.setHint(Restring.getString(activity, R.string.add_text_here_text));
    }

    /**
     * <p>bind view with latest data.</p>
     *
     * @return view
     */
    public View render(CustomField customField) {

        // render can be called again with another field; the model, listener and all view state
        // below are rebound each time.
        this.customField = customField;
        customField.setListener(this);

        tvCustomFieldLabel.setText(customField.getLabelName(activity));

        try {
            // Clear text watchers previously attached to the EditText
            Field f = TextView.class.getDeclaredField("mListeners");
            // Setting the platform's private TextView listener list to null drops every attached
            // watcher, including this instance added by a previous render, so repeated renders do
            // not stack watchers; if the field is not found, the exception is only printed and
            // earlier watchers stay attached.
            f.setAccessible(true);
            f.set(etCustomFieldValue, null);

        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }


        // Only the capitalized values in the switch cases below change behavior; any other type,
        // such as the lowercase "text", keeps the layout's default input type and icon.
        dataType = Utils.assign(this.customField.getData_type(), "", "text");
        // Hint is the localized add-text string, the data type and the localized here string
        // joined by spaces; for a Number field the word Number sits between the two.
        String addText = Restring.getString(activity, R.string.add_text) + " " +
                dataType + " " + Restring.getString(activity, R.string.here_text);
        if (dataType.equals("Barcode"))
            addText = Restring.getString(activity, R.string.enter_manually_here);


        Log.i("Fleet data", "=" + this.customField.getFleet_data());
        Log.i(" data", "=" + this.customField.getData());
        Log.i("Updated Value", "=" + this.customField.getUpdatedValue());

        lastData = Utils.assign(this.customField.getFleet_data(), this.customField.getData());
        // lastData must not be null after these two Utils.assign calls, since isEmpty and trim are
        // called on it below.
        lastData = Utils.assign(lastData, this.customField.getUpdatedValue());

        // The required marker appears only while the task is in progress, the field is mandatory
        // and no value exists; both save paths recompute the same expression.
        tvRequired.setVisibility((task.isInProgress() && this.customField.isMandatory() && lastData.isEmpty()) ? View.VISIBLE : View.GONE);
        // This setText runs before this instance is added as a watcher at the end of render, so
        // loading the stored value does not mark the field as needing an update.
        etCustomFieldValue.setText(lastData);
        etCustomFieldValue.setHint(addText);
        tvCustomFieldValue.setHint(addText);
        Utils.adjustCursor(etCustomFieldValue);
        Utils.bindFocusChangeListener(etCustomFieldValue);

        // Only input type and icon vary by type; URL and Barcode keep the layout's input type.
        switch (dataType) {
            case "Number":

                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number);
                break;

            case "Email":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon);
                break;

            case "Telephone":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon);
                break;

            case "URL":
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon);
                break;
            case "Barcode":
                vCustomFieldIcon.setBackgroundResource(R.drawable.scanner);
                break;

        }

        //So that we can handle touch events easily
        tvCustomFieldValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses lastData rather than the EditText, so the link, mail or dial action
                    // uses lastData, not unsaved text; any exception from the launch helpers is
                    // only printed.
                    if (lastData.isEmpty())
                        return;

                    switch (dataType) {
                        case "URL":
                            Utils.redirectUserToUrl(activity, lastData);
                            break;
                        case "Email":
                            Utils.openEmailApp(activity, "", lastData, "");
                            break;
                        case "Telephone":
                            Utils.openCallDialer(activity, lastData);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //So that we can handle touch events easily
        llEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resolveEditSaveAction();
            }
        });

        //Let's keep control ready in ready state
        enableControls(false);

        //Decide default views and behaviors according to task's status

        if (task.isEditable() && !customField.isReadOnly()) {
            // Editable fields start as NONE when empty and SUCCESSFUL when filled; locked fields
            // report SUCCESSFUL, show the lock icon and hide the edit/save row.
            event = lastData.isEmpty() ? ActionEvent.NONE : ActionEvent.SUCCESSFUL;
        } else {
            event = ActionEvent.SUCCESSFUL;
            imgLock.setVisibility(View.VISIBLE);
            llEditSave.setVisibility(View.GONE);
            if (lastData.trim().isEmpty()) {
                // The dash is set before the watcher is attached, so it is not copied into the
                // CustomField.
                etCustomFieldValue.setText("-");
                tvCustomFieldValue.setHint("-");
            }
        }

        // Attached after every setText above, so only later text changes, from typing or
        // addBarcode, reach onTextChanged.
        etCustomFieldValue.addTextChangedListener(this);

        if (task.isEditable() && !customField.isReadOnly()) {
            etCustomFieldValue.setOnFocusChangeListener(this);
            // rlEdit gets the same handler as llEditSave, and only for editable, non-read-only
            // fields.
            rlEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("Click", "Click");
                    resolveEditSaveAction();
                }
            });
        }

        return view;
    }

    /**
     * <p> text change watcher to listen when and where user types.</p>
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * <p> text change watcher to listen when and where user types.</p>
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // Any change shows the save icon, which resolveEditSaveAction reads as the cue to save
        // instead of opening edit mode.
        vSave.setVisibility(View.VISIBLE);

        String text = charSequence.toString();
        // Each change is written straight into the CustomField and flagged for update, so the
        // model holds unsaved text until a save or another render replaces it.
        customField.setNeedsUpdate(true);

        customField.setFleet_data(text);
        customField.setData(text);

        customField.setUpdatedValue(text);

    }

    /**
     * <p> text change watcher to listen when and where user types.</p>
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Timestamp uses the same format as updateCustomFieldAndDb.
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * <p> click listener action for edit and save icon click.</p>
     */
    private void resolveEditSaveAction() {

        // Taps are ignored while a network save is in progress, so a second request cannot start
        // until enableControls hides the progress bar.
        if (vProgress.getVisibility() == View.VISIBLE)
            return;

        // Save icon visibility serves as the mode flag: visible means the field is being edited.
        boolean isSaveIcon = vSave.getVisibility() == View.VISIBLE;

        if (isSaveIcon) {
            //Perform Save Action
            performSaveAction();
        } else {
            // Fields whose label equals WASTE DESCRIPTION or JOB DESCRIPTION, ignoring case, never
            // enter edit mode; enableControls(false) also hides their edit icon and disables the
            // EditText.
            if((tvCustomFieldLabel.getText().toString().equalsIgnoreCase("WASTE DESCRIPTION")) || (tvCustomFieldLabel.getText().toString().equalsIgnoreCase("JOB DESCRIPTION")))
            {
                enableControls(false);
            }else {
                //Enable controls
                enableControls(true);
            }

        }
    }

    /**
     * <p> enable disable editView.</p>
     */
    private void enableControls(boolean enable) {
        // vProgress is hidden on every call, so both network callbacks end the progress state by
        // calling this.
        etCustomFieldValue.setEnabled(enable);

        vProgress.setVisibility(View.GONE);

        if (enable) {
            switch (dataType) {
                case "URL":
                case "Email":
                case "Telephone":
                    etCustomFieldValue.setVisibility(View.VISIBLE);
                    tvCustomFieldValue.setVisibility(View.GONE);
                    break;
                // Barcode fields skip inline editing: the activity gets request code 525, this
                // field's index in the task's custom field list (-1 if absent) and shows the scan
                // popup; the early return skips the focus and icon changes below.
                case "Barcode":
                    activity.setBarcodeRequestCode(525);
                    int index = task.getFields().getCustom_field().indexOf(customField);
                    activity.setCustomFieldPosition(index);
                    activity.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode));
                    etCustomFieldValue.setEnabled(false);
                    return;
            }

            // Cursor moves to the end so the user continues after the existing value.
            etCustomFieldValue.requestFocus();
            etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());

            vEdit.setVisibility(View.GONE);
            vSave.setVisibility(View.VISIBLE);
            rlEdit.setVisibility(View.GONE);
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
        } else {

            // In display mode URL, Email and Telephone values move into the clickable TextView;
            // rlEdit is shown for them only when the value is empty, otherwise its visibility is
            // left as it was.
            switch (dataType) {
                case "URL":
                case "Email":
                case "Telephone":

                    etCustomFieldValue.setVisibility(View.GONE);
                    tvCustomFieldValue.setText(etCustomFieldValue.getText().toString());
                    tvCustomFieldValue.setVisibility(View.VISIBLE);

                    if (task.isEditable() && !customField.isReadOnly() && etCustomFieldValue.getText().toString().isEmpty())
                        rlEdit.setVisibility(View.VISIBLE);

                    break;
                default:
                    if (task.isEditable() && !customField.isReadOnly())
                        rlEdit.setVisibility(View.VISIBLE);
                    break;
            }

            vSave.setVisibility(View.GONE);
            // Same label check as resolveEditSaveAction; equalsIgnoreCase makes the differently
            // cased literals match the same labels.
            if((tvCustomFieldLabel.getText().toString().equalsIgnoreCase("WASTE description")) || (tvCustomFieldLabel.getText().toString().equalsIgnoreCase("Job description"))) {
                vEdit.setVisibility(View.GONE);
                etCustomFieldValue.setClickable(false);
                etCustomFieldValue.setEnabled(false);
            }else {

                vEdit.setVisibility(View.VISIBLE);
            }
            Utils.hideSoftKeyboard(activity, etCustomFieldValue);
        }
    }

    /**
     * <p> performs save action of editView control.</p>
     */
    private void performSaveAction() {
        // Text equal to lastData only leaves edit mode and sends nothing.
        String data = Utils.get(etCustomFieldValue);

        //Same data
        if (data.equals(lastData)) {
            enableControls(false);
            return;
        }

        // Invalid input keeps edit mode open; isValid has already shown the error snackbar.
        if (!isValid(data))
            return;

        // When AppManager reports that caching is required, the value is stored locally and marked
        // for sync without a request.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            event = ActionEvent.SUCCESSFUL;
            updateCustomFieldAndDb(data);
            return;
        }

        // Progress replaces the save icon and the EditText is locked until a callback calls
        // enableControls.
        vSave.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        etCustomFieldValue.setEnabled(false);
        event = ActionEvent.UPDATING;

        // The request sends the field's raw label, not the localized display name, with the job id
        // and current location.
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", data)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        // The callbacks capture data, so they apply the value read when save was tapped, even if
        // the text changes during the request.
        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The sent value becomes the new baseline, needs-update is cleared, the required
                // marker is recomputed, edit mode ends and the task is passed to
                // RealmOperations.updateTaskIfExist.
                event = ActionEvent.SUCCESSFUL;
                lastData = data;
                customField.setFleet_data(data);
                customField.setData(data);
                customField.setNeedsUpdate(false);
                tvRequired.setVisibility((task.isInProgress() && customField.isMandatory() && lastData.isEmpty()) ? View.VISIBLE : View.GONE);

                enableControls(false);

                RealmOperations.updateTaskIfExist(activity, task);

            }

            @Override
            public void failure(APIError error) {
                // The typed text stays shown with FAILED status; if AppManager decides the error's
                // status code calls for caching, the value is stored locally and the status
                // becomes SUCCESSFUL.
                event = ActionEvent.FAILED;
                enableControls(false);

                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    event = ActionEvent.SUCCESSFUL;
                    updateCustomFieldAndDb(data);
                }
            }
        });

    }

    /**
     * <p> update database and data object.</p>
     */
    private void updateCustomFieldAndDb(String data) {
        // Shared by the caching branch and the failed-request fallback; unlike the success path it
        // sets needsSync and a new timestamp and writes through updateRealmDatabase.
        enableControls(false);

        customField.setFleet_data(data);
        customField.setData(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        lastData = data;
        tvRequired.setVisibility((task.isInProgress() && customField.isMandatory() && lastData.isEmpty()) ? View.VISIBLE : View.GONE);

        RealmOperations.updateRealmDatabase(activity, task);
    }


    /**
     * <p> validate edittext for required type.</p>
     */
    private boolean isValid(String data) {

        //Empty check
        if (data.isEmpty())
            return true;

        // An empty value always passes, so any field can be cleared; types outside the four cases
        // below also pass.
        int errorMessage = 0;
        boolean valid = true;

        // The fallback here is "Text", unlike "text" in render; neither matches a case, so valid
        // stays true.
        switch (Utils.assign(customField.getData_type(), "Text")) {
            case "Number":
                valid = Utils.isNumeric(data);
                errorMessage = R.string.enter_numeric_values_only;
                break;
            case "URL":
                valid = Utils.isUrlValid(data);
                errorMessage = R.string.url_is_not_valid;
                break;
            case "Email":
                valid = Utils.isEmailValid(data);
                errorMessage = R.string.please_enter_valid_email_text;
                break;
            case "Telephone":
                valid = Utils.isValidPhoneNumber(data);
                errorMessage = R.string.invalid_phone_number;
                break;
        }

        // errorMessage is read only when a case set valid to false, so its initial 0 never reaches
        // Restring.
        if (!valid)
            Utils.snackBar(activity, Restring.getString(activity, errorMessage), 0);

        return valid;
    }

    /**
     * <p> Returns the current action status of this field.</p>
     *
     * @return event
     */
    @Override
    public ActionEvent getStatus() {
        // Null until render has set it.
        return event;
    }

    @Override
    public void reflect(CustomField customField) {
        // Only swaps the model reference; the views keep the old field's data until render runs
        // again.
        this.customField = customField;
    }

    @Override
    public Object getView() {
        // Returns this controller, not the inflated View that render returns.
        return this;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    /**
     * <p> edittext update with barcode and performs save action.</p>
     */
    public void addBarcode(String barcode) {
        // setText fires onTextChanged, which copies the barcode into the CustomField and shows the
        // save icon before performSaveAction compares it with lastData.
        etCustomFieldValue.setText(barcode);
        etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());
        performSaveAction();
    }

    /**
     * <p> edittext set enabled to manually type values.</p>
     */
    public void addBarcodeManually() {
        // Undoes the disabling done in the Barcode branch of enableControls and shows the save
        // icon, so the next tap on the edit/save row saves the typed text.
        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.requestFocus();
        vEdit.setVisibility(View.GONE);
        vSave.setVisibility(View.VISIBLE);
        Utils.showSoftKeyboard(activity, etCustomFieldValue);
    }
}
