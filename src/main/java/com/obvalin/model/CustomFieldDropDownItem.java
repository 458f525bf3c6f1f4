/*
 * Carries one dropdown option's text through a Parcel: writeToParcel writes it as a single string,
 * createFromParcel passes the Parcel to the protected constructor to read it, and getValue returns
 * it.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a Dropdown custom field.
 */
public class CustomFieldDropDownItem implements Parcelable {

    private String value;

    protected CustomFieldDropDownItem(Parcel in) {
        value = in.readString();
    }

    public static final Creator<CustomFieldDropDownItem> CREATOR = new Creator<CustomFieldDropDownItem>() {
        @Override
        public CustomFieldDropDownItem createFromParcel(Parcel in) {
            return new CustomFieldDropDownItem(in);
        }

        @Override
        public CustomFieldDropDownItem[] newArray(int size) {
            // Returns an array of the given size with every slot null; Parcelable uses newArray to
            // build typed arrays.
            return new CustomFieldDropDownItem[size];
        }
    };

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }
}
