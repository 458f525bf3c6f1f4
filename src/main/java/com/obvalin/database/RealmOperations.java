/*
 * Keeps an offline copy of tasks and their queued edits in a local Realm database, and later sends
 * those edits to the server in two phases. Screens store task JSON, media changes
 * (RealmCustomFields), table cells (RealmSubTasks) and status changes (PendingActions) while
 * offline. syncPendingTask first sends one updateOfflineData request per pending task, built from
 * its statuses, custom fields, notes, barcodes and table cells. Once every task response has
 * arrived, sendCustomField uploads each queued media row, and refreshTasksFragment then hands the
 * outcome to the calling screen. The static progress dialog, the request total and the syncingFail
 * flag are shared across both phases.
 */
package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.DataSyncingDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.PendingActions;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.model.offlinedatabase.RealmTaskStatuses;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper. Each method opens its own Realm through getRealmInstance, so callers never
 * pass a Realm in.
 */
public class RealmOperations {

    /**
     * Number of requests expected in one sync run: queued custom field rows plus pending tasks.
     * syncPendingTask sets it before any request is sent, and both phases use it as the progress
     * denominator. Example: 2 pending tasks and 3 queued rows give 5, so after both task responses
     * the dialog shows 2/5 = 40%.
     */
    private static int totalHitCounts;
    /**
     * The one progress dialog. showSyncDialog replaces it, both sync phases call setProgress on
     * it, and dismissSyncDialog closes it.
     */
    private static DataSyncingDialog dataSyncingDialog;
    /**
     * syncPendingTask resets it to false. refreshTasksFragment sets it, for HomeActivity only, to
     * whether any task row is still pending after the sync.
     */
    public static boolean syncingFail = false;

    /**
     * Initialises Realm and opens a realm with the default settings. deleteRealmIfMigrationNeeded
     * makes a schema change delete all stored offline data instead of migrating it, which includes
     * tasks and edits not yet synced.
     */
    public static Realm getRealmInstance(Context context){
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        return Realm.getInstance(config);
    }

    /**
     * Stores the edited task JSON and marks the row pending, so getPendingTasks includes it in the
     * next sync. If no row has this job id, insertTaskInDb creates one that is already pending.
     */
    public static void updateRealmDatabase(Context context, Task task) {
        Realm realm = getRealmInstance(context);
        RealmTask realmTask = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        Log.i("Task","==" + task.toString());
        if (realmTask != null) {
            realm.beginTransaction();
            // The task is stored as its toString text. getPendingTasks parses this text back with
            // new JSONObject, so it must be a JSON object.
            realmTask.setTask(task.toString());
            realmTask.setPending(true);
            realm.commitTransaction();
        } else {
            insertTaskInDb(context, task);
        }
    }

    /**
     * Unlike updateRealmDatabase, this keeps the row's pending flag as it is and does nothing when
     * the task is not cached, so it never adds a row.
     */
    public static void updateTaskIfExist(Context context, Task task) {
        Realm realm = getRealmInstance(context);
        RealmTask realmTask = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        if (realmTask != null) {
            realm.beginTransaction();
            realmTask.setTask(task.toString());
            realm.commitTransaction();
        }
    }

