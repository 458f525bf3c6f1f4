/*
 * Declares the app's Retrofit endpoints. Each method pairs an HTTP verb and a path constant from
 * ApiInventory with the way its arguments are encoded, and Retrofit supplies the implementation.
 * Every method except the two place lookups sends langCode as the accept-language header, and each
 * sends a map as form fields, multipart parts or query parameters. All methods except those two
 * parse the reply into CommonResponse, whose untyped data callers convert with toResponseModel. A
 * returned Call sends nothing until execute or enqueue, and each Call can run only once, so a
 * retry needs clone().
 */
package com.obvalin.retrofit2;

import com.obvalin.utility.placeapi.AutoComplete;
import com.obvalin.utility.placeapi.PlaceDetails;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * Interface to call apis. This interface has all end points.
 */


public interface ApiInterface {
    /**
     * This is the function used for making forgot password api call.
     */

    @FormUrlEncoded
    @POST(ApiInventory.FLEET_FORGOT_PASSWORD_FROM_EMAIL)
    Call<CommonResponse> fleetForgotPassword
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This is a GET rather than a form POST, so Retrofit url-encodes each map entry into the query
     * string. It rejects a null map, key or value.
     */
    @GET(ApiInventory.GET_APP_TRANSLATIONS)
    Call<CommonResponse> getTranslations
            (@Header("accept-language") String langCode,
             @QueryMap Map<String, String> map);

    /**
     * This is the function used for making api call to send credentials of user to server for login
     * or other initial api calling required within application.
     *
     * @param map This class has the important fields required.
     */

    @FormUrlEncoded
    @POST(ApiInventory.FLEET_ACCESS_TOKEN_LOGIN)
    Call<CommonResponse> fleetAccessTokenLogin
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form-encoded POST: each map entry becomes one field of the request body. If langCode is
     * null, Retrofit leaves the accept-language header out.
     */
    @FormUrlEncoded
    @POST(ApiInventory.ACKNOWLEDGE_SIGNUP_VERIFICATION)
    Call<CommonResponse> acknowledgeSignupVerification
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This is the function used for making api call to send credentials of user to server for login
     * or other initial api calling required within application.
     *
     * @param map This class has the important fields required.
     */


    @FormUrlEncoded
    @POST(ApiInventory.FLEET_LOGIN)
    Call<CommonResponse> fleetLogin(
            @Header("accept-language") String langCode,
            @FieldMap Map<String, String> map);

    /**
     * This is the function used for making logout api call.
     */

    @FormUrlEncoded
    @POST(ApiInventory.FLEET_LOGOUT)
    Call<CommonResponse> fleetLogout
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This is the function used for making api call to get the response of templates.
     */

