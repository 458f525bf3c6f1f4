/*
 * Carries an optional field's label plus two string flags, value and required, across Android
 * components through a Parcel. isShow and isMandatory each pass one flag through Utils.toInt and
 * are true only when it gives 1.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

public class AppOptionalField implements Parcelable {

    public static final Creator<AppOptionalField> CREATOR = new Creator<AppOptionalField>() {
        @Override
        public AppOptionalField createFromParcel(Parcel in) {
            return new AppOptionalField(in);
        }

        @Override
        public AppOptionalField[] newArray(int size) {
            return new AppOptionalField[size];
        }
    };
    private String required;
    private String label;
    private String value;

    /**
     * Reads label, value, required in the order writeToParcel writes them, not the field
     * declaration order; changing either side alone would shift values into the wrong fields.
     */
    private AppOptionalField(Parcel in) {
        label = in.readString();
        value = in.readString();
        required = in.readString();
    }

    public boolean isShow() {
        return Utils.toInt(value) == 1;
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    public String getRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(required);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
