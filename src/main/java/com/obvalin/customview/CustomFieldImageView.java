/*
 * Builds and runs the image-type custom field on the task details screen. render reads the field's
 * stored JSON array, preferring fleet_data over data, into imagesList and shows it in a horizontal
 * list. Picked images go through the permission callbacks and compressAndSaveImageBitmap into
 * uploadCustomFieldImage, and deleteImage handles removal. Each path either queues the change in
 * Realm when caching is required or posts a multipart request. imagesList is the shared state:
 * after each change, updateCustomField writes it back to the field as JSON. The constructor must
 * run before render, and render must run before any upload or delete, because those use
 * customField.
 */
package com.obvalin.customview;

import android.content.Context;
import android.content.pm.PackageManager;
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
import com.obvalin.adapter.CustomFieldImageAdapter;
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
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class CustomFieldImageView implements CustomField.Listener {

    private final String TAG = CustomFieldImageView.class.getSimpleName();

    /**
     * Request codes matched in onRequestPermissionsResult. PERM_READ_FILE and PERM_SAVE_BITMAP
     * lead to the same compress-and-save step.
     */
    private static final int PERM_CAMERA = 201, PERM_READ_FILE = 202, PERM_OPEN_GALLERY = 203, PERM_SAVE_BITMAP = 204;

    private TaskDetailsActivity activity;

    private View view;

    public ImageUtils imageUtils;

    private TextView tvCustomFieldLabel, tvRequired;

    private RelativeLayout rlAddImages;

    private LinearLayout llImages;

    private RecyclerView rvAddedImages;

    private ArrayList<ImageListItem> imagesList;

    private CustomFieldImageAdapter customFieldImageAdapter;

    private Task task;

    private CustomField customField;

    public CustomFieldImageView(Context context) {

        this.activity = ((TaskDetailsActivity) context);
        // A null context casts to null, so construction stops here with no view inflated and no
        // listeners set.
        if (this.activity == null) {
            return;
        }
        this.task = this.activity.getCurrentTask();
        view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_image, null);

        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(this.activity, R.string.required));
        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
        imagesList = new ArrayList<>();
        imageUtils = new ImageUtils(this.activity);

        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores this field's index within the task's custom field list on the activity
                // before the picker opens. The index comes from the customField that render
                // assigned.
                activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));

                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);

                imageUtils.pickImage(512, 513, customField.getAttribute());
            }
        }, rlAddImages);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        String data;
        // An empty fleet list "[]" counts as no fleet data. For example, fleet_data "[]" with data
        // "[\"a.jpg\"]" makes data the source.
        if(this.customField.getFleet_data() != null && !this.customField.getFleet_data().isEmpty()
                && !this.customField.getFleet_data().equalsIgnoreCase("[]")){
            data = this.customField.getFleet_data();
        } else {
            data = this.customField.getData();
        }
        // The marker is based on the raw string, so a stored "[]" is not empty and hides the
        // marker.
        if (task.isInProgress() && customField.isMandatory() && data.isEmpty()) {
            tvRequired.setVisibility(View.VISIBLE);
        } else {
            tvRequired.setVisibility(View.GONE);
        }
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        ArrayList<String> listData;
        // Gson returns null for an empty string, which the null check below handles. Text that is
        // not a JSON array fails to parse and becomes a one-element list holding that text.
        try {
            listData = new Gson().fromJson(data, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            listData = new ArrayList<>();
            listData.add(data);
        }
        Log.e(TAG, "fleet_data: "+data);
        imagesList = new ArrayList<>();
        if (listData != null) {
            for (String imageUrl : listData) {
                ImageListItem imageListItem = new ImageListItem(imageUrl);
                // Stored images start as LOADING, so getStatus sees them until the adapter changes
                // their event.
                imageListItem.setEvent(Constants.ActionEvent.LOADING);
                if (customField.getCaption() != null) {
                    for (Caption caption : customField.getCaption()) {
                        // Captions are matched by exact URL, and the first match wins.
                        if (caption.getImage_url().equals(imageUrl)) {
                            imageListItem.setCaption(caption.getCaption_data());
                            break;
                        }
                    }
                }
                imagesList.add(imageListItem);

            }
        }
        // The add button is only ever hidden here and never shown again, so a non-editable task
        // keeps it hidden.
        if (!task.isEditable()) {
            rlAddImages.setVisibility(View.GONE);
        }
        // With no images, no adapter is made here. uploadCustomFieldImage creates one on the first
        // upload.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldImageAdapter = new CustomFieldImageAdapter(activity, imagesList, this.customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }

        return view;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The outcome depends only on the first grant result. A denial of any request code shows
        // the same snackbar.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERM_CAMERA:
                    imageUtils.startCamera();
                    break;
                case PERM_SAVE_BITMAP:
                    compressAndSaveImageBitmap();
                    break;
                case PERM_OPEN_GALLERY:
                    imageUtils.openGallery();
                    break;
                case PERM_READ_FILE:
                    compressAndSaveImageBitmap();
                    break;

            }
        } else {
            Utils.snackBar(activity, Restring.getString(activity, R.string.permission_was_not_granted_text), rlAddImages, 0);
        }
    }

    public void uploadCustomFieldImage(final String imageUrl, final String caption) {

        // Without network or cache the image is dropped silently and nothing is added.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity)) {
            return;
        }

        final ImageListItem imageItem = new ImageListItem(imageUrl);
        imageItem.setEvent(Constants.ActionEvent.UPLOADING);
        imageItem.setCaption(caption);
        // The item is appended before the request so its progress shows at once. The success
        // callback finds it wherever it then stands.
        imagesList.add(imageItem);

        llImages.setVisibility(View.VISIBLE);

        if (customFieldImageAdapter != null) {
            customFieldImageAdapter.notifyDataSetChanged();
        } else {
            customFieldImageAdapter = new CustomFieldImageAdapter(activity, imagesList, this.customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }

        // The field data already lists the new image's local path while the request runs, because
        // the item has no serverUrl yet.
        updateCustomField();

        String filePath = imageItem.getImageUrl();

        // In caching mode nothing is sent now. The image is marked uploaded and queued in Realm
        // with its local path, which is also its server URL until the sync, so a delete finds it.
        if (AppManager.getInstance().isCachingRequired(activity)) {

            // The event is marked uploaded before the Realm steps, so getStatus stops reporting
            // this item as in progress.
            imageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            imageItem.setServerUrl(filePath);
            customFieldImageAdapter.notifyDataSetChanged();
            customField.setNeedsUpdate(false);
            RealmOperations.updateRealmDatabase(activity, task);
            tvRequired.setVisibility(View.GONE);
            RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added", task.getJob_id(), filePath, "", caption);
            updateCustomField();
            return;
        }

        // Location and caption travel with the file, and the field is identified by its label and
        // the task's job id.
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .addFile("custom_image", new File(filePath))
                .add("caption", caption)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity)
                .updateCustomFields(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this.activity, false, true) {
            @Override
            public void success(CommonResponse data) {
                // The reply's data is taken as the uploaded image's URL. From now on
                // updateCustomField writes that URL instead of the local path.
                imageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customFieldImageAdapter.notifyDataSetChanged();
                customField.setNeedsUpdate(false);
                imageItem.setServerUrl(data.getData());
                imageItem.setUrl(data.getData());
                // The uploaded item keeps its own place, whatever was added or removed while the
                // request was in flight.
                int position = imagesList.indexOf(imageItem);
                if (position >= 0) imagesList.set(position, imageItem);
                updateCustomField();
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // A status code that calls for caching takes the same route as offline caching.
                // The field data keeps the local path written before the request.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    imageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    imageItem.setServerUrl(filePath);
                    customFieldImageAdapter.notifyDataSetChanged();
                    customField.setNeedsUpdate(false);
                    RealmOperations.updateRealmDatabase(activity, task);
                    tvRequired.setVisibility(View.GONE);
                    RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added", task.getJob_id(), filePath, "", caption);

                } else {
                    // Any other failure removes the item and rewrites the field data without it.
                    imagesList.remove(imageItem);
                    customFieldImageAdapter.notifyDataSetChanged();
                    updateCustomField();
                }
            }
        });


    }

    /**
     * A null path means the source could not be read. The user is told and no upload starts.
     */
    public void compressAndSaveImageBitmap() {

        String path = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + path);
        if (path == null) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0);
            return;
        }

        // When the task asks for captions, the captions screen opens first and no upload starts
        // here.
        if (task.hasImagesCaption()) {
            activity.openAddCaptionsActivity(path, 541);
        } else {
            uploadCustomFieldImage(path, "");
        }
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Returns the first item event that reports processing. If none does, the list counts as
        // fully uploaded. An empty or null list gives NONE, so a field with no images never looks
        // in progress.
        Constants.ActionEvent actionEvent = null;
        if (imagesList == null) {
            return Constants.ActionEvent.NONE;
        } else {
            if (imagesList.isEmpty()) {
                return Constants.ActionEvent.NONE;
            }
        }
        for (ImageListItem item : imagesList) {
            actionEvent = item.getEvent();
            if (actionEvent.isProcessing()) {
                break;
            }
        }
        if (actionEvent != null && actionEvent.isProcessing()) {
            return actionEvent;
        } else {
            return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
        }

    }

    @Override
    public void reflect(CustomField field) {
        this.customField = field;
    }

    public void deleteImage(int position) {
        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity)) {
            return;
        }
        String finalServerUrl;
        String filePath = imagesList.get(position).getImageUrl();
        if (!filePath.startsWith("https://") && !filePath.startsWith("http://")) {
            finalServerUrl = imagesList.get(position).getServerUrl();
        } else {
            finalServerUrl = filePath;
        }

        Log.e(TAG, "server url :: " + finalServerUrl);

        // The item leaves the list before any request, so the UI updates at once whatever the
        // outcome.
        imagesList.remove(position);
        customFieldImageAdapter.notifyDataSetChanged();

        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            // Once the last image is gone, the marker follows only the mandatory flag, whether or
            // not the task is in progress.
            tvRequired.setVisibility(customField.isMandatory() ? View.VISIBLE : View.GONE);
        }
        if (AppManager.getInstance().isCachingRequired(activity)) {
            // The Realm queue entry uses the resolved URL as both the image key and the data, so
            // it matches the entry a cached upload stored under its path.
            RealmOperations.deleteImage(activity, finalServerUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), finalServerUrl);
            if (imagesList.size() > 0) {
                updateCustomField();
            } else {
                // An emptied field stores "" rather than "[]". render reads "" as no images and,
                // for a mandatory in-progress task, as required.
                customField.setFleet_data("");
                customField.setData("");
            }
            RealmOperations.updateRealmDatabase(activity, task);
            return;
        }

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", finalServerUrl)
                .add("job_id", task.getJob_id())
                .add("status", "delete")
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this.activity, false, true) {
            @Override
            public void success(CommonResponse data) {
                // The server accepted the delete, so the field data and the local Realm records
                // are brought in line with the shortened list.
                if (imagesList.size() > 0) {
                    updateCustomField();
                } else {
                    customField.setFleet_data("");
                    customField.setData("");
                }
                RealmOperations.deleteImage(activity, finalServerUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), finalServerUrl);
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                // Failures that do not call for caching change nothing further, and the item stays
                // out of the list.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    if (imagesList.size() > 0) {
                        updateCustomField();
                    } else {
                        customField.setFleet_data("");
                        customField.setData("");
                    }
                    RealmOperations.deleteImage(activity, finalServerUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()), finalServerUrl);
                    RealmOperations.updateRealmDatabase(activity, task);
                }
            }
        });

    }

    private void updateCustomField() {
        ArrayList<String> listImage = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            if (item.getServerUrl() != null) {
                listImage.add(item.getServerUrl());
            } else {
                listImage.add(item.getImageUrl());
            }
        }
        String data = new Gson().toJson(
                listImage,
                new TypeToken<ArrayList<String>>() {
                }.getType());
        customField.setFleet_data(data);
        customField.setData(data);
    }

    @Override
    public Object getView() {
        // Returns this helper, not an Android view; render is what returns the inflated layout.
        return this;
    }
}
