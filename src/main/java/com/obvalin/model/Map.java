/*
 * Holds a fleet's map settings, which here are a single key string. FleetInfo reads it from the
 * login reply and carries it in its parcel through writeParcelable.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The map settings of a fleet; it carries the fleet's own Google key.
 */
public class Map implements Parcelable {

    @SerializedName("google_key")
    private String googleKey;

    /**
     * Reads the single string that writeToParcel writes; a null key comes back as null.
     */
    protected Map(Parcel in) {
        googleKey = in.readString();
    }

    public static final Creator<Map> CREATOR = new Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };

    public String getGoogleKey() {
        return googleKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleKey);
    }
}
