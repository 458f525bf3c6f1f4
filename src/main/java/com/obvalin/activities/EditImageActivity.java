/*
 * Previews a local image file and lets the user type a caption, then returns the image path and
 * the trimmed caption as the activity result. When the "required" extra is true, the send button
 * starts hidden and afterTextChanged shows it only while the caption has non-blank text. Back
 * finishes without setting a result.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pickup.au.driver.R;
import com.squareup.picasso.Picasso;
import com.obvalin.appdata.Restring;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import java.io.File;

public class EditImageActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private final int iBack = R.id.llBack;
    private final int iSend = com.obvalin.R.id.fabSend;
    private EditText etCaptions;
    private String image;
    private FloatingActionButton fabSend;
    private boolean isCaptionMandatory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A file path, loaded from disk below with rounded corners and a placeholder.
        image = getIntent().getExtras().getString("image");
        isCaptionMandatory = getIntent().getExtras().getBoolean("required");
        setContentView(com.obvalin.R.layout.activity_edit_image);
        ImageView ivImage = findViewById(com.obvalin.R.id.ivImage);
        etCaptions = findViewById(com.obvalin.R.id.etCaptions);
        etCaptions.setHint(Restring.getString(this, com.obvalin.R.string.add_a_caption));
        LinearLayout llBack = findViewById(iBack);
        fabSend = findViewById(iSend);

        Picasso.get().load(new File(image))
                .transform(new RoundedCornerTransform())
                .placeholder(com.obvalin.R.mipmap.image_placeholder)
                .into(ivImage);
        // For an optional caption no watcher is registered and the send button stays visible from
        // the start.
        if (isCaptionMandatory) {
            fabSend.hide();
            etCaptions.addTextChangedListener(this);
        }
        Utils.setOnClickListener(this, llBack, fabSend);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iSend) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("image", image);
            // Trimmed before returning, so an optional caption may come back as an empty string.
            bundle.putString("captions", etCaptions.getText().toString().trim());
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (id == iBack) {
            // No setResult here, so the caller receives the default cancelled result.
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty, so "   " keeps the button hidden.
        if (s.toString().trim().isEmpty()) {
            fabSend.hide();
        } else {
            fabSend.show();
        }
    }
}
