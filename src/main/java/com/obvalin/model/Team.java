/*
 * Describes one team of a fleet. FleetInfo parcels a list of these with writeTypedList, and each
 * Team writes its id and then its name.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team the fleet belongs to.
 */
public class Team implements Parcelable {

    private long team_id;
    private String team_name;

    /**
     * team_id uses readLong to match writeLong; reading it as an int would misalign team_name.
     */
    protected Team(Parcel in) {
        team_id = in.readLong();
        team_name = in.readString();
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    public long getTeam_id() {
        return team_id;
    }

    public String getTeam_name() {
        return team_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(team_id);
        dest.writeString(team_name);
    }
}
