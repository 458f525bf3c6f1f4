/*
 * Shows and manages a document-type custom field on the task details screen. It inflates a layout,
 * turns the field's stored JSON list of document paths into list items in a horizontal
 * RecyclerView, and lets the user pick a file to attach. uploadCustomFieldDocument and
 * deleteDocument change imagesList first, then either record the change in Realm when caching is
 * required or send a multipart request to the server. imagesList is the shared state: the adapter
 * displays it, getStatus reads it, and updateCustomField writes it back into the field's
 * fleet_data and data. render sets customField, which both upload and delete rely on.
 */
package com.obvalin.customview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.adapter.CustomFieldDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Caption;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class manages the custom field view of type document.
 *
 */
public class CustomFieldDocumentView implements CustomField.Listener {

    private final String TAG = CustomFieldDocumentView.class.getSimpleName();
    /**
     * Counts automatic retries of a failed upload. It is reset to 0 each time the user picks a
     * file. Failures retry while it is at most 3, so one pick gets the first attempt plus four
     * retries: 0→1, 1→2, 2→3, 3→4, then give up at 4.
     */
    private int retryUploadDoc;
    /**
     * Backs the adapter and holds one entry per attached document. getStatus and updateCustomField
     * read it.
     */
    private ArrayList<ImageListItem> imagesList;
    private TextView tvCustomFieldLabel;
    private TextView tvRequired;
    private RelativeLayout rlAddImages;
    private LinearLayout llImages;
    private RecyclerView rvAddedImages;
    private View view;
    private CustomFieldDocumentAdapter customFieldDocumentAdapter;
    private CustomField customField;
    private TaskDetailsActivity activity;
    private Task task;

