/*
 * Carries one image URL through an Android Parcel: writeToParcel writes it as a single string, and
 * CREATOR rebuilds the object by handing the Parcel to the protected constructor, which reads it
 * back.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image the customer acknowledged on a task.
 */
public class AcknowledgedImage implements Parcelable {

    private String image_url;

    protected AcknowledgedImage(Parcel in) {
        // Must stay in step with writeToParcel; a null URL comes back as null.
        image_url = in.readString();
    }

    public static final Creator<AcknowledgedImage> CREATOR = new Creator<AcknowledgedImage>() {
        @Override
        public AcknowledgedImage createFromParcel(Parcel in) {
            return new AcknowledgedImage(in);
        }

        @Override
        public AcknowledgedImage[] newArray(int size) {
            return new AcknowledgedImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_url);
    }
}
