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
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class SignupTemplateDocumentAdapter extends RecyclerView.Adapter<SignupTemplateDocumentAdapter.ViewHolder> {

    private final String TAG = SignupTemplateDocumentAdapter.class.getName();
    private ArrayList<ImageListItem> imagesList;
    private VerificationActivity activity;
    private final CustomField customField;

    public SignupTemplateDocumentAdapter(VerificationActivity activity, ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        this.customField = customField;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_scroll_document_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        final String documentUrl = imageListItem.getImageUrl();

        // Only the UPLOADING event shows the spinner, and every other event hides it, so a rebound
        // row never keeps a stale spinner.
        viewHolder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        // Extension checks are exact and case-sensitive, so "scan.JPG" or "scan.jpg?x=1" skips
        // both image branches and falls to the icon branch.
        if ((documentUrl.endsWith(".jpeg") || documentUrl.endsWith(".jpg") || documentUrl.endsWith(".png")) && (documentUrl.startsWith("https://") || documentUrl.startsWith("http://"))) {
            Picasso.get().load(documentUrl).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(viewHolder.imgSnapshot);
        } else if ((documentUrl.endsWith(".jpeg") || documentUrl.endsWith(".jpg") || documentUrl.endsWith(".png")) && (!documentUrl.startsWith("https://") || !documentUrl.startsWith("http://"))) {
            Picasso.get().load(new File(documentUrl)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(viewHolder.imgSnapshot);
        } else {
            // A recycled row drops the thumbnail it showed, and its pending load, so the icon shows.
            Picasso.get().cancelRequest(viewHolder.imgSnapshot);
            viewHolder.imgSnapshot.setImageDrawable(null);
            // Icons are set as the view's background while the image drawable stays null. ".docx"
            // needs its own test because it does not end with ".doc".
            if (documentUrl.endsWith(".pdf")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf);
            } else if (documentUrl.endsWith(".csv")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv);
            } else if (documentUrl.endsWith(".doc")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc);
            } else if (documentUrl.endsWith(".docx")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx);
            } else if (documentUrl.endsWith(".ppt")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_ppt);
            } else if (documentUrl.endsWith(".pptx")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx);
            } else if (documentUrl.endsWith(".xls")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls);
            } else if (documentUrl.endsWith(".xlsx")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx);
            } else if (documentUrl.endsWith(".txt")) {
                viewHolder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt);
            } else {
                // Any other extension, or no extension at all, shows the placeholder as the
                // background.
                viewHolder.imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
            }
        }

        // The name is the text after the last slash, so "/storage/docs/report.pdf" shows
        // "report.pdf". A path with no slash leaves the recycled row's previous name in place.
        if (!documentUrl.isEmpty() && documentUrl.contains("/")) {
            String fileName = documentUrl.substring(documentUrl.lastIndexOf("/") + 1);
            Log.e(TAG, fileName);
            viewHolder.tvName.setText(fileName);
        }

        viewHolder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File file = null;
                    Intent intent = null;
                    // The same string is first tried as a local path; only when no file exists
                    // there is it treated as a URL.
                    file = new File(documentUrl);
                    if (file.exists()) {
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type comes from the extension via Utils.fileExt. An extension
                        // MimeTypeMap does not know gives null, and the intent then carries no
                        // type.
                        String mimeType = myMime.getMimeTypeFromExtension(Utils.fileExt(documentUrl));

                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(activity, "com.pickup.au.driver.provider", file);
                                intent.setDataAndType(uri, mimeType);
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), mimeType);
                            }
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The URL round trip validates the string. A malformed URL or URI lands in
                        // the catch blocks below, which print the stack trace and open nothing.
                        Uri uri = Uri.parse(new URL(documentUrl).toURI().toString());
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
                        activity.startActivity(viewIntent);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        });

        // A null customField is treated as editable, so the delete control shows.
        if (customField != null && customField.isReadOnly()) {
            viewHolder.llDeleteImage.setVisibility(View.GONE);
        } else {
            viewHolder.llDeleteImage.setVisibility(View.VISIBLE);
        }
        viewHolder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the position captured at bind time; notifyDataSetChanged rebinds the
                // rows, so it is renewed after each refresh.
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
        // Every idle event reaches the single default branch, so all idle states get the same
        // confirmation dialog.
        if (imageListItem.getEvent().isIdle()) {
            switch (imageListItem.getEvent()) {
                default:
                    new OptionsDialog.Builder(activity)
                            .message(R.string.delete_this_document_text)
                            .listener(new OptionsDialog.Listener() {
                                @Override
                                public void performPositiveAction(int dialogId, Bundle bundle) {
                                    // The field's index in the signup template is set before the
                                    // delete call, so the activity deletes from this field rather
                                    // than from the last field it recorded. indexOf returns -1 if
                                    // the field is not in the template.
                                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                                    activity.deleteCustomFieldDocument(position);
                                }

                                @Override
                                public void performNegativeAction(int dialogId, Bundle bundle) {
                                }
                            }).build().show();
                    break;
            }
        } else {
            // For an event whose message is "Uploading...", the dots are stripped and the snackbar
            // reads "Please wait: Uploading is in progress...".
            String message = "Please wait: " + (imageListItem.getEvent().getMessage(activity).replace("...", "")) + " is in progress...";
            Utils.snackBar(activity, message, Utils.SNACKBAR_INFO);
        }

    }

    /*
     * Replaces the data set and refreshes the list.
     * */
    public void refreshAdapterDataSet(ArrayList<ImageListItem> dataSet) {
        // The list is cleared and then refilled, unless dataSet is imagesList itself.
        if (imagesList != dataSet) {
            // imagesList is the same object the caller passed to the constructor, so clearing it
            // also empties the caller's list. When dataSet is that object, clearing first would
            // leave nothing to copy back.
            imagesList.clear();
            imagesList.addAll(dataSet);
        }
        notifyDataSetChanged();
    }

    /**
     * View holder class to hold the state of recycler view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;
        private TextView tvName;

        ViewHolder(View imageView) {
            super(imageView);
            snapshotView = imageView;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage);
            tvName = snapshotView.findViewById(R.id.tvName);
        }
    }
}
