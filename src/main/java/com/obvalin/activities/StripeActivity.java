/*
 * Fetches the Stripe fields the fleet still needs and builds one view per field. On Save it first
 * uploads the chosen document, when there is one, then sends the other field values, after which
 * LoginDataParser routes on. Field views report their values through onCustomFieldUpdated into
 * values, which both requests read. The document's value becomes the upload's purpose and is left
 * out of the details request. currentDocument links the two steps: while it is set, Save uploads
 * before saving, and it is cleared only after a successful upload.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.ApiKeys;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.customview.StripeCustomFieldAddressField;
import com.obvalin.customview.StripeCustomFieldDocument;
import com.obvalin.listener.OnStripeListener;
import com.obvalin.model.kycdetails.StripeCustomField;
import com.obvalin.model.kycdetails.Verification;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.Utils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Bank-account onboarding; opened after sign-in when the fleet needs bank details. Shows the fields
 * Stripe still needs, saves the chosen document and then the fields, and sign-in's routing goes on
 * (Home); the driver may skip it on this device. Its document field reports the chosen document here.
 */
public class StripeActivity extends BaseActivity implements OnStripeListener, View.OnClickListener {

    /**
     * Request code of the document picker that StripeCustomFieldDocument opens.
     */
    private static final int REQUEST_DOCUMENT = 546;

    /**
     * Path of the document chosen for upload, or null when there is none.
     */
    private String currentDocument;
    /**
     * The fields' values by key, as their views report them.
     */
    private final HashMap<String, String> values = new HashMap<>();
    private StripeCustomFieldDocument documentField;
    private LinearLayout llStripeFields;

    @Override
    protected void init(int layout) {
        // The layout argument is ignored; the base class always receives this screen's own layout.
        super.init(R.layout.activity_stripe);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        llStripeFields = findViewById(R.id.llStripeFields);
        // Both buttons share onClick, which tells them apart by id: tvSkip skips, and any other
        // click saves.
        Utils.setOnClickListener(this, findViewById(R.id.btnSave), findViewById(R.id.tvSkip));
        CommonParams commonParams = new CommonParams.Builder()
                .add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this))
                .build();
        // The fields are built only when this request succeeds; until then the list stays empty,
        // and Save sends only the access token.
        RestClient.getApiInterface(this).getStripeDetailsFleet(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        renderFields(commonResponse.getJson());
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void renderFields(JSONObject details) {
        // optString yields the JSON text of each entry, which Gson parses into the field array and
        // into the verification state that the document view is given.
        StripeCustomField[] fields = new Gson().fromJson(details.optString(Constants.StripeConstants.FIELDS_NEEDED), StripeCustomField[].class);
        Verification verification = new Gson().fromJson(details.optString(Constants.StripeConstants.VERIFICATION), Verification.class);
        // Fields keyed as the document get the document view, and every other key gets the
        // address-style view. If several carry the document key, documentField keeps the last, and
        // only that one receives picked files.
        for (StripeCustomField field : fields) {
            if (field.getKey().equals(Constants.StripeField.DOCUMENT.id)) {
                documentField = new StripeCustomFieldDocument(this);
                llStripeFields.addView(documentField.render(field, field.isRequired(), verification));
            } else {
                llStripeFields.addView(new StripeCustomFieldAddressField(this).render(field));
            }
        }
    }

    @Override
    public void onCustomFieldUpdated(String key, String value) {
        // A later report for the same key replaces the earlier value.
        values.put(key, value);
    }

    /**
     * Replaces the chosen document; null removes it.
     */
    public void setCurrentDocument(String document) {
        currentDocument = document;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // path is null unless the picker returned OK for this request code with data and
        // DocumentUtils could resolve a file path, so cancelled or unrelated results are ignored.
        String path = resultCode == RESULT_OK && requestCode == REQUEST_DOCUMENT && data != null ? DocumentUtils.getFilePath(this, data.getData()) : null;
        // Without a rendered document view, the picked file is dropped.
        if (path != null && documentField != null) {
            documentField.uploadCustomFieldDocument(path, null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSkip) {
            // Skipping records the choice on this device and routes with the fleet already held in
            // AppManager, sending nothing to Stripe.
            Dependencies.setStripeConnectSkipped(this, true);
            new LoginDataParser(this).enBundleAndPassData(AppManager.getInstance().getFleetInfo());
        } else if (currentDocument == null) {
            saveDetails();
        } else {
            // The document field's value travels as the Stripe purpose next to the file read from
            // currentDocument.
            HashMap<String, okhttp3.RequestBody> params = new MultipartParams.Builder()
                    .add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this))
                    .add(ApiKeys.STRIPE_PURPOSE, values.get(Constants.StripeField.DOCUMENT.id))
                    .addFile(ApiKeys.STRIPE_DOC, new File(currentDocument))
                    .build().getMap();
            RestClient.getApiInterface(this).updateStripeDocsFleet(Dependencies.getStringLocale(this), params)
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            // Clearing before saveDetails means a second Save, for example after
                            // the details request failed, does not upload the same file again.
                            currentDocument = null;
                            saveDetails();
                        }

                        @Override
                        public void failure(APIError error) {
                        }
                    });
        }
    }

    /**
     * Sends every field but the document, whose type went with its file.
     */
    private void saveDetails() {
        CommonParams.Builder builder = new CommonParams.Builder().add(ApiKeys.ACCESS_TOKEN, Dependencies.getAccessToken(this));
        for (Map.Entry<String, String> value : values.entrySet()) {
            // The document key's value already went with the file; for example, values {document:
            // x, city: y} send the access token and city only.
            if (!value.getKey().equals(Constants.StripeField.DOCUMENT.id)) {
                builder.add(value.getKey(), value.getValue());
            }
        }
        // The resolver from LoginDataParser handles the answer and moves the driver on when it
        // succeeds.
        RestClient.getApiInterface(this).updateStripeDetailsFleet(Dependencies.getStringLocale(this), builder.build().getMap())
                .enqueue(new LoginDataParser(this).routeOnSuccess());
    }
}
