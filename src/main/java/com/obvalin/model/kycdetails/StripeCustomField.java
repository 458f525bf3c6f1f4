package com.obvalin.model.kycdetails;

import com.obvalin.appdata.Constants;

/**
 * One field Stripe asks the fleet to fill in, named by its dotted path (e.g.
 * "legal_entity.address.city", see Constants.StripeField), with the value already on file.
 */
public class StripeCustomField {

    private String key;
    private boolean required;
    private String default_value;
    private transient StripeCustomFieldListener listener;

    public String getKey() {
        return key;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return default_value;
    }

    /**
     * The label string resource of the field; 0 when the key is not a known Stripe field.
     */
    public int getLabelRes() {
        Constants.StripeField field = Constants.StripeField.getStripeFieldByValue(key);
        return field == null ? 0 : field.label;
    }

    public void setListener(StripeCustomFieldListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the views that render a Stripe field.
     */
    public interface StripeCustomFieldListener {
        Object getView();
    }
}