    public CustomFieldDocumentView(Context context) {
        // The context must be a TaskDetailsActivity, because the cast fails for any other type. A
        // null context returns early and leaves every view field null.
        activity = (TaskDetailsActivity) context;
        if(activity==null){
            return;
        }
        task = activity.getCurrentTask();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The caller attaches the View that render returns.
        view = inflater.inflate(R.layout.layout_custom_field_document, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        imagesList = new ArrayList<>();
        // Tapping the add area opens a file picker, but only once storage permissions are granted.
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission()) {
                    // Each new pick starts with a fresh retry budget.
                    retryUploadDoc = 0;
                    // Stores on the activity this field's index in the task's custom field list.
                    // indexOf gives -1 if the field is not in that list.
                    activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                    // Any MIME type is accepted and only one file may be chosen. The result comes
                    // back to the activity with request code 546.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    activity.startActivityForResult(intent, 546);
                }
            }
        }, rlAddImages);
    }

    /**
     * Request permission if permissions are not given.
     *
     * @return true if permissions are granted otherwise false.
     */
    private boolean checkPermission() {
        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Delegates to AppManager with request code 9 and returns whether both storage permissions
        // are already granted.
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 9);
    }

    @Override
    public Object getView() {
        // Returns this handler object itself, not an Android View. The inflated View comes from
        // render.
        return this;
    }

    /**
     * This method renders the layout view.
     */
    public View render(CustomField customField) {
        this.customField = customField;
        // Registers this view as the field's listener so getStatus and reflect are called on it.
        customField.setListener(this);
        String fleetData;
        // Prefers fleet_data unless it is null, empty or "[]". For example, fleet_data "[]" with
        // data ["a.pdf"] makes fleetData the data value.
        if (this.customField.getFleet_data() != null && !this.customField.getFleet_data().isEmpty() && !this.customField.getFleet_data().equalsIgnoreCase("[]")) {
            fleetData = this.customField.getFleet_data();
        } else {
            fleetData = this.customField.getData();
        }

        // The required marker shows only when the task is in progress, the field is mandatory and
        // no document value is stored.
        tvRequired.setVisibility(task.isInProgress() && this.customField.isMandatory() && fleetData.isEmpty() ? View.VISIBLE : View.GONE);

        tvCustomFieldLabel.setText(this.customField.getLabelName(activity));
        ArrayList<String> fleetArray = null;
        try {
            // Expects a JSON array of strings. If Gson throws because the value is not such an
            // array, the whole raw string becomes the single entry.
            fleetArray = new Gson().fromJson(fleetData, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            fleetArray = new ArrayList<>();
            fleetArray.add(fleetData);
        }

        Log.e(TAG, "fleet_data: " + fleetData);

        imagesList = new ArrayList<>();
        // Gson returns null for an empty string, so an empty value yields no items instead of one
        // blank item.
        if (fleetArray != null) {
            for (final String fleetDatum : fleetArray) {
                ImageListItem imageListItem = new ImageListItem(fleetDatum);
                // Stored documents start in LOADING. Uploads made in this view start in UPLOADING
                // instead.
                imageListItem.setEvent(Constants.ActionEvent.LOADING);

                if (this.customField.getCaption() != null) {
                    for (Caption caption : this.customField.getCaption()) {
                        // Captions are matched by exact URL equality, and the first match wins.
                        if (caption.getImage_url().equals(fleetDatum)) {
                            imageListItem.setCaption(caption.getCaption_data());
                            break;
                        }
                    }
                }
                imagesList.add(imageListItem);
            }
        }

        // Hides the add button for tasks that cannot be edited. Nothing here shows it again.
        if (!task.isEditable()) {
            rlAddImages.setVisibility(View.GONE);
        }
        // The adapter is created only when there are items. Otherwise uploadCustomFieldDocument
        // creates it on the first upload.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldDocumentAdapter = new CustomFieldDocumentAdapter(activity, imagesList, this.customField);
            rvAddedImages.setAdapter(customFieldDocumentAdapter);
        }
        return view;
    }

    /**
     * upload Custom field document
     *
     * @param imagePath local path of the document
     */
    public void uploadCustomFieldDocument(final String imagePath, String caption) {

        // Returns with no message when there is neither a network connection nor an enabled cache.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity)) {
            return;
        }
        // The item is added in UPLOADING state before any request, so the UI shows it at once.
        final ImageListItem imageListItem = new ImageListItem(imagePath);
        imageListItem.setEvent(Constants.ActionEvent.UPLOADING);
        imageListItem.setCaption(caption);
        imagesList.add(imageListItem);
        llImages.setVisibility(View.VISIBLE);
        if (customFieldDocumentAdapter != null) {
            customFieldDocumentAdapter.notifyDataSetChanged();
        } else {
            customFieldDocumentAdapter = new CustomFieldDocumentAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(customFieldDocumentAdapter);
        }
        // The item has no server URL yet, so the field data now holds the local path until the
        // upload finishes.
        updateCustomField();
        String path = imageListItem.getImageUrl();
        File customFieldDocument = new File(path);
        // Creates an empty file if nothing exists at the path. An IOException is only printed, and
        // the upload continues.
        if (!customFieldDocument.exists()) {
            try {
                customFieldDocument.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // caption format: path&&file name&&mime type
        final  String modifiedCaption = imagePath + "&&" + customFieldDocument.getName() + "&&" + Utils.getMimeType(path);

        // When caching is required, no request is sent. The item is marked uploaded with its local
        // path as its server URL, the task is saved, and a "custom_field_document_added" record is
        // queued in Realm.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            imageListItem.setServerUrl(path);
            customFieldDocumentAdapter.notifyDataSetChanged();
            customField.setNeedsUpdate(false);
            RealmOperations.updateRealmDatabase(activity, task);
            tvRequired.setVisibility(View.GONE);
            imageListItem.setCaption(modifiedCaption);
            RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_document_added", task.getJob_id(), path, "", modifiedCaption);
            updateCustomField();
            return;
        }
        // The multipart body carries the file, the label, the job id, the formatted caption and
        // the current coordinates.
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .addFile("custom_document", customFieldDocument)
                .add("caption", modifiedCaption)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(final CommonResponse commonResponse) {
                // The server returns the document's URL in data. It becomes both the server URL
                // and the display URL.
                imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customFieldDocumentAdapter.notifyDataSetChanged();
                customField.setNeedsUpdate(false);
                imageListItem.setServerUrl(commonResponse.getData());
                imageListItem.setUrl(commonResponse.getData());
                imageListItem.setCaption(modifiedCaption);
                // The uploaded item keeps its own place, whatever was added or deleted while this
                // request was in flight.
                int position = imagesList.indexOf(imageListItem);
                if (position >= 0) imagesList.set(position, imageListItem);
                // Serializes the list again, so the stored value now holds the server URL in place
                // of the local path.
                updateCustomField();
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(View.GONE);
            }

            @Override
            public void failure(final APIError error) {

                // A failure whose status code still calls for caching is treated like the offline
                // path above. The earlier serialization already recorded the same local path, so
                // the list is not written again here.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    imageListItem.setServerUrl(path);
                    imageListItem.setCaption(modifiedCaption);
                    customFieldDocumentAdapter.notifyDataSetChanged();
                    customField.setNeedsUpdate(false);
                    RealmOperations.updateRealmDatabase(activity, task);
                    tvRequired.setVisibility(View.GONE);
                    RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_document_added", task.getJob_id(), path, "", modifiedCaption);
                    return;
                }

                // The failed item is removed first, because a retry adds a fresh item for the same
                // file.
                imagesList.remove(imageListItem);
                // Gives up after the fourth retry: it refreshes the list, writes the field without
                // the item and shows the error message in a snackbar.
                if (retryUploadDoc > 3) {
                    customFieldDocumentAdapter.notifyDataSetChanged();
                    imageListItem.setEvent(Constants.ActionEvent.FAILED);
                    updateCustomField();
                    Utils.snackBar(activity, error.getMessage());
                } else {
                    retryUploadDoc++;
                    // The retry runs the whole method again, including the network check, with the
                    // original caption argument.
                    uploadCustomFieldDocument(imagePath, caption);
                }
            }
        });
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // An absent or empty list reports NONE, so a field with no documents never counts as busy.
        if (imagesList == null) {
            return Constants.ActionEvent.NONE;
        }

        if (imagesList.isEmpty()) {
            return Constants.ActionEvent.NONE;
        }

        Constants.ActionEvent actionEvent = null;
        // Stops at the first item whose event is still processing. For example,
        // [SUCCESSFULLY_UPLOADED, UPLOADING] reports UPLOADING. If no item is processing, the
        // result is SUCCESSFULLY_UPLOADED.
        for (final ImageListItem imageListItem : imagesList) {
            actionEvent = imageListItem.getEvent();
            if (actionEvent.isProcessing()) {
                break;
            }
        }
        if (actionEvent != null && actionEvent.isProcessing()) {
            return actionEvent;
        }
        return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    @Override
    public void reflect(CustomField customField) {
        // Only swaps the field reference. The displayed list and views are not rebuilt.
        this.customField = customField;
    }

    /**
     * position indexes imagesList. The adapter must already exist, because it is refreshed right
     * after the removal.
     */
    public void deleteDocument(final int position) {

        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity)) {
            return;
        }

        String tempServerUrl = imagesList.get(position).getImageUrl();

        final String serverUrl = tempServerUrl.startsWith("https://") || tempServerUrl.startsWith("http://") ? tempServerUrl : imagesList.get(position).getServerUrl();
        Log.e(TAG, "server url :: " + serverUrl);
        // The item leaves the list before any request, so the UI updates at once whatever the
        // outcome. When the last item goes, the required marker depends only on whether the field
        // is mandatory.
        imagesList.remove(position);
        customFieldDocumentAdapter.notifyDataSetChanged();
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            tvRequired.setVisibility(customField.isMandatory() ? View.VISIBLE : View.GONE);
        }

        // With caching required, the delete is recorded in Realm and the task is saved locally
        // with no request.
        if (AppManager.getInstance().isCachingRequired(activity)) {

            RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), serverUrl);
            if (imagesList.size() > 0) {
                updateCustomField();
            } else {
                // An empty field is stored as "" rather than "[]". render then gets null from Gson
                // and shows no items.
                customField.setFleet_data("");
                customField.setData("");
            }
            RealmOperations.updateRealmDatabase(activity, task);

            return;
        }

        // The server identifies the document by the URL sent as data, together with status
        // "delete".
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", serverUrl)
                .add("job_id", task.getJob_id())
                .add("status", "delete")
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // On success the remaining list is written back, or the field is cleared if the
                // list is empty. The delete is then recorded in Realm and the task updated if
                // present.
                if (imagesList.size() > 0) {
                    updateCustomField();
                } else {
                    customField.setFleet_data("");
                    customField.setData("");
                }
                RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), serverUrl);
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(final APIError error) {
                // Only failures whose status code calls for caching record the delete locally.
                // Other failures leave the field data and Realm unchanged.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    if (imagesList.size() > 0) {
                        updateCustomField();
                    } else {
                        customField.setFleet_data("");
                        customField.setData("");
                    }
                    RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), serverUrl);
                    RealmOperations.updateRealmDatabase(activity, task);
                }
            }
        });
    }

    /**
     * update the imagesList in custom field.
     */
    private void updateCustomField() {
        ArrayList<String> tempUrl = new ArrayList<>();
        for (ImageListItem image : imagesList) {
            tempUrl.add(image.getServerUrl()!=null?image.getServerUrl():image.getImageUrl());
        }
        String json = new Gson().toJson(tempUrl, new TypeToken<ArrayList<String>>() {
        }.getType());
        // The same JSON goes into both fleet_data and data, so render reads the same list
        // whichever one it picks.
        customField.setFleet_data(json);
        customField.setData(json);
    }
}
