/*
 * Holds one task from the fleet's earnings list, as the server sends it, and lets it travel
 * between screens as a Parcelable. The Parcel constructor and writeToParcel handle the same ten
 * fields in the same order, and CREATOR rebuilds instances through that constructor. The raw
 * job_status code is turned into a Constants.TaskStatus on each call, and the status description
 * is read from that enum.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;

/**
 * One task in the fleet's earnings list: when and what it was, its status and what it earned.
 */
public class WeekTask implements Parcelable {

    private String job_id;
    private String order_id;
    private String job_type;
    private int job_status;
    private String time;
    private String date;
    private String total;
    private String distance;
    private String duration;
    private int linked_status;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field means changing both, or values land on the wrong fields.
     */
    protected WeekTask(Parcel in) {
        job_id = in.readString();
        order_id = in.readString();
        job_type = in.readString();
        job_status = in.readInt();
        time = in.readString();
        date = in.readString();
        total = in.readString();
        distance = in.readString();
        duration = in.readString();
        linked_status = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild a WeekTask from a Parcel; newArray
     * supplies typed arrays for parcelled lists.
     */
    public static final Creator<WeekTask> CREATOR = new Creator<WeekTask>() {
        @Override
        public WeekTask createFromParcel(Parcel in) {
            return new WeekTask(in);
        }

        @Override
        public WeekTask[] newArray(int size) {
            return new WeekTask[size];
        }
    };

    public String getJob_id() {
        return job_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    /**
     * The task type as text, e.g. "Pickup" or "Delivery".
     */
    public String getJob_type() {
        return job_type;
    }

    /**
     * Maps the stored status code through Constants.TaskStatus on every call rather than keeping
     * the enum in a field.
     */
    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.getTaskStatusByValue(job_status);
    }

    /**
     * The string resource naming the reached status, e.g. "Successful".
     */
    public int getTaskStatusDescription() {
        // Relies on getTaskStatus, so it reflects the same code-to-status mapping.
        return getTaskStatus().passiveResourceId;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    /**
     * Total, distance and duration stay as the server's strings and are not parsed here.
     */
    public String getTotal() {
        return total;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Where the task sits in its linked chain (Constants.TASK_LINKING_STATUS).
     */
    public int getLinkedStatus() {
        return linked_status;
    }

    @Override
    public int describeContents() {
        // Zero: the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor.
        dest.writeString(job_id);
        dest.writeString(order_id);
        dest.writeString(job_type);
        dest.writeInt(job_status);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeString(total);
        dest.writeString(distance);
        dest.writeString(duration);
        dest.writeInt(linked_status);
    }
}
