package com.obvalin.adapter;

import android.app.Activity;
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
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.plugin.RoundedCornerTransform;

import java.io.File;
import java.util.ArrayList;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ViewHolder> {
    private final static String TAG = ImagesAdapter.class.getSimpleName();
    private ArrayList<String> imagesList;
    private Activity activity;

    public ImagesAdapter(Activity activity, ArrayList<String> imagesList) {
        this.imagesList = imagesList;
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public ImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ImagesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImagesAdapter.ViewHolder holder, final int index) {
        // Uses the holder's adapter position rather than the index argument; the click listener
        // below captures this value as it stands at bind time.
        final int position = holder.getAdapterPosition();
        String imagePath = imagesList.get(position);
        holder.rlProgressBar.setVisibility(View.GONE);
        // Only these two lowercase scheme prefixes count as remote; a path such as
        // "/storage/x.jpg" goes through the File branch.
        if (imagePath.startsWith("https://") || imagePath.startsWith("http://")) {
            Picasso.get().load(imagePath).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
        } else {
            Picasso.get().load(new File(imagePath)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
        }
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewImages(position);
            }
        });
        // Hidden on every bind, so no row offers the delete control.
        holder.llDeleteImage.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;

        private View snapshotView;

        ViewHolder(View convertView) {
            super(convertView);
            snapshotView = convertView;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage);
        }

    }

    /**
     * Copies the paths into a fresh list and pairs each with an empty caption so both lists have
     * equal length: three images give three empty captions. The dialog opens at the tapped index
     * under the title "Images".
     */
    private void viewImages(int position) {
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();

        for (String image : imagesList) {
            images.add(image);
            captions.add("");
        }
        new AddImagesDialog.Builder(activity)
                .images(images)
                .caption(captions)
                .title("Images")
                .position(position)
                .build()
                .show();
    }
}
