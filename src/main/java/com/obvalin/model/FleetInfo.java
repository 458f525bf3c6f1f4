/*
 * Holds the fleet record that Gson fills from the login reply's JSON keys and that an Android
 * Parcel carries between components. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them, so the two lists must always change together. Integer switches
 * are exposed as booleans that are true only for the value 1. The taxi task list, distance unit
 * and distance factor getters put defaults in place of missing values, so callers need no null
 * checks for those.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obvalin.appdata.Constants;

import java.util.ArrayList;

/**
 * The signed-in fleet (driver) as the login reply describes it: identity, session token,
 * registration state and the switches the server sets for this fleet. Flags arrive as 0/1.
 */
public class FleetInfo implements Parcelable {

    @SerializedName("fleet_id")
    private String fleetId;
    @SerializedName("username")
    private String username;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("registration_status")
    private int registrationStatus;
    /**
     * Unlike the other switches this one is a String, so the parcel carries it with
     * writeString/readString and callers compare text rather than an int.
     */
    @SerializedName("is_available")
    private String isAvailable;
    @SerializedName("location_mode_type")
    private int locationModeType;
    @SerializedName("routing_status")
    private int routingStatus;
    @SerializedName("invoicing_module_status")
    private int invoicingModuleStatus;
    @SerializedName("app_caching")
    private int appCaching;
    @SerializedName("is_udp_enabled")
    private int isUdpEnabled;
    @SerializedName("is_tnc_enabled")
    private int isTncEnabled;
    /**
     * A missing key leaves the int default 0, which showTermsAndConditions treats as not yet
     * accepted.
     */
    @SerializedName("terms_and_conditions")
    private int termsAndConditions;
    @SerializedName("tnc_url")
    private String tncUrl;
    @SerializedName("is_checkr_enabled")
    private int isCheckrEnabled;
    @SerializedName("checkr_authorization_pending")
    private int checkrAuthorizationPending;
    @SerializedName("signup_template_data")
    private ArrayList<CustomField> signupTemplateData;
    @SerializedName("is_taxi_task")
    private int isTaxiTask;
    @SerializedName("taxi_tasks")
    private ArrayList<Task> taxiTasks;
    @SerializedName("is_stripe_connect")
    private int isStripeConnect;
    @SerializedName("is_bank_info_required")
    private int isBankInfoRequired;
    @SerializedName("is_rating_comment_enabled")
    private int isRatingCommentEnabled;
    @SerializedName("is_earnings_enabled")
    private int isEarningsEnabled;
    @SerializedName("is_fugu_chat_enabled")
    private int isFuguChatEnabled;
    @SerializedName("fugu_token")
    private String fuguToken;
    @SerializedName("is_video_call_enabled")
    private int isVideoCallEnabled;
    @SerializedName("is_customer_otp_enabled")
    private int isCustomerOtpEnabled;
    @SerializedName("is_active_task")
    private int isActiveTask;
    @SerializedName("is_on_demand")
    private int isOnDemand;
    @SerializedName("is_task_view")
    private int isTaskView;
    @SerializedName("distance_in")
    private String distanceIn;
    /**
     * This is a boxed Double so that an absent value stays null and getDistanceFactor can fall
     * back to 1.
     */
    @SerializedName("distance_factor")
    private Double distanceFactor;
    @SerializedName("teams")
    private ArrayList<Team> teams;
    @SerializedName("map")
    private Map map;

