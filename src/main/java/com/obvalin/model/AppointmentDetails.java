/*
 * Moves a label and its value through a Parcel as two strings; CREATOR passes the Parcel to the
 * protected constructor, which reads them in the order writeToParcel wrote them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A detail line the fleet recorded on an appointment task.
 */
public class AppointmentDetails implements Parcelable {

    private String label;
    private String value;

    protected AppointmentDetails(Parcel in) {
        // Label is read before value to match writeToParcel; swapping the order on either side
        // would exchange the two fields.
        label = in.readString();
        value = in.readString();
    }

    public static final Creator<AppointmentDetails> CREATOR = new Creator<AppointmentDetails>() {
        @Override
        public AppointmentDetails createFromParcel(Parcel in) {
            return new AppointmentDetails(in);
        }

        @Override
        public AppointmentDetails[] newArray(int size) {
            return new AppointmentDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
    }
}
