/*
 * Carries a place's address and coordinates as a Parcelable, keeping the coordinates as two
 * doubles rather than a LatLng object.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A picked place: its address text and coordinates. Stored as JSON in a Table cell of type
 * "location", e.g. {"add":"12 George St","lat":-33.861,"lng":151.21}.
 */
public class Location implements Parcelable {

    private String add;
    private double lat;
    private double lng;

    /**
     * Copies the latitude and longitude out of latLng; a null latLng throws a
     * NullPointerException.
     */
    public Location(String add, LatLng latLng) {
        this.add = add;
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
    }

    /**
     * Reads in the order writeToParcel writes: address, latitude, longitude.
     */
    protected Location(Parcel in) {
        add = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public String getAdd() {
        return add;
    }

    /**
     * Builds a new LatLng on each call from the stored doubles.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(add);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }
}