    /**
     * Creates a pending row keyed by job id, with the task's date. Any exception is printed and
     * swallowed, so the caller gets no signal that the insert failed.
     */
    private static void insertTaskInDb(Context context, Task task) {
        Realm realm = getRealmInstance(context);
        try {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setPending(true);
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(task.getDateAsString());
            realm.beginTransaction();
            realm.copyToRealm(realmTask);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one media change for sendCustomField. The type string (imageAdded) picks the request
     * in its switch, and data holds the local file path. The random insertId is sent as app_id and
     * matched against the id the server returns, which removes this row after a successful upload.
     * serverInsertId is used by the delete and update types, which send it as id.
     */
    public static void insertImage(Context context, String label, String imageAdded, String id, String path, String serverInsertId, String imageCaptions) {
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(id));
        realmCustomFields.setLabel(label);
        realmCustomFields.setType(imageAdded);
        realmCustomFields.setData(path);
        // A fresh UUID for each row lets the success handler find exactly this row, even when
        // several rows share a job or a path.
        realmCustomFields.setInsertId(UUID.randomUUID().toString());
        realmCustomFields.setServerInsertId(serverInsertId);
        realmCustomFields.setCaption(imageCaptions);
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(realmCustomFields);
        realm.commitTransaction();
    }

    /**
     * If a row with this path is still queued, it has not been uploaded yet, so deleting the row
     * cancels the upload and no delete request is sent. Otherwise a row of type `deleted` is
     * queued with serverInsertId so that the server copy gets removed. The lookup matches on the
     * path alone, not on the job id.
     */
    public static void deleteImage(Context context, String data, String label, String deleted, String jobId,String serverInsertId) {
        Realm realm = getRealmInstance(context);
        RealmCustomFields realmCustomFields = realm.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (realmCustomFields != null) {
            realm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            realm.commitTransaction();
        } else {
            // Label and caption are unused for deletions, so the caption is passed as an empty
            // string.
            insertImage(context, label, deleted, jobId, data, serverInsertId,"");
        }
    }

    /**
     * Same as insertImage but without a caption. sendCustomField sends the audio_added type to
     * updateCustomFields as custom_audio.
     */
    public static void insertAudio(Context context, String label, String audioAdded, String id, String path,String serverInsertId) {
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(id));
        realmCustomFields.setLabel(label);
        realmCustomFields.setType(audioAdded);
        realmCustomFields.setData(path);
        realmCustomFields.setInsertId(UUID.randomUUID().toString());
        realmCustomFields.setServerInsertId(serverInsertId);
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(realmCustomFields);
        realm.commitTransaction();
    }

    /**
     * Mirrors deleteImage: a still-queued row with this path is simply dropped, and otherwise a
     * deletion row carrying the server id is queued.
     */
    public static void deleteAudio(Context context, String data, String label, String deleted, String jobId,String serverInsertId) {
        Realm realm = getRealmInstance(context);
        RealmCustomFields realmCustomFields = realm.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (realmCustomFields != null) {
            realm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            realm.commitTransaction();
        } else {
            insertAudio(context, label, deleted, jobId, data,serverInsertId);
        }
    }

    /**
     * Removes the signature of the same type already queued for this job, if any, and then queues
     * the new signature.
     */
    public static void updateSignature(Context context, String signatureImageUpdated, String id, String path,String serverInsertId) {
        Realm realm = getRealmInstance(context);
        // The match is on job and type, so only the first matching row is removed before the new
        // one is queued.
        RealmCustomFields realmCustomFields = realm.where(RealmCustomFields.class).equalTo("jobId", id).equalTo("type", signatureImageUpdated).findFirst();
        if (realmCustomFields != null) {
            realm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            realm.commitTransaction();
        }
        // The signature row gets an empty label and caption, plus its own new UUID from
        // insertImage.
        insertImage(context, "", signatureImageUpdated, id, path, serverInsertId,"");
    }

    /**
     * One cell of a table custom field is identified by job, label, row and column. Removing the
     * earlier queued value first means getTableData sends only the latest value. Example: editing
     * row "2", column "1" twice leaves a single row that holds the second value.
     */
    public static void updateSubTask(Context context, String label, String jobId, String value, String row, String column) {
        Realm realm = getRealmInstance(context);
        RealmSubTasks realmSubTasks = realm.where(RealmSubTasks.class).equalTo("jobId", jobId).equalTo("label", label)
                .equalTo("row", row).equalTo("col", column).findFirst();
        if (realmSubTasks != null) {
            realm.beginTransaction();
            realmSubTasks.deleteFromRealm();
            realm.commitTransaction();
        }
        insertSubTask(context, label, jobId, value, row, column);
    }

    /**
     * Each cell is timestamped with the current local time as yyyy-MM-dd HH:mm:ss, and
     * getTableData sends that timestamp with the cell.
     */
    private static void insertSubTask(Context context, String label, String jobId, String value, String row, String column) {
        RealmSubTasks realmSubTasks = new RealmSubTasks();
        realmSubTasks.setJobId(Utils.assign(jobId));
        realmSubTasks.setLabel(label);
        realmSubTasks.setValue(value);
        realmSubTasks.setRow(row);
        realmSubTasks.setCol(column);
        realmSubTasks.setTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(realmSubTasks);
        realm.commitTransaction();
    }

