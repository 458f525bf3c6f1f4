/*
 * Shows the saved notification tone and opens a tone list when its row is tapped. The list's
 * adapter calls closeNotificationSoundChooser with the chosen tone, which hides the list again and
 * shows that name.
 */
package com.obvalin;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.adapter.RingtoneAdapter;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Settings screen: the notification sound, chosen from the phone's ringtones; the chooser reports
 * the chosen tone here.
 */
public class SettingsActivity extends BaseActivity implements RingtoneAdapter.RingtoneSelected, View.OnClickListener {

    private TextView tvNotificationSound;
    private RecyclerView rvRingtones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        tvNotificationSound = findViewById(R.id.tvNotificationSound);
        // The name comes from the app manager, so the row shows the last saved choice when the
        // screen opens.
        tvNotificationSound.setText(getAppManager().getNotificationToneName(this));
        rvRingtones = findViewById(R.id.rvRingtones);
        rvRingtones.setLayoutManager(new LinearLayoutManager(this));
        Utils.setOnClickListener(this, findViewById(R.id.llBack), findViewById(R.id.llNotificationSound));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            Transition.exit(this);
        } else if (v.getId() == R.id.llNotificationSound) {
            // A new adapter is built on each tap, so the list is rebuilt every time the chooser
            // opens.
            rvRingtones.setAdapter(new RingtoneAdapter(this));
            rvRingtones.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tone is already saved by the chooser; this closes it and shows the chosen name.
     */
    @Override
    public void closeNotificationSoundChooser(String toneName) {
        rvRingtones.setVisibility(View.GONE);
        tvNotificationSound.setText(toneName);
    }
}
