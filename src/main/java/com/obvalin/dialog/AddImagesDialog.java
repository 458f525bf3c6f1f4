package com.obvalin.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvalin.R;
import com.obvalin.adapter.ViewAddedImagesAdapter;

import java.util.ArrayList;

/**
 * Full-screen viewer for a list of images (URLs or local paths) with optional captions. It opens
 * at the given position; the user swipes between images, and a counter shows which one is on
 * screen. Close or back dismisses it.
 */
public class AddImagesDialog extends BaseDialog {

    private AddImagesDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_add_images, true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        setTextOrHide(find(R.id.tvDialogTitle), builder.title);

        final ArrayList<String> images = builder.images != null ? builder.images : new ArrayList<String>();
        final TextView tvCounter = find(R.id.tvDialogCounter);
        ViewPager viewPager = find(R.id.vpDialogImages);
        viewPager.setAdapter(new ViewAddedImagesAdapter(activity, images, builder.captions));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tvCounter.setText((position + 1) + "/" + images.size());
            }
        });
        int position = Math.max(0, Math.min(builder.position, images.size() - 1));
        viewPager.setCurrentItem(position, false);
        tvCounter.setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());

        find(R.id.btnDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private ArrayList<String> images;
        private ArrayList<String> captions;
        private String title;
        private int position;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder images(ArrayList<String> images) {
            this.images = images;
            return this;
        }

        /**
         * Captions in the same order as the images (one per image); without them no caption shows.
         */
        public Builder caption(ArrayList<String> captions) {
            this.captions = captions;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Index of the image shown first.
         */
        public Builder position(int position) {
            this.position = position;
            return this;
        }

        public AddImagesDialog build() {
            return new AddImagesDialog(this);
        }
    }
}
