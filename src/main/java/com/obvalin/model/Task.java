/*
 * Holds one job's data as raw strings and numbers, and works out from them the job's kind, status,
 * time, address, contact details and map position. The job kind is worked out from job_type once
 * and cached; the status is parsed from job_status on every call, so setJob_status takes effect at
 * once. The next-status and button-text methods build a status flow from labelled app optional
 * fields inside fields, such as "accept" and "arrived". Task(Parcel) and writeToParcel must read
 * and write the fields in the same order. absorb refreshes an existing instance from a newer one.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.TaskStatus;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Task implements Parcelable {
    /**
     * Rebuilds tasks through Task(Parcel), so anything written by writeToParcel must be read back
     * there in the same order.
     */
    public static Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        public Task createFromParcel(Parcel parcel) {
            return new Task(parcel);
        }

        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Cache filled on first use by getTaskType from job_type; absorb resets it to null, and no
     * other method shown clears it. It is not parcelled, so a rebuilt task works it out again.
     */
    private TaskType taskType;
    /**
     * Starts at 0 so a task built without a rating still has a value for writeToParcel to write as
     * a float.
     */
    private Float customer_rating = 0f;
    private String customer_email;
    private String customer_phone;
    /**
     * customer name
     */
    private String customer_username;
    /*delivery Address*/
    private String job_address;
    /*delivery date-time*/
    private String job_delivery_datetime;
    /*job-description*/
    private String job_description;
    /*job-Id*/
    private long job_id;
    /*delivery latitude*/
    private String job_latitude;
    /*delivery longitude*/
    private String job_longitude;
    /*task has pickup or not*/
    private String has_pickup;
    /**
     * Text flag kept alongside has_pickup; the methods shown only copy, parcel and compare it.
     */
    private String has_delivery;
    private String job_pickup_address;
    /*pickup date-time*/
    private String job_pickup_datetime;
    /**
     * Pickup coordinates are kept as text and parsed only when read, by getLatLng for pickup tasks
     * and always by getPickupLatLong.
     */
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_pickup_name;
    private String job_pickup_phone;
    /**
     * Numeric status code held as text; getTaskStatus turns it into a TaskStatus each time it is
     * read.
     */
    private String job_status;
    private String job_time;
    /**
     * Numeric type code held as text; getTaskType turns it into a TaskType once and caches the
     * result.
     */
    private String job_type;
    private String session_id;
    /**
     * 0 means no linked delivery task; hasDelivery tests for that.
     */
    private long delivery_job_id;
    /**
     * 0 means no linked pickup task; hasPickup tests for that.
     */
    private long pickup_job_id;
    private String pickup_delivery_relationship;
    private String has_field_input;
    private String payment_status;
    private String fare;
    /**
     * Distance travelled by the tasker
     */
    private String total_distance_travelled;
    /**
     * Time elapsed since start, in seconds
     */
    private String total_time;
    /**
     * Numeric business vertical held as text; getVertical reads it as 0 when null, and TAXI
     * switches status flows and labels.
     */
    private String vertical;
    /**
     * Related jobs total count
     */
    private int related_job_count;
    /**
     * Related job creation type
     */
    private int related_job_type;
    /**
     * Parcelled and copied as a plain int; only the getter and setter read or change it.
     */
    private int load_unload_status;
    /**
     * Flag for Routed task
     */
    private int is_routed;
    /**
     * Linked line status
     */
    private int linkedStatus;
    /**
     * Parcelled as a typed list, so each element must be written and read through
     * AppointmentDetails.CREATOR.
     */
    private ArrayList<AppointmentDetails> job_details_by_fleet;
    /**
     * Sequence indexes of related task
     */
    private ArrayList<Integer> related_job_indexes;
    private ArrayList<AcknowledgedImage> acknowledged_images;
    private Fields fields;
    /**
     * Read through getTask_history, which gives back an empty list in place of null.
     */
    private ResponsiveList<TaskHistory> task_history;
    /**
     * Parcelled as a single byte, 1 for true and 0 for false.
     */
    private boolean isAnimate;
    private boolean isPaymentDone;
    private String driver_job_total;
    private String customer_job_total;
    private int created_by;
    private String order_id;
    private String task_status_text;
    private String task_status_color;
    /**
     * flag for task otp generated
     */
    private int is_otp_generated;
    private ArrayList<String> connectedTask; // connected task ids
    private String name; //customer name

    /**
     * Template name
     */
    private String template_name;

    /**
     * Sets only the pickup coordinates, so every other field stays null or 0 and getTaskType sees
     * a null job_type.
     */
    Task(String job_pickup_latitude, String job_pickup_longitude) {
        this.job_pickup_latitude = job_pickup_latitude;
        this.job_pickup_longitude = job_pickup_longitude;
    }

    public Task() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a read out of step would shift
     * every later value into the wrong field. Adding a field means adding it to both methods at
     * the same position.
     */
    public Task(Parcel parcel) {
        customer_email = parcel.readString();
        customer_phone = parcel.readString();
        customer_username = parcel.readString();
        job_address = parcel.readString();
        job_delivery_datetime = parcel.readString();
        job_description = parcel.readString();
        job_id = parcel.readLong();
        job_latitude = parcel.readString();
        job_longitude = parcel.readString();
        has_pickup = parcel.readString();
        has_delivery = parcel.readString();
        job_pickup_address = parcel.readString();
        job_pickup_datetime = parcel.readString();
        job_pickup_latitude = parcel.readString();
        job_pickup_longitude = parcel.readString();
        job_pickup_name = parcel.readString();
        job_pickup_phone = parcel.readString();
        job_status = parcel.readString();
        job_time = parcel.readString();
        job_type = parcel.readString();
        session_id = parcel.readString();
        delivery_job_id = parcel.readLong();
        pickup_job_id = parcel.readLong();
        pickup_delivery_relationship = parcel.readString();
        has_field_input = parcel.readString();
        payment_status = parcel.readString();
        fare = parcel.readString();
        total_distance_travelled = parcel.readString();
        total_time = parcel.readString();
        vertical = parcel.readString();

        related_job_count = parcel.readInt();
        related_job_type = parcel.readInt();
        load_unload_status = parcel.readInt();
        is_routed = parcel.readInt();
        linkedStatus = parcel.readInt();
        // readTypedList fills a list it is given, so a fresh list has to exist before the call.
        job_details_by_fleet = new ArrayList<>();
        parcel.readTypedList(job_details_by_fleet, AppointmentDetails.CREATOR);
        // The Integer class loader is passed so the boxed values written by writeList can be read
        // back.
        related_job_indexes = parcel.readArrayList(Integer.class.getClassLoader());
        acknowledged_images = new ArrayList<>();
        parcel.readTypedList(acknowledged_images, AcknowledgedImage.CREATOR);
        fields = parcel.readParcelable(Fields.class.getClassLoader());
        task_history = new ResponsiveList<>();
        parcel.readTypedList(task_history, TaskHistory.CREATOR);
        // Booleans travel as a byte; any value other than 1 reads back as false.
        isAnimate = parcel.readByte() == 1;
        isPaymentDone = parcel.readByte() == 1;
        driver_job_total = parcel.readString();
        customer_job_total = parcel.readString();
        customer_rating = parcel.readFloat();
        created_by = parcel.readInt();
        order_id = parcel.readString();
        task_status_text = parcel.readString();
        task_status_color = parcel.readString();
        is_otp_generated = parcel.readInt();
        connectedTask = parcel.createStringArrayList();
        name = parcel.readString();
        template_name = parcel.readString();
    }

    public String getHas_delivery() {
        return has_delivery;
    }

    public void setHas_delivery(String has_delivery) {
        this.has_delivery = has_delivery;
    }

    public String getTemplate_name() {
        return template_name;
    }

    public void setTemplate_name(String template_name) {
        this.template_name = template_name;
    }

    /**
     * Concatenation turns the long into text, so a task with no linked delivery gives "0".
     */
    public String getDelivery_job_id() {
        return "" + delivery_job_id;
    }

    /**
     * String concatenation turns a null order_id into the text "null", not an empty string.
     */
    public String getOrder_id() {
        return "" + order_id;
    }

    public Integer getCreated_by() {
        return created_by;
    }

    public Fields getFields() {
        return fields;
    }

    /**
     * Copies every persisted field from the other task, so this instance, and any references held
     * to it, shows the new data. Lists and fields are shared with the source, not copied, so a
     * later change through either task is seen by both. The cached taskType is cleared, so it
     * follows the new job_type.
     */
    public void absorb(Task task) {
        this.customer_email = task.customer_email;
        this.customer_phone = task.customer_phone;
        this.customer_username = task.customer_username;
        this.job_address = task.job_address;
        this.job_delivery_datetime = task.job_delivery_datetime;
        this.job_description = task.job_description;
        this.job_id = task.job_id;
        this.job_latitude = task.job_latitude;
        this.job_longitude = task.job_longitude;
        this.has_pickup = task.has_pickup;
        this.has_delivery=task.has_delivery;
        this.job_pickup_address = task.job_pickup_address;
        this.job_pickup_datetime = task.job_pickup_datetime;
        this.job_pickup_latitude = task.job_pickup_latitude;
        this.job_pickup_longitude = task.job_pickup_longitude;
        this.job_pickup_name = task.job_pickup_name;
        this.job_pickup_phone = task.job_pickup_phone;
        this.job_status = task.job_status;
        this.job_time = task.job_time;
        this.job_type = task.job_type;
        this.session_id = task.session_id;
        this.delivery_job_id = task.delivery_job_id;
        this.pickup_job_id = task.pickup_job_id;
        this.pickup_delivery_relationship = task.pickup_delivery_relationship;
        this.has_field_input = task.has_field_input;
        this.payment_status = task.payment_status;
        this.fare = task.fare;
        this.total_distance_travelled = task.total_distance_travelled;
        this.total_time = task.total_time;
        this.vertical = task.vertical;
        this.related_job_type = task.related_job_type;
        this.load_unload_status = task.load_unload_status;
        this.related_job_count = task.related_job_count;
        this.is_routed = task.is_routed;
        this.linkedStatus = task.linkedStatus;
        this.job_details_by_fleet = task.job_details_by_fleet;
        this.related_job_indexes = task.related_job_indexes;
        this.acknowledged_images = task.acknowledged_images;
        this.fields = task.fields;
        this.task_history = task.task_history;
        this.isAnimate = task.isAnimate;
        this.isPaymentDone = task.isPaymentDone;
        this.driver_job_total = task.driver_job_total;
        this.customer_job_total = task.customer_job_total;
        this.customer_rating = task.customer_rating;
        this.order_id = task.order_id;
        this.created_by = task.created_by;
        this.task_status_text = task.task_status_text;
        this.task_status_color = task.task_status_color;
        this.is_otp_generated = task.is_otp_generated;
        this.connectedTask = task.connectedTask;
        this.name = task.name;
        this.template_name = task.template_name;
        this.taskType = null;
    }

    public String getJob_description() {
        // Gives an empty string in place of null, so callers can show or measure it directly.
        return job_description == null ? "" : job_description;
    }

    public String getJob_id() {
        return "" + job_id;
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    @Override
    public String toString() {
        // Serialises every non-transient field with a new Gson instance per call, including the
        // cached taskType once it has been computed.
        return new Gson().toJson(this);
    }

    public ResponsiveList<TaskHistory> getTask_history() {
        // A new empty list is returned but not stored, so items added to it while task_history is
        // null are not kept on the task.
        if (task_history != null) {
            return task_history;
        }
        return new ResponsiveList<>();
    }

    /**
     * 0 means the parcelled data holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the same order that Task(Parcel) reads them; taskType is skipped and
     * worked out again after reading.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(customer_email);
        parcel.writeString(customer_phone);
        parcel.writeString(customer_username);
        parcel.writeString(job_address);
        parcel.writeString(job_delivery_datetime);
        parcel.writeString(job_description);
        parcel.writeLong(job_id);
        parcel.writeString(job_latitude);
        parcel.writeString(job_longitude);
        parcel.writeString(has_pickup);
        parcel.writeString(has_delivery);
        parcel.writeString(job_pickup_address);
        parcel.writeString(job_pickup_datetime);
        parcel.writeString(job_pickup_latitude);
        parcel.writeString(job_pickup_longitude);
        parcel.writeString(job_pickup_name);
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
        parcel.writeInt(load_unload_status);
        parcel.writeInt(is_routed);
        parcel.writeInt(linkedStatus);
        parcel.writeTypedList(job_details_by_fleet);
        parcel.writeList(related_job_indexes);
        parcel.writeTypedList(acknowledged_images);
        // writeParcelable records the class along with the data, which readParcelable resolves
        // through the Fields class loader.
        parcel.writeParcelable(fields, flags);
        parcel.writeTypedList(task_history);
        parcel.writeByte((byte) (isAnimate ? 1 : 0));
        parcel.writeByte((byte) (isPaymentDone ? 1 : 0));
        parcel.writeString(driver_job_total);
        parcel.writeString(customer_job_total);
        parcel.writeFloat(customer_rating);
        parcel.writeInt(created_by);
        parcel.writeString(order_id);
        parcel.writeString(task_status_text);
        parcel.writeString(task_status_color);
        parcel.writeInt(is_otp_generated);
        parcel.writeStringList(connectedTask);
        parcel.writeString(name);
        parcel.writeString(template_name);
    }

    /**
     * Picks the time to show from the task kind: pickup time for pickups, delivery time for
     * deliveries, and for appointment and mobile workforce a "start to end" range built from both
     * times. Any other kind leaves the time empty, so it goes through the "N/A" fallback of
     * Utils.assign.
     */
    public String getTimeOfTask(Context context) {
        String time = "";
        switch (getTaskType()) {
            case PICK_UP:
                time = job_pickup_datetime;
                break;

            case DELIVERY:
                time = job_delivery_datetime;
                break;

            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                return getStartTime() + " " + Restring.getString(context, R.string.to_text) + " " + getEndTime();
        }
        time = Utils.assign(time, "N/A");

        // RelatedTaskActivity gets the day and month as well as the time; any other context gets
        // the time alone, in the context's locale.
        return DateUtils.getInstance().parseDateAs(time, (context instanceof RelatedTaskActivity ? "dd MMMM, hh:mm aa" : "hh:mm aa"), Dependencies.getLocale(context));
    }

    /**
     * Returns the pickup or delivery time formatted as "hh:mm aa",
     * otherwise the start time
     */
    public String getTimeOfTaskForSorting() {
        // Appointment and every other kind that is not pickup or delivery fall to the default
        // branch, so they sort by getStartTime, which reads the pickup time.
        String time = "";
        switch (getTaskType()) {
            case PICK_UP:
                time = job_pickup_datetime;
                break;

            case DELIVERY:
                time = job_delivery_datetime;
                break;

            default:
                return getStartTime();
        }
        time = Utils.assign(time, "N/A");

        return DateUtils.getInstance().parseDateAs(time, "hh:mm aa");
    }

    /**
     * Takes the text before the first space of the chosen date-time as the date part and lets
     * DateUtils parse it. Deliveries use the delivery time and every other kind the pickup time.
     * There is no null check, so a null date-time throws a NullPointerException at split.
     */
    public Date getOnlyDateOfTask() {
        String[] date;
        switch (getTaskType()) {
            case DELIVERY:
                date = job_delivery_datetime.split(" ");
                return DateUtils.getInstance().getDate(date[0]);

            default:
                date = job_pickup_datetime.split(" ");
                return DateUtils.getInstance().getDate(date[0]);
        }
    }

    /**
     * Same choice of date-time as getOnlyDateOfTask, returned as the raw text before the first
     * space; an empty date-time gives an empty string.
     */
    public String getDateAsString() {
        String[] date;
        switch (getTaskType()) {
            case DELIVERY:
                date = job_delivery_datetime.split(" ");
                return date[0];

            default:
                date = job_pickup_datetime.split(" ");
                return date[0];
        }
    }

    /**
     * Start time is always taken from the pickup date-time, whatever the task kind.
     */
    public String getStartTime() {
        String time = Utils.assign(job_pickup_datetime, "N/A");

        return DateUtils.getInstance().parseDateAs(time, "hh:mm aa");
    }

    /**
     * End time is always taken from the delivery date-time, whatever the task kind.
     */
    public String getEndTime() {
        String time = Utils.assign(job_delivery_datetime, "N/A");

        return DateUtils.getInstance().parseDateAs(time, "hh:mm aa");
    }

    /**
     * Computed only on the first call and reused afterwards; only absorb clears the cache so that
     * it follows a new job_type.
     */
    public TaskType getTaskType() {
        if (taskType == null) {
            taskType = TaskType.getTaskByValue(Utils.toInt(job_type));
        }
        return taskType;
    }

    /**
     * Pickups use the pickup address; every other kind, appointments included, uses job_address.
     * null becomes "".
     */
    public String getJobAddress() {
        String address = "";
        switch (getTaskType()) {
            case PICK_UP:
                address = job_pickup_address;
                break;

            default:
                address = job_address;
                break;
        }

        return address != null ? address : "";
    }

    public String getJob_pickup_address() {
        return job_pickup_address;
    }

    /**
     * Each kind has its own fallback: pickups try job_pickup_name then name, NONE uses name only,
     * and the rest try customer_username then name. When every candidate is empty the result is
     * "".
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
                break;

        }
        return name;
    }

    /**
     * The five end states; any other status, NONE included, counts as not completed.
     */
    public boolean isCompleted() {
        TaskStatus status = getTaskStatus();
        return status == TaskStatus.SUCCESSFUL || status == TaskStatus.FAILED || status == TaskStatus.PARTIAL
                || status == TaskStatus.DECLINED || status == TaskStatus.CANCELED;
    }

    public String getFare() {
        return fare;
    }

    /**
     * STARTED counts as editable only when there is no arrive step; with "arrived" set to 1 the
     * task must reach ARRIVED first.
     */
    public boolean isEditable() {
        TaskStatus taskStatus = getTaskStatus();
        return ((taskStatus == TaskStatus.STARTED && !hasArriveOption()) || taskStatus == TaskStatus.ARRIVED);
    }

    /**
     * ACKNOWLEDGED counts as in progress even though getNextPositiveStatus has no branch for it.
     */
    public boolean isInProgress() {
        TaskStatus status = getTaskStatus();
        return status == TaskStatus.ACCEPTED
                || status == TaskStatus.STARTED
                || status == TaskStatus.ARRIVED
                || status == TaskStatus.ACKNOWLEDGED;
    }

    public boolean isSuccessful() {
        return getTaskStatus() == TaskStatus.SUCCESSFUL;
    }

    public boolean isAssigned() {
        return getTaskStatus() == TaskStatus.ASSIGNED;
    }

    /**
     * Parsed afresh on each call, unlike getTaskType, so status changes are seen at once.
     */
    public TaskStatus getTaskStatus() {
        return TaskStatus.getTaskStatusByValue(Utils.toInt(job_status));
    }

    /**
     * An ACCEPTED task whose "accept" value is neither 1 nor 2 is described as ACKNOWLEDGED. For
     * example, value 0 makes isDecline false, so the ACKNOWLEDGED text is returned.
     */
    public int getTaskStatusDescription() {
        TaskStatus status = getTaskStatus();
        status = (status == TaskStatus.ACCEPTED && !isDecline()) ? TaskStatus.ACKNOWLEDGED : status;
        return status.passiveResourceId;
    }

    /**
     * Standard flow: ASSIGNED goes to ACCEPTED when the accept step exists (missing, 0 or 1) and
     * otherwise straight to STARTED. STARTED goes to ARRIVED only when "arrived" is 1, otherwise
     * to SUCCESSFUL. For example, "accept" set to 2 skips ACCEPTED. Statuses with no next step
     * give NONE.
     */
    public TaskStatus getNextPositiveStatus() {
        TaskStatus status = getTaskStatus();

        switch (status) {
            case ASSIGNED:
                status = hasAcceptOption() ? TaskStatus.ACCEPTED : TaskStatus.STARTED;
                break;


            case ACCEPTED:
                status = TaskStatus.STARTED;
                break;

            case STARTED:
                status = hasArriveOption() ? TaskStatus.ARRIVED : TaskStatus.SUCCESSFUL;
                break;

            case ARRIVED:
                status = TaskStatus.SUCCESSFUL;
                break;

            default:
                status = TaskStatus.NONE;
                break;
        }

        return status;
    }

    /**
     * Taxi flow puts arriving before starting: ASSIGNED then ACCEPTED (when the accept step
     * exists) then ARRIVED then STARTED then SUCCESSFUL, with no optional arrive step.
     */
    public TaskStatus getNextPositiveTaxiStatus() {
        TaskStatus status = getTaskStatus();
        switch (status) {
            case ASSIGNED:
                status = hasAcceptOption() ? TaskStatus.ACCEPTED : TaskStatus.STARTED;
                break;

            case ACCEPTED:
                status = TaskStatus.ARRIVED;
                break;

            case STARTED:
                status = TaskStatus.SUCCESSFUL;
                break;

            case ARRIVED:
                status = TaskStatus.STARTED;
                break;

            default:
                status = TaskStatus.NONE;
                break;
        }

        return status;
    }

    public boolean isTaxiTask() {
        return getVertical() == Constants.Vertical.TAXI;
    }

    /**
     * ASSIGNED becomes CANCELED when "accept" is 2 and DECLINED otherwise, including when the
     * field is missing. STARTED becomes FAILED for taxis; for others it becomes CANCELED when
     * "arrived" is 1 and FAILED otherwise.
     */
    public TaskStatus getNextNegativeStatus() {
        TaskStatus status = getTaskStatus();

        switch (status) {
            case ASSIGNED:
                AppOptionalField accept = getAppOptionalField("accept");
                int value = 0;
                if (accept != null) {
                    value = Utils.toInt(accept.getValue());
                }

                status = value == 2 ? TaskStatus.CANCELED : TaskStatus.DECLINED;

                break;


            case ACCEPTED:
                status = TaskStatus.CANCELED;
                break;

            case STARTED:
                if (getVertical() == Constants.Vertical.TAXI) {
                    status = TaskStatus.FAILED;
                } else {
                    AppOptionalField started = getAppOptionalField("arrived");
                    // value is declared in the ASSIGNED case and is in scope here, but it is not
                    // assigned on this path, so it has to be set again before use.
                    value = 0;
                    if (started != null) {
                        value = Utils.toInt(started.getValue());
                    }

                    status = value == 1 ? TaskStatus.CANCELED : TaskStatus.FAILED;
                }
                break;

            case ARRIVED:
                status = TaskStatus.FAILED;
                break;

            default:
                status = TaskStatus.NONE;
                break;
        }

        return status;
    }

    /**
     * Button text for the next positive step. ACCEPTED shows the accept text when declining is
     * allowed and the acknowledge text otherwise. ARRIVED uses its passive text, and the other
     * steps use their active text.
     */
    public int getNextPositiveStatusText() {
        TaskStatus status = getNextPositiveStatus();
        switch (status) {
            case ACCEPTED:
                status = isDecline() ? TaskStatus.ACCEPTED : TaskStatus.ACKNOWLEDGED;
                return status.activeResourceId;

            case STARTED:
                return status.activeResourceId;

            case ARRIVED:
                return TaskStatus.ARRIVED.passiveResourceId;

            case SUCCESSFUL:
                return status.activeResourceId;

            default:
                return status.activeResourceId;
        }
    }

    /**
     * The text is chosen from the next positive status, not the current one: a decline label when
     * the next step is ACCEPTED, a cancel label for STARTED, ARRIVED or SUCCESSFUL, and NONE's
     * label otherwise.
     */
    public int getNextNegativeStatusText() {
        TaskStatus status = getNextPositiveStatus();
        switch (status) {
            case ACCEPTED:
                return TaskStatus.DECLINED.activeResourceId;

            case STARTED:
                return TaskStatus.CANCELED.activeResourceId;

            case ARRIVED:
                return TaskStatus.CANCELED.activeResourceId;

            case SUCCESSFUL:
                return TaskStatus.CANCELED.activeResourceId;

            default:
                return TaskStatus.NONE.activeResourceId;
        }
    }

    /**
     * Uses the taxi wording of the status that getNextPositiveTaxiStatus gives.
     */
    public int getNextPositiveStatusTaxiText() {
        return getNextPositiveTaxiStatus().taxiResourceId;
    }

    /**
     * Unlike the standard variant, this chooses from the current status, mapping each taxi step to
     * its declined, canceled or failed wording.
     */
    public int getNextNegativeStatusTaxiText() {
        TaskStatus status = getTaskStatus();

        switch (status) {
            case ASSIGNED:
                return TaskStatus.DECLINED.taxiResourceId;

            case ACCEPTED:
                return TaskStatus.CANCELED.taxiResourceId;

            case STARTED:
                return TaskStatus.FAILED.taxiResourceId;

            case ARRIVED:
                return TaskStatus.CANCELED.taxiResourceId;

            case SUCCESSFUL:
                return TaskStatus.FAILED.taxiResourceId;

            default:
                return TaskStatus.NONE.taxiResourceId;
        }
    }

    /**
     * Only deliveries can be returned. The first custom field labelled "is_returned_delivery"
     * decides, and it is true only when its data reads as 1.
     */
    public boolean isReturnedDelivery() {
        if (getTaskType() == TaskType.DELIVERY) {
            if (hasCustomFields()) {
                for (CustomField field : getFields().getCustom_field()) {
                    if (field.getLabel().equals("is_returned_delivery")) {
                        return Utils.toInt(field.getData()) == 1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Disabled only when the "is_delivery_disabled" field exists and its value reads as 1.
     */
    public boolean isDeliveryDisable() {
        AppOptionalField field = getAppOptionalField("is_delivery_disabled");
        return (field != null && Utils.toInt(field.getValue()) == 1);
    }

    /**
     * Pickups use the pickup phone and fall back to customer_phone when that is empty; every other
     * kind uses customer_phone through Utils.assign.
     */
    public String getPhoneNumber() {
        String phone = "";
        switch (getTaskType()) {
            case PICK_UP:
                phone = Utils.assign(job_pickup_phone);
                if (phone.isEmpty()) {
                    phone = customer_phone;
                }
                break;

            default:
                phone = Utils.assign(customer_phone);
                break;
        }
        return phone;
    }

    /**
     * Pickups use the pickup coordinates and every other kind uses the job coordinates. The result
     * is null only when both values read as 0. For example, "0","0" gives null, but "0","12.5"
     * gives a point at 0,12.5.
     */
    public LatLng getLatLng() {
        String latitude = "";
        String longitude = "";
        switch (getTaskType()) {
            case PICK_UP:
                latitude = job_pickup_latitude;
                longitude = job_pickup_longitude;
                break;

            default:
                latitude = job_latitude;
                longitude = job_longitude;
                break;
        }

        double lat = Utils.toDouble(latitude);
        double lng = Utils.toDouble(longitude);
        if (lat == 0 && lng == 0) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /**
     * Compares only the customer, address, coordinate, time, status, type and id fields, each
     * passed through Utils.assign before String.equals. Lists, fields, linked ids, totals and
     * status text are left out, so tasks that differ only in those count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (null == object) {
            return false;
        } else if (object instanceof Task) {
            Task task = (Task) object;
            return Utils.assign(customer_email).equals(Utils.assign(task.customer_email))
                    && Utils.assign(customer_phone).equals(Utils.assign(task.customer_phone))
                    && Utils.assign(customer_username).equals(Utils.assign(task.customer_username))
                    && Utils.assign(job_address).equals(Utils.assign(task.job_address))
                    && Utils.assign(job_delivery_datetime).equals(Utils.assign(task.job_delivery_datetime))
                    && Utils.assign(job_description).equals(Utils.assign(task.job_description))
                    && Utils.assign("" + job_id).equals(Utils.assign("" + task.job_id))
                    && Utils.assign(job_latitude).equals(Utils.assign(task.job_latitude))
                    && Utils.assign(job_longitude).equals(Utils.assign(task.job_longitude))
                    && Utils.assign(has_pickup).equals(Utils.assign(task.has_pickup))
                    && Utils.assign(has_delivery).equals(Utils.assign(task.has_delivery))
                    && Utils.assign(job_pickup_address).equals(Utils.assign(task.job_pickup_address))
                    && Utils.assign(job_pickup_datetime).equals(Utils.assign(task.job_pickup_datetime))
                    && Utils.assign(job_pickup_latitude).equals(Utils.assign(task.job_pickup_latitude))
                    && Utils.assign(job_pickup_longitude).equals(Utils.assign(task.job_pickup_longitude))
                    && Utils.assign(job_pickup_name).equals(Utils.assign(task.job_pickup_name))
                    && Utils.assign(job_pickup_phone).equals(Utils.assign(task.job_pickup_phone))
                    && Utils.assign(job_status).equals(Utils.assign(task.job_status))
                    && Utils.assign(job_time).equals(Utils.assign(task.job_time))
                    && Utils.assign(job_type).equals(Utils.assign(task.job_type))
                    && Utils.assign(String.valueOf(job_id)).equals(Utils.assign(String.valueOf(task.job_id)));
        } else {
            return false;
        }
    }

    /**
     * The taxi vertical overrides the label of the task kind.
     */
    public String getTaskTypeText(Context context) {
        int text = getVertical() == Constants.Vertical.TAXI ? R.string.taxi : getTaskType().resourceId;
        return Restring.getString(context, text);
    }

    /**
     * Marker icons follow the current status only, not the task kind.
     */
    public int getSelectedMarkerIcon() {
        return getTaskStatus().selectedMarkerResourceId;
    }

    public int getMarkerIcon() {
        return getTaskStatus().markerResourceId;
    }

    /**
     * Declining is allowed when "accept" is 1 or 2. Together with hasAcceptOption: 0 or a missing
     * field means an accept step without decline, 1 means both, and 2 means decline without an
     * accept step.
     */
    public boolean isDecline() {
        AppOptionalField accept = getAppOptionalField("accept");
        if (accept != null) {
            int value = Utils.toInt(accept.getValue());
            return value == 1 || value == 2;
        }
        return false;
    }

    /**
     * True only when the "failed_btn" field exists and its value reads as 1;
     * isNegativeButtonEnable turns this into a disabled button.
     */
    public boolean isFailedOption() {
        AppOptionalField failedButton = getAppOptionalField("failed_btn");
        return failedButton != null && Utils.toInt(failedButton.getValue()) == 1;
    }

    /**
     * True only when the "cancel_btn" field exists and its value reads as 1;
     * isNegativeButtonEnable turns this into a disabled button.
     */
    public boolean isCancelOption() {
        AppOptionalField cancelButton = getAppOptionalField("cancel_btn");
        return cancelButton != null && Utils.toInt(cancelButton.getValue()) == 1;
    }

    /**
     * Needs fields, its reference image list, and at least one entry in that list.
     */
    public boolean hasReferenceImages() {
        return (fields != null && fields.getRef_images() != null && !fields.getRef_images().isEmpty());
    }

    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    public boolean hasImages() {
        return hasAppOptionalField("images");
    }

    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    public boolean hasImagesCaption() {
        return hasAppOptionalField("images_caption");
    }

    /**
     * A field counts as set only when it exists and its value reads as exactly 1; any other number
     * counts as unset.
     */
    public boolean hasAppOptionalField(String label) {
        AppOptionalField field = getAppOptionalField(label);
        return field != null && Utils.toInt(field.getValue()) == 1;
    }

    /**
     * Scans the optional fields in order and returns the first whose label matches, so with
     * duplicate labels the earlier entry wins. A null label, null fields or a null list gives
     * null.
     */
    public AppOptionalField getAppOptionalField(String label) {
        if (label == null) {
            return null;
        }
        if (fields == null) {
            return null;
        }
        ArrayList<AppOptionalField> appOptionalFields = fields.getApp_optional_fields();
        if (appOptionalFields == null) {
            return null;
        }
        for (AppOptionalField field : appOptionalFields) {
            if (field.getLabel().equals(label)) {
                return field;
            }
        }
        return null;
    }

    /**
     * False when fields or its custom field list is null, or when the list is empty.
     */
    public boolean hasCustomFields() {
        if (fields == null) {
            return false;
        }
        ArrayList<CustomField> field = fields.getCustom_field();
        return field != null && field.size() > 0;
    }

    /**
     * Only a pickup task can have a linked delivery, and only when delivery_job_id is not 0.
     */
    public boolean hasDelivery() {
        return getTaskType() == TaskType.PICK_UP && delivery_job_id != 0l;
    }

    /**
     * Only a delivery task can have a linked pickup, and only when pickup_job_id is not 0.
     */
    public boolean hasPickup() {
        return getTaskType() == TaskType.DELIVERY && pickup_job_id != 0l;
    }

    /**
     * Gives "0" when there is no linked pickup.
     */
    public String getPickupJobId() {
        return Utils.assign("" + pickup_job_id);
    }

    /**
     * A missing "arrived" field reads as 0, so the arrive step is off by default.
     */
    public boolean hasArriveOption() {
        AppOptionalField arrived = getAppOptionalField("arrived");
        int value = 0;
        if (arrived != null) {
            value = Utils.toInt(arrived.getValue());
        }
        return value == 1;
    }

    /**
     * A missing "accept" field reads as 0, which counts as having the accept step; only other
     * values such as 2 remove it.
     */
    private boolean hasAcceptOption() {
        AppOptionalField accept = getAppOptionalField("accept");
        int value = 0;
        if (accept != null) {
            value = Utils.toInt(accept.getValue());
        }
        return value == 0 || value == 1;
    }

    /**
     * On only when the "slider" field exists and its value reads as 1.
     */
    public boolean hasSliders() {
        AppOptionalField slider = getAppOptionalField("slider");
        int value = 0;
        if (slider != null) {
            value = Utils.toInt(slider.getValue());
        }
        return value == 1;
    }

    /**
     * On only when the "masking" field exists and its value reads as 1.
     */
    public boolean hasMasking() {
        AppOptionalField masking = getAppOptionalField("masking");
        int value = 0;
        if (masking != null) {
            value = Utils.toInt(masking.getValue());
        }
        return value == 1;
    }

    /**
     * Return the distance travelled by the driver
     */
    public double getDistance() {
        // null gives 0, but text that is not a number makes Double.parseDouble throw a
        // NumberFormatException, which is not caught here.
        return total_distance_travelled == null ? 0 : Double.parseDouble(total_distance_travelled);
    }

    /**
     * Get elapsed time in milliseconds
     */
    public long getRideTimeTillArrived() {
        try {
            // Seconds are turned into milliseconds and any fraction below a millisecond is
            // dropped; for example "12.5" gives 12500. A null value gives 0, and text that cannot
            // be parsed prints the stack trace and gives 0.
            return total_time != null ? ((long) (Double.parseDouble(total_time) * 1000)) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getVertical() {
        // null counts as vertical 0.
        return vertical == null ? 0 : Utils.toInt(vertical);
    }

    /**
     * Only stores the value; getLinkedStatus returns it.
     */
    public void setLinkedLineStatus(int status) {
        linkedStatus = status;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    public int getRelated_job_type() {
        return related_job_type;
    }

    public int getLoad_unload_status() {
        return load_unload_status;
    }

    public void setLoad_unload_status(int load_unload_status) {
        this.load_unload_status = load_unload_status;
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    public boolean isRoutedTask() {
        return is_routed == 1;
    }

    /**
     * Maps related_job_type through RelatedTaskType to a string resource id.
     */
    public int getRelatedTaskText() {
        return Constants.RelatedTaskType.getTypeByValue(related_job_type).resourceId;
    }

    /**
     * An ASSIGNED task shows the negative button only when declining is allowed. Otherwise an
     * editable task (ARRIVED, or STARTED with no arrive step) hides it when "failed_btn" is 1, and
     * any other task hides it when "cancel_btn" is 1.
     */
    public boolean isNegativeButtonEnable() {
        if (getTaskStatus() == TaskStatus.ASSIGNED) {
            return isDecline();
        }
        if (this.isEditable()) {
            return !isFailedOption();
        } else {
            return !isCancelOption();
        }
    }

    public List<Integer> getRelated_job_indexes() {
        return related_job_indexes;
    }

    public String getDriverJobTotal() {
        return driver_job_total;
    }

    public void setDriver_job_total(String driver_job_total) {
        this.driver_job_total = driver_job_total;
    }

    public String getCustomerJobTotal() {
        return customer_job_total;
    }

    public Float getCustomer_rating() {
        return customer_rating;
    }

    public void setCustomerRating(Float customer_rating) {
        this.customer_rating = customer_rating;
    }

    /**
     * Needs all of the following: the task's own flag set to 1, fleet info present with rating
     * enabled, and a delivery task.
     */
    public boolean isRatingAndCommentEnable() {
        return fields != null
                && fields.getIs_rating_comment_enabled() == 1
                && AppManager.getInstance().getFleetInfo() != null
                && AppManager.getInstance().getFleetInfo().isRatingAndCommentEnable()
                && getTaskType() == TaskType.DELIVERY;
    }

    /**
     * Needs the invoicing module to be enabled for the app and an invoice in the task's extras.
     */
    public boolean hasInvoice(Context context) {
        return (AppManager.getInstance().isInvoicingModuleEnabled(context)
                && fields != null
                && fields.hasExtras()
                && fields.getExtras().hasInvoice());
    }

    public int getAutoArrivalDistance() {
        AppOptionalField field = getAppOptionalField("auto_arrival_distance");
        // Gives -1 when the "auto_arrival_distance" field is missing, so callers can tell "not
        // set" apart from 0.
        return field != null ? Utils.toInt(field.getValue()) : -1;
    }

    /**
     * Sets the OTP-generated flag; isOtpNotVerified reports a value of 1.
     */
    public void setOtpGenerated(int is_otp_generated) {
        this.is_otp_generated = is_otp_generated;
    }

    /**
     * A flag value of 1 means an OTP was generated and is still awaiting verification; any other
     * value reads as false.
     */
    public boolean isOtpNotVerified() {
        return is_otp_generated == 1;
    }

    public ArrayList<String> getConnectedTask() {
        return connectedTask;
    }

    public void setConnectedTask(ArrayList<String> connectedTask) {
        this.connectedTask = connectedTask;
    }

    /**
     * Always uses the pickup coordinates, whatever the task kind. Unlike getLatLng, missing or
     * unparseable values give a point at 0,0 instead of null.
     */
    public LatLng getPickupLatLong() {
        //pick up latitude, longitude
        double latitude = 0;
        double longitude = 0;
        if (job_pickup_latitude != null && job_pickup_longitude != null) {
            try {
                latitude = Double.parseDouble(this.job_pickup_latitude);
                longitude = Double.parseDouble(this.job_pickup_longitude);
                return new LatLng(latitude, longitude);
            } catch (NumberFormatException ignored) {
                return new LatLng(0, 0);
            }
        } else {
            return new LatLng(latitude, longitude);
        }
    }

    /**
     * Returns 0,0 when the coordinates are missing (parseDouble throws a NullPointerException for
     * null) or unparseable.
     */
    public LatLng getJobAddressLatLong() {
        double latitude = 0;
        double longitude = 0;
        try {
            latitude = Double.parseDouble(job_latitude);
            longitude = Double.parseDouble(job_longitude);

            return new LatLng(latitude, longitude);
        } catch (NumberFormatException | NullPointerException ignored) {
            return new LatLng(0, 0);
        }
    }
}
