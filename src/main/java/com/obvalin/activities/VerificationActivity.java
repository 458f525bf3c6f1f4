/*
 * Renders the sign-up template from the FleetInfo passed in the intent, one view per custom field,
 * and rebuilds every view whenever a file URL is added or removed. Text views write their input
 * back into the field. Image and document fields hold a JSON array of URLs that uploads append to
 * and adapter deletes remove from. customFieldPosition names the field being changed between the
 * tap and the picker result or the delete. Submit checks every field, sends the whole template as
 * JSON and redisplays the FleetInfo the server returns, and with an approved status the same
 * button acknowledges instead.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.adapter.SignupTemplateDocumentAdapter;
import com.obvalin.adapter.SignupTemplateImageAdapter;
import com.obvalin.appdata.ApiKeys;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.SignupTemplateCheckbox;
import com.obvalin.model.AppNotification;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.ImageListItem;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * Shown while the driver's registration is being verified (FleetInfo under its class name). Holds
 * the sign-up template whose image and document fields its adapters edit; the driver fills and
 * submits it, and the screen shows the registration state the server answers. An approved driver
 * acknowledges it (Continue, or the push with flag 15) and sign-in's routing goes on.
 */
public class VerificationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code of the file chosen for an image or document field.
     */
    private static final int REQUEST_FILE = 547;

    /**
     * The last FleetInfo shown; onClick reads its status to choose between submitting and
     * acknowledging.
     */
    private FleetInfo fleetInfo;
    /**
     * Starts empty so rendering and submitting work when the FleetInfo has no template; it is
     * replaced by the FleetInfo's own list when that list is non-null.
     */
    private ArrayList<CustomField> signupTemplate = new ArrayList<>();
    /**
     * Index in the template of the field whose image or document is being added or deleted; -1 for none.
     */
    private int customFieldPosition = -1;
    private LinearLayout llSignupTemplate;
    private TextView tvRegistrationStatus;
    private Button btnSubmit;

    @Override
    protected void init(int layout) {
        super.init(R.layout.activity_verification);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        llSignupTemplate = findViewById(R.id.llSignupTemplate);
        tvRegistrationStatus = findViewById(R.id.tvRegistrationStatus);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        showFleetInfo(getIntent().getParcelableExtra(FleetInfo.class.getName()));
    }

    private void showFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
        // A null template keeps the previous list, so an answer without template data leaves the
        // fields already on screen in place.
        if (fleetInfo.getSignup_template_data() != null) {
            signupTemplate = fleetInfo.getSignup_template_data();
        }
        // ACKNOWLEDGMENT_PENDING is treated as verified: the text says so, the button reads
        // Continue and the template is hidden, though renderTemplate still fills it.
        boolean isVerified = fleetInfo.getRegistration_status() == Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING;
        tvRegistrationStatus.setText(Restring.getString(this, isVerified ? R.string.registration_verified_text : R.string.registration_pending_text));
        btnSubmit.setText(Restring.getString(this, isVerified ? R.string.continue_text : R.string.submit));
        llSignupTemplate.setVisibility(isVerified ? View.GONE : View.VISIBLE);
        renderTemplate();
    }

    private void renderTemplate() {
        // Clearing first lets setUrls call this after every change without duplicating views.
        llSignupTemplate.removeAllViews();
        for (CustomField customField : signupTemplate) {
            // Any data type other than Checkbox, Image or Document, as Utils.assign returns it, is
            // rendered as a text field.
            switch (Utils.assign(customField.getData_type())) {
                case "Checkbox":
                    llSignupTemplate.addView(new SignupTemplateCheckbox(this).render(customField));
                    break;
                case "Image":
                case "Document":
                    llSignupTemplate.addView(renderFiles(customField));
                    break;
                default:
                    llSignupTemplate.addView(renderText(customField));
                    break;
            }
        }
    }

    private View inflateField(int layout, CustomField customField) {
        // Inflating against the container with attach set to false gives the view the container's
        // layout params; renderTemplate adds it itself.
        View view = getLayoutInflater().inflate(layout, llSignupTemplate, false);
        ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(customField.getLabelName(this));
        TextView tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(this, R.string.required));
        // The required marker shows only for mandatory fields; the submit check relies on
        // isInComplete, not on this view.
        tvRequired.setVisibility(customField.isMandatory() ? View.VISIBLE : View.GONE);
        return view;
    }

    private View renderText(final CustomField customField) {
        View view = inflateField(R.layout.layout_signup_template_text, customField);
        EditText etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue);
        etCustomFieldValue.setText(customField.getData());
        // Read-only fields are shown but disabled, and their value still goes out with the
        // template.
        etCustomFieldValue.setEnabled(!customField.isReadOnly());
        etCustomFieldValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both data and fleet_data get the text, since getUrls and the submitted template
                // read either of them.
                customField.setData(s.toString());
                customField.setFleet_data(s.toString());
            }
        });
        return view;
    }

    private View renderFiles(final CustomField customField) {
        // An exact match on "Image" picks the image layout, adapter, picker MIME type and upload
        // endpoint; any other file type is handled as a document.
        final boolean isImage = customField.getData_type().equals("Image");
        View view = inflateField(isImage ? R.layout.layout_custom_field_image : R.layout.layout_custom_field_document, customField);
        JSONArray urls = getUrls(customField);
        ArrayList<ImageListItem> files = new ArrayList<>();
        // Each URL in the field's JSON array becomes one list item; for example, ["u1","u2"] gives
        // two items and makes llImages visible.
        for (int i = 0; i < urls.length(); i++) {
            files.add(new ImageListItem(urls.optString(i)));
        }
        view.findViewById(R.id.llImages).setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
        RecyclerView rvImages = view.findViewById(R.id.rvImages);
        rvImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvImages.setAdapter(isImage ? new SignupTemplateImageAdapter(this, files, customField) : new SignupTemplateDocumentAdapter(this, files, customField));
        View rlAddImages = view.findViewById(R.id.rlAddImages);
        // Read-only fields hide the add button, so no picker can be started for them.
        rlAddImages.setVisibility(customField.isReadOnly() ? View.GONE : View.VISIBLE);
        rlAddImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is recorded before the picker opens because onActivityResult receives
                // only the request code; indexOf locates the field by equals in the current list.
                customFieldPosition = signupTemplate.indexOf(customField);
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(isImage ? "image/*" : "*/*"), REQUEST_FILE);
            }
        });
        return view;
    }

    /**
     * Uploads the chosen file; the URL the server answers is added to the field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // path is null for a cancelled pick, another request code, missing data, or a URI that
        // DocumentUtils cannot turn into a path.
        String path = resultCode == RESULT_OK && requestCode == REQUEST_FILE && data != null ? DocumentUtils.getFilePath(this, data.getData()) : null;
        // The range check covers a position still at -1 or one pointing past a template that was
        // replaced in the meantime.
        if (path == null || customFieldPosition < 0 || customFieldPosition >= signupTemplate.size()) {
            return;
        }
        // The field is taken before the upload, so the answer lands on this field even if
        // customFieldPosition changes before it arrives.
        final CustomField customField = signupTemplate.get(customFieldPosition);
        HashMap<String, RequestBody> params = new MultipartParams.Builder()
                .add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this))
                .addFile("file", new File(path))
                .build().getMap();
        // Images and documents go to different endpoints; both receive the file under the part
        // name "file".
        Call<CommonResponse> upload = customField.getData_type().equals("Image")
                ? RestClient.getApiInterface(this).getImageUrl(Dependencies.getStringLocale(this), params)
                : RestClient.getApiInterface(this).getDocumentUrl(Dependencies.getStringLocale(this), params);
        upload.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // put appends to the array that getUrls just built and returns it. For example,
                // field value ["a"] and answer b give ["a","b"], which setUrls stores and
                // re-renders.
                setUrls(customField, getUrls(customField).put(commonResponse.getData()));
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Submits the filled template, or, once the registration is approved, acknowledges it.
     */
    @Override
    public void onClick(View v) {
        // An approved status short-circuits the click: no validation or submission happens, only
        // the acknowledgement.
        if (fleetInfo.getRegistration_status() == Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING) {
            acknowledge();
            return;
        }
        for (CustomField customField : signupTemplate) {
            // The first incomplete field stops the submission with a message, so nothing is sent
            // until every field passes.
            if (customField.isInComplete()) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_fill_all_mandatory_fields));
                return;
            }
        }
        // Gson serializes the whole template, including data and fleet_data of every field, into
        // one parameter.
        CommonParams commonParams = new CommonParams.Builder()
                .add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this))
                .add("signup_template_data", new Gson().toJson(signupTemplate))
                .build();
        RestClient.getApiInterface(this).submitSignUpTemplate(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The returned FleetInfo is kept in memory and in storage before
                        // redisplay, so later screens see the new status; showFleetInfo switches
                        // the button to Continue once the fleet is approved.
                        FleetInfo fleetInfo = commonResponse.toResponseModel(FleetInfo.class);
                        AppManager.getInstance().setFleetInfo(fleetInfo);
                        Dependencies.saveFleetInfo(VerificationActivity.this, fleetInfo);
                        showFleetInfo(fleetInfo);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void acknowledge() {
        CommonParams commonParams = new CommonParams.Builder()
                .add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this))
                .build();
        // The answer goes to LoginDataParser's resolver, which continues the sign-in routing on
        // success.
        RestClient.getApiInterface(this).acknowledgeSignupVerification(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new LoginDataParser(this).routeOnSuccess());
    }

    public ArrayList<CustomField> getSignupTemplate() {
        // This is the same list the screen renders and submits, so edits made through it are
        // submitted too.
        return signupTemplate;
    }

    public void setCustomFieldPosition(int position) {
        // deleteCustomFieldImage and deleteCustomFieldDocument act on the field at this index, so
        // it has to be set before they are called.
        customFieldPosition = position;
    }

    /**
     * Removes the image at the position from the chosen field's list of URLs.
     */
    public void deleteCustomFieldImage(int position) {
        removeFromCustomField(position);
    }

    /**
     * Removes the document at the position from the chosen field's list of URLs.
     */
    public void deleteCustomFieldDocument(int position) {
        removeFromCustomField(position);
    }

    private void removeFromCustomField(int position) {
        // An unset or stale field index makes the delete do nothing.
        if (customFieldPosition < 0 || customFieldPosition >= signupTemplate.size()) {
            return;
        }
        CustomField customField = signupTemplate.get(customFieldPosition);
        JSONArray urls = getUrls(customField);
        // Positions outside the list are ignored. For example, URLs ["a","b"] with position 0
        // leave ["b"], and removing the last URL stores an empty value.
        if (position >= 0 && position < urls.length()) {
            urls.remove(position);
            setUrls(customField, urls);
        }
    }

    /**
     * The field's value is a JSON array of URLs, kept in both fleet_data and data; an empty list is
     * stored as "".
     */
    private JSONArray getUrls(CustomField customField) {
        // fleet_data wins when it is non-empty, otherwise data is used; an empty value reads as an
        // empty array.
        String value = Utils.isEmpty(customField.getFleet_data()) ? customField.getData() : customField.getFleet_data();
        try {
            return new JSONArray(Utils.isEmpty(value) ? "[]" : value);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private void setUrls(CustomField customField, JSONArray urls) {
        String value = urls.length() == 0 ? "" : urls.toString();
        customField.setFleet_data(value);
        customField.setData(value);
        // Re-rendering recreates every adapter so the changed list shows; text typed into other
        // fields survives because it was already written into their CustomField.
        renderTemplate();
    }

    /**
     * A push telling that the registration status changed; its message is shown to the driver,
     * who acknowledges it so that the routing goes on with the new status.
     */
    public void updateRegistrationStatus(final AppNotification notification) {
        // Posting to the UI thread lets this be called from any thread; the snackbar and the
        // request both run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.snackBar(VerificationActivity.this, notification.getMessage(), Utils.SNACKBAR_INFO);
                // The acknowledgement is sent whatever the status on screen, without the driver
                // tapping Continue.
                acknowledge();
            }
        });
    }
}
