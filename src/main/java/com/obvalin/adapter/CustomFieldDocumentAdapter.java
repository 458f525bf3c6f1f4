/*
 * Shows a custom field's attached documents as a row of tiles, each with a name, a thumbnail or
 * file-type icon, an upload spinner and a delete button. onBindViewHolder reads each ImageListItem
 * from the list shared with TaskDetailsActivity. It works out a name and a MIME type from the
 * item's caption or URL, then picks an icon from that MIME type. Tapping a tile opens the file in
 * another app: the file on disk if it exists, otherwise its URL. Deleting goes through
 * checkDeleteStatus, which blocks items that are still busy and, after confirmation, hands the row
 * position back to the activity.
 */
package com.obvalin.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * <p>
 * The type Custom field document adapter.
 * </p>
 *
 */
public class CustomFieldDocumentAdapter extends RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder> {

    /**
     * Tag passed to the app's Log wrapper for this adapter's messages.
     */
    private String TAG = CustomFieldDocumentAdapter.class.getName();

    /**
     * Held by reference, not copied, so changes the activity makes to this list show up here once
     * the adapter is notified; row positions index straight into it.
     */
    private ArrayList<ImageListItem> mDocumentsList;
    /**
     * Read from the activity once, in the constructor; its completed and editable flags decide
     * whether deleting is offered.
     */
    private Task task;
    private TaskDetailsActivity activity;
    /**
     * The field these documents belong to; its index in the task's custom field list is handed to
     * the activity before a delete.
     */
    private final CustomField customField;

