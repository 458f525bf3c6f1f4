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
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class SignupTemplateImageAdapter extends RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder> {

    private ArrayList<ImageListItem> imagesList;
    private VerificationActivity activity;
    private final CustomField customField;

    public SignupTemplateImageAdapter(VerificationActivity activity, ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        this.customField = customField;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_scroll_image_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SignupTemplateImageAdapter.ViewHolder viewHolder, final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        final String imageUrl = imageListItem.getImageUrl();

        if (imageListItem.getEvent() == Constants.ActionEvent.UPLOADING) {
            viewHolder.rlProgressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rlProgressBar.setVisibility(View.GONE);
        }
        // Any path without an http prefix is read as a local file, so "/storage/emulated/0/a.jpg"
        // loads from disk. An empty path also takes this branch.
        if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
            Picasso.get().load(imageUrl).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(viewHolder.imgSnapshot);
        } else {
            Picasso.get().load(new File(imageUrl)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(viewHolder.imgSnapshot);
        }

        viewHolder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewImages(position);//for viewing image
            }
        });
        // A null customField counts as editable, so the delete control shows.
        if (customField != null && customField.isReadOnly()) {
            viewHolder.llDeleteImage.setVisibility(View.GONE);
        } else {
            viewHolder.llDeleteImage.setVisibility(View.VISIBLE);
        }
        viewHolder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDeleteStatus(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * This method is used to view all images.
     */
    private void viewImages(int position) {
        // The dialog receives every item's URL in list order, so tapping the third thumbnail opens
        // it at position 2, on that same image.
        ArrayList<String> imagesList = new ArrayList<>();
        for (ImageListItem imageListItem : this.imagesList) {
            imagesList.add(imageListItem.getImageUrl());
        }
        new AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build().show();
    }

    /**
     * Offers deletion when the item is idle, otherwise shows a wait message.
     */
    private void checkDeleteStatus(int position) {
        ImageListItem imageListItem = imagesList.get(position);
        // Only idle items can be deleted, and every idle event takes the single default branch to
        // the same dialog.
        if (imageListItem.getEvent().isIdle()) {
            switch (imageListItem.getEvent()) {
                default:
                    new OptionsDialog.Builder(activity)
                            .message(R.string.delete_this_image_text)
                            .listener(new OptionsDialog.Listener() {
                                @Override
                                public void performPositiveAction(int dialogId, Bundle bundle) {
                                    // The field's template index must be set before
                                    // deleteCustomFieldImage, so the activity removes the image
                                    // from this field. The position is the one captured when the
                                    // row was bound.
                                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                                    activity.deleteCustomFieldImage(position);
                                }

                                @Override
                                public void performNegativeAction(int dialogId, Bundle bundle) {
                                }
                            }).build().show();
                    break;
            }
        } else {
            // The event message loses its "...", so "Uploading..." becomes "Please wait: Uploading
            // is in progress...".
            String message = "Please wait: " + (imageListItem.getEvent().getMessage(activity).replace("...", "")) + " is in progress...";
            Utils.snackBar(activity, message, Utils.SNACKBAR_INFO);
        }

    }

    /**
     * Caches the row's thumbnail, spinner overlay and delete control, looked up once by id when
     * the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;

        ViewHolder(View imageView) {
            super(imageView);
            snapshotView = imageView;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage);
        }
    }
}
