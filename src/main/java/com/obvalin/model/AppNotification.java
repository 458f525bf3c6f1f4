package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;
import com.obvalin.database.NotificationOperations;
import com.obvalin.utility.Prefs;

/**
 * A push notification as the server sends it (the JSON "message" of the push). flag tells the kind
 * of push; task pushes also carry the job, its type, time, address and customer.
 */
public class AppNotification implements Parcelable {

    /**
     * Prefs key under which the last notification is kept until it is reset.
     */
    private static final String KEY_LAST_NOTIFICATION = "app_notification";

    private int flag;
    private int job_id;
    private int job_type = -1;
    private String message;
    private String date;
    private String time;
    private String address;
    private String cust_name;
    private String arrived_at;
    private String battery_usage;
    private int is_available;
    private int accept_button;
    private long timer;

    /**
     * Used by Gson, so that a push without job_type keeps -1 (TaskType.NONE).
     */
    private AppNotification() {
    }

    protected AppNotification(Parcel in) {
        flag = in.readInt();
        job_id = in.readInt();
        job_type = in.readInt();
        message = in.readString();
        date = in.readString();
        time = in.readString();
        address = in.readString();
        cust_name = in.readString();
        arrived_at = in.readString();
        battery_usage = in.readString();
        is_available = in.readInt();
        accept_button = in.readInt();
        timer = in.readLong();
    }

    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel in) {
            return new AppNotification(in);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };

    public int getFlag() {
        return flag;
    }

    public int getJob_id() {
        return job_id;
    }

    public Constants.TaskType getJob_type() {
        return Constants.TaskType.getTaskByValue(job_type);
    }

    public String getMessage() {
        return message;
    }

    /**
     * The task's date, "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /**
     * Never null; "" when the push has no address.
     */
    public String getAddress() {
        return address == null ? "" : address;
    }

    /**
     * Never null; "" when the push has no customer name.
     */
    public String getCust_name() {
        return cust_name == null ? "" : cust_name;
    }

    /**
     * The local time the push arrived, in epoch milliseconds as text.
     */
    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    /**
     * The location mode type the server asks for (flag 14).
     */
    public String getBattery_usage() {
        return battery_usage;
    }

    public int getIs_available() {
        return is_available;
    }

    /**
     * 0, 1 or 2: which accept/decline buttons the push offers.
     */
    public int getAccept_button() {
        return accept_button;
    }

    /**
     * Seconds after which the posted notification is withdrawn; 0 means never.
     */
    public long getTimer() {
        return timer;
    }

    /**
     * Stores this notification in the notifications database, for the notifications screen.
     */
    public void saveToDatabase(Context context) {
        NotificationOperations operations = new NotificationOperations(context);
        try {
            operations.addNotification(this);
        } finally {
            operations.close();
        }
    }

    /**
     * Keeps this notification as the last one received, replacing any earlier one.
     */
    public void saveToSharedPreferences(Context context) {
        Prefs.with(context).save(KEY_LAST_NOTIFICATION, this);
    }

    /**
     * Forgets the last notification kept by saveToSharedPreferences.
     */
    public static void resetNotification(Context context) {
        Prefs.with(context).remove(KEY_LAST_NOTIFICATION);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flag);
        dest.writeInt(job_id);
        dest.writeInt(job_type);
        dest.writeString(message);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(address);
        dest.writeString(cust_name);
        dest.writeString(arrived_at);
        dest.writeString(battery_usage);
        dest.writeInt(is_available);
        dest.writeInt(accept_button);
        dest.writeLong(timer);
    }
}