    /**
     * A Parcel has no field names, so values are read in exactly the order writeToParcel writes
     * them. A single mismatch shifts every later value into the wrong field.
     */
    protected FleetInfo(Parcel in) {
        fleetId = in.readString();
        username = in.readString();
        name = in.readString();
        email = in.readString();
        phone = in.readString();
        userId = in.readInt();
        accessToken = in.readString();
        registrationStatus = in.readInt();
        isAvailable = in.readString();
        locationModeType = in.readInt();
        routingStatus = in.readInt();
        invoicingModuleStatus = in.readInt();
        appCaching = in.readInt();
        isUdpEnabled = in.readInt();
        isTncEnabled = in.readInt();
        termsAndConditions = in.readInt();
        tncUrl = in.readString();
        isCheckrEnabled = in.readInt();
        checkrAuthorizationPending = in.readInt();
        // createTypedArrayList returns null when writeTypedList was given a null list, so a null
        // list comes back as null after the round trip.
        signupTemplateData = in.createTypedArrayList(CustomField.CREATOR);
        isTaxiTask = in.readInt();
        taxiTasks = in.createTypedArrayList(Task.CREATOR);
        isStripeConnect = in.readInt();
        isBankInfoRequired = in.readInt();
        isRatingCommentEnabled = in.readInt();
        isEarningsEnabled = in.readInt();
        isFuguChatEnabled = in.readInt();
        fuguToken = in.readString();
        isVideoCallEnabled = in.readInt();
        isCustomerOtpEnabled = in.readInt();
        isActiveTask = in.readInt();
        isOnDemand = in.readInt();
        isTaskView = in.readInt();
        distanceIn = in.readString();
        // readValue pairs with writeValue, which writes a type tag first, so a null factor comes
        // back as null rather than as a number.
        distanceFactor = (Double) in.readValue(Double.class.getClassLoader());
        teams = in.createTypedArrayList(Team.CREATOR);
        // The class loader lets the Parcel find Map's CREATOR and rebuild the nested object.
        map = in.readParcelable(Map.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild FleetInfo objects and arrays from a
     * Parcel.
     */
    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel in) {
            return new FleetInfo(in);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };

    public String getFleet_id() {
        return fleetId;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getUser_id() {
        return userId;
    }

    public String getAccess_token() {
        return accessToken;
    }

    public int getRegistration_status() {
        return registrationStatus;
    }

    /**
     * "1" when the fleet is on duty.
     */
    public String getIs_available() {
        return isAvailable;
    }

    public int getLocationModeType() {
        return locationModeType;
    }

    public int getRoutingStatus() {
        return routingStatus;
    }

    public int getInvoicingModuleStatus() {
        return invoicingModuleStatus;
    }

    public int getApp_caching() {
        return appCaching;
    }

    /**
     * Like the other flag getters, only 1 gives true; 0, a missing key (int default 0) or any
     * other number gives false.
     */
    public boolean isUdpEnable() {
        return isUdpEnabled == 1;
    }

    public boolean isTNCEnabled() {
        return isTncEnabled == 1;
    }

    /**
     * True while the fleet has not yet accepted the terms and conditions.
     */
    public boolean showTermsAndConditions() {
        // The value is tested against 1 rather than 0, so a missing or unexpected value keeps the
        // terms showing.
        return termsAndConditions != 1;
    }

    /**
     * 1 once the fleet has accepted the terms and conditions.
     */
    public void setTermsAndCondition(int termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getTNCUrl() {
        return tncUrl;
    }

    public boolean isCheckrEnable() {
        return isCheckrEnabled == 1;
    }

    public boolean isCheckrAuthorizationPending() {
        return checkrAuthorizationPending == 1;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        // May be null when the reply has no signup_template_data, unlike getTaxiTaskList, which
        // puts an empty list in its place.
        return signupTemplateData;
    }

    public boolean isTaxiTask() {
        return isTaxiTask == 1;
    }

    /**
     * The fleet's taxi tasks; empty, never null, when there are none.
     */
    public ArrayList<Task> getTaxiTaskList() {
        // The list is created on the first read and stored in the field, so later calls and
        // writeToParcel see the same empty list rather than null.
        if (taxiTasks == null) {
            taxiTasks = new ArrayList<>();
        }
        return taxiTasks;
    }

    /**
     * The taxi ride in progress: the first taxi task that is started or arrived, or null.
     */
    public Task getTaxiTask() {
        // Tasks are checked in list order, so when two tasks are started or arrived the earlier
        // one is returned.
        for (Task task : getTaxiTaskList()) {
            if (task.getTaskStatus() == Constants.TaskStatus.STARTED || task.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                return task;
            }
        }
        return null;
    }

    public boolean isStripeConnect() {
        return isStripeConnect == 1;
    }

    public boolean isBankInfoRequired() {
        return isBankInfoRequired == 1;
    }

    public boolean isRatingAndCommentEnable() {
        return isRatingCommentEnabled == 1;
    }

    public boolean isEarningsEnable() {
        return isEarningsEnabled == 1;
    }

    public boolean isFuguChatEnable() {
        return isFuguChatEnabled == 1;
    }

    public String getFugu_token() {
        return fuguToken;
    }

    public boolean isVideoCallEnabled() {
        return isVideoCallEnabled == 1;
    }

    public boolean isCustomerOtpEnabled() {
        return isCustomerOtpEnabled == 1;
    }

    /**
     * True when the app opens straight into the active task flow.
     */
    public boolean isActiveTask() {
        return isActiveTask == 1;
    }

    public boolean isOnDemand() {
        return isOnDemand == 1;
    }

    /**
     * True when the new-task list shows each task's distance from the fleet.
     */
    public boolean isTaskView() {
        return isTaskView == 1;
    }

    /**
     * The distance unit, Constants.DistanceType.MILE or KM (the default).
     */
    public String getDistanceIn() {
        // equalsIgnoreCase is called on the constant, so a null or unknown unit falls to KM. Any
        // casing of the MILE value returns the constant itself, which normalises the case.
        return Constants.DistanceType.MILE.equalsIgnoreCase(distanceIn) ? Constants.DistanceType.MILE : Constants.DistanceType.KM;
    }

    /**
     * The factor applied to straight-line distances; 1 when the server sends none.
     */
    public double getDistanceFactor() {
        // The value is unboxed only when it is present. For example, a reply without
        // distance_factor gives 1.0, so multiplying by it leaves distances unchanged.
        return distanceFactor == null ? 1d : distanceFactor;
    }

    public ArrayList<Team> getTeams() {
        // May be null when the reply has no teams; nothing here substitutes an empty list.
        return teams;
    }

    public Map getMap() {
        // Null when the reply has no map object; writeParcelable and readParcelable carry that
        // null through the parcel.
        return map;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format that the Parcel constructor reads back; add a
        // new field at the same position in both methods.
        dest.writeString(fleetId);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeInt(userId);
        dest.writeString(accessToken);
        dest.writeInt(registrationStatus);
        dest.writeString(isAvailable);
        dest.writeInt(locationModeType);
        dest.writeInt(routingStatus);
        dest.writeInt(invoicingModuleStatus);
        dest.writeInt(appCaching);
        dest.writeInt(isUdpEnabled);
        dest.writeInt(isTncEnabled);
        dest.writeInt(termsAndConditions);
        dest.writeString(tncUrl);
        dest.writeInt(isCheckrEnabled);
        dest.writeInt(checkrAuthorizationPending);
        // writeTypedList records a null list as a marker, which matches createTypedArrayList in
        // the constructor.
        dest.writeTypedList(signupTemplateData);
        dest.writeInt(isTaxiTask);
        dest.writeTypedList(taxiTasks);
        dest.writeInt(isStripeConnect);
        dest.writeInt(isBankInfoRequired);
        dest.writeInt(isRatingCommentEnabled);
        dest.writeInt(isEarningsEnabled);
        dest.writeInt(isFuguChatEnabled);
        dest.writeString(fuguToken);
        dest.writeInt(isVideoCallEnabled);
        dest.writeInt(isCustomerOtpEnabled);
        dest.writeInt(isActiveTask);
        dest.writeInt(isOnDemand);
        dest.writeInt(isTaskView);
        dest.writeString(distanceIn);
        // writeValue is used rather than writeDouble because the boxed field may be null.
        dest.writeValue(distanceFactor);
        dest.writeTypedList(teams);
        // The flags are passed through so that Map's writeToParcel receives the same write flags.
        dest.writeParcelable(map, flags);
    }
}
