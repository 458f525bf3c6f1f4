/*
 * Shows a task's images in a horizontal RecyclerView, loading remote URLs or local file paths
 * through Picasso with rounded corners. Tapping an image opens AddImagesDialog at that position.
 * While the hosting task is not completed, each item also offers deletion. checkDeleteStatus
 * refuses to delete while any image is busy, then asks for confirmation. deleteImage removes the
 * item and its image_added history entry locally and then either records the deletion in Realm or
 * sends an image_deleted request to the server. The adapter works directly on the caller's list
 * and on the current task's history in TaskDetailsActivity.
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
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.TaskHistory;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;

public class AddedImagesAdapter extends RecyclerView.Adapter<AddedImagesAdapter.ViewHolder> {


    private static final String TAG = AddedImagesAdapter.class.getSimpleName();
    private TaskDetailsActivity activity;
    /**
     * Held by reference rather than copied, so removals in deleteImage change the caller's list
     * too.
     */
    private ArrayList<AddImageItem> imagesList;

    public AddedImagesAdapter(TaskDetailsActivity activity, ArrayList<AddImageItem> images) {
        this.imagesList = images;
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View snapshotView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_scroll_image_item, parent, false);

        return new ViewHolder(snapshotView);
    }

    // replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AddImageItem imageItem = this.imagesList.get(position);
        String url = imageItem.getImage();

        // The progress overlay is shown only while this item is uploading.
        holder.rlProgressBar.setVisibility(imageItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        // An http or https prefix selects loading from the network; any other value is treated as
        // a local file path.
        if (url.startsWith("https://") || imageItem.getImage().startsWith("http://")) {
            Picasso.get()
                    .load(url)
                    .transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        } else {
            Picasso.get()
                    .load(new File(url))
                    .transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        }
        // The listeners read the holder's current position, so after a removal the rows left act
        // on their own images.
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewImages(holder.getAdapterPosition());
            }
        });

        // Completed tasks get neither a delete listener nor a visible delete control.
        if (!activity.getCurrentTask().isCompleted()) {
            holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkDeleteStatus(holder.getAdapterPosition());

                }
            });
        }
        holder.llDeleteImage.setVisibility(activity.getCurrentTask().isCompleted() ? View.GONE : View.VISIBLE);
    }

    private void checkDeleteStatus(int index) {
        try {
            final AddImageItem imageItem = imagesList.get(index);

            // Deletion is blocked while any image is not idle or still has an empty id; the first
            // such item's event message is shown, so "Uploading..." becomes "Please wait:
            // Uploading is in progress...".
            for (AddImageItem listItem : imagesList) {
                if (listItem.getEvent().isIdle() && !listItem.getId().equalsIgnoreCase("")) {
                    continue;
                }
                String message = "Please wait: " + listItem.getEvent().getMessage(activity).replace("...", "") + " is in progress...";
                Utils.snackBar(activity, message, activity.getWindow().getDecorView(), Utils.SNACKBAR_INFO);
                return;
            }
            switch (imageItem.getEvent()) {
                case UPLOADING:
                    break;
                default:
                    break;
            }

            new OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_image_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int tag, Bundle params) {
                            // The item is marked DELETING only after the user confirms; cancelling
                            // changes nothing.
                            imageItem.setEvent(Constants.ActionEvent.DELETING);
                            deleteImage(index);
                        }

                        @Override
                        public void performNegativeAction(int tag, Bundle params) {

                        }
                    })
                    .build()
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_while_image_is_uploading) + "...",
                    activity.getWindow().getDecorView(), Utils.SNACKBAR_INFO);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return imagesList == null ? 0 : imagesList.size();
    }


    private void viewImages(int index) {
        // Paths and captions are built in list order, so index points the dialog at the tapped
        // image and its caption.
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> captionList = new ArrayList<>();
        for (AddImageItem imageItem : imagesList) {
            list.add(imageItem.getImage());
            captionList.add(imageItem.getCaption());
        }
        new AddImagesDialog.Builder(activity).images(list)
                .caption(captionList)
                .title("Images")
                .position(index)
                .build()
                .show();

    }

    private void deleteImage(int index) {
        try {
            final AddImageItem imageItem = imagesList.get(index);
            // The item is removed before the server replies; the callbacks below only update its
            // event state.
            imagesList.remove(index);
            ArrayList<TaskHistory> list = activity.getCurrentTask().getTask_history();
            // Only the first image_added entry whose id matches is removed, and the break stops
            // the loop before later indices shift.
            for (int i = 0; i < list.size(); i++) {
                TaskHistory taskHistory = list.get(i);
                if (taskHistory.getType().equals("image_added")) {
                    if (taskHistory.getId().equals(imageItem.getId())) {
                        list.remove(i);
                        break;
                    }
                }
            }

            final String id = Utils.assign(imageItem.getId());

            // When caching is required, the updated task is written to Realm and the deletion is
            // recorded there with the image path, job id and id; otherwise it is sent to the
            // server immediately.
            if (AppManager.getInstance().isCachingRequired(activity)) {
                RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                Log.e(TAG, imageItem.getImage() + "   " + activity.getCurrentTask().getJob_id() + " " + id);
                RealmOperations.deleteImage(activity, imageItem.getImage(), "image_app_optional_field"
                        , "image_deleted", activity.getCurrentTask().getJob_id(), id);
            } else {
                activity.itemAdded("image_deleted");
                CommonParams.Builder commonParams = new CommonParams.Builder();
                // The request carries the access token, job id, image id and the device's current
                // latitude and longitude with type image_deleted.
                commonParams.add("access_token", Dependencies.getAccessToken(activity))
                        .add("type", "image_deleted")
                        .add("job_id", activity.getCurrentTask().getJob_id())
                        .add("id", id)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity));
                Call<CommonResponse> commonResponseCall = RestClient.getApiInterface(activity).deleteTaskDetail(Dependencies.getStringLocale(activity),
                        commonParams.build().getMap());
                commonResponseCall.enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        // The outcome is recorded only on the removed item, which is no longer in
                        // the list.
                        imageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_DELETED);
                    }

                    @Override
                    public void failure(APIError error) {
                        imageItem.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_while_image_is_uploading) + "...",
                    activity.getWindow().getDecorView(), Utils.SNACKBAR_INFO);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;


        ViewHolder(View itemView) {
            super(itemView);
            this.snapshotView = itemView;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage);

        }
    }

}
