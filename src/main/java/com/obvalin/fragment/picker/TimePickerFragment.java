/*
 * Callers set the listener and an optional preset hour and minute before the fragment is shown;
 * onCreateDialog then builds the platform time picker from them, filling any preset left at -1
 * from the current clock.
 */
package com.obvalin.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker dialog, in the device's 12/24-hour style. The preset time defaults to now; the
 * chosen time goes to the listener.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener listener;
    /**
     * -1 means unset; 0 is a real value, so setHour(0) presets midnight rather than the current
     * hour.
     */
    private int hour = -1;
    private int minute = -1;

    public TimePickerFragment() {
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        // Each field falls back on its own, so setting only the minute gives the current hour with
        // that minute.
        int presetHour = hour >= 0 ? hour : now.get(Calendar.HOUR_OF_DAY);
        int presetMinute = minute >= 0 ? minute : now.get(Calendar.MINUTE);
        return new TimePickerDialog(requireActivity(), listener, presetHour, presetMinute,
                DateFormat.is24HourFormat(requireActivity()));
    }
}