    /**
     * Second sync phase. It loads every queued RealmCustomFields row, for all jobs, and sends one
     * request per row through a single shared resolver. When the number of responses (successes
     * plus failures) reaches the row count, it calls refreshTasksFragment once. With an empty
     * queue it sets progress to 100 and refreshes straight away.
     */
    private static void sendCustomField(final Activity context,final boolean isPositive,final String reason) {
        final Realm realm = getRealmInstance(context);
        RealmResults<RealmCustomFields> realmCustomFieldsList = realm.where(RealmCustomFields.class).findAll();
        ArrayList<RealmCustomFields> arrayRealmCustomFields = new ArrayList<>();
        if (realmCustomFieldsList !=null && realmCustomFieldsList.size()>0){
            // One-element arrays let the anonymous resolver update these counters from its
            // callbacks.
            final int[] size = {realmCustomFieldsList.size()};
            final int[] hitsCount = {0};
            Log.i("Size", "==" + size[0]);
            // Requests already counted in the task phase, so that progress continues from where
            // that phase stopped. Example: totalHitCounts 5 and 3 rows give 2, so the first upload
            // response shows (2+1)/5 = 60%.
            final int nonImagesHitCount = totalHitCounts - size[0];
            // One resolver shared by every upload; progress counts across all of them
            ResponseResolver<CommonResponse> responseResolver = new ResponseResolver<CommonResponse>(context) {
                @Override
                public void success(CommonResponse commonResponse) {
                    try {
                        hitsCount[0]++;
                        // The double cast keeps the division from truncating. With 2 done out of
                        // 5, integer division would give 0 instead of 40%.
                        dataSyncingDialog.setProgress((int)(((nonImagesHitCount + hitsCount[0])/(double)totalHitCounts)*100));
                        // The refresh is triggered by whichever response arrives last, whether it
                        // succeeds or fails, and before the synced row is deleted below.
                        if (hitsCount[0] >= size[0]) {
                            refreshTasksFragment(context, isPositive, reason);
                        }
                        // The server normally returns the app_id that was sent. When that is
                        // empty, the inserted id from the response body is used instead.
                        String appId = commonResponse.getAppId();
                        if (appId.isEmpty()){
                            UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                            appId = universalPojo.getInsertedID();
                        }
                        // An id rendered with a trailing ".0", for example "123.0", becomes "123"
                        // so it can match the stored string ids.
                        if (appId!=null && !appId.isEmpty() && appId.endsWith(".0")){
                            appId = appId.substring(0,appId.length() - 2);
                        }
                        realm.beginTransaction();
                        // Added rows are found by their local UUID, and delete or update rows by
                        // serverInsertId, because those requests send id instead of app_id.
                        RealmCustomFields syncedField = realm.where(RealmCustomFields.class).equalTo("insertId",appId).or().equalTo("serverInsertId",appId).findFirst();
                        syncedField.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        realm.commitTransaction();
                    }
                }

                @Override
                public void failure(APIError error) {
                    // A failure still counts toward completion so one bad upload cannot stall the
                    // sync. The row stays queued, and the next sync retries it.
                    hitsCount[0]++;
                    dataSyncingDialog.setProgress((int)(((nonImagesHitCount + hitsCount[0])/(double)totalHitCounts)*100));
                    if (hitsCount[0] >= size[0]) {
                        refreshTasksFragment(context, isPositive, reason);
                    }
                }
            };
            for (RealmCustomFields realmCustomFields : realmCustomFieldsList) {
                final String data = realmCustomFields.getData();
                String jobId = realmCustomFields.getJobId();
                String label = realmCustomFields.getLabel();
                String differentiator = realmCustomFields.getType();
                String manualCaptions = realmCustomFields.getCaption();
                File file;
                MultipartParams multipartParams;
                CommonParams commonParams;
                // The stored type picks the endpoint and the form field names. Each request reads
                // the access token, locale and, for most types, the current location at send time.
                switch (differentiator) {
                    // New images and signatures go to addTaskDetails. The caption is sent as
                    // extra_fields and the local UUID as app_id, for the match in success.
                    case "image_added":
                    case "signature_image_added":
                        file = new File(data);
                        multipartParams = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", differentiator)
                                .add("job_id", jobId)
                                .add("extra_fields", manualCaptions)
                                .addFile("image", file)
                                .add("app_id",realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).addTaskDetails(Dependencies.getStringLocale(context), multipartParams.getMap()).enqueue(responseResolver);
                        break;
                    // Audio rows are sent to updateCustomFields, with the file as custom_audio and
                    // no location.
                    case "audio_added":
                        file = new File(data);
                        multipartParams = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("job_id", jobId)
                                .add("custom_field_label", label)
                                .addFile("custom_audio", file)
                                .add("type", differentiator)
                                .add("app_id",realmCustomFields.getInsertId())
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), multipartParams.getMap()).enqueue(responseResolver);
                        break;
                    // Image deletions send no file. The server id is sent as id, and the success
                    // handler matches the response through serverInsertId.
                    case "image_deleted":
                        commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", "image_deleted")
                                .add("job_id", jobId)
                                .add("id", realmCustomFields.getServerInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context)).build();
                        RestClient.getApiInterface(context).deleteTaskDetail(Dependencies.getStringLocale(context), commonParams.getMap()).enqueue(responseResolver);
                        break;
                    // A replacement signature sends the new file together with the server id of
                    // the image it replaces, and an empty text field.
                    case "signature_image_updated":
                        file = new File(data);
                        multipartParams = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type",differentiator)
                                .add("text", "")
                                .add("job_id", jobId)
                                .add("id", realmCustomFields.getServerInsertId())
                                .addFile("image", file)
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).updateTaskDetail(Dependencies.getStringLocale(context), multipartParams.getMap()).enqueue(responseResolver);
                        break;
                    // Custom field files share one request; the file part is named custom_document
                    // for documents and custom_image for images.
                    case "custom_field_image_added":
                    case "custom_field_document_added":
                        file = new File(data);
                        multipartParams = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("job_id", jobId)
                                .addFile(differentiator.equals("custom_field_document_added") ? "custom_document" : "custom_image", file)
                                .add("caption", manualCaptions)
                                .add("app_id",realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), multipartParams.getMap()).enqueue(responseResolver);
                        break;
                    // A custom field deletion sends the stored path as data and the type itself as
                    // status, with no file part.
                    case "delete":
                        multipartParams = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("data", data)
                                .add("job_id", jobId)
                                .add("status", differentiator)
                                .add("app_id",realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), multipartParams.getMap()).enqueue(responseResolver);
                        break;
                    // Any other type is sent as a custom field image upload from the stored path.
                    default:
                        multipartParams = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("job_id", jobId)
                                .addFile("custom_image", new File(data))
                                .add("caption", manualCaptions)
                                .add("app_id",realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), multipartParams.getMap()).enqueue(responseResolver);
                        break;
                }
            }
        } else {
            dataSyncingDialog.setProgress(100);
            refreshTasksFragment(context, isPositive, reason);
        }
    }

    /**
     * Runs on the UI thread. It first dismisses any open dialog, so there is never more than one,
     * and then shows a new one whose button listener does nothing.
     */
    private static void showSyncDialog(final String message,final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSyncingDialog!=null){
                    dataSyncingDialog.dismiss();
                }
                dataSyncingDialog = new DataSyncingDialog.Builder(activity).message(message).button(R.string.ok_text).
                    listener(new DataSyncingDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int requestCode, Bundle bundle) {
                        }
                    }).build();
                dataSyncingDialog.show();
            }
        });
    }

    /**
     * Closes the dialog 300 ms later, on a Handler bound to the looper of the thread that calls
     * it. Does nothing if no dialog was ever shown.
     */
    private static void dismissSyncDialog(){
        if (dataSyncingDialog != null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataSyncingDialog.dismiss();
                }
            }, 300);
        }
    }

    /**
     * Entry point of a sync. It resets syncingFail and fixes totalHitCounts before any request is
     * sent, and shows the progress dialog only when some task is pending. With no pending task it
     * goes straight to refreshTasksFragment and skips sendCustomField, so queued media rows wait
     * for a sync that has a pending task.
     */
    public static void syncPendingTask(final Activity context, final boolean isPositive, final String reason){
        //update Task updateActions and customFields
        ArrayList<Task> taskArrayList = getPendingTasks(context);
        syncingFail = false;
        final ArrayList<String> jobIdList = new ArrayList<>();
        // Computed before the requests go out, so both phases divide by the same total even though
        // rows are deleted as responses arrive.
        totalHitCounts = getTotalHitCount(context);
        if (taskArrayList != null && taskArrayList.size() >0) {
            showSyncDialog(Restring.getString(context,R.string.syncing_in_progress_please_wait_for_while),context);
            final int[] size = {taskArrayList.size()};
            final int[] hitsCount = {0};
            // Each pending task gets its own updateOfflineData request carrying one JSON object,
            // keyed statuses, custom_field, notes, barcode and tb_custom_field.
            for (final Task task : taskArrayList) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray statusJsonArray = getChangedStatusesArray(context, task.getJob_id());
                    jsonObject.put("statuses", statusJsonArray);
                    JSONArray customFields = getUpdatableCustomFields(task);
                    jsonObject.put("custom_field", customFields);
                    JSONArray taskNotes = getNotes(task);
                    jsonObject.put("notes", taskNotes);
                    JSONArray taskBarcodes = getBarcodes(task);
                    jsonObject.put("barcode", taskBarcodes);
                    JSONArray tableData = getTableData(context, task);
                    jsonObject.put("tb_custom_field", tableData);
                    Log.i("pendingData","==" + jsonObject);
                    CommonParams commonParams = new CommonParams.Builder()
                            .add("access_token", Dependencies.getAccessToken(context))
                            .add("fleet_id", Dependencies.getFleetId(context))
                            .add("job_id", task.getJob_id())
                            .add("data",jsonObject)
                            .build();
                    RestClient.getApiInterface(context).updateOfflineData(Dependencies.getStringLocale(context),commonParams.getMap())
                            .enqueue(new ResponseResolver<CommonResponse>(context) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            try {
                                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                                // Removes the synced task's row, together with its queued cells,
                                // pending actions and statuses, using the job id the server
                                // returns. After this the task no longer counts as pending.
                                deleteTaskFromRealm(context,""+universalPojo.getJob_id());
                                jobIdList.add(universalPojo.getJob_id());
                                hitsCount[0]++;
                                dataSyncingDialog.setProgress((int)((((double)hitsCount[0]/totalHitCounts)) * 100));
                                // Once every task has answered, the media upload phase starts.
                                if (hitsCount[0] >= size[0]) {
                                    sendCustomField(context, isPositive, reason);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void failure(APIError error) {
                            // A failed task keeps its pending row, so isPending still reports it
                            // and refreshTasksFragment receives that state.
                            hitsCount[0]++;
                            dataSyncingDialog.setProgress((int)((((double)hitsCount[0]/totalHitCounts)) * 100));
                            if (hitsCount[0] >= size[0]) {
                                sendCustomField(context, isPositive, reason);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            refreshTasksFragment(context, isPositive,reason);
        }
    }

    /**
     * Parses the stored JSON of each pending row into one array and converts it with Gson into
     * Task objects. Returns null, not an empty list, when nothing is pending or any row fails to
     * parse, so callers must check for null.
     */
    private static ArrayList<Task> getPendingTasks(Activity activity){
        //task array for update call
        try {
            Realm realm = getRealmInstance(activity);
            RealmResults<RealmTask> realmResults = realm.where(RealmTask.class).equalTo("isPending", true).findAll();
            if (realmResults != null && realmResults.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (RealmTask realmTask : realmResults) {
                    JSONObject object =  new JSONObject(realmTask.getTask());
                    jsonArray.put(object);
                    Log.i("realm task","==" + realmTask.getTask());
                }
                jsonObject.put("data",jsonArray);
                Type type = new TypeToken<ArrayList<Task>>(){}.getType();
                return new Gson().fromJson(jsonObject.getJSONArray("data").toString(),type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one entry per queued PendingActions row for the job, with status, position, time and
     * reason. Rows whose intended status is NONE are skipped.
     */
    private static JSONArray getChangedStatusesArray(Context context,String id) {
        JSONArray statusJsonArray = new JSONArray();
        Realm realm = getRealmInstance(context);
        RealmResults<PendingActions> realmResults= realm.where(PendingActions.class).equalTo("jobId", id).findAll();
        if (realmResults != null && realmResults.size() > 0) {
            for (PendingActions pendingAction : realmResults) {
                try {
                    if (pendingAction.getIntendedStatus() != Constants.TaskStatus.NONE.value) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("job_status", pendingAction.getIntendedStatus());
                        jsonObject.put("latitude", pendingAction.getLatitude());
                        jsonObject.put("longitude", pendingAction.getLongitude());
                        jsonObject.put("timestamp", pendingAction.getTimeStamp());
                        jsonObject.put("reason", pendingAction.getReason());
                        statusJsonArray.put(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return statusJsonArray;
    }

    /**
     * Selects visible fields that are flagged needsSync, or, on a completed task, fields that need
     * an update. Because && binds tighter than ||, the completed check applies only to
     * needsUpdate. The chosen value is also written back into fleet_data on the in-memory Task,
     * not into the stored row.
     */
    private static JSONArray getUpdatableCustomFields(Task taskObject){
        JSONArray customFieldArray = new JSONArray();
        try {
            if (taskObject.hasCustomFields()){
                for ( CustomField customField : taskObject.getFields().getCustom_field()) {
                    Log.i("need Sync",""+customField.isNeedsSync());
                    if (((customField.isShow()) && (customField.isNeedsSync() || taskObject.isCompleted() && customField.needsUpdate()))) {
                        String key = customField.getLabel();
                        String data = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject customFieldJsonObject = new JSONObject();
                        customFieldJsonObject.put("custom_field_label", key);
                        customFieldJsonObject.put("data", data);
                        customFieldJsonObject.put("timestamp", customField.getUpdatedTimestamp());
                        customField.setFleet_data(data);
                        customFieldArray.put(customFieldJsonObject);
                    }
                }
                Log.i("customFieldArray",""+customFieldArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customFieldArray;
    }

    /**
     * Passes the result to the screen that started the sync, after closing the dialog.
     * HomeActivity records whether anything is still pending and then logs out only when nothing
     * is pending and the reason is "logout"; for any other reason it broadcasts refresh_data. The
     * two task screens get the pending state through performChangeTaskStatus. Other activities
     * only see the dialog close.
     */
    private static void refreshTasksFragment(Activity context, boolean isPositive, String reason){
        dismissSyncDialog();
        if (context instanceof HomeActivity){
            syncingFail = isPending(context);
            // reason must not be null when called from HomeActivity, because equalsIgnoreCase is
            // called on it.
            if (reason.equalsIgnoreCase("logout")) {
                if (!syncingFail){
                    performLogoutAction(context);
                }
            } else {
                Intent taskChangeIntent = new Intent("refresh_data");
                LocalBroadcastManager.getInstance(context).sendBroadcast(taskChangeIntent);
            }
        } else if (context instanceof TaxiActivity){
            ((TaxiActivity)context).performChangeTaskStatus(isPositive,reason,isPending(context));
        } else if (context instanceof TaskDetailsActivity){
            ((TaskDetailsActivity)context).performChangeTaskStatus(isPositive,reason,isPending(context));
        }
    }

    /**
     * On success the session is invalidated. On failure nothing happens, so the user stays logged
     * in.
     */
    private static void performLogoutAction(final Activity context){
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context)).build();
        RestClient.getApiInterface(context).fleetLogout(Dependencies.getStringLocale(context), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(context, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                AppManager.getInstance().invalidateSession(context,false);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }
    /**
     * True when at least one stored task is still flagged pending, meaning it was edited offline
     * and has not been synced.
     */
    public static boolean isPending(Context context){
        RealmTask realmTask = getRealmInstance(context).where(RealmTask.class).equalTo("isPending", true).findFirst();
        Log.i("Pending","==" + realmTask);
        return realmTask != null;
    }

    /**
     * Deletes the task row together with its queued cells, pending actions and statuses in one
     * transaction. Queued RealmCustomFields rows are not removed here; sendCustomField deletes
     * them one by one as their uploads succeed.
     */
    private static void deleteTaskFromRealm(Context context, String jobId){
        Realm realm = getRealmInstance(context);
        RealmTask realmTask;
        try {
            realm.beginTransaction();
            realmTask = realm.where(RealmTask.class).equalTo("taskId", jobId).findFirst();
            realmTask.deleteFromRealm();
            realm.where(RealmSubTasks.class).equalTo("jobId", jobId).findAll().deleteAllFromRealm();
            realm.where(PendingActions.class).equalTo("jobId", jobId).findAll().deleteAllFromRealm();
            realm.where(RealmTaskStatuses.class).equalTo("taskId", jobId).findAll().deleteAllFromRealm();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            realm.commitTransaction();
        }
    }

    /**
     * Picks text history entries whose id contains "offline", meaning they were made offline.
     * Added notes send a null id; updated and deleted notes send the id with "offline" removed, so
     * "offline123" becomes "123". Timestamps are converted with convertToLocal first.
     */
    private static JSONArray getNotes(Task task) {
        //Get Task Notes
        JSONArray notes = new JSONArray();
        try {
            if (task.hasNotes()){
                ArrayList<TaskHistory> task_history = task.getTask_history();
                for (int i = 0;i<task_history.size();i++){
                    TaskHistory taskHistory = task_history.get(i);
                    if ((taskHistory.getType().equals("text_added") || taskHistory.getType().equals("text_updated")  || taskHistory.getType().equals("text_deleted")) && (taskHistory.getId().contains("offline"))) {
                        String offlineId = taskHistory.getType().equals("text_added") ? null : taskHistory.getId().replaceAll("offline", "");
                        JSONObject noteObject = new JSONObject();
                        noteObject.put("latitude", taskHistory.getLatitude());
                        noteObject.put("longitude", taskHistory.getLongitude());
                        noteObject.put("timestamp", DateUtils.getInstance().convertToLocal(taskHistory.getCreation_datetime()));
                        noteObject.put("data", taskHistory.getDescription());
                        noteObject.put("type", taskHistory.getType());
                        noteObject.put("id", offlineId);
                        notes.put(noteObject);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return notes;
    }


    /**
     * Same selection as getNotes, applied to barcode history entries. It is also gated on
     * hasNotes, because both come from the same task history list.
     */
    private static JSONArray getBarcodes(Task task){
        JSONArray barcodes = new JSONArray();
        try {
            if (task.hasNotes()){
                ArrayList<TaskHistory> task_history = task.getTask_history();
                for (int i = 0;i<task_history.size();i++){
                    TaskHistory taskHistory = task_history.get(i);
                    if ((taskHistory.getType().equals("barcode_added") || taskHistory.getType().equals("barcode_updated")
                            || taskHistory.getType().equals("barcode_deleted")) && (taskHistory.getId().contains("offline"))) {
                        String offlineId = taskHistory.getType().equals("barcode_added") ? null : taskHistory.getId().replaceAll("offline", "");
                        JSONObject noteObject = new JSONObject();
                        noteObject.put("latitude", taskHistory.getLatitude());
                        noteObject.put("longitude", taskHistory.getLongitude());
                        noteObject.put("timestamp", DateUtils.getInstance().convertToLocal(taskHistory.getCreation_datetime()));
                        noteObject.put("data", taskHistory.getDescription());
                        noteObject.put("type", taskHistory.getType());
                        noteObject.put("id", offlineId);
                        barcodes.put(noteObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return barcodes;
    }

    /**
     * For each visible custom field of type Table, sends every queued cell of this job and label
     * with its row, column, value and timestamp.
     */
    private static JSONArray getTableData(Context context, Task task){
        JSONArray tableDataArray = new JSONArray();
        try {
            if (task.hasCustomFields()){
                for (CustomField customField : task.getFields().getCustom_field()) {
                    if (customField.isShow() && customField.getData_type().equalsIgnoreCase("Table")) {
                        RealmResults<RealmSubTasks> realmSubTasksList = getRealmInstance(context).where(RealmSubTasks.class).equalTo("jobId", task.getJob_id()).equalTo("label", customField.getLabel()).findAll();
                        if (realmSubTasksList != null) {
                            for (RealmSubTasks realmSubTasks : realmSubTasksList) {
                                JSONObject tableData = new JSONObject();
                                tableData.put("row", realmSubTasks.getRow());
                                tableData.put("col", realmSubTasks.getCol());
                                tableData.put("custom_field_label", realmSubTasks.getLabel());
                                tableData.put("data", realmSubTasks.getValue());
                                tableData.put("timestamp", realmSubTasks.getTimestamp());
                                // A cell stored with an empty column is sent with flag 1. Example:
                                // a cell saved with row "3" and column "" carries flag 1, while
                                // row "3", column "2" carries no flag.
                                if (realmSubTasks.getCol().equalsIgnoreCase("")) {
                                    tableData.put("flag", 1);
                                }
                                tableDataArray.put(tableData);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableDataArray;
    }

    /**
     * Latitude and longitude come from the static last-known location at the time of the call.
     */
    public static void insertPendingAction(Context context,String jobId, String updatableCustomFields, int intendedStatus,String reason) {
        PendingActions pendingAction = new PendingActions();
        pendingAction.setJobId(Utils.assign(jobId));
        // A status of Constants.TaskStatus.NONE is still stored, but getChangedStatusesArray
        // leaves it out of the statuses sent during sync.
        pendingAction.setIntendedStatus(intendedStatus);
        pendingAction.setReason(reason);
        pendingAction.setUpdatableCustomFields(updatableCustomFields);
        pendingAction.setTimeStamp("" + DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        pendingAction.setLatitude(Double.toString(LocationUtils.LATITUDE));
        pendingAction.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(pendingAction);
        realm.commitTransaction();
    }

    /**
     * Caches only today's list and only when caching is on. The stored tasks are first removed,
     * except ones still marked pending, which keep their offline edits until they are synced; the
     * new rows for the other tasks are saved with their pending flag left unset.
     */
    public static void saveTaskInDb(Context context, ArrayList<Task> taskArrayList, String fromDate) {
        if (!AppManager.getInstance().isCachingEnable(context)) {
            return;
        }
        // fromDate must equal the part of today's date string before its first space, so any other
        // day's list leaves the cache untouched.
        if (!fromDate.equalsIgnoreCase(DateUtils.getInstance().getTodaysDate().split(" ")[0])) {
            return;
        }
        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();
            // Only non-pending rows are deleted. Pending rows keep their offline edits, which the
            // loop below relies on.
            realm.where(RealmTask.class).equalTo("isPending", false).findAll().deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            realm.commitTransaction();
        }
        // A null list still clears the cached non-pending rows, because the deletion above has
        // already run.
        if (taskArrayList == null) {
            return;
        }
        for (Task taskObject : taskArrayList) {
            if (realm.where(RealmTask.class).equalTo("taskId", taskObject.getJob_id()).findFirst() != null) {
                continue; // still pending: its stored copy holds the offline edits
            }
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(taskObject.toString());
            realmTask.setTaskId(taskObject.getJob_id());
            realmTask.setDate(fromDate);
            // Each task is written in its own transaction, so tasks saved before a failure stay
            // stored.
            realm.beginTransaction();
            realm.copyToRealm(realmTask);
            realm.commitTransaction();
        }
    }

    /**
     * Wipes all stored tasks, queued table cells, pending actions and statuses in one transaction.
     * Queued RealmCustomFields rows are not deleted here.
     */
    public static void clearOfflineData(Context context) {
        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();
            realm.where(RealmTask.class).findAll().deleteAllFromRealm();
            realm.where(RealmSubTasks.class).findAll().deleteAllFromRealm();
            realm.where(PendingActions.class).findAll().deleteAllFromRealm();
            realm.where(RealmTaskStatuses.class).findAll().deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            realm.commitTransaction();
        }
    }

    /**
     * Counts every queued custom field row plus every pending task. getPendingTasks runs twice
     * here, parsing all the stored JSON each time. Example: 3 queued rows and 2 pending tasks give
     * 5.
     */
    private static int getTotalHitCount(Activity activity){
        Realm realm = getRealmInstance(activity);
        RealmResults<RealmCustomFields> realmCustomFieldsList = realm.where(RealmCustomFields.class).findAll();
        return  (realmCustomFieldsList !=null ? realmCustomFieldsList.size() : 0) + (getPendingTasks(activity)!=null?getPendingTasks(activity).size() : 0);
    }
}
