/*
 * Shows a custom field's images as a row of rounded thumbnails, each with an upload spinner and a
 * delete button. onBindViewHolder loads each ImageListItem's URL, remote or local, through
 * Picasso. Tapping a thumbnail opens the image viewer dialog over the whole list at that position.
 * Deleting goes through checkDeleteStatus, which refuses while the item's event is not idle and,
 * once confirmed, hands the position and the field's index back to TaskDetailsActivity.
 */
package com.obvalin.adapter;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>
 * The type Custom field image adapter.
 * </p>
 *
 */
public class CustomFieldImageAdapter extends RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder> {

    private String TAG = CustomFieldImageAdapter.class.getName();

    /**
     * The activity's list, held by reference; positions index directly into it.
     */
    private ArrayList<ImageListItem> imagesList;
    /**
     * Taken from the activity at construction; its completed and editable flags govern whether
     * deleting is offered.
     */
    private Task task;
    private TaskDetailsActivity activity;
    /**
     * Identifies which custom field these images belong to when a delete is confirmed.
     */
    private final CustomField customField;

    /**
     * Instantiates a new Custom field image adapter.
     *
     * @param activity
     * @param imagesList
     * @param customField
     */
    public CustomFieldImageAdapter(TaskDetailsActivity activity, ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        this.task = activity.getCurrentTask();
        this.customField = customField;
        DisplayMetrics mMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        String imageUrl = imageListItem.getImageUrl();
        // The spinner is visible only while the item's event is UPLOADING.
        holder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        // An http or https prefix means a remote URL, otherwise a local file path; a null URL
        // would throw here.
        if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
            Picasso.get()
                    .load(imageUrl)
                    .transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        } else {
            Picasso.get()
                    .load(new File(imageUrl))
                    .transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        }

        // Uses the position captured at bind time as the viewer's starting image.
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewImages(position);
            }
        });

        // The delete listener is attached only for tasks that are not completed, while visibility
        // follows isEditable.
        if (!task.isCompleted()) {
            holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkDeleteStatus(position);
                }

            });
        }

        holder.llDeleteImage.setVisibility(task.isEditable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private View snapshotView;
        private LinearLayout llDeleteImage;

        ViewHolder(View snapshotView) {
            super(snapshotView);
            this.snapshotView = snapshotView;
            imgSnapshot = this.snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = this.snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = this.snapshotView.findViewById(R.id.llDeleteImage);
        }
    }

    /**
     * Builds parallel lists of URLs and captions for every image so the dialog can page through
     * all of them from the tapped one; e.g. tapping the third tile passes position 2.
     */
    private void viewImages(int position) {
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        for (ImageListItem imageListItem : imagesList) {
            images.add(imageListItem.getImageUrl());
            captions.add(imageListItem.getCaption());
        }
        new AddImagesDialog.Builder(activity)
                .images(images)
                .caption(captions)
                .title("Images")
                .position(position)
                .build().show();
    }

    /**
     * Check delete status.
     *
     * @param position the position
     */
    private void checkDeleteStatus(final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        // While an item is busy, the snackbar names the pending action, using its message with any
        // "..." removed, and deletion stops.
        if (!imageListItem.getEvent().isIdle()) {
            String pendingTaskMessage = imageListItem.getEvent().getMessage(activity).replace("...", "");
            Utils.snackBar(activity, "Please wait: " + pendingTaskMessage + " is in progress...", activity.getWindow().getDecorView(), Utils.SNACKBAR_INFO);
            return;
        }

        // Deletion needs confirmation; cancelling does nothing.
        new OptionsDialog.Builder(activity)
                .message(R.string.delete_this_image_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        // The field's index in the task's list is set on the activity before
                        // deleteCustomFieldImage, which takes only the image position; indexOf
                        // gives -1 if the field is absent.
                        activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                        Log.e(TAG, "Position :: " + position);
                        activity.deleteCustomFieldImage(position);
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {

                    }
                })
                .build().show();
    }
}
