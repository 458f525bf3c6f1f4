/*
 * Holds one job of a type such as pickup, delivery or appointment as mostly text fields, carries
 * it between Android components through Parcelable, and derives display and workflow values from
 * those raw fields. Most derived getters first resolve the task type lazily from job_type, then
 * pick either the pickup-side or the job-side fields (address, coordinates, names, times) by that
 * type. The next-status helpers read the job_status text and the optional app fields looked up by
 * label in fields, while the notification helpers read the accept_button code. Parcel reading and
 * writing share one fixed field order. The transient taskType and linkedStatus, and also
 * parentJobID, timerExpired and parentJobTimer, are not carried through it.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class NewTask implements Parcelable {

    private String customer_email;
    private String customer_phone;
    private String customer_username;
    public String job_address;
    public String job_delivery_datetime;
    private String job_description;
    /**
     * Only setM normalizes null to "", but the parcel constructor assigns this directly, so it can
     * still be null; getM hides that by returning "".
     */
    private String m;
    /**
     * Kept as a long but exposed as decimal text by getJob_id and compared as text in equals.
     */
    private long job_id;
    private String job_latitude;
    private String job_longitude;
    private String has_pickup;
    private String job_pickup_address;
    public String job_pickup_datetime;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_pickup_name;
    private int numberOfHaulers;
    private String waste_Weight_Estimate;
    private String job_pickup_phone;
    /**
     * Numeric status code held as text; getTaskStatus parses it with Utils.toInt on every call
     * before mapping it to a TaskStatus.
     */
    private String job_status;
    private String job_time;
    /**
     * Numeric type code held as text; getTaskType parses it once and caches the result in
     * taskType.
     */
    private String job_type;
    private String session_id;
    private long delivery_job_id;
    private long pickup_job_id;
    private String pickup_delivery_relationship;
    private String has_field_input;
    private String payment_status;
    private String fare;
    private String total_distance_travelled;
    private String total_time;
    /**
     * Stored as the decimal text of an int by setVertical; getVertical reads null as 0.
     */
    private String vertical;

    private int related_job_count;
    private int related_job_type;
    private long time_left_in_seconds;
    private int just_now;
    /**
     * Code read by both notification status helpers, where 0, 1 and 2 each select a different next
     * status.
     */
    private int accept_button;
    private ArrayList<AppointmentDetails> job_details_by_fleet;
    private ArrayList<AcknowledgedImage> acknowledged_images;

    /**
     * Filled lazily by getTaskType. Being transient, it is not parceled and Gson skips it in
     * toString, so it is rebuilt from job_type after unparceling.
     */
    private transient Constants.TaskType taskType;

    /**
     * Source of the labelled optional fields ("accept", "arrived") that drive the next-status
     * helpers; when null, every label lookup returns null.
     */
    private Fields fields;

    private ResponsiveList<TaskHistory> task_history;

    private boolean isAnimate;

    private boolean isPaymentDone;
    /**
     * this field is useful for differentiate between the real task
     */
    private boolean isDummyTask;

    public String name;
    private String pickup_images;
    private String pickup_timeslots;


    private String template_name;

    public String getTemplate_name() {
        return template_name;
    }

    public void setTemplate_name(String template_name) {
        this.template_name = template_name;
    }

    public String getPickup_timeslots() {
        return pickup_timeslots;
    }

    public void setPickup_timeslots(String pickup_timeslots) {
        this.pickup_timeslots = pickup_timeslots;
    }

    public String getM() {
        if (m == null) {
            return "";
        } else {
            return m;
        }
    }

    public void setM(String m) {
        if (m!=null) {
            this.m = m;
        } else {
            this.m = "";
        }
    }

    /**
     * Linked status of this task; it is not included in {@link  Parcelable}.
     */
    private transient int linkedStatus;

    /**
     * String concatenation turns the long into text, so an unset id gives "0" rather than null,
     * and 1024 gives "1024".
     */
    public String getJob_id() {
        return job_id + "";
    }

    public void setJob_id(long job_id) {
        this.job_id = job_id;
    }


    /**
     * Gson writes every non-transient, non-static field, so taskType and linkedStatus never appear
     * in this output.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * one on only one side shifts every later read and corrupts the rebuilt task.
     */
    private NewTask(Parcel in) {
        customer_email = in.readString();
        customer_phone = in.readString();
        customer_username = in.readString();
        job_address = in.readString();
        job_delivery_datetime = in.readString();
        job_description = in.readString();
        m = in.readString();
        job_id = in.readLong();
        job_latitude = in.readString();
        job_longitude = in.readString();
        has_pickup = in.readString();
        job_pickup_address = in.readString();
        job_pickup_datetime = in.readString();
        job_pickup_latitude = in.readString();
        job_pickup_longitude = in.readString();
        job_pickup_name = in.readString();
        numberOfHaulers = in.readInt();
        waste_Weight_Estimate = in.readString();
        job_pickup_phone = in.readString();
        job_status = in.readString();
        job_time = in.readString();
        job_type = in.readString();
        session_id = in.readString();
        delivery_job_id = in.readLong();
        pickup_job_id = in.readLong();
        pickup_delivery_relationship = in.readString();
        has_field_input = in.readString();
        payment_status = in.readString();
        fare = in.readString();
        total_distance_travelled = in.readString();
        total_time = in.readString();
        vertical = in.readString();
        related_job_count = in.readInt();
        related_job_type = in.readInt();
        time_left_in_seconds = in.readLong();
        just_now = in.readInt();
        accept_button = in.readInt();

        // Each list is created empty before readTypedList fills it, so these list fields are never
        // null after unparceling, even if the sender held null.
        job_details_by_fleet = new ArrayList<>();
        in.readTypedList(job_details_by_fleet, AppointmentDetails.CREATOR);

        acknowledged_images = new ArrayList<>();
        in.readTypedList(acknowledged_images, AcknowledgedImage.CREATOR);

        // readParcelable needs a class loader that can see Fields to find its CREATOR, hence the
        // Fields loader here.
        fields = in.readParcelable(com.obvalin.model.Fields.class.getClassLoader());

        task_history = new ResponsiveList<TaskHistory>();
        in.readTypedList(task_history, TaskHistory.CREATOR);

        // Booleans travel as single bytes, 1 for true and 0 for false, mirroring writeToParcel.
        isAnimate = in.readByte() == 1;

        //payment informations
        isPaymentDone = in.readByte() == 1;
        isDummyTask = in.readByte() == 1;

        name = in.readString();
        pickup_images=in.readString();
        pickup_timeslots = in.readString();
        template_name = in.readString();
    }

    /**
     * Must stay in step with the Parcel constructor, field for field. Fields not written here come
     * back as defaults on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(customer_email);
        parcel.writeString(customer_phone);
        parcel.writeString(customer_username);
        parcel.writeString(job_address);
        parcel.writeString(job_delivery_datetime);
        parcel.writeString(job_description);
        parcel.writeString(m);
        parcel.writeLong(job_id);
        parcel.writeString(job_latitude);
        parcel.writeString(job_longitude);
        parcel.writeString(has_pickup);
        parcel.writeString(job_pickup_address);
        parcel.writeString(job_pickup_datetime);
        parcel.writeString(job_pickup_latitude);
        parcel.writeString(job_pickup_longitude);
        parcel.writeString(job_pickup_name);
        parcel.writeInt(numberOfHaulers);
        parcel.writeString(waste_Weight_Estimate);
        parcel.writeString(job_pickup_phone);
        parcel.writeString(job_status);
        parcel.writeString(job_time);
        parcel.writeString(job_type);
        parcel.writeString(session_id);
        parcel.writeLong(delivery_job_id);
        parcel.writeLong(pickup_job_id);
        parcel.writeString(pickup_delivery_relationship);
        parcel.writeString(has_field_input);
        parcel.writeString(payment_status);
        parcel.writeString(fare);
        parcel.writeString(total_distance_travelled);
        parcel.writeString(total_time);
        parcel.writeString(vertical);
        parcel.writeInt(related_job_count);
        parcel.writeInt(related_job_type);
        parcel.writeLong(time_left_in_seconds);
        parcel.writeInt(just_now);
        parcel.writeInt(accept_button);

        parcel.writeTypedList(job_details_by_fleet);
        parcel.writeTypedList(acknowledged_images);


        parcel.writeParcelable(fields, flags);
        parcel.writeTypedList(task_history);

        parcel.writeByte((byte) (isAnimate ? 1 : 0));
        parcel.writeByte((byte) (isPaymentDone ? 1 : 0));
        parcel.writeByte((byte) (isDummyTask ? 1 : 0));
        parcel.writeString(name);
        parcel.writeString(pickup_images);
        parcel.writeString(pickup_timeslots);
        parcel.writeString(template_name);
    }

    /**
     * Android uses this CREATOR to rebuild single tasks and arrays of tasks from a parcel.
     */
    public static Creator<NewTask> CREATOR = new Creator<NewTask>() {
        @Override
        public NewTask createFromParcel(Parcel parcel) {

            return new NewTask(parcel);
        }

        @Override
        public NewTask[] newArray(int size) {
            return new NewTask[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mobile workforce and appointment tasks show a range from the pickup time to the delivery
     * time, joined by the localized "to" text. Pickup and delivery tasks format only their own
     * datetime, and any other type formats an empty value.
     */
    public String getTimeAndDateOfTask(Context context) {
        String dateTime;
        switch (getTaskType()) {
            case MOBILE_WORKFORCE:
                return getStartTime() + " " + Restring.getString(context, R.string.to_text) + " " + getEndTime();
            case PICK_UP:
                dateTime = job_pickup_datetime;
                break;
            case DELIVERY:
                dateTime = job_delivery_datetime;
                break;
            case APPOINTMENT:
                return getStartTime() + " " + Restring.getString(context, R.string.to_text) + " " + getEndTime();
            default:
                dateTime = "";
        }
        dateTime = Utils.assign(dateTime, "N/A");
        // This path passes the context locale and the abbreviated-month pattern, while the range
        // path uses the full-month pattern with no locale argument.
        return DateUtils.getInstance().parseDateAs(dateTime,
                "dd MMM, hh:mm aa",
                Dependencies.getLocale(context));
    }

    public boolean isDummyTask() {
        return isDummyTask;
    }

    public void setDummyTask(boolean dummyTask) {
        isDummyTask = dummyTask;
    }

    /**
     * The range always starts at the pickup datetime, whatever the task type.
     */
    private String getStartTime() {
        String dateTime = Utils.assign(job_pickup_datetime, "N/A");

        return DateUtils.getInstance().parseDateAs(dateTime, "dd MMMM, hh:mm aa");
    }

    /**
     * The range always ends at the delivery datetime, so a missing delivery time affects only the
     * end half.
     */
    private String getEndTime() {
        String dateTime = Utils.assign(job_delivery_datetime, "N/A");
        return DateUtils.getInstance().parseDateAs(dateTime, "dd MMMM, hh:mm aa");
    }

    /**
     * Computed once per instance; later calls return the cached value, and an unparceled copy
     * recomputes it because taskType is transient.
     */
    public Constants.TaskType getTaskType() {
        if (taskType == null) {
            taskType = Constants.TaskType.getTaskByValue(Utils.toInt(job_type));
        }
        return taskType;
    }

    /**
     * Pickup tasks use the pickup address, and every other type, including unknown ones, uses
     * job_address; a null source yields "" rather than null.
     */
    public String getJobAddress() {
        String address = "";
        switch (getTaskType()) {
            case PICK_UP:
                if (job_pickup_address != null) {
                    address = job_pickup_address;
                }
                break;
            default:
                if (job_address != null) {
                    address = job_address;
                }
        }
        return address;
    }

    /**
     * Pickup tasks prefer job_pickup_name and other typed tasks prefer customer_username; both
     * fall back to the name field when the preferred value is empty, and NONE uses only name. For
     * example, a delivery task with an empty customer_username and name "Depot 4" returns "Depot
     * 4", and one with both empty returns "".
     */
    public String getCustomerName() {
        String name = "";

        switch (getTaskType()) {
            case PICK_UP:
                if (Utils.isEmpty(job_pickup_name)) {
                    if (!Utils.isEmpty(this.name)) {
                        name = this.name;
                    }
                } else {
                    name = job_pickup_name;
                }
                break;
            case NONE:
                if (!Utils.isEmpty(this.name)) {
                    name = this.name;
                }
                break;
            default:
                if (Utils.isEmpty(customer_username)) {
                    if (!Utils.isEmpty(this.name)) {
                        name = this.name;
                    }
                } else {
                    name = customer_username;
                }
        }
        return name;
    }

    private Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(job_status));
    }

    /**
     * Walks the forward path ASSIGNED, ACCEPTED, STARTED, ARRIVED, SUCCESSFUL, skipping ACCEPTED
     * when the accept option is off and ARRIVED when the arrive option is off; any other current
     * status yields NONE. For example, an ASSIGNED task whose "accept" field has value 2 goes
     * straight to STARTED.
     */
    public Constants.TaskStatus getNextPositiveStatus() {
        switch (getTaskStatus()) {
            case ASSIGNED:
                return hasAcceptOption() ? Constants.TaskStatus.ACCEPTED : Constants.TaskStatus.STARTED;
            case ACCEPTED:
                return Constants.TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? Constants.TaskStatus.ARRIVED : Constants.TaskStatus.SUCCESSFUL;
            case ARRIVED:
                return Constants.TaskStatus.SUCCESSFUL;
            default:
                return Constants.TaskStatus.NONE;
        }
    }

    /**
     * Maps accept_button to the positive-action status value: 2 gives OK, 0 gives ACKNOWLEDGED,
     * and anything else, such as 1, gives ACCEPTED. The catch path also ends in ACCEPTED.
     */
    public int getNextPositiveStatusNotification() {
        try {
            if (Double.valueOf(getAccept_button()).intValue() == 2) {
                return Constants.TaskStatus.OK.value;
            } else if (Double.valueOf(getAccept_button()).intValue() == 0) {
                return Constants.TaskStatus.ACKNOWLEDGED.value;
            } else {
                return Constants.TaskStatus.ACCEPTED.value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Constants.TaskStatus.ACCEPTED.value;
    }

    /**
     * accept_button 1 gives DECLINED, 2 gives CANCELED and any other value gives NONE; an
     * exception falls back to DECLINED.
     */
    public int getNextNegativeStatusNotification() {
        try {
            switch (Double.valueOf(getAccept_button()).intValue()) {
                case 1:
                    return Constants.TaskStatus.DECLINED.value;
                case 2:
                    return Constants.TaskStatus.CANCELED.value;
                default:
                    return Constants.TaskStatus.NONE.value;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.TaskStatus.DECLINED.value;
        }
    }

    /**
     * Compares 19 text fields, each passed through Utils.assign, plus job_id as text. Fare,
     * payment, timing, session, vertical, name, lists, fields and flags are not compared, so two
     * tasks differing only there are equal, and any object that is not a NewTask gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean flag = false;
        if (obj == null) {
            return false;
        }
        if (obj instanceof NewTask) {
            NewTask newTask = (NewTask) obj;
            flag = Utils.assign(this.customer_email).equals(Utils.assign(newTask.customer_email)) &&
                    Utils.assign(this.customer_phone).equals(Utils.assign(newTask.customer_phone)) &&
                    Utils.assign(this.customer_username).equals(Utils.assign(newTask.customer_username)) &&
                    Utils.assign(this.job_address).equals(Utils.assign(newTask.job_address)) &&
                    Utils.assign(this.job_delivery_datetime).equals(Utils.assign(newTask.job_delivery_datetime)) &&
                    Utils.assign(this.job_description).equals(Utils.assign(newTask.job_description)) &&
                    Utils.assign(this.job_id + "").equals(Utils.assign(newTask.job_id + "")) &&
                    Utils.assign(this.job_latitude).equals(Utils.assign(newTask.job_latitude)) &&
                    Utils.assign(this.job_longitude).equals(Utils.assign(newTask.job_longitude)) &&
                    Utils.assign(this.has_pickup).equals(Utils.assign(newTask.has_pickup)) &&
                    Utils.assign(this.job_pickup_address).equals(Utils.assign(newTask.job_pickup_address)) &&
                    Utils.assign(this.job_pickup_datetime).equals(Utils.assign(newTask.job_pickup_datetime)) &&
                    Utils.assign(this.job_pickup_latitude).equals(Utils.assign(newTask.job_pickup_latitude)) &&
                    Utils.assign(this.job_pickup_longitude).equals(Utils.assign(newTask.job_pickup_longitude)) &&
                    Utils.assign(this.job_pickup_name).equals(Utils.assign(newTask.job_pickup_name)) &&
                    Utils.assign(this.job_pickup_phone).equals(Utils.assign(newTask.job_pickup_phone)) &&
                    Utils.assign(this.job_status).equals(Utils.assign(newTask.job_status)) &&
                    Utils.assign(this.job_time).equals(Utils.assign(newTask.job_time)) &&
                    Utils.assign(this.job_type).equals(Utils.assign(newTask.job_type)) &&
                    Utils.assign(this.m).equals(Utils.assign(newTask.m));

            return flag;
        }
        return flag;

    }

    /**
     * A taxi vertical replaces the type label with the taxi string; otherwise the label comes from
     * the resource id of the resolved task type.
     */
    public String getTaskTypeText(Context context) {
        return Restring.getString(context, getVertical() == Constants.Vertical.TAXI ? R.string.taxi : getTaskType().resourceId);
    }

    /**
     * True only when the "accept" field exists and its value parses to 1 or 2; a missing field or
     * a value such as 0 gives false.
     */
    public boolean isDecline() {
        AppOptionalField acceptOption = getAppOptionalField("accept");
        if (acceptOption != null) {
            int decline = Utils.toInt(acceptOption.getValue());
            return decline == 1 || decline == 2;
        } else {
            return false;
        }
    }

    /**
     * True only when the field exists and its value parses to 1; a missing field or any other
     * value, such as 2, gives false.
     */
    public boolean hasAppOptionalField(String label) {
        AppOptionalField optionalField = getAppOptionalField(label);

        return optionalField != null && Utils.toInt(optionalField.getValue()) == 1;
    }

    /**
     * Linear search that returns the first field whose label equals the given one exactly, so case
     * matters. Returns null when the label, fields or its list is null, or when nothing matches.
     */
    private AppOptionalField getAppOptionalField(String label) {
        if (label == null) {
            return null;
        } else if (fields == null) {
            return null;
        }
        ArrayList<AppOptionalField> appOptionalFields = fields.getApp_optional_fields();
        if (appOptionalFields == null) {
            return null;
        }
        AppOptionalField optionalField = null;
        for (AppOptionalField appOptionalField : appOptionalFields) {
            if (appOptionalField.getLabel().equals(label)) {
                optionalField = appOptionalField;
                break;
            }
        }
        return optionalField;
    }

    /**
     * An absent "arrived" field counts as 0, so the ARRIVED step is used only when the field is
     * present with value 1.
     */
    private boolean hasArriveOption() {
        boolean flag = false;

        AppOptionalField arriveOption = getAppOptionalField("arrived");

        int arriveNode = arriveOption == null ? 0 : Utils.toInt(arriveOption.getValue());

        if (arriveNode == 1) {
            flag = true;
        }

        return flag;
    }

    /**
     * An absent "accept" field counts as 0 and so enables the ACCEPTED step; only a present field
     * with another value, for example 2, disables it.
     */
    private boolean hasAcceptOption() {
        boolean flag = false;

        AppOptionalField acceptOption = getAppOptionalField("accept");

        int acceptNode = acceptOption == null ? 0 : Utils.toInt(acceptOption.getValue());

        if (acceptNode == 0 || acceptNode == 1) {
            flag = true;
        }

        return flag;
    }


    private int getVertical() {
        return vertical == null ? 0 : Utils.toInt(vertical);
    }

    /**
     * Stores the int as decimal text, so 3 becomes "3", which getVertical parses back.
     */
    public void setVertical(int vertical) {
        this.vertical = vertical + "";
    }


    /**
     * Writes the transient linkedStatus, so the value lives only in this instance and is lost on
     * parceling.
     */
    public void setLinkedLineStatus(int linkedLineStatus) {
        linkedStatus = linkedLineStatus;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * Leaves every field at its default, so text, lists and fields stay null until assigned; getM
     * and getJobAddress map null text to "".
     */
    public NewTask() {
    }

    /**
     * These fields are outside writeToParcel, so an unparceled task has 0 or false here, whatever
     * the sender held.
     */
    private int parentJobID;
    private boolean timerExpired;

    private long parentJobTimer;//To store the timer left for a parent job

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public void setTime_left_in_seconds(long time_left_in_seconds) {
        this.time_left_in_seconds = time_left_in_seconds;
    }

    public int getNumberOfHaulers() {
        return this.numberOfHaulers;
    }

    public void setNumberOfHaulers(int number) {
        this.numberOfHaulers = number;
    }

    public String getWaste_Weight_Estimate() {
        return this.waste_Weight_Estimate;
    }

    public void setWaste_Weight_Estimate(String waste_Weight) {
        this.waste_Weight_Estimate = waste_Weight;
    }

    public int getJust_now() {
        return just_now;
    }

    public void setJust_now(int just_now) {
        this.just_now = just_now;
    }

    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long time) {
        this.parentJobTimer = time;
    }

    public int getAccept_button() {
        return accept_button;
    }

    public void setAccept_button(int accept_button) {
        this.accept_button = accept_button;
    }

    public boolean isTimerExpired() {
        return timerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        this.timerExpired = timerExpired;
    }


    public LatLng getLatLng() {
        String latitude;
        String longitude;
        switch (getTaskType()){
            case PICK_UP:
                latitude = job_pickup_latitude;
                longitude = job_pickup_longitude;
                break;
            default:
                latitude = job_latitude;
                longitude = job_longitude;
        }

        double dLatitude = Utils.toDouble(latitude);
        double dLongitude = Utils.toDouble(longitude);

        if (dLatitude == 0.0 && dLongitude == 0.0){
            return null;
        }else {
            return new LatLng(dLatitude,dLongitude);
        }
    }

    /**
     * Returns the raw stored text; with no setter here, it is filled only by the parcel
     * constructor or from outside these methods.
     */
    public String getPickup_images() {
        return pickup_images;
    }
}
