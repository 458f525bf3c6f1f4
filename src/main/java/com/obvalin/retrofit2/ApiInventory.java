/*
 * Holds the relative paths that ApiInterface's annotations reference. Annotations need
 * compile-time constants, and interface String fields initialized with literals are constants
 * because they are implicitly public static final. The interface is package-private, so only code
 * in this package can name these constants. Changing a value here moves the endpoint of every
 * method that references it.
 */
package com.obvalin.retrofit2;

//This is the  file which contains all the API's from the Server.

interface ApiInventory {

    String GET_APP_TRANSLATIONS="/jungle/get_app_translations";

    String FLEET_FORGOT_PASSWORD_FROM_EMAIL="/fleet_forgot_password_from_email";

    String FLEET_ACCESS_TOKEN_LOGIN="/fleet_access_token_login";

    String FLEET_LOGIN="/fleet_login";

    String FLEET_LOGOUT="/fleet_logout";

    String FLEET_SIGNUP="/fleet_signup";

    /**
     * The only constant without a leading slash. Retrofit resolves it beneath the base URL's path,
     * whereas the slash-prefixed paths replace that path from the host root.
     */
    String FLEET_SIGNUP_MULTIPART="api/v2/fleet_signup";

    String VERIFY_OTP="/verify_fleet_signup_otp";

    String RESEND_OTP="/resend_signup_otp";

    String GET_TEMPLATES="/get_templates";

    String UPLOAD_USER_RATING="/add_ratings";

    String REGISTER_STRIPE_ACCOUNT="/register_stripe_account";

    String GET_TEAMS_TAGS_ONSIGNUP="/get_teams_tags_onsignup";

    String FLEET_CHANGE_PASSWORD="/fleet_change_password";

    /**
     * Used by both editProfile, as a form, and uploadProfilePic, as multipart, so one change moves
     * both calls.
     */
    String EDIT_PROFILE_INFORMATION="/edit_profile_information2";

    String GET_RELATED_TASK="/get_related_tasks_fleet";

    String GET_EXTRAS="/get_extras";

    String VIEW_TASKS="/view_tasks";

    String GET_NEW_TASKS="/get_new_tasks";

    String CHANGE_JOB_STATUS="/change_job_status";

    String CHANGE_FLEET_STATUS="/change_fleet_status";

    String UPDATE_FLEET_LOCATION="/update_fleet_location";

    String UPDATE_FLEET_CONSENT="/update_fleet_consent";

    String GET_WEEK_AVAILABILITY="/get_week_availablilty";

    String SET_DAY_AVAILABILITY="/set_day_availablilty";

    String SUBMIT_SIGNUP_TEMPLATE="/submit_signup_template";

    String SUBMIT_FLEET_RIGHT="/submit_fleet_right";

    String VIEW_TASKS_FOR_DATE="/view_tasks_for_date";

    /**
     * This path and the place details path carry no server prefix; they resolve against the base
     * URL of whichever Retrofit instance serves those calls.
     */
    String GOOGLE_AUTOCOMPLETE_API = "/maps/api/place/autocomplete/json";

    String GOOGLE_PLACE_DETAILS_API = "/maps/api/place/details/json";

    String GET_SUPPORT_EMAIL = "/get_support_email";

    String VIEW_TASK_VIA_ID = "/view_task_via_id";

    String GET_FLEET_HISTORY = "/get_fleet_history";

    String FETCH_FLEET_JOB_REPORT = "/fetch_fleet_job_report";

    String ADD_TASK_DETAILS = "/add_task_details";

    String GENERATE_OPENTOK_SESSION = "/generate_fleet_to_customer_opentok_session";

    String CHANGE_OPENTOK_STATUS = "/change_opentok_status";

    String RECORD_VIDEO = "/record_opentok_video_call";

    String STOP_RECORDING = "/stop_recording";

    String MASKING = "/masking";

    String UPDATE_CUSTOM_FIELDS="/update_custom_fields";

    String UPDATE_TASK_DETAIL="/update_task_detail";

    String PUNCH_IN_OUT = "/punch_in_out";

    String GET_ATTENDANCE_HISTORY = "/get_attendance_history";

    String REPORT_PUNCH_IN_ISSUE = "/report_punch_in_issue";

    String FETCH_FLEET_WEEKLY_JOB_REPORT = "/fetch_fleet_weekly_job_report";

    String INSERT_CHECKR_FLEET = "/insert_checkr_fleet";

    String UPLOAD_REFERENCE_IMAGES = "/upload_reference_images";

    String UPLOAD_REFERENCE_DOCUMENTS = "/upload_docs";

    String AUTHENTICATE_FACE_IMAGE = "/authenticate_face_image";

    String GET_STRIPE_DETAILS_FLEET = "/get_stripe_details_fleet";

    String UPDATE_STRIPE_DOCS_FLEET = "/update_stripe_docs_fleet";

    String UPDATE_STRIPE_DETAILS_FLEET = "/update_stripe_details_fleet";

    String DELETE_STRIPE_ACCOUNT = "/delete_stripe_account";

    String AGENT_WALLET = "/fleet/agentWallet";

    String SCAN_TASKS = "/scan_tasks";

    String VERIFY_TASK_OTP = "/verify_task_otp";

    /**
     * A two-segment path; its leading slash still makes it replace any path on the base URL.
     */
    String READ_TRANSFER_HISTORY_FLEET = "/stripe_connect/read_transfer_history_fleet";

    String UPDATE_TABLE_CUSTOM_FIELDS = "/update_tb_custom_field";

    String UPDATE_OFFLINE_DATA = "/update_offline_data";

    /**
     * Shares the jungle prefix with GET_APP_TRANSLATIONS; both are requested with GET, unlike most
     * paths here.
     */
    String  GET_ALL_LANG="/jungle/get_languages";

    String  DELETE_TASK_DETAIL="/delete_task_detail";

    String VIEW_SIGNUP_FLEET = "/view_signup_fleet";

    String ACKNOWLEDGE_SIGNUP_VERIFICATION="/acknowledge_signup_verification";



}
