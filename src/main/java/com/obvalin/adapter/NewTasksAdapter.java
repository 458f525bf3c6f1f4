/*
 * Binds a list of new-job cards, plus section-title rows for items flagged as dummy, and lets the
 * agent accept or decline each job. onBindViewHolder builds each card from a NewTask: note
 * key/value rows, pickup images, template labels, the timeline dot and separator chosen by the
 * task's link status, a countdown timer, and the distance from the device's last location. Accept
 * and decline clicks go through checkForReason or directly to changeTaskStatus. That request tells
 * the server the new status and then asks the hosting NewTaskActivity to refresh the list. Running
 * timers are collected in timerList so refreshDataAdapterSet and clearCounterTimers can cancel
 * them before the data is swapped or the screen goes away.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TextInputDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <h1>NewTaskAdapter</h1>
 * This adapter is used for displaying new requests which are assigned to a agent.
 * The tasks contain pick_up request, deliver_request.
 *
 */

public class NewTasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = NewTasksAdapter.class.getName();
    private Activity activity;
    private Context context;
    private ArrayList<NewTask> tasksList;
    private NewTaskData newTaskData;
    /**
     * Every CountDownTimer started by setTimer is added here so all of them can be cancelled
     * together, including timers whose card has since been recycled.
     */
    private ArrayList<CountDownTimer> timerList;
    /**
     * Read once in the constructor, so a later change to the fleet's task-view setting only takes
     * effect in a new adapter.
     */
    private boolean isTaskView;
    /**
     * View types returned by getItemViewType: NORMAL_TASK inflates a job card, DUMMY_TASK inflates
     * a section-title row.
     */
    private final int NORMAL_TASK = 0, DUMMY_TASK = 1;

    /**
     * <p>
     * Parametric constructor.
     * </p>
     *
     * @param activity A instance of Context used to inflate layout and interact with the location manager
     * @param tasksList   arrayList of task to be displayed
     * @param newTaskData grouped task data used to find the linked tasks of a task
     */
    public NewTasksAdapter(Activity activity, ArrayList<NewTask> tasksList, NewTaskData newTaskData) {
        this.activity = activity;
        this.tasksList = tasksList;
        this.newTaskData = newTaskData;
        timerList = new ArrayList<>();
        // Requires AppManager to already hold fleet info; the flag switches onBindViewHolder into
        // the flat card layout without the timeline dot.
        isTaskView = AppManager.getInstance().getFleetInfo().isTaskView();
    }

    /**
     * Shared scratch builder reused for every key/value row; it is rebuilt before each use, so no
     * row depends on a previous row's contents.
     */
    private SpannableStringBuilder spannableString;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder, which uses it for dp conversion and dynamically created
        // TextViews; it is set here because RecyclerView always creates a holder before binding
        // it.
        context = parent.getContext();

        RecyclerView.ViewHolder viewHolder;
        if (viewType == NORMAL_TASK)
            viewHolder = new NewTaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_new_task_item, parent, false));
        else
            viewHolder = new ListTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_item_list, parent, false));
        return viewHolder;
    }

    /**
     * This is a callback method used for displaying the data on widgets inside the view holder.
     *
     * @param holder   A viewHolder used to bind the data
     * @param position at which is to be inflated
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Both view types read their item from the same list, so a title row still occupies a slot
        // in tasksList.
        final NewTask currentTask = tasksList.get(position);

        if (holder instanceof NewTaskViewHolder) {
            final NewTaskViewHolder viewHolder = (NewTaskViewHolder) holder;

            LinearLayout.LayoutParams taskParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative 20 dp top margin pulls a linked follow-up card up under the card before
            // it, so the dotted separator joins the two dots.
            taskParams.setMargins(0, -Utils.dpToPx(context, 20), 0, 0);

            LinearLayout.LayoutParams normalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            normalParams.setMargins(0, Utils.dpToPx(context, 9), 0, 0);
            // Holders are recycled, so the dynamic rows from a previous task are removed before
            // this task's rows are added, and its countdown stops writing into this card.
            viewHolder.llKeyValue.removeAllViews();
            // Without this cancel, the old timer would keep writing its countdown into a card that
            // now shows another task.
            if (viewHolder.cdTimer != null) viewHolder.cdTimer.cancel();
            final TaskType taskType = currentTask.getTaskType();

            String note = currentTask.getM();

            // A note holding a pipe is treated as alternating key|value pairs; any other note is
            // shown whole, and only for pick-ups.
            if (!note.isEmpty() && (note.contains("|"))) {
                String[] noteTokens = note.split("\\|");

                // Only an even token count is rendered. For example, "t_d|Fragile|Floor|3" gives
                // four tokens and two rows, "Description: Fragile" and "Floor: 3". An odd count,
                // such as "a|b|c", shows nothing, and the plain-note branch is not used either.
                if ((noteTokens.length % 2 == 0)) {
                    for (int index = 0; index < noteTokens.length; index++) {
                        TextView textView = new TextView(context);

                        // The key "t_d" is swapped for the localized description label; every
                        // other key is shown as it stands.
                        if (noteTokens[index].equals("t_d")) {
                            spannableString = new SpannableStringBuilder(context.getString(R.string.description) + ": ");
                        } else {
                            spannableString = new SpannableStringBuilder(noteTokens[index] + ": ");
                        }
                        // Bold stops one character before the end, so it covers the key and colon
                        // but not the trailing space.
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        textView.setText(spannableString);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            textView.setTextAppearance(R.style.CustomTextAppearance_Bold);

                        // The pre-increment consumes the value token, so each loop pass handles
                        // one key and its value. The even-count check above guarantees that index
                        // stays in range.
                        textView.append(noteTokens[++index]);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                        viewHolder.llKeyValue.addView(textView);
                    }
                }
            } else {
                if (taskType == TaskType.PICK_UP) {
                    TextView textView = new TextView(context);

                    spannableString = new SpannableStringBuilder("Job Description" + " : " +
                            note);
                    // 18 is the length of "Job Description : " (15 letters and spaces plus " : "),
                    // so only the label is bold and the note text stays regular.
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                            18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    textView.setText(spannableString);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        textView.setTextAppearance(R.style.CustomTextAppearance_Regular);

                    textView.setTextColor(context.getResources().getColor(R.color.black_70));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    viewHolder.llKeyValue.addView(textView);
                }
            }

            //Showing Job Pickup Images
            ArrayList<String> pickupImagesList = new ArrayList<>();
            String pickupImagesJson = currentTask.getPickup_images();
            // The images field holds a JSON array of image URL strings. Malformed JSON is caught
            // below and printed, and the card is shown without images.
            if (!TextUtils.isEmpty(pickupImagesJson)) {
                try {
                    JSONArray jsonArray = new JSONArray(pickupImagesJson);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            pickupImagesList.add(jsonArray.getString(i));
                        }

                        if (!pickupImagesList.isEmpty()) {
                            View optionalFieldsView = LayoutInflater.from(activity).inflate(R.layout.app_optional_fields_images, viewHolder.llKeyValue, false);
                            LinearLayout.LayoutParams optionalFieldsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // This top margin is 30 raw pixels, not dp, unlike the margins built
                            // above with dpToPx.
                            optionalFieldsParams.setMargins(0, 30, 0, 0);
                            optionalFieldsView.setLayoutParams(optionalFieldsParams);

                            // The shared optional-fields layout is reused read-only: the required
                            // label and add-image control are hidden and only the image strip is
                            // shown.
                            optionalFieldsView.findViewById(R.id.tvImagesRequired).setVisibility(View.GONE);
                            optionalFieldsView.findViewById(R.id.rlAddImages).setVisibility(View.GONE);
                            optionalFieldsView.findViewById(R.id.llImages).setVisibility(View.VISIBLE);

                            //Initializing recyclerview to show images
                            RecyclerView rvImages = optionalFieldsView.findViewById(R.id.rvImages);
                            // The strip scrolls horizontally, one item per image, using
                            // ImagesAdapter.
                            rvImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

                            ImagesAdapter imagesAdapter = new ImagesAdapter(activity, pickupImagesList);

                            rvImages.setAdapter(imagesAdapter);

                            //Adding imageListRecyclerview in the parent view
                            viewHolder.llKeyValue.addView(optionalFieldsView);
                            rvImages.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            if (taskType == TaskType.PICK_UP) {
                viewHolder.tvTaskTimeAndType.setText(currentTask.getTimeAndDateOfTask(activity));
            } else if (taskType == TaskType.DELIVERY) {
                // Delivery tasks get their type label appended, e.g. "<time and date>- Delivery";
                // other types show only the time and date.
                viewHolder.tvTaskTimeAndType.setText(currentTask.getTimeAndDateOfTask(activity) +
                        "- " + currentTask.getTaskTypeText(activity));
            } else {
                viewHolder.tvTaskTimeAndType.setText(currentTask.getTimeAndDateOfTask(activity));
            }
            // The details block and the hauler count are shown for pick-ups only.
            if (taskType == TaskType.PICK_UP) {
                viewHolder.llTaskDetails.setVisibility(View.VISIBLE);

                viewHolder.llHaulers.setVisibility(View.VISIBLE);
                viewHolder.tvHaulers.setText(currentTask.getNumberOfHaulers() + "");
            } else {
                viewHolder.llHaulers.setVisibility(View.GONE);
                viewHolder.llTaskDetails.setVisibility(View.GONE);
            }

            //Set values for Task Type Cases
            if ((taskType == TaskType.DELIVERY || taskType == TaskType.PICK_UP)
                    && currentTask.getTemplate_name() != null) {
                // Template names are compared case-insensitively and mapped to short display
                // labels. An unknown template hides the label, while a null template leaves its
                // visibility as it was.
                if (currentTask.getTemplate_name().equalsIgnoreCase("Waste_PicUp")) {
                    viewHolder.tvTaskType.setVisibility(View.VISIBLE);
                    viewHolder.tvTaskType.setText("Waste");
                } else if (currentTask.getTemplate_name().equalsIgnoreCase("Furniture_Move")) {
                    viewHolder.tvTaskType.setVisibility(View.VISIBLE);
                    viewHolder.tvTaskType.setText("Goods");
                } else
                    viewHolder.tvTaskType.setVisibility(View.GONE);
            }

            if (taskType == TaskType.DELIVERY || taskType == TaskType.PICK_UP) {
                if (currentTask.getTemplate_name() != null) {
                    if (currentTask.getTemplate_name().equalsIgnoreCase("Waste_PicUp")) {
                        // Only the exact string "0.0" hides the weight row, so an estimate of "0"
                        // or "0.00" would still be shown.
                        if (!currentTask.getWaste_Weight_Estimate().equalsIgnoreCase("0.0")) {
                            viewHolder.tvWeight.setText(currentTask.getWaste_Weight_Estimate());
                            viewHolder.llWeight.setVisibility(View.VISIBLE);
                        } else
                            viewHolder.llWeight.setVisibility(View.GONE);
                    } else {
                        viewHolder.llWeight.setVisibility(View.GONE);
                    }
                } else
                    viewHolder.llWeight.setVisibility(View.GONE);
            } else {
                viewHolder.llWeight.setVisibility(View.GONE);
            }

            //Set Values Preference Time Slots
            if (currentTask.getPickup_timeslots() != null && taskType == TaskType.PICK_UP) {
                viewHolder.llTimeSlot.setVisibility(View.VISIBLE);
                viewHolder.tvPreferredTimeSlots.setText(currentTask.getPickup_timeslots());
            } else
                viewHolder.llTimeSlot.setVisibility(View.GONE);

            if (!currentTask.getCustomerName().isEmpty()) {
                // Newlines are removed from the address so it stays on one line, prefixed by the
                // customer name when one is present.
                viewHolder.tvTaskAddress.setText(currentTask.getCustomerName() + ", " + currentTask.getJobAddress().replaceAll("\\n", ""));
            } else {
                viewHolder.tvTaskAddress.setText(currentTask.getJobAddress().replaceAll("\\n", ""));
            }

            viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
            // On the related-tasks screen the timeline follows list position: a filled dot on the
            // first row, and no separator below the last row.
            if (activity instanceof RelatedTaskActivity) {
                viewHolder.vVerticalSeparator.setVisibility(position == (tasksList.size() - 1) ? View.GONE : View.VISIBLE);

                int imgDotResource = R.drawable.white_oval_stroke;
                if (position == 0) {
                    imgDotResource = R.drawable.black_color_oval;
                }
                viewHolder.imgDot.setBackgroundResource(imgDotResource);
            } else {
                // Elsewhere the link status decides the timeline. A standalone task (ONLY_TASK)
                // gets a filled dot, buttons and an optional timer. The first task of a chain gets
                // a filled dot and a separator but no buttons. The last task gets a hollow dot,
                // buttons, a timer and the overlapping margin. Any middle task gets a hollow dot
                // and a separator, with no buttons.
                switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(currentTask.getLinkedStatus())) {
                    case ONLY_TASK:

                        viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        viewHolder.llBottomButtons.setVisibility(View.VISIBLE);
                        viewHolder.rlRoot.setLayoutParams(normalParams);

                        // A positive parent job timer means the job must be answered within a
                        // deadline, so a countdown is started on this card.
                        if (currentTask.getParentJobTimer() > 0) {
                            setTimer(viewHolder, currentTask);
                        } else {
                            viewHolder.tvTimerText.setVisibility(View.GONE);
                        }
                        break;
                    case FIRST_TASK:

                        viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        viewHolder.llBottomButtons.setVisibility(View.GONE);
                        viewHolder.rlRoot.setLayoutParams(normalParams);
                        break;
                    case LAST_TASK:

                        viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        viewHolder.llBottomButtons.setVisibility(View.VISIBLE);
                        viewHolder.rlRoot.setLayoutParams(taskParams);
                        if (currentTask.getParentJobTimer() > 0) {
                            setTimer(viewHolder, currentTask);
                        } else {
                            viewHolder.tvTimerText.setVisibility(View.GONE);
                        }
                        break;
                    default:

                        viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        viewHolder.llBottomButtons.setVisibility(View.GONE);
                        viewHolder.rlRoot.setLayoutParams(taskParams);
                        break;
                }
            }

            try {
                // The button type is parsed through Double so a value like "1.0" becomes 1. If
                // parsing fails, the exception is printed and the button texts and decline
                // visibility are left untouched.
                int acceptButtonType = Double.valueOf(currentTask.getAccept_button()).intValue();

                viewHolder.tvAccept.setText(getPositiveButtonText(acceptButtonType));
                viewHolder.tvDecline.setText(Restring.getString(activity, R.string.decline_text));
                // Type 1 is the only type that offers a separate decline action; types 0, 2 and
                // any other value show only the positive button.
                if (acceptButtonType == 1) {
                    // Accept + Decline button case
                    viewHolder.llDecline.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.llDecline.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            viewHolder.llAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int pos;
                        // The live adapter position is preferred because items may have moved
                        // since binding; the bound position is the fallback.
                        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            pos = viewHolder.getAdapterPosition();
                        } else {
                            pos = position;
                        }

                        if (pos != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList.get(pos) != null) {
                            NewTask newTask = tasksList.get(pos);
                            // Accept sends the task's next positive status for its parent job id,
                            // with no reason attached.
                            changeTaskStatus(newTask.getParentJobID(), newTask.getNextPositiveStatusNotification(), null, pos, newTask);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            viewHolder.llDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int pos;
                        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            pos = viewHolder.getAdapterPosition();
                        } else {
                            pos = position;
                        }

                        if (pos != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList.get(pos) != null) {
                            NewTask newTask = tasksList.get(pos);
                            // Decline goes through checkForReason, which asks for a reason text
                            // only when the next negative status is a cancellation.
                            checkForReason(pos, newTask);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // In task-view mode the card drops the timeline look: the dot and separator are
            // hidden, a bottom line is shown, and paddings are reset for the flat layout.
            if (isTaskView) {
                // The divider under the key/value area appears only when the note or images added
                // at least one child view.
                viewHolder.vKeyValueLine.setVisibility(viewHolder.llKeyValue.getChildCount() > 0 ? View.VISIBLE : View.GONE);

                ViewUtils.show(viewHolder.vBottomLine);
                ViewUtils.hide(viewHolder.vVerticalSeparator, viewHolder.imgDot);
                ViewUtils.setPadding(viewHolder.tvReadyHeader, 8, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvTaskTimeAndType, 8, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvSlots, 8, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvHaulersPlace, 8, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvWeightPlace, 8, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvTaskType, 8, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.tvTaskAddress, 10, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.llKeyValue, 10, 0, 10, 0);
                ViewUtils.setPadding(viewHolder.rlRoot, 0, 10, 0, 10);
                ViewUtils.setPadding(viewHolder.llBottomButtons, 10, 0, 10, 0);
                // Distance is shown for pick-ups, and for other task types only under the rule in
                // isShowDistance. When the task has no coordinates the view's visibility is left
                // unchanged.
                if (isShowDistance(currentTask, taskType)) {
                    if (currentTask.getLatLng() != null) {
                        try {
                            viewHolder.tvtaskDistance.setVisibility(View.VISIBLE);
                            // Uses miles or kilometres according to the fleet setting, measured
                            // from the device's last known location to the task.
                            Double distance = AppManager.getInstance().getFleetInfo().getDistanceIn().equals(Constants.DistanceType.MILE) ? MapUtils.distanceInMiles(LocationUtils.getLastLatLng(activity), currentTask.getLatLng()) : MapUtils.distanceInKM(LocationUtils.getLastLatLng(activity), currentTask.getLatLng());
                            // The fleet's distance factor scales the straight-line distance. For
                            // example, 2.5 km with a factor of 1.2 becomes 3.0 and is formatted as
                            // "3.00 " followed by the km-away text.
                            distance = distance * AppManager.getInstance().getFleetInfo().getDistanceFactor();
                            // The locale-aware format gives the decimal separator of the user's
                            // language, e.g. "3,00" in locales that use a comma.
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Dependencies.getLocale(activity));
                            Log.e(TAG, "Last Latlng :: " + LocationUtils.getLastLatLng(activity));
                            decimalFormat.applyPattern("0.00");
                            String distanceText = decimalFormat.format(distance) + " ";
                            distanceText = AppManager.getInstance().getFleetInfo().getDistanceIn().equals(Constants.DistanceType.MILE) ? distanceText + Restring.getString(activity, R.string.miles_away) : distanceText + Restring.getString(activity, R.string.km_away);
                            viewHolder.tvtaskDistance.setText(distanceText);
                        } catch (Exception ex) {
                            // Any failure while computing or formatting is recorded as an
                            // analytics event carrying the exception message, and the card keeps
                            // whatever distance text it had.
                            Bundle bundle = new Bundle();
                            bundle.putString("exception_message", ex.getMessage());

                            AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception", bundle);
                            ex.printStackTrace();
                        }

                    }
                } else {
                    viewHolder.tvtaskDistance.setVisibility(View.GONE);
                }

                // A standalone task with no note or image rows would show an empty divider, so the
                // bottom line is hidden in that case.
                if (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(currentTask.getLinkedStatus()) == Constants.TASK_LINKING_STATUS.ONLY_TASK && viewHolder.llKeyValue.getChildCount() == 0) {
                    ViewUtils.hide(viewHolder.vBottomLine);
                }
            }
        } else if (holder instanceof ListTitleViewHolder) {
            ListTitleViewHolder viewHolder = (ListTitleViewHolder) holder;
            // The first title row reads "just now" and any later title row reads "earlier today".
            if (viewHolder.getAdapterPosition() == 0) {
                viewHolder.tvListTitle.setText(Restring.getString(context, R.string.just_now));
            } else {
                viewHolder.tvListTitle.setText(Restring.getString(context, R.string.earlier_today));
            }
        }
    }

    /**
     * Starts the per-card countdown from the task's stored seconds left and registers the timer in
     * timerList so it can be cancelled in bulk.
     */
    private void setTimer(final NewTaskViewHolder viewHolder, final NewTask task) {

        // Converting seconds to milliseconds with a long literal avoids int overflow for large
        // values.
        long timeMillis = task.getTime_left_in_seconds() * 1000L;
        // The countdown ticks once per second.
        viewHolder.cdTimer = new CountDownTimer(timeMillis, 1000) { // adjust the milli seconds here

            @Override
            public void onTick(long millisUntilFinished) {
                // Formats mm:ss with minutes wrapping at the hour. For example, 3,725,000 ms gives
                // 62 minutes minus 60, which is 02, and 3725 seconds minus 3720, which is 05, so
                // the card shows "02:05".
                String time = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                viewHolder.tvTimerText.setText(time);
                Log.e(TAG, "Time :: " + time);

                if (task.getTime_left_in_seconds() > millisUntilFinished) {
                    viewHolder.cdTimer.cancel();
                } else {
                    // Storing the remaining whole seconds back in the task lets a rebind of this
                    // card restart the countdown from the current value rather than the original
                    // one.
                    task.setTime_left_in_seconds(millisUntilFinished / 1000);
                }

            }

            @Override
            public void onFinish() {
                // The expired flag ensures the list refresh for a run-out job is requested only
                // once, even if onFinish runs again after a rebind.
                if (task.getTime_left_in_seconds() <= 1 && !task.isTimerExpired()) {
                    viewHolder.cdTimer.cancel();
                    task.setTimerExpired(true);

                    ((NewTaskActivity) activity).refreshTaskList(task.getParentJobID(), task.getJust_now(),
                            100);
                }
            }
        };

        // The timer text is made visible here because a recycled holder may have had it hidden by
        // a previous bind.
        viewHolder.tvTimerText.setVisibility(View.VISIBLE);
        viewHolder.cdTimer.start();

        // timerList is assigned in the constructor and never reassigned here, so this check always
        // passes in the shown code.
        if (timerList != null) {
            timerList.add(viewHolder.cdTimer);
        }
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Text for the accept button
     *
     * @param acceptButtonType accept button type of the task
     * @return label for the accept button
     */
    private String getPositiveButtonText(int acceptButtonType) {
        String text;
        switch (acceptButtonType) {
            case 0:
                text = Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
                break;
            case 1:
                text = Constants.TaskStatus.ACCEPTED.getActive(context);
                break;
            case 2:
                text = Constants.TaskStatus.OK.getActive(context);
                break;
            default:
                text = Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
                break;
        }
        return text;
    }

    @Override
    public int getItemViewType(int position) {
        // Items flagged as dummy are not jobs; they render as the section-title rows handled by
        // ListTitleViewHolder.
        NewTask newTask = tasksList.get(position);
        if (newTask.isDummyTask()) {
            return DUMMY_TASK;
        } else {
            return NORMAL_TASK;
        }
    }

    /**
     * Holds the views of one job card. cdTimer is the countdown currently attached to this card,
     * so the next bind can cancel it.
     */
    class NewTaskViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTaskTimeAndType;
        private TextView tvReadyHeader;
        private TextView tvTaskAddress;
        private View vVerticalSeparator;
        private ImageView imgDot;
        private View rlTask;
        private LinearLayout llBottomButtons;
        private TextView tvTimerText;
        private LinearLayout llAccept;
        private LinearLayout llDecline;
        private TextView tvAccept;
        private RelativeLayout rlRoot;
        private LinearLayout llKeyValue;
        private TextView tvDecline;
        private CountDownTimer cdTimer;
        private View vBottomLine;
        private View taskView;
        private TextView tvtaskDistance;
        private View vKeyValueLine;
        private TextView tvTaskType;
        private TextView tvPreferredTimeSlots;
        private LinearLayout llTimeSlot;
        private TextView tvWeight;
        private TextView tvHaulers;
        private LinearLayout llHaulers;
        private LinearLayout llWeight;
        private TextView tvWeightPlace;
        private TextView tvHaulersPlace;
        private TextView tvSlots;
        private LinearLayout llTaskDetails;

        NewTaskViewHolder(View view) {
            // Views are looked up once per holder; R.layout.layout_new_task_item must define every
            // one of these ids for the bind code to work.
            super(view);
            taskView = view;
            tvTaskTimeAndType = view.findViewById(R.id.tvTimeAndType);
            tvReadyHeader = view.findViewById(R.id.tvReadyHeader);
            tvTaskAddress = view.findViewById(R.id.tvAddress);
            vVerticalSeparator = view.findViewById(R.id.vSeparator);
            imgDot = view.findViewById(R.id.imgDot);
            rlTask = view.findViewById(R.id.rlTask);
            llBottomButtons = view.findViewById(R.id.llBottomButtons);
            tvTimerText = view.findViewById(R.id.tvTimer);
            llAccept = view.findViewById(R.id.llAccept);
            llDecline = view.findViewById(R.id.llDecline);
            rlRoot = view.findViewById(R.id.rlRoot);
            tvAccept = view.findViewById(R.id.tvAccept);
            llKeyValue = view.findViewById(R.id.llKeyValue);
            tvDecline = view.findViewById(R.id.tvDeclineLabel);
            vBottomLine = view.findViewById(R.id.vBottomLine);
            tvtaskDistance = view.findViewById(R.id.tvtaskDistance);
            vKeyValueLine = view.findViewById(R.id.vKeyValueLine);
            tvTaskType = view.findViewById(R.id.tvTaskType);
            tvPreferredTimeSlots = view.findViewById(R.id.tvPreferredTimeSlots);
            llTimeSlot = view.findViewById(R.id.llTimeSlot);
            tvWeight = view.findViewById(R.id.tvWeight);
            tvHaulers = view.findViewById(R.id.tvHaulers);
            llHaulers = view.findViewById(R.id.llHaulers);
            llWeight = view.findViewById(R.id.llWeight);
            tvWeightPlace = view.findViewById(R.id.tvWeightPlace);
            tvHaulersPlace = view.findViewById(R.id.tvHaulersPlace);
            tvSlots = view.findViewById(R.id.tvSlots);
            llTaskDetails = view.findViewById(R.id.llTaskDetails);
        }
    }

    /**
     * Change a status of a particular task
     *
     * @param jobId     jobId of the task
     * @param jobStatus new status of the task
     * @param reason    message to be sent to the server
     * @param position  position of the task
     */
    private void changeTaskStatus(final int jobId, final int jobStatus, final String reason, final int position, final NewTask newTask) {
        // When caching is enabled, the device is online and there are pending cached updates,
        // those updates are synced too; this status change is sent all the same.
        isCachingRequired(jobStatus, false, reason);
        // Location and a fixed API version are sent with every status change, alongside the token,
        // job id, new status and optional reason.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", jobStatus)
                .add("job_id", jobId)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        // Both ResponseResolver flags are true here, while the task fetch below passes false for
        // the second one.
        RestClient.getApiInterface(activity).changeJobStatus(Dependencies.getStringLocale(activity), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // A task that was deleted on the server shows its message as an error
                        // snackbar; the list is refreshed in either case so the card disappears or
                        // updates.
                        if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                            Utils.snackBar(activity, commonResponse.getMessage(), Utils.SNACKBAR_ERROR);
                        }
                        ((NewTaskActivity) activity).refreshTaskList(newTask.getParentJobID(), newTask.getJust_now(),
                                100);
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failed request is only logged, so the card keeps its buttons and the
                        // agent can try again.
                        Log.e("FAILURE", error.getStatusCode() + "\t" + error.getMessage());
                    }
                });
    }

    /**
     * Method to check if a 'reason' is required for updating a task status
     *
     * @param position position of the task
     */
    private void checkForReason(final int position, final NewTask newTask) {
        // Decline always sends the task's next negative status; only a cancellation requires the
        // agent to type a reason first.
        final int intendedStatus = tasksList.get(position).getNextNegativeStatusNotification();
        if (intendedStatus == Constants.TaskStatus.CANCELED.value) {
            new TextInputDialog.Builder(activity)
                    .hint(Restring.getString(activity, R.string.add_a_reason_text))
                    .positiveButton(Restring.getString(activity, R.string.submit))
                    .negativeButton(Restring.getString(activity, R.string.discard_text))
                    .listener(new TextInputDialog.Listener() {
                        @Override
                        public void performPositiveAction(int dialogId, Bundle bundle) {
                            // The reason text is read from the dialog result under the key
                            // "message" and sent with the cancellation.
                            ProgressDialog.dismiss();
                            // The job id is that of the task the dialog was opened for, even if
                            // the list has changed since.
                            changeTaskStatus(newTask.getParentJobID(),
                                    intendedStatus, bundle.getString("message"), position, newTask);
                        }

                        @Override
                        public void performNegativeAction(int dialogId, Bundle bundle) {
                        }
                    }).build().show();
        } else {
            // Other negative statuses skip the dialog and go straight to the server with a null
            // reason.
            ProgressDialog.dismiss();
            changeTaskStatus(tasksList.get(position).getParentJobID(), intendedStatus, null, position, newTask);
        }
    }


    /**
     * A class definition to implement the header of the new task list so to differentiate
     * just now and earlier today
     */
    class ListTitleViewHolder extends RecyclerView.ViewHolder {

        private TextView tvListTitle;

        ListTitleViewHolder(View view) {
            super(view);
            tvListTitle = view.findViewById(R.id.tvJustNow);
        }
    }


    /**
     * To get task detail from server on the basis of task id
     *
     * @param taskId   id of the task to fetch
     * @param activity activity used for the request and navigation
     */
    private void getTaskFromServer(final String taskId, final Activity activity) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", taskId)
                .build();
        RestClient.getApiInterface(activity).viewTaskViaId(Dependencies.getStringLocale(activity), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                Task[] tasks = commonResponse.toResponseModel(Task[].class);
                // Only the first task in the response is examined; an empty array or a task not in
                // progress leaves the screen as it is.
                if (tasks.length > 0) {
                    if (tasks[0].isInProgress()) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(Task.class.getName(), tasks[0]);
                        Intent intent = new Intent(activity, TaxiActivity.class);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        // FLAG_ACTIVITY_CLEAR_TOP plus finishAffinity means the back button does
                        // not return to the new-task list.
                        ActivityCompat.finishAffinity(activity);
                        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Starts the pending sync when caching is enabled, the device is online and something is
     * pending, and returns true when it did.
     */
    private boolean isCachingRequired(int currentJobStatus, boolean isRouteOptEnabled, String optimizedData) {
        // All three conditions must hold: caching is on, the device is online and cached updates
        // are pending. Otherwise nothing is synced and false is returned.
        if (AppManager.getInstance().isCachingEnable(activity)
                && NetworkUtils.isDeviceOnline(activity)
                && RealmOperations.isPending(activity)) {
            RealmOperations.syncPendingTask(activity, isRouteOptEnabled, optimizedData);
            return true;
        } else return false;
    }

    /**
     * Pick-ups always show distance. Appointment and mobile-workforce tasks never do. Any other
     * type, such as a delivery, shows distance only when no task in its linked group is a pick-up:
     * a delivery grouped with a pick-up shows none, while a delivery alone does.
     */
    private boolean isShowDistance(NewTask task, TaskType taskType) {
        boolean isShowDistance = taskType == TaskType.PICK_UP;
        if (!isShowDistance && taskType != TaskType.APPOINTMENT && taskType != TaskType.MOBILE_WORKFORCE) {
            ArrayList<NewTask> parents = getParentTaskList(task);
            // getParentTaskList returns a list in every case, so this check always passes. A task
            // found in no group gets an empty list, the loop does not run, and the distance is
            // shown.
            if (parents != null) {
                boolean isParentDeliveryTask = true;
                for (NewTask parentTask : parents) {
                    if (parentTask.getTaskType() == TaskType.PICK_UP) {
                        isParentDeliveryTask = false;
                        break;
                    }
                }
                isShowDistance = isParentDeliveryTask;
            }
        }
        return isShowDistance;
    }

    /**
     * Returns the first group in newTaskData that holds a task with the same job id, compared
     * case-insensitively, copied into a new list. If no group matches, the list is empty.
     */
    private ArrayList<NewTask> getParentTaskList(NewTask task) {
        ArrayList<NewTask> tasks = new ArrayList<>();
        for (int i = 0; i < newTaskData.getNewTasks().size(); i++) {
            List<NewTask> newTasks = newTaskData.getNewTasks().get(i);
            for (NewTask newTask : newTasks) {
                if (newTask.getJob_id().equalsIgnoreCase(task.getJob_id())) {
                    tasks.addAll(newTasks);
                    return tasks;
                }
            }
        }
        return tasks;
    }

    /* Replaces the adapter data, cancelling running timers, and refreshes the list */
    public void refreshDataAdapterSet(ArrayList<NewTask> tasksList, NewTaskData newTaskData) {
        // Timers are cancelled before the lists are replaced, so no countdown finishes and
        // triggers a refresh for a task that is no longer shown.
        clearCounterTimers();
        this.tasksList = tasksList;
        this.newTaskData = newTaskData;
        notifyDataSetChanged();
    }

    /**
     * Cancels every timer started since construction; the cancelled timers stay in timerList and
     * are cancelled again on the next call, which has no further effect.
     */
    public void clearCounterTimers() {
        if (timerList != null) {
            for (CountDownTimer countDownTimer : timerList)
                countDownTimer.cancel();
        }
    }
}
