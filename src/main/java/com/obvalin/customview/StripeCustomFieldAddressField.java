/*
 * Builds a single text input for one Stripe field and reports its contents to the hosting
 * activity. The constructor inflates the layout and attaches this object as the text watcher;
 * render then sets the label, hint and key-specific input limits, and fills in the default value.
 * From then on, each edit reaches the activity through onCustomFieldUpdated with the field's key
 * and the full text.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.listener.OnStripeListener;
import com.obvalin.model.kycdetails.StripeCustomField;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.Utils;

/**
 * Single-line text input for one Stripe field; every edit is pushed to the hosting activity, which
 * must implement OnStripeListener or the constructor's cast throws.
 */
public class StripeCustomFieldAddressField implements TextWatcher, StripeCustomField.StripeCustomFieldListener {

    private StripeCustomField stripeField;
    private Activity activity;
    private OnStripeListener listener;
    private MaterialEditText metAddressField;
    private View view;

    public StripeCustomFieldAddressField(Activity activity) {
        this.activity = activity;
        listener = (OnStripeListener) activity;
        view = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address_field, null);
        metAddressField = view.findViewById(R.id.metAddressField);
        metAddressField.addTextChangedListener(this);
    }

    public View render(StripeCustomField stripeField) {

        // This is stored before setText at the end of render. setText fires afterTextChanged,
        // which reads this field's key, so the default value is also reported to the listener as
        // an update.
        this.stripeField = stripeField;
        if (stripeField.isRequired()) {
            metAddressField.setHint(Html.fromHtml(activity.getString(stripeField.getLabelRes()) + Utils.getAsterisk()));
            metAddressField.setFloatingLabelText(activity.getString(stripeField.getLabelRes()));
        } else {
            metAddressField.setHint(activity.getString(stripeField.getLabelRes()));
            metAddressField.setFloatingLabelText(activity.getString(stripeField.getLabelRes()));
        }
        // For the last-four key, the LengthFilter rejects any fifth character, whether typed or
        // pasted. Number input type limits the keyboard to digits.
        if (stripeField.getKey().equals(Constants.StripeField.SSN_LAST_4.id)) {
            metAddressField.setMaxCharacters(4);
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER);
            metAddressField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        }
        if (stripeField.getKey().equals(Constants.StripeField.PERSONAL_ID_NUMBER.id)) {
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        metAddressField.setText(Utils.assign(stripeField.getDefaultValue()));
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Sends the whole current text, not just the change. stripeField is null until render
        // runs, so no text may be set on the input before render.
        listener.onCustomFieldUpdated(stripeField.getKey(), s.toString());
    }

    @Override
    public Object getView() {
        return this;
    }
}