    @FormUrlEncoded
    @POST(ApiInventory.GET_TEMPLATES)
    Call<CommonResponse> getTemplates
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Same form contract as the calls above. Nothing is added to the map here, so every field the
     * server needs must come from the caller.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPLOAD_USER_RATING)
    Call<CommonResponse> uploadUserRating
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * The response data for this and the other CommonResponse calls stays untyped until the caller
     * runs toResponseModel or getJson on it.
     */
    @FormUrlEncoded
    @POST(ApiInventory.REGISTER_STRIPE_ACCOUNT)
    Call<CommonResponse> registerStripeAccount
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Declared as a form POST despite its get prefix, so the map travels in the body, not the URL.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_TEAMS_TAGS_ONSIGNUP)
    Call<CommonResponse> getTeamTagsOnSignup
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This interface is the template of fleet sign up api.
     */

    @FormUrlEncoded
    @POST(ApiInventory.FLEET_SIGNUP)
    Call<CommonResponse> fleetSignUp
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This interface is the template of fleet sign up api.
     */

    @Multipart
    @POST(ApiInventory.FLEET_SIGNUP_MULTIPART)
    Call<CommonResponse> fleetSignUpMultiPart(@Header("accept-language") String langCode,
                                              @PartMap HashMap<String, RequestBody> partMap);


    /**
     * This interface is the template of verify otp api.
     */

    @FormUrlEncoded
    @POST(ApiInventory.VERIFY_OTP)
    Call<CommonResponse> verifyOTP
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Uses a separate path from verifyOTP above, though both send their fields in the same
     * form-encoded way.
     */
    @FormUrlEncoded
    @POST(ApiInventory.RESEND_OTP)
    Call<CommonResponse> resendOTP
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);


    /**
     * This interface is the template of change password api.
     */

    @FormUrlEncoded
    @POST(ApiInventory.FLEET_CHANGE_PASSWORD)
    Call<CommonResponse> changePassword
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);


    /**
     * This interface is the template of edit profile api.
     */

    @FormUrlEncoded
    @POST(ApiInventory.EDIT_PROFILE_INFORMATION)
    Call<CommonResponse> editProfile
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This interface is the template of edit profile api.
     */

    @Multipart
    @POST(ApiInventory.EDIT_PROFILE_INFORMATION)
    Call<CommonResponse> uploadProfilePic
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> partMap);

    /**
     * A non-2xx reply still completes the Call: the response body is then null and the server's
     * error text sits in errorBody.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_RELATED_TASK)
    Call<CommonResponse> getRelatedTask
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to GET_EXTRAS; Retrofit writes the fields in the map's iteration order.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_EXTRAS)
    Call<CommonResponse> getExtras
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to GET_NEW_TASKS, with the caller's map as the only fields.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_NEW_TASKS)
    Call<CommonResponse> getNewTasks
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to CHANGE_JOB_STATUS; the status to set travels in the map, since no parameter
     * carries it separately.
     */
    @FormUrlEncoded
    @POST(ApiInventory.CHANGE_JOB_STATUS)
    Call<CommonResponse> changeJobStatus
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to CHANGE_FLEET_STATUS. As with changeJobStatus, every value is a String, so the
     * caller must format any numbers.
     */
    @FormUrlEncoded
    @POST(ApiInventory.CHANGE_FLEET_STATUS)
    Call<CommonResponse> changeFleetStatus
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to UPDATE_FLEET_LOCATION. Each report needs its own Call, because a Call cannot be
     * executed twice.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_FLEET_LOCATION)
    Call<CommonResponse> updateFleetLocation
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to UPDATE_FLEET_CONSENT.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_FLEET_CONSENT)
    Call<CommonResponse> updateFleetConsent
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);


    /**
     * This is the function used for making API call to fetch current month data
     */

    @FormUrlEncoded
    @POST(ApiInventory.VIEW_TASKS)
    Call<CommonResponse> viewTasksForMonth
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to GET_WEEK_AVAILABILITY; setDayAvailability below uses the same header and form
     * contract on SET_DAY_AVAILABILITY.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_WEEK_AVAILABILITY)
    Call<CommonResponse> getWeekAvailability
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(ApiInventory.SET_DAY_AVAILABILITY)
    Call<CommonResponse> setDayAvailability
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to SUBMIT_SIGNUP_TEMPLATE. Only String values fit the map, so the caller must
     * already have serialized any structured template into a field.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SUBMIT_SIGNUP_TEMPLATE)
    Call<CommonResponse> submitSignUpTemplate
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to SUBMIT_FLEET_RIGHT.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SUBMIT_FLEET_RIGHT)
    Call<CommonResponse> submitFleetRight
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to VIEW_TASKS_FOR_DATE; viewTasksForMonth above posts to VIEW_TASKS with the same
     * contract.
     */
    @FormUrlEncoded
    @POST(ApiInventory.VIEW_TASKS_FOR_DATE)
    Call<CommonResponse> viewTaskForDate
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Sends no accept-language header and uses a different response type: the converter parses the
     * body straight into AutoComplete, not CommonResponse. The path resolves against the base URL
     * of whichever Retrofit instance serves this call.
     */
    @GET(ApiInventory.GOOGLE_AUTOCOMPLETE_API)
    Call<AutoComplete> getAddressFromGooglePlaceApi
    (@QueryMap Map<String, String> map);

    /**
     * As with the autocomplete call, every request parameter comes from the query map, and nothing
     * is added here.
     */
    @GET(ApiInventory.GOOGLE_PLACE_DETAILS_API)
    Call<PlaceDetails> getPlaceDetailsFromPlaceID
            (@QueryMap Map<String, String> map);

    /**
     * Form POST to GET_SUPPORT_EMAIL.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_SUPPORT_EMAIL)
    Call<CommonResponse> getSupportEmail
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to VIEW_TASK_VIA_ID; the identifier goes in as a map entry, not as a path segment.
     */
    @FormUrlEncoded
    @POST(ApiInventory.VIEW_TASK_VIA_ID)
    Call<CommonResponse> viewTaskViaId
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Posts to GET_FLEET_HISTORY; the path constant, not the method name, decides the endpoint.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_FLEET_HISTORY)
    Call<CommonResponse> getPathForDate
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to FETCH_FLEET_JOB_REPORT; getWeeklyJobReport below uses
     * FETCH_FLEET_WEEKLY_JOB_REPORT with the same contract.
     */
    @FormUrlEncoded
    @POST(ApiInventory.FETCH_FLEET_JOB_REPORT)
    Call<CommonResponse> fetchJobReport
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Multipart POST: each PartMap key becomes the part name in that part's Content-Disposition
     * header. Each RequestBody supplies the part's content and media type.
     */
    @Multipart
    @POST(ApiInventory.ADD_TASK_DETAILS)
    Call<CommonResponse> addTaskDetails
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> params);

    /**
     * Form POST to GENERATE_OPENTOK_SESSION. changeOpenTokStatus, recordVideoCall and
     * stopRecording below follow the same form contract on their own paths.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GENERATE_OPENTOK_SESSION)
    Call<CommonResponse> generateOpentokSession
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(ApiInventory.CHANGE_OPENTOK_STATUS)
    Call<CommonResponse> changeOpenTokStatus
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(ApiInventory.RECORD_VIDEO)
    Call<CommonResponse> recordVideoCall
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(ApiInventory.STOP_RECORDING)
    Call<CommonResponse> stopRecording
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to MASKING.
     */
    @FormUrlEncoded
    @POST(ApiInventory.MASKING)
    Call<CommonResponse> makeMaskCall
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Multipart, so values are RequestBody parts rather than strings; updateTableFields further
     * down sends its fields as a plain form instead.
     */
    @Multipart
    @POST(ApiInventory.UPDATE_CUSTOM_FIELDS)
    Call<CommonResponse> updateCustomFields
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> customFieldMap);

    /**
     * Multipart POST to UPDATE_TASK_DETAIL; deleteTaskDetail near the end sends a form body to
     * DELETE_TASK_DETAIL.
     */
    @Multipart
    @POST(ApiInventory.UPDATE_TASK_DETAIL)
    Call<CommonResponse> updateTaskDetail
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> customFieldMap);

    /**
     * Multipart POST to PUNCH_IN_OUT, which lets file parts travel with the text parts in one
     * request.
     */
    @Multipart
    @POST(ApiInventory.PUNCH_IN_OUT)
    Call<CommonResponse> punchInOut
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> partMap);

    /**
     * Form POST to GET_ATTENDANCE_HISTORY.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_ATTENDANCE_HISTORY)
    Call<CommonResponse> getAttendanceHistory
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to REPORT_PUNCH_IN_ISSUE.
     */
    @FormUrlEncoded
    @POST(ApiInventory.REPORT_PUNCH_IN_ISSUE)
    Call<CommonResponse> reportPunchInIssue
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * This is the function used for making API call to fetch current week data
     */

    @FormUrlEncoded
    @POST(ApiInventory.FETCH_FLEET_WEEKLY_JOB_REPORT)
    Call<CommonResponse> getWeeklyJobReport
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to INSERT_CHECKR_FLEET.
     */
    @FormUrlEncoded
    @POST(ApiInventory.INSERT_CHECKR_FLEET)
    Call<CommonResponse> insertCheckerFleet
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Posts parts to UPLOAD_REFERENCE_DOCUMENTS; the path, not the method name, decides where they
     * go.
     */
    @Multipart
    @POST(ApiInventory.UPLOAD_REFERENCE_DOCUMENTS)
    Call<CommonResponse> getDocumentUrl
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> customFieldMap);

    /**
     * Same multipart contract as getDocumentUrl, sent to UPLOAD_REFERENCE_IMAGES.
     */
    @Multipart
    @POST(ApiInventory.UPLOAD_REFERENCE_IMAGES)
    Call<CommonResponse> getImageUrl
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> customFieldMap);

    /**
     * Multipart POST to AUTHENTICATE_FACE_IMAGE; the reply is parsed into CommonResponse like the
     * others.
     */
    @Multipart
    @POST(ApiInventory.AUTHENTICATE_FACE_IMAGE)
    Call<CommonResponse> authenticateFaceImage
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> customFieldMap);

    /**
     * The stripe calls here split by encoding: details go as form fields, while documents go as
     * multipart parts to a separate path.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_STRIPE_DETAILS_FLEET)
    Call<CommonResponse> getStripeDetailsFleet
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    @Multipart
    @POST(ApiInventory.UPDATE_STRIPE_DOCS_FLEET)
    Call<CommonResponse> updateStripeDocsFleet
    (@Header("accept-language") String langCode,
     @PartMap HashMap<String, RequestBody> customFieldMap);

    /**
     * Form POST to UPDATE_STRIPE_DETAILS_FLEET.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_STRIPE_DETAILS_FLEET)
    Call<CommonResponse> updateStripeDetailsFleet
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to DELETE_STRIPE_ACCOUNT; this is still a POST, and no HTTP DELETE is used.
     */
    @FormUrlEncoded
    @POST(ApiInventory.DELETE_STRIPE_ACCOUNT)
    Call<CommonResponse> deleteStripeAccount
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to AGENT_WALLET.
     */
    @FormUrlEncoded
    @POST(ApiInventory.AGENT_WALLET)
    Call<CommonResponse> getAgentWalletData
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to SCAN_TASKS.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SCAN_TASKS)
    Call<CommonResponse> scanTasks
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to VERIFY_TASK_OTP, a different path from the signup VERIFY_OTP.
     */
    @FormUrlEncoded
    @POST(ApiInventory.VERIFY_TASK_OTP)
    Call<CommonResponse> verifyTaskOtp
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to READ_TRANSFER_HISTORY_FLEET.
     */
    @FormUrlEncoded
    @POST(ApiInventory.READ_TRANSFER_HISTORY_FLEET)
    Call<CommonResponse> readTransferHistoryFleet
    (@Header("accept-language") String langCode,
     @FieldMap Map<String, String> map);

    /**
     * Form POST to UPDATE_TABLE_CUSTOM_FIELDS; unlike updateCustomFields, it takes plain String
     * fields.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_TABLE_CUSTOM_FIELDS)
    Call<CommonResponse> updateTableFields
            (@Header("accept-language") String langCode,
             @FieldMap Map<String, String> map);

    /**
     * Form POST to UPDATE_OFFLINE_DATA.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_OFFLINE_DATA)
    Call<CommonResponse> updateOfflineData
            (@Header("accept-language") String langCode,
             @FieldMap Map<String, String> map);

    /**
     * The only path written inline and without a leading slash. Retrofit therefore resolves it
     * below the base URL's own path, instead of replacing that path from the host root.
     */
    @FormUrlEncoded
    @POST("change_job_load_time")
    Call<CommonResponse> changeJobLoadTime(@Header("accept-language") String langCode,
                                           @FieldMap Map<String, String> fieldMap);

    /**
     * GET with a query map, like getTranslations; both paths sit under the same jungle prefix.
     */
    @GET(ApiInventory.GET_ALL_LANG)
    Call<CommonResponse> getAllLanguages(@Header("accept-language") String langCode,
                                         @QueryMap Map<String, String> fieldMap);


    /**
     * Form POST to DELETE_TASK_DETAIL, not an HTTP DELETE.
     */
    @FormUrlEncoded
    @POST(ApiInventory.DELETE_TASK_DETAIL)
    Call<CommonResponse> deleteTaskDetail
            (@Header("accept-language") String langCode,
             @FieldMap Map<String, String> map);

    /**
     * Form POST to VIEW_SIGNUP_FLEET.
     */
    @FormUrlEncoded
    @POST(ApiInventory.VIEW_SIGNUP_FLEET)
    Call<CommonResponse> viewSignupFleet
            (@Header("accept-language") String langCode,
             @FieldMap Map<String, String> map);

}
