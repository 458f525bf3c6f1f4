/*
 * Shows a calendar custom field of a task as a tappable row that opens a date picker, followed by
 * a time picker for the date-time types, and saves the picked value. render fills the row from the
 * field's stored text and wires the click listener. onDateSet and onTimeSet check the pick and
 * hand it to performSaveAction, which either stores it locally through updateCfAndDb or posts it
 * to the server. The year to minute fields, currentDate and event are shared by all these paths.
 * currentDate is the shown text of the last stored value and is used to skip saving an unchanged
 * pick.
 */
package com.obvalin.customview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Class is responsible for showing date time picker on tapping the Calendar custom field
 */
public class CustomFieldCalendarView implements CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Used as the fragment tag for both the date and the time picker dialogs.
     */
    private final String TAG = CustomFieldCalendarView.class.getSimpleName();

    private TaskDetailsActivity activity;
    private View view;
    private TextView tvCustomFieldLabel, tvCustomFieldValue, tvRequired;
    private ProgressBar vProgress;
    private RelativeLayout rootCustomFieldCalendar;
    private ImageView imgLock;
    private CustomField customField;
    private Task task;
    /**
     * Save state reported by getStatus; it stays null until a save first starts.
     */
    private Constants.ActionEvent event;
    private Locale mLocale;

    /**
     * Locale-formatted text of the stored value, or "" when there is none; a pick whose formatted
     * text equals it is not saved again.
     */
    private String currentDate = "";
    /**
     * Last parsed or picked values, with 0 meaning unset; month is zero-based as in Calendar, so
     * the text "05" is kept as 4.
     */
    private int year, month, day, hour, minute;

    public CustomFieldCalendarView(Context context) {
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        // The context must be a TaskDetailsActivity, since the cast throws ClassCastException for
        // any other type; when it is null every view stays null and render cannot be used.
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;
        task = activity.getCurrentTask();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_custom_field_calendar, null);

        imgLock = view.findViewById(R.id.imgLock);
        vProgress = view.findViewById(R.id.vProgress);
        rootCustomFieldCalendar = view.findViewById(R.id.rootCustomFieldCalendar);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        tvCustomFieldValue.setHint(Restring.getString(activity, R.string.tap_to_insert_date_text));
        mLocale = Dependencies.getLocale(context);
    }

    /**
     * Builds the row's click listener, which opens a DatePickerFragment bounded by the field's
     * data type and preset with the last date.
     */
    private View.OnClickListener getListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                // The listener is removed and put back after 1000 ms, so a second tap within that
                // second cannot open another picker.
                rootCustomFieldCalendar.setOnClickListener(null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootCustomFieldCalendar.setOnClickListener(getListener());
                    }
                }, 1000);
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setListener(CustomFieldCalendarView.this);
                // Start of the task's day in milliseconds, which is the base for the Date-*
                // bounds; the Datetime-* bounds use the current clock instead.
                final long timeInMillis = activity.getCurrentTask().getOnlyDateOfTask().getTime();
                switch (customField.getData_type()) {
                    case "Date-Past":
                        // allow up to 23:59 of the task's day
                        datePickerFragment.setMaxDate(timeInMillis + 86340000L);
                        break;
                    case "Date-Future":
                        datePickerFragment.setMinDate(timeInMillis);
                        break;
                    case "Datetime-Past":
                        // The extra 60000 ms lets the current minute itself still be picked.
                        datePickerFragment.setMaxDate(System.currentTimeMillis() + 60000L);
                        break;
                    case "Datetime-Future":
                        datePickerFragment.setMinDate(System.currentTimeMillis());
                        break;
                    // Setting min and max to the same instant leaves only the task's day
                    // selectable.
                    case "Date-Today":
                        datePickerFragment.setMinDate(timeInMillis);
                        datePickerFragment.setMaxDate(timeInMillis);
                        break;
                }

                // The picker is preset only when all three saved parts are positive; otherwise it
                // opens on its own default date.
                if (year > 0 && month > 0 && day > 0) {
                    datePickerFragment.setDay(day);
                    datePickerFragment.setMonth(month);
                    datePickerFragment.setYear(year);
                }
                datePickerFragment.show(activity.getSupportFragmentManager(), TAG);
            }
        };
    }

    /**
     * Binds the field, parses its stored text into year to minute and currentDate, shows it, and
     * either locks the row or makes it tappable; returns the inflated row for the caller to add.
     */
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        Calendar calendar = Calendar.getInstance();
        // These three types carry a time part, and their stored text is expected as date, time and
        // AM/PM separated by single spaces.
        boolean isDateTime = customField.getData_type().equals("Date-Time") || customField.getData_type().equals("Datetime-Future") ||
                customField.getData_type().equals("Datetime-Past");
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        // Takes the value from getFleet_data or getData through Utils.assign; the result is used
        // for the "required" marker and as the text to parse.
        String fData = Utils.assign(this.customField.getFleet_data(), customField.getData());
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && fData.isEmpty() ? View.VISIBLE : View.GONE);
        if (fData == null || fData.isEmpty() || fData.equalsIgnoreCase("Invalid date")) {
            currentDate = "";
        } else {
            currentDate = fData;
        }

        if (!currentDate.isEmpty()) {
            try {
                if (isDateTime) {
                    String[] dateTimeArray = currentDate.split(" ");
                    // For text shaped like "yyyy/MM/dd hh:mm aa", dateTimeArray[1] is the 12-hour
                    // time and dateTimeArray[2] the AM/PM marker, and together they are converted
                    // to 24-hour "HH:mm".
                    String[] timeArray = dateTimeArray[1].split(":");
                    String time24Format = DateUtils.getInstance().parseDateAs(dateTimeArray[1] + " " + dateTimeArray[2]
                            , "hh:mm aa", "HH:mm");
                    String[] time24Array = time24Format.split(":");
                    // The date part may use either "/" or "-" as separator, and the order is taken
                    // as year, month, day.
                    String[] dateArray = dateTimeArray[0].split(currentDate.contains("/") ? "/" : "-");
                    year = Utils.toInt(dateArray[0]);
                    month = Utils.toInt(dateArray[1]) - 1;
                    day = Utils.toInt(dateArray[2]);
                    // hour and minute are kept in the 24-hour form the time picker is preset with,
                    // e.g. 19 and 30 for "07:30 PM".
                    hour = Utils.toInt(time24Array[0]);
                    minute = Utils.toInt(timeArray[1]);
                    calendar.set(year, month, day, Utils.toInt(time24Array[0]), Utils.toInt(time24Array[1]));
                    // The stored text is re-formatted in the user's locale so that it matches the
                    // form onTimeSet builds for currentDate.
                    currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa", mLocale);
                } else {
                    String[] dateArray = currentDate.split(currentDate.contains("/") ? "/" : "-");
                    year = Utils.toInt(dateArray[0]);
                    month = Utils.toInt(dateArray[1]) - 1;
                    day = Utils.toInt(dateArray[2]);
                    calendar.set(year, month, day);
                    currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd", mLocale);
                }
            } catch (Exception e) {
                currentDate = "";
                year = 0;
                month = 0;
                day = 0;
                hour = 0;
                minute = 0;
            }
        }
        tvCustomFieldValue.setText(currentDate);
        // A read-only field, or a task that cannot be edited, gets a lock icon and no click
        // listener, and shows "-" when there is no stored value.
        if (customField.isReadOnly() || !task.isEditable()) {
            String dateValue = Utils.assign(this.customField.getFleet_data(), customField.getData()).trim();
            if (dateValue.isEmpty()) {
                tvCustomFieldValue.setText("-");
            }
            imgLock.setVisibility(View.VISIBLE);
        } else {
            rootCustomFieldCalendar.setOnClickListener(getListener());
        }
        return view;
    }

    /**
     * Stores a picked value: dateInEnglish is the text sent and kept on the field, while
     * dateInLocale becomes currentDate once the value is stored. The row's click listener was
     * removed by the caller and is restored on every path here.
     */
    private void performSaveAction(String dateInEnglish, String dateInLocale) {
        // When caching is required the server call is skipped entirely and the value is stored
        // only in the local database.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCfAndDb(dateInEnglish);
            currentDate = dateInLocale;
            return;
        }
        vProgress.setVisibility(View.VISIBLE);
        event = Constants.ActionEvent.UPDATING;
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", dateInEnglish)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        // Posts the field label, value, job id and device location; the result arrives through
        // success or failure.
        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                customField.setFleet_data(dateInEnglish);
                customField.setNeedsUpdate(false);
                vProgress.setVisibility(View.INVISIBLE);
                rootCustomFieldCalendar.setOnClickListener(getListener());
                RealmOperations.updateTaskIfExist(activity, task);
                // currentDate changes once the value is stored, here or locally, so a later pick of
                // the same date is skipped as unchanged.
                currentDate = dateInLocale;
                tvRequired.setVisibility(View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // A failure whose status code still calls for caching is counted as SUCCESSFUL and
                // stored locally; any other failure puts the last stored text back on screen and
                // reports FAILED.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    updateCfAndDb(dateInEnglish);
                    currentDate = dateInLocale;
                } else {
                    event = Constants.ActionEvent.FAILED;
                    tvCustomFieldValue.setText(currentDate);
                }
                rootCustomFieldCalendar.setOnClickListener(getListener());
                vProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Saves the value on the field, marks it for a later sync with an update time, restores the
     * row's click listener and writes the task to the local database.
     */
    private void updateCfAndDb(String dateInEnglish) {
        customField.setFleet_data(dateInEnglish);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        rootCustomFieldCalendar.setOnClickListener(getListener());
        // The "required" marker is shown only for a mandatory field of an in-progress task whose
        // new value is empty.
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && dateInEnglish.isEmpty() ? View.VISIBLE : View.GONE);
        RealmOperations.updateRealmDatabase(activity, task);
    }

    /**
     * Reports the last save state: UPDATING while a request is pending, then SUCCESSFUL or FAILED.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        rootCustomFieldCalendar.setEnabled(true);
        if (customField.getData_type().equals("Date-Time") || customField.getData_type().equals("Datetime-Past")
                || customField.getData_type().equals("Datetime-Future")) {
            // The time picker opens only while the date picker's view is still shown.
            if (view.isShown()) {
                showTimePicker();
            }
        } else {
            String dateInEnglish = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd");
            String dateInLocale = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd", mLocale);
            // On API levels 21 and 22 the shown text comes from getSelectedDateInLollipopDevices,
            // which returns currentDate for a rejected pick, so the equality check below then
            // skips the save.
            if (Config.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || Config.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1) {
                dateInLocale = getSelectedDateInLollipopDevices();
            }
            tvCustomFieldValue.setText(dateInLocale);
            if (dateInLocale.equals(currentDate)) {
                return;
            }
            // The listener is cleared so the row cannot be tapped while a save runs;
            // performSaveAction puts it back.
            rootCustomFieldCalendar.setOnClickListener(null);
            performSaveAction(dateInEnglish, dateInLocale);
        }
    }

    /**
     * This returns the text to show for the picked date, or currentDate with a snackbar when the
     * type's rule is broken. The picked day, at the time of day of the task's day, is compared with
     * the task's day.
     */
    private String getSelectedDateInLollipopDevices() {
        Calendar calendarForCurrentCondition = Calendar.getInstance();
        calendarForCurrentCondition.setTime(activity.getCurrentTask().getOnlyDateOfTask());
        // The clone keeps the time of day from the task's date, so the comparisons below differ
        // only in year, month and day.
        Calendar calendarForPicker = (Calendar) calendarForCurrentCondition.clone();
        calendarForPicker.set(year, month, day);
        // Text is built as month/day/year with month shifted back to one-based, e.g. month 4 gives
        // "5".
        String dateToShow = ((month + 1) + "/" + day + "/" + year);
        switch (customField.getData_type()) {
            case "Date-Past":
                if (calendarForPicker.after(calendarForCurrentCondition)) {
                    dateToShow = currentDate;
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date), tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Future":
                if (calendarForPicker.before(calendarForCurrentCondition)) {
                    dateToShow = currentDate;
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date), tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Today":
                if ((year != calendarForCurrentCondition.get(Calendar.YEAR) ||
                        month != calendarForCurrentCondition.get(Calendar.MONTH) ||
                        day != calendarForCurrentCondition.get(Calendar.DAY_OF_MONTH))) {
                    dateToShow = currentDate;
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_today_date), tvCustomFieldLabel, 0);
                }
                break;
        }
        return dateToShow;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
        Log.i("Hour", "==" + hourOfDay);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());
        boolean isInvalidDateTime = false;
        switch (customField.getData_type()) {
            case "Datetime-Past":
                // Rejected only when each part from year down to hour is at least the current one;
                // for example, with the current time 14:20 on the same day, a pick of 14:25 is
                // rejected because the hours match and 25 is greater than 20, while 14:10 passes.
                isInvalidDateTime = year >= Calendar.getInstance().get(Calendar.YEAR) &&
                        month >= Calendar.getInstance().get(Calendar.MONTH) &&
                        day >= Calendar.getInstance().get(Calendar.DAY_OF_MONTH) &&
                        hour >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (hourOfDay == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isInvalidDateTime = isInvalidDateTime && minute > Calendar.getInstance().get(Calendar.MINUTE);
                }
                break;
            case "Datetime-Future":
                // Mirror of the past check with each part at most the current one; with the
                // current time 14:20 on the same day, 14:10 is rejected and 14:30 passes.
                isInvalidDateTime = year <= Calendar.getInstance().get(Calendar.YEAR) &&
                        month <= Calendar.getInstance().get(Calendar.MONTH) &&
                        day <= Calendar.getInstance().get(Calendar.DAY_OF_MONTH) &&
                        hour <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (hourOfDay == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isInvalidDateTime = isInvalidDateTime && minute < Calendar.getInstance().get(Calendar.MINUTE);
                }
                break;
        }
        // A rejected pick restores the last stored text, shows a message and saves nothing.
        if (isInvalidDateTime) {
            tvCustomFieldValue.setText(currentDate);
            if (customField.getData_type().equals("Datetime-Past"))
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date_time), tvCustomFieldLabel, 0);
            else
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date_time), tvCustomFieldLabel, 0);

            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);
        // Both strings use the 12-hour pattern with an AM/PM marker, the same shape render parses
        // back.
        String dateInEnglish = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa");
        String dateInLocale = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa", mLocale);
        tvCustomFieldValue.setText(dateInLocale);
        if (dateInLocale.equals(currentDate)) {
            return;
        }
        rootCustomFieldCalendar.setOnClickListener(null);
        performSaveAction(dateInEnglish, dateInLocale);
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * Opens the time picker, preset with the saved hour and minute only when both are positive, so
     * for example a saved minute of 0 leaves the picker on its default time.
     */
    private void showTimePicker() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);
        if (hour > 0 && minute > 0) {
            timePickerFragment.setHour(hour);
            timePickerFragment.setMinute(minute);
        }
        timePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Object getView() {
        return this;
    }
}
