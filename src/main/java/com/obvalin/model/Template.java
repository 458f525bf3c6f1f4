/*
 * Holds one task template's id and name for passing between components as a Parcel. There are no
 * getters, so within this class the fields are touched only by the Parcel constructor and
 * writeToParcel.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A task template the home filter can select.
 */
public class Template implements Parcelable {

    private String template_id;
    private String template_name;

    /**
     * Reads template_id and then template_name, the order that writeToParcel uses.
     */
    protected Template(Parcel in) {
        template_id = in.readString();
        template_name = in.readString();
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(template_id);
        dest.writeString(template_name);
    }
}
