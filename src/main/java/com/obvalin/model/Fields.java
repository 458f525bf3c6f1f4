/*
 * Bundles a list of CustomField, a list of AppOptionalField, a list of strings, an optional Extras
 * and an int flag so they can pass through a Parcel as one object. The constructor and
 * writeToParcel must keep the same order: custom fields, optional fields, strings, extras, int. A
 * list that was null when written comes back null, so the getters can return null.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Model class which contains custom field and app optional field data
 *
 */
public class Fields implements Parcelable {
    public static final Creator<Fields> CREATOR = new Creator<Fields>() {
        @Override
        public Fields createFromParcel(Parcel in) {
            return new Fields(in);
        }

        @Override
        public Fields[] newArray(int size) {
            return new Fields[size];
        }
    };
    private ArrayList<String> ref_images;
    private ArrayList<CustomField> custom_field;
    private ArrayList<AppOptionalField> app_optional_fields;
    private Extras extras;
    private int is_rating_comment_enabled;

    /**
     * Package-private, so only CREATOR and classes in com.obvalin.model can call it directly.
     */
    Fields(Parcel in) {
        custom_field = in.createTypedArrayList(CustomField.CREATOR);
        app_optional_fields = in.createTypedArrayList(AppOptionalField.CREATOR);
        ref_images = in.createStringArrayList();
        // A null extras written by writeParcelable reads back as null, which is the case hasExtras
        // checks for.
        extras = in.readParcelable(Extras.class.getClassLoader());
        is_rating_comment_enabled = in.readInt();
    }

    public ArrayList<String> getRef_images() {
        return ref_images;
    }

    public ArrayList<AppOptionalField> getApp_optional_fields() {
        return app_optional_fields;
    }

    public ArrayList<CustomField> getCustom_field() {
        return custom_field;
    }

    /**
     * Getter method for {@link #extras}
     *
     * @return {@link #extras}, extras may be null
     */
    public Extras getExtras() {
        return extras;
    }

    /**
     * Setter method for {@link #extras}
     */
    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    /**
     * @return boolean, value {@code true} if extras is not null
     */
    public boolean hasExtras() {
        return extras != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(custom_field);
        dest.writeTypedList(app_optional_fields);
        dest.writeStringList(ref_images);
        dest.writeParcelable(extras, flags);
        // Written last, so it must stay the last value read in the constructor.
        dest.writeInt(is_rating_comment_enabled);
    }


    public int getIs_rating_comment_enabled() {
        return is_rating_comment_enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
