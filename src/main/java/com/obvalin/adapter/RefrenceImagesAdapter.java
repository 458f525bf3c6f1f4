/*
 * Shows reference images from a list of paths as circular Picasso thumbnails with a placeholder,
 * and opens AddImagesDialog on the tapped image. Unlike ImagesAdapter, every path goes straight to
 * Picasso's string loader, and the dialog gets the adapter's own list with no captions.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.plugin.CircleTransform;

import java.util.ArrayList;

public class RefrenceImagesAdapter extends RecyclerView.Adapter<RefrenceImagesAdapter.ViewHolder> {
    private ArrayList<String> imagesList;
    private Activity activity;
    /**
     * Set from the parent in onCreateViewHolder and used there to inflate the row.
     */
    private Context context;
    /**
     * Half the default display's width in pixels, fixed at construction: a 1080-pixel-wide screen
     * gives 540.
     */
    private final int SQUARE_EDGE;

    public RefrenceImagesAdapter(Activity activity, ArrayList<String> imagesList) {
        this.imagesList = imagesList;
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SQUARE_EDGE = metrics.widthPixels / 2;
    }

    @Override
    public RefrenceImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.refrence_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RefrenceImagesAdapter.ViewHolder holder, final int position) {
        String imagePath = imagesList.get(position);
        Picasso.get().load(imagePath).transform(new CircleTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
        // The click captures the position passed at bind time; a holder rebound for another row
        // gets a new listener carrying the new position.
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewImages(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;

        private View snapshotView;

        ViewHolder(View convertView) {
            super(convertView);
            snapshotView = convertView;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
        }
    }

    /**
     * Hands the dialog the adapter's list reference, the title "Images" and the tapped position as
     * the starting image.
     */
    private void viewImages(int position) {
        new AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build()
                .show();
    }
}
