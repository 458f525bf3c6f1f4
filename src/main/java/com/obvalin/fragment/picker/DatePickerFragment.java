package com.obvalin.fragment.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog. The preset date defaults to today; the month is zero-based as in
 * {@link Calendar}. Minimum and maximum dates (epoch millis) are applied only when set.
 * The chosen date goes to the listener.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private long minDate = -1;
    private long maxDate = -1;

    public DatePickerFragment() {
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * @param month zero-based month (0 = January)
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        int presetYear = year >= 0 ? year : today.get(Calendar.YEAR);
        int presetMonth = month >= 0 ? month : today.get(Calendar.MONTH);
        int presetDay = day > 0 ? day : today.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), listener, presetYear, presetMonth, presetDay);
        if (minDate >= 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate >= 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        return dialog;
    }
}
