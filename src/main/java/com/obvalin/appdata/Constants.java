/*
 * Collects the app's shared constants in one interface: string keys, MIME types, date patterns,
 * numeric codes, and enums that tie server or settings codes to string, color and drawable
 * resources. Because it is an interface, every field is implicitly public static final and every
 * nested type is implicitly public and static, so callers reach them as Constants.X. Most enums
 * share one pattern: each constant carries an int or String code plus resource ids, and a static
 * lookup scans values() in declaration order and returns the first match. An unknown code then
 * falls back to a fixed default constant or to null, depending on the enum. Enums with a
 * getMessage method resolve their text through Restring.getString with the caller's Context; the
 * one exception is StatusDescription.CUSTOM, which returns a message stored at run time.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;

import com.obvalin.R;

public interface Constants {
    String BUSINESS_NAME = "business name";
    String CASH_TO_BE_COLLECTED = "cash to be collected";
    String FRAGMENT_DATA = "fragment_data";
    String OPEN_ACTION = "open";
    String ACCEPT_ACTION = "accept";
    String DECLINE_ACTION = "decline";
    String EMPTY_STRING = "";
    String OK_ACTION = "ok";
    String ACKNOWLEDGE_ACTION = "acknowledge";
    String KEY_CATEGORY_POSITION = "category_position";
    String STRIPE_PRIVACY_POLICY = "https://stripe.com/us/privacy";
    int MINIMUM_PASSWORD_LENGTH = 6;
    String METERING_NOTIFICATION = "notification_metering";
    String REQUEST_BODY = "Request Body :: ";
    int NO_OF_HOURS = 24;
    int SEARCH_INTERVAL = 800;
    int PASSWORD_MIN = 6;
    String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    String MIME_TYPE_IMAGE_GIF = "image/gif";
    String MIME_TYPE_IMAGE_PNG = "image/png";
    /**
     * Despite the JPG name, this holds the progressive-JPEG type image/pjpeg; plain JPEG is
     * MIME_TYPE_IMAGE_JPEG above.
     */
    String MIME_TYPE_IMAGE_JPG = "image/pjpeg";
    String MIME_TYPE_TXT = "text/plain";
    String MIME_TYPE_PDF = "application/pdf";
    String MIME_TYPE_DOC = "application/msword";
    String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    String MIME_TYPE_XLS = "application/vnd.ms-excel";
    String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * CSV has two constants because both type strings are seen for comma-separated files, so a
     * check for CSV has to accept either one.
     */
    String MIME_TYPE_CSV_1 = "text/csv";
    String MIME_TYPE_CSV_2 = "text/comma-separated-values";

    interface ExtraKeys {
        String REFRESH = "refresh_data";
    }

    enum LaunchScreen {
        SPLASH, LOGIN, FORGOT_PASSWORD
    }

    /**
     * Only NONE is declared, so every theme lookup resolves to the default splash logo, bar colors
     * and a transparent overlay.
     */
    enum FestivalTheme {
        NONE(0,
                R.mipmap.splash_logo,
                R.color.action_bar_color,
                R.color.action_bar_dull_color,
                R.color.status_bar_color,
                R.color.transparent);
        /**
         * Only splash_logo and overlay are public; value and the three bar colors are
         * package-private and have no getters here.
         */
        public int splash_logo;
        public int overlay;

        /**
         * Arguments run value, splash logo, action bar color, dull action bar color, status bar
         * color, overlay; NONE passes them in that order.
         */
        FestivalTheme(int value, int splash_logo, int action_bar_color, int action_bar_dull_color, int status_bar_color, int overlay) {
            this.value = value;
            this.splash_logo = splash_logo;
            this.action_bar_color = action_bar_color;
            this.action_bar_dull_color = action_bar_dull_color;
            this.status_bar_color = status_bar_color;
            this.overlay = overlay;
        }

        int value;
        int action_bar_color;
        int action_bar_dull_color;
        int status_bar_color;

        /**
         * Takes no input and always returns NONE, since NONE is the only constant.
         */
        public static FestivalTheme getTheme() {
            return NONE;

        }
    }

    interface Symbol {
        /**
         * HTML fragment with a leading space, meant to be appended to a label and rendered as HTML
         * so a red asterisk marks the field as mandatory.
         */
        String MANDATORY_SYMBOL = " <font color=\"red\">*</font>";
    }

    /**
     * Uses the same numbers as the first three LocationMode types (LOW_ACCURACY 0, MEDIUM_ACCURACY
     * 1, HIGH_ACCURACY 2); FOREGROUND_MODE's type 3 has no match here.
     */
    interface LocationPriority {
        int LOW = 0;
        int BALANCED = 1;
        int BEST = 2;
    }

    /**
     * Each constant is a tuple of type code, refresh frequency, update frequency and whether GPS
     * is required. LOW_ACCURACY, for example, is type 0 with refresh 60 and update 120 and no GPS.
     */
    enum LocationMode {
        FOREGROUND_MODE(3, 60, 60, true),
        LOW_ACCURACY(0, 60, 120, false),
        MEDIUM_ACCURACY(1, 30, 60, true),
        HIGH_ACCURACY(2, 1, 30, true);

        private int locationModeType;
        private int locationRefreshFrequency;
        private int locationUpdateFrequency;
        private boolean requireGps;

        LocationMode(int locationModeType, int locationRefreshFrequency, int locationUpdateFrequency, boolean requireGps) {
            this.locationModeType = locationModeType;
            this.locationRefreshFrequency = locationRefreshFrequency;
            this.locationUpdateFrequency = locationUpdateFrequency;
            this.requireGps = requireGps;
        }

        /**
         * Maps a stored type code back to a mode. Codes 0, 2 and 3 match directly; 1 and every
         * other value, such as 7 or -1, fall to MEDIUM_ACCURACY, so this never returns null.
         */
        public static LocationMode getLocationMode(int locationModeType) {
            switch (locationModeType) {
                case 0:
                    return LOW_ACCURACY;
                case 2:
                    return HIGH_ACCURACY;
                case 3:
                    return FOREGROUND_MODE;
                default:
                    return MEDIUM_ACCURACY;
            }
        }

        public int getLocationModeType() {
            return locationModeType;
        }

        public int getLocationRefreshFrequency() {
            return locationRefreshFrequency;
        }

        public int getLocationUpdateFrequency() {
            return locationUpdateFrequency;
        }

        /**
         * False only for LOW_ACCURACY; the other three modes require GPS.
         */
        public boolean requireGps() {
            return requireGps;
        }
    }

    interface TimeRange {
        long LOCATION_REFRESH_INTERVAL = 5000;
        long LOCATION_FASTEST_INTERVAL = 3000;
        long LOCATION_FETCH_INTERVAL = 1000;
    }

    interface AdditionalKeysType {
        int TRUE = 0;
        int STATUS = 1;
        int FARE = 2;
    }

    /**
     * Permitted date formats.
     */
    interface DateFormat {
        /**
         * These are SimpleDateFormat-style patterns: hh is the 12-hour clock and needs aa for the
         * AM/PM marker, while HH is 24-hour. A time of 14:05 formats as "02:05 PM" with
         * TIME_FORMAT_12 and as "14:05" with TIME_FORMAT_24.
         */
        String STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa";
        String END_USER_DATE_TIME_FORMAT = "dd MMM, yyyy, hh:mm aa";
        String HISTORY_FORMAT = "dd MMMM yyyy (EEE)";
        String ONLY_DATE = "dd-MMM-yy";
        String CUSTOM_FIELD_DATE_TIME = "yyyy/MM/dd hh:mm aa";
        String CUSTOM_FIELD_DATE = "yyyy/MM/dd";
        String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        /**
         * The quoted 'T' is a literal letter placed between the date and the time, not a pattern
         * symbol.
         */
        String END_USER_DATE_FORMAT = "dd MMM, yyyy'T'hh:mm aa";
        String HISTORY_DATE_FORMAT = "yyyy-MM-dd";
        /**
         * The quoted 'Z' is printed as a literal letter and carries no offset, so the formatter's
         * time zone has to be UTC for the output to be correct, and parsing will not read a zone
         * from the text.
         */
        String STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        /**
         * Contains a newline, so the date and the time print on two lines with a leading space
         * before the time.
         */
        String END_USER_DATE_TIME_FORMAT_FOR_WALLET = "dd MMM yyyy\n hh:mm aa";
        String END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR = "dd MMMM, hh:mm aa";
        String END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR_WITH_MMM = "dd MMM, hh:mm aa";
        String TIME_FORMAT_12 = "hh:mm aa";
        String TIME_FORMAT_24 = "HH:mm";
    }

    enum AppStatus {
        IN_FOREGROUND,
        IN_BACKGROUND
    }

    enum StateChange {
        GPS_STATE_CHANGED,
        NETWORK_STATE_CHANGED
    }

    interface Number {
        int VIBRATION_TIME = 1000;
        int NOTIFICATION_RINGTONE = 2000;
    }

    /**
     * Each constant names a directory and a file extension. The extension includes its leading
     * dot, so it can be appended directly to a base name.
     */
    enum FileType {
        LOG_FILE("logs", ".log"),
        /**
         * Used for media files
         */
        IMAGE_FILE("snapshots", ""),
        /**
         * Used for public text files.
         */
        GENERAL_FILE("public", ".txt"),
        /**
         * Used for private system files.
         */
        PRIVATE_FILE("system", ".sys"),
        /**
         * IMAGE_FILE, AUDIO_FILE, PDF_FILE and DOCUMENTS have empty extensions, so any suffix for
         * those files has to come from somewhere other than this enum.
         */
        AUDIO_FILE("recordings", ""),
        PDF_FILE("pdf", ""),
        DOCUMENTS("Document", "");

        public final String extension;
        public final String directory;

        /**
         * Arguments are directory first, then extension, the reverse of the field declaration
         * order; the constants above are written in that order, for example LOG_FILE("logs",
         * ".log").
         */
        FileType(String directory, String extension) {
            this.extension = extension;
            this.directory = directory;
        }
    }

    interface MapPlanType {
        int STANDARD = 1, PREMIUM = 2;
    }

    interface DistanceType {
        String MILE="MILE", KM = "KM";
    }

    /**
     * Each constant pairs a numeric code with a label string resource.
     */
    enum TaskSortingFilter {
        DEFAULT(0, R.string.default_text), TIME(1, R.string.time_text), DISTANCE(2, R.string.distance_text);

        public final int code;
        private final int resourceId;

        TaskSortingFilter(int code, int resourceId) {
            this.code = code;
            this.resourceId = resourceId;
        }

        /**
         * Returns the first constant whose code matches. An unknown code falls back to TIME, not
         * DEFAULT: code 1 gives TIME, and so does code 9.
         */
        public static TaskSortingFilter getTaskFilterByCode(int code) {
            TaskSortingFilter taskSortingFilter = null;
            for (TaskSortingFilter filter : values()) {
                if (filter.code == code) {
                    taskSortingFilter = filter;
                    break;
                }
            }
            return taskSortingFilter == null ? TIME : taskSortingFilter;
        }

        /**
         * The label is looked up on each call from resourceId, so it follows the Context passed
         * in.
         */
        public String getMessage(Context context) {
            return Restring.getString(context, resourceId);
        }
    }

    /**
     * Constructor arguments are the label resource first and the code second, unlike
     * TaskSortingFilter, which takes the code first.
     */
    enum MapStyleApps {
        DAY_VIEW(R.string.day_view, 0),
        NIGHT_VIEW(R.string.night_view, 1);

        final int code;
        public final int name;

        MapStyleApps(int name, int code) {
            this.code = code;
            this.name = name;
        }

        /**
         * Matches on code, so 0 gives DAY_VIEW and 1 gives NIGHT_VIEW; any other value also gives
         * DAY_VIEW, so this never returns null.
         */
        public static MapStyleApps getMapStyleApp(int code) {
            MapStyleApps mapStyleApps = null;
            for (MapStyleApps style : values()) {
                if (style.code == code) {
                    mapStyleApps = style;
                    break;
                }
            }
            return mapStyleApps == null ? DAY_VIEW : mapStyleApps;
        }
    }


    interface GoogleMapsNavigationModes {
        /**
         * These one-letter values are the same strings that TransportType carries in
         * navigationMode.
         */
        String DRIVING = "d", WALKING = "w", BICYCLING = "b";
    }

    /**
     * As in MapStyleApps, the constructor takes the label resource first and the numeric code
     * second.
     */
    enum NavigationApps {
        GOOGLEMAP(R.string.google_map, 0),
        WAZE(R.string.waze, 1);

        final int code;
        public final int res;

        NavigationApps(int res, int code) {
            this.code = code;
            this.res = res;
        }

        /**
         * Unknown codes return GOOGLEMAP, so only code 1 selects WAZE.
         */
        public static NavigationApps getNavigationApp(int code) {
            NavigationApps navigationApps = null;
            for (NavigationApps app : values()) {
                if (app.code == code) {
                    navigationApps = app;
                    break;
                }
            }
            return navigationApps == null ? GOOGLEMAP : navigationApps;
        }
    }

    /**
     * Has no lookup by code here; code is package-private and the label comes only through
     * getMessage.
     */
    enum VibrationLevel {
        LONG(0, R.string.long_text), SYSTEM(1, R.string.system_text);

        final int code;
        private final int resourceId;

        VibrationLevel(int code, int resourceId) {
            this.code = code;
            this.resourceId = resourceId;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, resourceId);
        }
    }

    /**
     * value is the numeric type code and resourceId is its label; SINGLE's label is
     * R.string.empty.
     */
    enum RelatedTaskType {
        SINGLE(0, R.string.empty),
        GOTO_PICKUP(1, R.string.go_to_pickup_text),
        GOTO_DELIVERY(2, R.string.go_to_delivery_text),
        GOTO_RELATED(3, R.string.goto_related_task);

        public final int value;
        public final int resourceId;

        RelatedTaskType(int value, int resourceId) {
            this.value = value;
            this.resourceId = resourceId;
        }

        /**
         * Unknown values fall back to SINGLE.
         */
        public static RelatedTaskType getTypeByValue(int value) {
            RelatedTaskType task = null;
            for (RelatedTaskType type : values()) {
                if (type.value == value) {
                    task = type;
                    break;
                }
            }
            return task != null ? task : SINGLE;
        }

        /**
         * Returns the label resource for a code, or 0 when no constant matches, for example for
         * code 5. Unlike getTypeByValue it does not fall back to SINGLE, so callers must treat 0
         * as no label.
         */
        public static int getTextByValue(int value) {
            int resourceId = 0;
            for (RelatedTaskType type : values()) {
                if (type.value == value) {
                    resourceId = type.resourceId;
                    break;
                }
            }
            return resourceId;
        }
    }

    interface AddNewTaskLayoutType {
        int PICKUP_DELIVERY = 0;
        int APPOINTMENT = 1;
        int FOS = 2;
        int PICKUP = 3;
        int DELIVERY = 4;
    }

    /**
     * value -1 is reserved for NONE, which is also the result of any failed lookup. Only PICK_UP
     * and DELIVERY carry a non-transparent color.
     */
    enum TaskType {
        NONE(-1, R.string.empty, R.color.transparent),
        PICK_UP(0, R.string.pickup, R.color.task_pickup),
        DELIVERY(1, R.string.delivery_text, R.color.task_delivery),
        MOBILE_WORKFORCE(2, R.string.mobile_workforce_text, R.color.transparent),
        APPOINTMENT(3, R.string.appointment_text, R.color.transparent);

        public final int value;
        public final int resourceId;
        final int colorResourceId;

        TaskType(int value, int resourceId, int colorResourceId) {
            this.value = value;
            this.resourceId = resourceId;
            this.colorResourceId = colorResourceId;
        }

        /**
         * Returns the constant with the matching value; unmatched values such as 4 or 10 give
         * NONE, never null.
         */
        public static TaskType getTaskByValue(int value) {
            TaskType taskType = null;
            for (TaskType type : values()) {
                if (type.value == value) {
                    taskType = type;
                    break;
                }
            }
            return taskType == null ? NONE : taskType;
        }

    }

    /**
     * status is the numeric linking code, running 0 to 3 in declaration order.
     */
    enum TASK_LINKING_STATUS {
        NONE(0),
        ONLY_TASK(1),
        FIRST_TASK(2),
        LAST_TASK(3);


        public int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }

        /**
         * Unknown status codes resolve to NONE, so the result is never null.
         */
        public static TASK_LINKING_STATUS getLinkingStatusByValue(int status) {
            TASK_LINKING_STATUS task_linking_status = null;
            for (TASK_LINKING_STATUS taskLinkingStatus : values()) {
                if (taskLinkingStatus.status == status) {
                    task_linking_status = taskLinkingStatus;
                    break;
                }
            }
            return task_linking_status == null ? NONE : task_linking_status;
        }
    }

    /**
     * Numeric values repeat (WALLET_WALLET and TRANSACTION_DEBIT are both 1, and the two credit
     * constants are both 2), so only key tells the constants apart.
     */
    enum WalletFilterType {
        WALLET_WALLET(1, "wallet_wallet"),
        WALLET_CREDIT(2, "wallet_credit"),
        TRANSACTION_DEBIT(1, "transaction_debit"),
        TRANSACTION_CREDIT(2, "transaction_credit");

        final int value;
        final String key;

        WalletFilterType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        /**
         * Compares keys ignoring case, so "WALLET_CREDIT" matches WALLET_CREDIT. An unmatched or
         * null key returns null, because equalsIgnoreCase(null) is false, so callers must check
         * for null.
         */
        public static WalletFilterType getFilterByKey(String key) {
            for (WalletFilterType filterType : values()) {
                if (filterType.key.equalsIgnoreCase(key)) {
                    return filterType;
                }
            }
            return null;
        }
    }

    /**
     * Each status carries its code, three label resources (active, taxi-flow and passive wording),
     * a color, and map marker drawables for the normal and selected states.
     */
    enum TaskStatus {
        NONE(-1, R.string.empty, R.string.empty, R.string.empty, R.color.transparent, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text, R.color.status_assigned, R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),
        STARTED(1, R.string.on_my_way, R.string.start_ride, R.string.started_text, R.color.status_started, R.mipmap.marker_intransit, R.mipmap.marker_selected_intransit),
        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride, R.string.successful_text, R.color.status_successful, R.mipmap.marker_completed, R.mipmap.marker_selected_completed),
        FAILED(3, R.string.cancel_text, R.string.cancel_ride, R.string.canceled_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ARRIVED(4, R.string.arrive_text, R.string.arrived_text, R.string.arrived_text, R.color.status_arrived, R.mipmap.marker_arrived, R.mipmap.marker_selected_arrived),
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ACCEPTED(7, R.string.accept_text, R.string.accept_text, R.string.accepted_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        /**
         * Shares value 7 with ACCEPTED, so a lookup by value can only ever return ACCEPTED for 7.
         */
        ACKNOWLEDGED(7, R.string.acknowledge_text, R.string.acknowledge_text, R.string.acknowledged_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        DECLINED(8, R.string.decline_text, R.string.decline_text, R.string.declined_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        CANCELED(9, R.string.cancel_text, R.string.cancel_ride, R.string.canceled_text, R.color.status_canceled, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        IGNORED(11, R.string.ignored_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        /**
         * OK's label is ok_text, but its taxi and passive labels reuse the ignored wording.
         */
        OK(12, R.string.ok_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed);
        public final int value;
        public final int activeResourceId;
        public final int taxiResourceId;
        public final int passiveResourceId;
        public final int colorResourceId;
        public final int markerResourceId;
        public final int selectedMarkerResourceId;


        TaskStatus(int value, int activeResourceId, int taxiResourceId, int passiveResourceId, int colorResourceId, int markerResourceId, int selectedMarkerResourceId) {
            this.value = value;
            this.activeResourceId = activeResourceId;
            this.taxiResourceId = taxiResourceId;
            this.passiveResourceId = passiveResourceId;
            this.colorResourceId = colorResourceId;
            this.markerResourceId = markerResourceId;
            this.selectedMarkerResourceId = selectedMarkerResourceId;
        }

        /**
         * Returns the action wording for this status, for example on_my_way for STARTED.
         */
        public String getActive(Context context) {
            return getMessage(context, activeResourceId);
        }

        /**
         * Returns the past-tense wording, for example started_text for STARTED and canceled_text
         * for FAILED.
         */
        public String getPassive(Context context) {
            return getMessage(context, passiveResourceId);
        }

        private String getMessage(Context context, int resourceId) {
            return Restring.getString(context, resourceId);
        }

        /**
         * Scans in declaration order and stops at the first match, so 7 returns ACCEPTED rather
         * than ACKNOWLEDGED. Values with no constant, such as 6 or 10, return NONE.
         */
        public static TaskStatus getTaskStatusByValue(int value) {
            TaskStatus status = null;
            for (TaskStatus taskStatus : values()) {
                if (taskStatus.value == value) {
                    status = taskStatus;
                    break;
                }
            }
            return status == null ? NONE : status;
        }
    }

    /**
     * Each constant has two numbers: positionInList follows declaration order (0 to 6), while code
     * is a separate identifier that does not follow that order. navigationMode gives walking,
     * cycling or driving.
     */
    enum TransportType {
        SELECT(0, R.string.choose_vehicle_type, 0, 0, "w"),
        FOOT(1, R.string.foot_text, R.drawable.walk_large, 5, "w"),
        BICYCLE(2, R.string.bicycle, R.drawable.cycle_large, 3, "b"),
        SCOOTER(3, R.string.scooter_text, R.drawable.scooter_large, 4, "d"),
        BIKE(4, R.string.bike, R.drawable.bike_large, 2, "d"),
        CAR(5, R.string.car_text, R.drawable.car_large, 1, "d"),
        TRUCK(6, R.string.truck, R.drawable.truck_large, 6, "d");

        public final int code;
        final int positionInList;
        public final int textResourceId;
        public final int smallIconResourceId;
        public final String navigationMode;

        /**
         * Argument order is position, label, icon, code and navigation mode, so in CAR(5, ..., 1,
         * "d") the 5 is the position and the 1 is the code.
         */
        TransportType(int positionInList, int textResourceId, int smallIconResourceId, int code, String navigationMode) {
            this.code = code;
            this.positionInList = positionInList;
            this.textResourceId = textResourceId;
            this.smallIconResourceId = smallIconResourceId;
            this.navigationMode = navigationMode;
        }

        /**
         * Matches on code, not on position: code 1 returns CAR and code 5 returns FOOT. Code 0 and
         * any unmatched code return SELECT.
         */
        public static TransportType getTransportTypeByCode(int code) {
            TransportType transportType = null;
            for (TransportType type : values()) {
                if (type.code == code) {
                    transportType = type;
                    break;
                }
            }
            return transportType == null ? SELECT : transportType;
        }

        public static void list() {

        }

        /**
         * Resolves the vehicle label from textResourceId on each call.
         */
        public String getMessage(Context context) {
            return Restring.getString(context, textResourceId);
        }
    }

    /**
     * Description of different statuses.
     */
    enum StatusDescription {
        /**
         * CUSTOM passes -1 instead of a resource id; getMessage treats -1 as a signal to return
         * the stored message.
         */
        CUSTOM(-1), NONE(R.string.empty),

        HTTP_ERROR(R.string.http_error),
        CONNECTION_REFUSED(R.string.connection_refused_error),
        SSL_HANDSHAKE_FAILED(R.string.ssl_handshake_error),
        NO_INTERNET(R.string.not_connected_to_internet_text),
        SOCKET_TIMED_OUT(R.string.slow_internet),
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),
        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),
        PARSING_ERROR(R.string.an_error_was_procured_while_parsing),
        RUNTIME_ERROR(R.string.an_unexpected_error_occurred),
        UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error),
        UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);

        private final int resourceId;
        /**
         * Enum constants are single shared instances, so a message set on CUSTOM stays for every
         * later reader until it is replaced.
         */
        private String message;

        StatusDescription(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Storing a message only changes what getMessage returns for CUSTOM; for the other
         * constants it is never read.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * For CUSTOM it returns whatever setMessage last stored, which is null if it was never
         * called. Every other constant resolves its resource through Restring.getString.
         */
        public String getMessage(Context context) {
            return (resourceId == -1) ? message :
                    Restring.getString(context, resourceId);

        }
    }

    /**
     * Possible Login Status.
     */
    enum LoginStatus {
        NO_INTERNET(R.string.not_connected_to_internet_text),
        NO_ACCESS_TOKEN(R.string.please_login_via_email_password_text),
        NO_DEVICE_TOKEN(R.string.registering_device_text),
        WAITING_FOR_LOCATIONS(R.string.waiting_for_locations_text),
        GPS_DISABLED(R.string.gps_disabled_text),
        MOCK_LOCATIONS_ENABLED(R.string.fake_locations_text),
        PLAY_SERVICES_UNAVAILABLE(R.string.please_install_google_play_services_text),
        MOBILE_DATA_DISABLED(R.string.mobile_data_disabled_text),
        SUCCESS(R.string.clear_to_login_text),
        FAILED(R.string.failed_to_login_please_retry_text),
        IN_PROGRESS(R.string.logging_in_text);
        private final int resourceId;


        LoginStatus(int resourceId) {
            this.resourceId = resourceId;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, resourceId);
        }


    }

    /**
     * Login Mode in action.
     */
    enum LoginMode {
        ACCESS_TOKEN,
        CREDENTIALS,
        NONE
    }

    /**
     * Each constant maps to a status label; the four RETRYING_ constants all share
     * R.string.retrying.
     */
    enum ActionEvent {
        NONE(R.string.empty),
        FAILED(R.string.failed_text),
        SUCCESSFUL(R.string.successful_text),
        LOADING(R.string.loading_text),
        UPLOADING(R.string.uploading),
        UPDATING(R.string.changing),
        DELETING(R.string.deleting),
        FAILED_TO_LOAD(R.string.failed_to_load),
        FAILED_TO_UPLOAD(R.string.failed_to_upload),
        FAILED_TO_UPDATE(R.string.failed_to_update),
        FAILED_TO_DELETE(R.string.failed_to_delete),
        RETRYING_TO_LOAD(R.string.retrying),
        RETRYING_TO_UPLOAD(R.string.retrying),
        RETRYING_TO_UPDATE(R.string.retrying),
        RETRYING_TO_DELETE(R.string.retrying),
        SUCCESSFULLY_LOADED(R.string.loaded),
        SUCCESSFULLY_UPLOADED(R.string.uploaded),
        SUCCESSFULLY_UPDATED(R.string.updated),
        SUCCESSFULLY_DELETED(R.string.deleted);

        private final int message;

        ActionEvent(int message) {
            this.message = message;
        }

        /**
         * Takes an Activity rather than any Context; it passes the Activity on as the Context for
         * the resource lookup.
         */
        public String getMessage(Activity activity) {
            return Restring.getString(activity, message);
        }

        public boolean isIdle() {
            return !isProcessing();
        }

        /**
         * Only these seven constants count as processing. Every other constant, LOADING and the
         * FAILED_ and SUCCESSFULLY_ ones included, counts as idle.
         */
        public boolean isProcessing() {
            return this == UPLOADING || this == UPDATING ||
                    this == DELETING || this == RETRYING_TO_LOAD ||
                    this == RETRYING_TO_UPLOAD || this == RETRYING_TO_UPDATE ||
                    this == RETRYING_TO_DELETE;
        }


    }

    /***
     * Language Enum
     * It stores the native language name and the language code
     *
     */
    enum AppLanguage {
        /**
         * Each constant holds the language's own name for display and a language code for lookups;
         * the constructor takes the name first.
         */
        ARABIC("العربية", "ar"),
        CHINESE("中国（北京话）", "zh"),
        CZECH("čeština", "cs"),
        DANISH("dansk", "da"),
        DUTCH("Nederlands", "nl"),
        ENGLISH("English", "en"),
        FILIPINO("Pilipino", "fil"),
        FRENCH("français", "fr"),
        GEORGIAN("ქართული","ka"),
        GERMAN("Deutsche", "de"),
        GREEK("ελληνικά", "el"),
        HINDI("हिंदी", "hi"),
        HUNGARAIAN("Magyar", "hu"),
        INDONESIAN("bahasa Indonesia", "in"),
        ITALIAN("italiano", "it"),
        JAPANESE("日本語", "ja"),
        MALAY("Malay","ms"),
        POLISH("POLSKIE", "pl"),
        PORTUGUESE("português", "pt"),
        RUSSIAN("русский", "ru"),
        SPANISH("Español", "es"),
        SWAHILI("Kiswahili","sw"),
        THAI("ไทย", "th"),
        TURKISH("Türk", "tr"),
        VIETNAMESE("Tiếng Việt", "vi"),
        KOREAN("한국어","ko");

        final String code;
        public final String name;

        AppLanguage(String name, String code) {
            this.code = code;
            this.name = name;
        }

        /**
         * Compares codes with case-sensitive equals, so "EN" does not match ENGLISH. Any unmatched
         * or null code returns ENGLISH, never null.
         */
        public static AppLanguage getLanguageByCode(String code) {
            AppLanguage language = null;
            for (AppLanguage appLanguage : values()) {
                if (appLanguage.code.equals(code)) {
                    language = appLanguage;
                    break;
                }
            }
            return language == null ? ENGLISH : language;
        }
    }

    /**
     * An opentok constants
     */
    interface OpenTokConstants {
        /**
         * Call event codes start at 2, with separate codes for the fleet side and the vendor side
         * of each initiate, end and decline.
         */
        int CALL_INITIATED_BY_FLEET = 2;
        int CALL_INITIATED_BY_VENDOR = 3;
        int CALL_ACCEPT = 4;
        int CALL_ENDED_BY_FLEET = 5;
        int CALL_ENDED_BY_VENDOR = 6;
        int CALL_DECLINE_BY_FLEET = 7;
        int CALL_DECLINE_BY_VENDOR = 8;
        int CALL_FAILED = 9;
        int CALL_MISSED = 10;
        int CALL_DISCONNECTED = 11;

    }


    interface RegistrationStatus {
        int VERIFIED = 1;
        int OTP_PENDING = 2;
        int OTP_VERIFIED = 3;
        int VERIFICATION_PENDING = 4;
        int REJECTED = 5;
        int RESUBMIT_VERIFICATION = 6;
        int ACKNOWLEDGMENT_PENDING = 7;

    }


    /**
     * Different notification flags.
     */
    interface NotificationFlags {
        /**
         * The flag numbers are not contiguous (11 to 13, 17, 19, 24 and 25 are absent), so flags
         * cannot be treated as a dense range or used as array indexes.
         */
        int JOB_ASSIGN = 1;
        int REASSIGN = 2;
        int TASK_REMINDER = 3;
        int JOB_DELETED = 4;
        int BUILD_UPDATE = 5;
        int TASK_UPDATE = 6;
        int FLEET_STATUS_CHANGED = 7;
        int SILENT_REFRESH = 8;
        int WAKEFUL_NOTIFICATION = 9;
        int RESTART_LOCATION_SERVICES = 10;
        int UPDATE_TEAM_SETTINGS = 14;
        int UPDATE_SIGNUP_STATUS = 15;
        int ALERT_MESSAGE = 16;
        int FLAG_OPENTOK_INITIATE_CALL = 18;
        int FLAG_OPENTOK_MISSED_CALL = 20;
        int FLAG_OPENTOK_DECLINE_CALL = 21;
        int FLAG_OPENTOK_END_CALL = 22;
        int FLAG_FORCE_DISCONNECT = 23;
        int DELAY_JOB = 26;

    }

    /**
     * All supported verticals.
     */
    interface Vertical {
        int TAXI = 1;
    }

    /**
     * Status Filter Type
     */

    enum StatusType {
        /**
         * Each status pairs its numeric code as a String with an upper-case label; codes run from
         * "0" to "11".
         */
        ASSIGNED("0", "ASSIGNED"),
        STARTED("1", "STARTED"),
        ENDED("2", "ENDED"),
        UNFULFILLED("3", "UNFULFILLED"),
        ARRIVED("4", "ARRIVED"),
        PARTIAL("5", "PARTIAL"),
        UNASSIGNED("6", "UNASSIGNED"),
        ASSIGNING("7", "ASSIGNING"),
        DECLINE("8", "DECLINE"),
        CANCEL("9", "CANCEL"),
        DELETED("10", "DELETED"),
        START_END("11", "START_END");

        final String value;
        public final String StatusType;

        StatusType(String value, String Type) {
            this.value = value;
            this.StatusType = Type;
        }

        /**
         * Compares the string code ignoring case; an unmatched or null code returns ASSIGNED, so
         * an unknown status reads as assigned.
         */
        public static StatusType getStatusByValue(String value) {
            StatusType statusType = null;
            for (StatusType status : values()) {
                if (status.value.equalsIgnoreCase(value)) {
                    statusType = status;
                    break;
                }
            }
            return statusType == null ? ASSIGNED : statusType;
        }

    }

    /**
     * Available status of end user.
     */
    enum AvailableStatus {
        /**
         * Each status has a code, a background drawable and a center image. Code 3 is not used,
         * and the two _SELECTED variants are 4 and 5.
         */
        AVAILABLE(0, R.drawable.available_background, R.drawable.ic_tick),
        UNAVAILABLE(1, R.drawable.unavailable_background, R.color.transparent),
        BUSY(2, R.drawable.busy_background, R.drawable.ic_big_lock),

        AVAILABLE_SELECTED(4, R.drawable.available_selected_background, R.color.transparent),
        UNAVAILABLE_SELECTED(5, R.drawable.unavailable_selected_background, R.drawable.ic_tick);

        public final int status;
        public final int background;
        public final int centreImageBackground;

        AvailableStatus(int pStatus, int pBackground, int pCentreImageBackground) {
            this.status = pStatus;
            this.background = pBackground;
            this.centreImageBackground = pCentreImageBackground;
        }

        /**
         * An unknown code, including 3, returns AVAILABLE, so the result is never null.
         */
        public static AvailableStatus getStatusByCode(int code) {
            AvailableStatus availableStatus = null;
            for (AvailableStatus status : AvailableStatus.values()) {
                if (status.status == code) {
                    availableStatus = status;
                    break;
                }
            }
            return availableStatus == null ? AVAILABLE : availableStatus;
        }

        /**
         * Reads the code from the given constant; a null argument throws NullPointerException.
         */
        public static int getStatus(AvailableStatus details) {
            return details.status;
        }


    }

    /**
     * google api result status.
     */
    interface GoogleApiResultStatus {
        String OK = "OK";
        String ZERO_RESULTS = "ZERO_RESULTS";
        String REQUEST_DENIED = "REQUEST_DENIED";

    }

    /**
     * Keys used in Stripe account data.
     */
    interface StripeConstants {
        String FIELDS_NEEDED = "fields_needed";
        String LEGAL_ENTITY = "legal_entity";
        String VERIFICATION = "verification";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String BANK_DETAILS = "bank_details";
        String ACCOUNT_NUMBER = "account_number";
        String ADDRESS = "address";
        String SSN_LAST_4 = "ssn_last_4";
        String PERSONAL_ADDRESS = "personal_address";
        String PERSONAL_ID_NUMBER = "personal_id_number";
    }

    /**
     * FIELDS NEEDED FOR STRIPE
     */
    enum StripeField {
        /**
         * id is the dotted path of a required field in the Stripe account data, built from the
         * legal_entity keys in StripeConstants; label is the resource used to name it.
         */
        ADDRESS_CITY("legal_entity.address.city", R.string.city),
        ADDRESS_LINE_1("legal_entity.address.line1", R.string.line_1),
        ADDRESS_LINE_2("legal_entity.address.line2", R.string.line_2),
        ADDRESS_POSTAL_CODE("legal_entity.address.postal_code", R.string.postal_code),
        ADDRESS_STATE("legal_entity.address.state", R.string.state),
        PERSONAL_ADDRESS_CITY("legal_entity.personal_address.city", R.string.city),
        PERSONAL_ADDRESS_LINE_1("legal_entity.personal_address.line1", R.string.line_1),
        PERSONAL_ADDRESS_LINE_2("legal_entity.personal_address.line2", R.string.line_2),
        PERSONAL_ADDRESS_POSTAL_CODE("legal_entity.personal_address.postal_code", R.string.postal_code),
        PERSONAL_ADDRESS_STATE("legal_entity.personal_address.state", R.string.state),
        BUSINESS_NAME("legal_entity.business_name", R.string.business_name),
        BUSSINESS_TAX_ID("legal_entity.business_tax_id", R.string.business_tax_id),
        SSN_LAST_4("legal_entity.ssn_last_4", R.string.enter_last_4_digit_of_ssn),
        PERSONAL_ID_NUMBER("legal_entity.personal_id_number", R.string.personal_id_number),
        DOCUMENT("legal_entity.verification.document", R.string.document);
        public final String id;
        public final int label;

        StripeField(String id, int labelRes) {
            this.id = id;
            this.label = labelRes;
        }

        /**
         * Requires an exact, case-sensitive match on the full dotted id and returns null for
         * anything else, including null input.
         */
        public static StripeField getStripeFieldByValue(String value) {
            for (StripeField field : values()) {
                if (field.id.equals(value))
                    return field;
            }
            return null;
        }
    }

    /**
     * STATUS TYPE FOR CONNECT ACCOUNT
     */
    interface STRIPE_ACCOUNT_STATUS {
        /**
         * The numbering here differs from the StripeAccountStatus enum below: here 0 is REJECTED
         * and 2 is PENDING, while the enum has PENDING at 0 and REJECTED at 3.
         */
        int REJECTED = 0;
        int VERIFIED = 1;
        int PENDING = 2;
        int UNVERIFIED = 3;
    }


    /**
     * Each constant carries its id, a label resource and a color resource for display.
     */
    enum StripeAccountStatus {
        PENDING(
                0,
                R.string.pending,
                R.color.pending_status
        ),
        VERIFIED(
                1,
                R.string.verified,
                R.color.status_successful
        ), UNVERIFIED(
        2,
        R.string.unverified,
        R.color.unverified_status
), REJECTED(
        3,
        R.string.rejected,
        R.color.rejected_status
);
        final int id;
        public final int label;
        public final int colorCode;

        StripeAccountStatus(int id, int labelRes, int colorCode) {
            this.id = id;
            this.label = labelRes;
            this.colorCode = colorCode;
        }

        /**
         * Returns the constant whose id matches, or null for ids outside 0 to 3.
         */
        public static StripeAccountStatus getStripeFieldByValue(int value) {
            for (StripeAccountStatus field : values()) {
                if (field.id == value)
                    return field;
            }
            return null;
        }
    }

    interface BankAccountType {
        String COMPANY = "company";
        String INDIVIDUAL = "individual";
    }

    /**
     * id holds the Stripe document type string; label is its display resource.
     */
    enum StripeDocumentType {
        BUSINESS_LOGO("business_logo", R.string.business_logo),
        CUSTOMER_SIGNATURE("customer_signature", R.string.customer_signature),
        DISPUTE_EVIDENCE("dispute_evidence", R.string.dispute_evidence),
        IDENTITY_DOCUMENT("identity_document", R.string.identity_document),
        PCI_DOCUMENT("pci_document", R.string.pci_document),
        TAX_DOCUMENT("tax_document", R.string.tax_document);
        public final String id;
        public final int label;

        StripeDocumentType(String id, int labelRes) {
            this.id = id;
            this.label = labelRes;
        }

        /**
         * Exact, case-sensitive match on id; any other value, including null, returns null.
         */
        public static StripeDocumentType getStripeFieldByValue(String value) {
            for (StripeDocumentType field : values()) {
                if (field.id.equals(value))
                    return field;
            }
            return null;
        }
    }

    /**
     * transaction type
     */
    interface TransactionType {
        /**
         * 0 means NONE here, and Wallettype below uses the same 0, 1, 2 layout.
         */
        int NONE = 0;
        int DEBIT = 1;
        int CREDIT = 2;
    }
    /**
     * wallet type
     */
    interface Wallettype {
        int NONE = 0;
        int WALLET = 1;
        int CREDITS = 2;
    }

}
