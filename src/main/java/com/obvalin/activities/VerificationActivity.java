package com.obvalin.activities;

import android.os.Bundle;

import com.obvalin.model.AppNotification;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Shown while the driver's registration is being verified (FleetInfo under its class name). Holds
 * the sign-up template whose image and document fields its adapters edit.
 */
public class VerificationActivity extends BaseActivity {

    private ArrayList<CustomField> signupTemplate = new ArrayList<>();
    /**
     * Index in the template of the field whose image or document is being deleted; -1 for none.
     */
    private int customFieldPosition = -1;

    @Override
    protected void render(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        FleetInfo fleetInfo = extras == null ? null : (FleetInfo) extras.getParcelable(FleetInfo.class.getName());
        if (fleetInfo != null && fleetInfo.getSignup_template_data() != null) {
            signupTemplate = fleetInfo.getSignup_template_data();
        }
    }

    public ArrayList<CustomField> getSignupTemplate() {
        return signupTemplate;
    }

    public void setCustomFieldPosition(int position) {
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

    /**
     * The field's value is a JSON array of URLs, kept in both fleet_data and data; an empty list is
     * stored as "".
     */
    private void removeFromCustomField(int position) {
        if (customFieldPosition < 0 || customFieldPosition >= signupTemplate.size()) {
            return;
        }
        CustomField customField = signupTemplate.get(customFieldPosition);
        String value = Utils.isEmpty(customField.getFleet_data()) ? customField.getData() : customField.getFleet_data();
        try {
            JSONArray urls = new JSONArray(Utils.isEmpty(value) ? "[]" : value);
            if (position < 0 || position >= urls.length()) {
                return;
            }
            urls.remove(position);
            String updated = urls.length() == 0 ? "" : urls.toString();
            customField.setFleet_data(updated);
            customField.setData(updated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A push telling that the registration status changed; its message is shown to the driver.
     */
    public void updateRegistrationStatus(final AppNotification notification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.snackBar(VerificationActivity.this, notification.getMessage(), Utils.SNACKBAR_INFO);
            }
        });
    }
}
