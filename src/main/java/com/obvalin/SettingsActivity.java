package com.obvalin;

import com.obvalin.adapter.RingtoneAdapter;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

/**
 * Settings screen; the notification sound chooser reports the chosen tone here.
 */
public class SettingsActivity extends BaseActivity implements RingtoneAdapter.RingtoneSelected {

    /**
     * The tone is already saved by the chooser; this confirms the choice to the user.
     */
    @Override
    public void closeNotificationSoundChooser(String toneName) {
        Utils.snackBar(this, toneName, Utils.SNACKBAR_SUCCESS);
    }
}
