/*
 * Serves ViewPager pages that each show one image from a list of URLs or file paths, with a
 * loading or error status text and an optional caption that toggles when the image is tapped.
 * instantiateItem inflates a page, starts a Picasso load and adds the page to the container. The
 * view itself is the page key, which isViewFromObject checks by identity and destroyItem removes.
 * Because getItemPosition always answers POSITION_NONE, every page is recreated after a data
 * change.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter used to show for task details activity images added through custom fields.
 */
public class ViewAddedImagesAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> imagesList;
    /**
     * May be null. When present, it is read at the same index as the images, so it must have an
     * entry for each image.
     */
    private final ArrayList<String> caption;
    private final LayoutInflater layoutInflater;

    /**
     * Constructor with arguments
     *
     * @param context  Activity from which adapter objects requests
     * @param images   Paths or URLs of the images
     * @param captions Captions of the images
     */
    public ViewAddedImagesAdapter(Activity context, ArrayList<String> images, ArrayList<String> captions) {
        this.activity = context;
        imagesList = images;
        caption = captions;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imagesList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = layoutInflater.inflate(R.layout.list_item_custom_field_image, container, false);

        final String imagePath = imagesList.get(position);
        final ImageView imgSnapshot = itemView.findViewById(R.id.imgSnapshot);
        final TextView tvInformation = itemView.findViewById(R.id.tvInformation);
        final TextView tvCaptions = itemView.findViewById(R.id.tvCaptions);
        // A caption row exists only for a non-empty caption; tapping the image then shows or hides
        // it.
        if (caption != null && !caption.get(position).isEmpty()) {
            tvCaptions.setVisibility(View.VISIBLE);
            tvCaptions.setText(caption.get(position));
            imgSnapshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tvCaptions.setVisibility(tvCaptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }
        // The loading text stays until Picasso reports success or an error, or is replaced below
        // when the path is null.
        tvInformation.setText(Restring.getString(activity, R.string.loading_text));

        /*
          Check if task image path is null then show error message
          on UI instead of showing picasso-placeholder image
         */
        if (imagePath == null) {
            tvInformation.setText(Restring.getString(activity, R.string.could_not_load_image));
        } else {
            /*
                Construct an anonymous class for executing on success and on error
                call back of picasso
             */
            Callback imageLoadedCallback = new Callback() {
                @Override
                public void onSuccess() {
                    // The status text is cleared once the image is in place.
                    tvInformation.setText("");
                    Picasso.get().load(imagePath).into(imgSnapshot);
                }

                @Override
                public void onError(Exception e) {
                    // Any load failure, including a missing local file, shows the connectivity
                    // message.
                    tvInformation.setText(Restring.getString(activity, R.string.internet_connectivity_issue_text));
                }
            };
            if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                Picasso.get().load(imagePath).into(imgSnapshot, imageLoadedCallback);

            } else {
                Picasso.get().load(new File(imagePath)).into(imgSnapshot, imageLoadedCallback);
            }

        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view that instantiateItem returned as the key undoes the earlier addView.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so changed
        // images and captions appear.
        return POSITION_NONE;
    }
}
