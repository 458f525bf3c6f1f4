/*
 * Passes an image URL and its caption text through a Parcel; CREATOR hands the Parcel to the
 * protected constructor, which reads the two strings back, and the getters return them unchanged.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The caption the server keeps for one image or document of a custom field, matched to it by
 * URL.
 */
public class Caption implements Parcelable {

    private String image_url;
    private String caption_data;

    protected Caption(Parcel in) {
        // The URL is read before the caption to match writeToParcel, because a Parcel holds
        // unlabelled values in sequence.
        image_url = in.readString();
        caption_data = in.readString();
    }

    public static final Creator<Caption> CREATOR = new Creator<Caption>() {
        @Override
        public Caption createFromParcel(Parcel in) {
            return new Caption(in);
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };

    public String getImage_url() {
        return image_url;
    }

    public String getCaption_data() {
        return caption_data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_url);
        dest.writeString(caption_data);
    }
}