    /**
     * Instantiates a new Custom field document adapter.
     *
     * @param activity
     * @param images
     * @param customField
     */
    public CustomFieldDocumentAdapter(TaskDetailsActivity activity, ArrayList<ImageListItem> images, CustomField customField) {
        this.mDocumentsList = images;
        this.activity = activity;
        this.task = activity.getCurrentTask();
        this.customField = customField;
        DisplayMetrics mMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_document_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ImageListItem imageListItem = mDocumentsList.get(position);
        String imageUrl = imageListItem.getImageUrl();
        // The spinner shows only while the item's event is UPLOADING; any other event, idle or
        // not, hides it.
        holder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        String fileType = "";
        String mimeType = "";
        String fileName="";
        // A non-empty caption is read as fields joined by "&&": index 0 is the path used by the
        // tap handler, 1 the display name and 2 the MIME type. For example,
        // "/files/a.pdf&&a.pdf&&application/pdf" gives the name "a.pdf" and the type
        // "application/pdf". Without a caption the MIME type is guessed from the URL's extension,
        // and that guess may be null.
        if (imageListItem.getCaptionText() != null && !imageListItem.getCaptionText().isEmpty()) {
            String[] arrDocData = imageListItem.getCaptionText().split("&&");
            fileName=arrDocData[1];
            fileType = arrDocData[2];
        } else if (imageListItem.getImageUrl() != null && !imageListItem.getImageUrl().isEmpty()) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.fileExt(imageListItem.getImageUrl()));
        }
        Log.e(TAG,fileName);
        // The name is written only when no upload is in progress, so an uploading tile keeps
        // whatever text its view already holds.
        if(holder.rlProgressBar.getVisibility() != View.VISIBLE){
            if (!fileName.isEmpty()){
                holder.tvName.setText(fileName);
            }else{
                // Falls back to the last URL segment, e.g. "docs/report.docx" gives "report.docx";
                // a URL with no slash leaves the name unset.
                if(imageUrl!=null && !imageUrl.isEmpty() && imageUrl.contains("/") && imageUrl.lastIndexOf("/")>-1){
                    fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                    holder.tvName.setText(fileName);
                }
            }
        }

        int type;
        // The caption's type wins over the extension guess, and a null guess becomes "" so the
        // string switch cannot throw; unmatched types map to -1. Codes 0 to 2 are the image types,
        // and 4 and 5 both mean CSV.
        switch (fileType.isEmpty() ? (mimeType == null ? "" : mimeType) : fileType) {
            case "image/jpeg":
                type = 2;
                break;
            case "image/png":
                type = 0;
                break;
            case "image/pjpeg":
                type = 1;
                break;
            case "application/pdf":
                type = 3;
                break;
            case "text/csv":
                type = 4;
                break;
            case "text/comma-separated-values":
                type = 5;
                break;
            case "application/msword":
                type = 6;
                break;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                type = 7;
                break;
            case "application/vnd.ms-powerpoint":
                type = 8;
                break;
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                type = 9;
                break;
            case "application/vnd.ms-excel":
                type = 10;
                break;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                type = 11;
                break;
            case "text/plain":
                type = 12;
                break;
            default:
                type = -1;
                break;
        }

        // A recycled row drops the image it showed, and its pending load, before this row's image
        // or icon is set.
        Picasso.get().cancelRequest(holder.imgSnapshot);
        holder.imgSnapshot.setImageDrawable(null);
        // Image codes load a rounded thumbnail; every other code sets a background drawable for
        // its format, with the placeholder for unknown types.
        switch (type) {
            case 0:
            case 1:
            case 2:

                // An http or https prefix means a remote image, and anything else is treated as a
                // local file path; imageUrl must be non-null here.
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
                break;
            case 3:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf);
                break;
            case 4:
            case 5:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv);
                break;
            case 6:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc);
                break;
            case 7:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx);
                break;
            case 8:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_ppt);
                break;
            case 9:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx);
                break;
            case 10:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls);
                break;
            case 11:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx);
                break;
            case 12:
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt);
                break;
            default:
                holder.imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
                break;
        }


        // Captures the bind-time position and re-reads the item from the list when tapped.
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String path;
                    // A caption, when present, supplies the path as its first "&&" field;
                    // otherwise the URL itself is used as the path.
                    if (mDocumentsList.get(position).getCaptionText() != null) {
                        path = mDocumentsList.get(position).getCaptionText().split("&&")[0];
                    } else {
                        path = mDocumentsList.get(position).getImageUrl();
                    }
                    File file = new File(path);
                    // A file on disk is opened with whatever app handles the MIME type of its
                    // extension.
                    if (file.exists()) {
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        String mimeType = myMime.getMimeTypeFromExtension(Utils.fileExt(path));
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                newIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.pickup.au.driver.provider",file), mimeType);
                            } else {
                                newIntent.setDataAndType(Uri.fromFile(file), mimeType);
                            }
                            activity.startActivity(newIntent);
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // When the path is not a file on disk, the item's URL is opened instead. A
                        // malformed URL throws, and the outer catch only prints the trace.
                        URL url = new URL(mDocumentsList.get(position).getImageUrl());
                        Uri imageUri = Uri.parse(url.toURI().toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUri.toString()));
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The delete listener is attached only for tasks that are not completed, while the
        // button's visibility follows isEditable separately.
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
        // One tile per list entry.
        return mDocumentsList.size();
    }

    /**
     * Caches the tile's child views so each bind does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;
        private View snapshotView;
        private TextView tvName;

        ViewHolder(View snapshotView) {
            super(snapshotView);
            this.snapshotView = snapshotView;
            imgSnapshot = this.snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = this.snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = this.snapshotView.findViewById(R.id.llDeleteImage);
            tvName = this.snapshotView.findViewById(R.id.tvName);
        }
    }

    /**
     * Opens the image viewer dialog over every item in list order, starting at the given position;
     * URLs and captions go in as two parallel lists.
     */
    private void viewImages(int position) {
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        for (ImageListItem imageListItem : mDocumentsList) {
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
        // Any event other than idle, such as an upload in progress, blocks deletion and only shows
        // a snackbar.
        ImageListItem imageListItem = mDocumentsList.get(position);
        if (!imageListItem.getEvent().isIdle()) {
            String pendingTaskMessage = imageListItem.getEvent().getMessage(activity).replace("...", "");

            String message = Restring.getString(activity, R.string.please_wait_while_uploading_document_text);
            Utils.snackBar(activity, message, activity.getWindow().getDecorView(), Utils.SNACKBAR_INFO);
            return;
        }

        // Deletion needs confirmation; the negative action does nothing.
        new OptionsDialog.Builder(activity)
                .message(R.string.delete_this_document_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        // Records which custom field this is before the delete call, since
                        // deleteCustomFieldDocument receives only the document's position; indexOf
                        // gives -1 if the field is not in the task's list.
                        activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                        Log.e(TAG, "Position :: " + position);
                        activity.deleteCustomFieldDocument(position);
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {

                    }
                })
                .build().show();
    }
}
