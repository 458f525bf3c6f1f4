/*
 * Loads the chosen day's tasks into tasksList, either from the server or, when caching is
 * required, from cached Realm rows. render filters and orders a copy of that list for the adapter,
 * using the saved Filters. Day arrows, the REFRESH broadcast and a task screen's result all lead
 * back through loadTasks or render, and so does a new status filter or sorting. tasksList itself
 * keeps the server's order, because getParentTaskList reads chains from it while the shown copy
 * may be resorted.
 */
package com.obvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.LoginData;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Home screen after sign-in: the driver's tasks for a day, sorted and filtered as the driver
 * chose, the duty switch, the new-task offers, the stored notifications with their count, the side
 * menu's pages and sign out. It holds the day's task list the task adapters read their chains
 * from.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code of the task screen opened from the list (TasksAsListAdapter).
     */
    private static final int REQUEST_TASK_DETAILS = 507;

    /**
     * The statuses the driver can keep in the list.
     */
    private static final Constants.TaskStatus[] HOME_STATUSES = {
            Constants.TaskStatus.ASSIGNED, Constants.TaskStatus.ACCEPTED, Constants.TaskStatus.STARTED,
            Constants.TaskStatus.ARRIVED, Constants.TaskStatus.SUCCESSFUL, Constants.TaskStatus.FAILED,
            Constants.TaskStatus.DECLINED, Constants.TaskStatus.CANCELED};

    /**
     * The tasks of the day, in the server's order.
     */
    private final ArrayList<Task> tasksList = new ArrayList<>();
    /**
     * Only its date part matters: loadTasks formats it as yyyy-MM-dd, and the arrows move it by
     * whole days.
     */
    private final Calendar day = Calendar.getInstance();
    private TasksAsListAdapter tasksAdapter;
    private TextView tvDate, tvSort, tvNoTasks, tvNotificationCount;
    private SwitchCompat swDuty;
    private View llSideMenu;

    /**
     * Any local REFRESH broadcast reloads the shown day. The receiver is registered in onCreate
     * and unregistered in onDestroy, so it lives exactly as long as the screen.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTasks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tvDate = findViewById(R.id.tvDate);
        tvSort = findViewById(R.id.tvSort);
        tvNoTasks = findViewById(R.id.tvNoTasks);
        tvNotificationCount = findViewById(R.id.tvNotificationCount);
        swDuty = findViewById(R.id.swDuty);
        llSideMenu = findViewById(R.id.llSideMenu);
        RecyclerView rvTasks = findViewById(R.id.rvTasks);
        rvTasks.setLayoutManager(new LinearLayoutManager(this));
        tasksAdapter = new TasksAsListAdapter(this, tasksList);
        rvTasks.setAdapter(tasksAdapter);
        // Every view listed here sends its clicks to onClick, which tells them apart by id.
        Utils.setOnClickListener(this, swDuty, tvSort, findViewById(R.id.tvStatusFilter),
                findViewById(R.id.tvMenu), findViewById(R.id.tvCloseMenu), findViewById(R.id.tvSignOut),
                findViewById(R.id.imgPreviousDay), findViewById(R.id.imgNextDay),
                findViewById(R.id.tvNewTasks), findViewById(R.id.llNotifications),
                findViewById(R.id.tvEarnings), findViewById(R.id.tvSchedule), findViewById(R.id.tvSettings));
        addSideMenuPages();
        showDutyStatus();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter(Constants.ExtraKeys.REFRESH));
        loadTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is recounted on each resume, so changes made while another screen was in front
        // show on return.
        manageNotificationBadge();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.swDuty) {
            // isChecked already holds the new position when the click arrives. showDutyStatus
            // later resets the switch to the saved state, so a failed request flips it back.
            changeFleetStatus(swDuty.isChecked());
        } else if (id == R.id.tvSort) {
            showSortingChooser();
        } else if (id == R.id.tvStatusFilter) {
            showStatusChooser();
        } else if (id == R.id.tvMenu || id == R.id.tvCloseMenu) {
            // The menu button and the close button both toggle the panel, so either one opens it
            // when it is hidden.
            llSideMenu.setVisibility(llSideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.tvSignOut) {
            llSideMenu.setVisibility(View.GONE);
            // Pending offline work is sent first; the session ends only when none is left.
            RealmOperations.syncPendingTask(this, true, "logout");
        } else if (id == R.id.imgPreviousDay || id == R.id.imgNextDay) {
            // add carries into month and year, so "next" from 31 Jan gives 1 Feb, and "previous"
            // from 1 Mar gives the last day of Feb.
            day.add(Calendar.DAY_OF_MONTH, id == R.id.imgNextDay ? 1 : -1);
            loadTasks();
        } else if (id == R.id.tvNewTasks) {
            Transition.transit(this, NewTaskActivity.class);
        } else if (id == R.id.llNotifications) {
            Transition.transit(this, NotificationsActivity.class);
        } else if (id == R.id.tvEarnings || id == R.id.tvSchedule || id == R.id.tvSettings) {
            llSideMenu.setVisibility(View.GONE);
            Transition.transit(this, id == R.id.tvEarnings ? EarningsActivity.class
                    : id == R.id.tvSchedule ? ScheduleActivity.class : SettingsActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        if (llSideMenu.getVisibility() == View.VISIBLE) {
            llSideMenu.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the tasks of the chosen day; today's list is also cached for working offline, and
     * offline the cached list shows.
     */
    private void loadTasks() {
        // This text is both the request's date and the key the cached RealmTask rows are looked up
        // by.
        final String date = DateUtils.getInstance().getFormattedDate(day.getTime(), "yyyy-MM-dd");
        boolean today = date.equals(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd"));
        tvDate.setText(today ? Restring.getString(this, R.string.today)
                : DateUtils.getInstance().getFormattedDate(day.getTime(), "EEE, dd MMM yyyy", Dependencies.getLocale(this)));
        // When caching is required no request is sent; the cached rows for this date show instead.
        if (getAppManager().isCachingRequired(this)) {
            showCachedTasks(date);
            return;
        }
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", date)
                .build();
        RestClient.getApiInterface(this).viewTaskForDate(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] tasks = commonResponse.toResponseModel(Task[].class);
                        // Refilled in place, since the field is final and getParentTaskList reads
                        // this same list.
                        tasksList.clear();
                        tasksList.addAll(Arrays.asList(tasks));
                        // Every successful load goes to saveTaskInDb with its date, and
                        // showCachedTasks looks rows up by that same date.
                        RealmOperations.saveTaskInDb(HomeActivity.this, tasksList, date);
                        render();
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failure whose status code calls for caching falls back to the cached
                        // rows. Any other failure empties the list, so the no-tasks text shows.
                        if (getAppManager().isCachingRequired(HomeActivity.this, error.getStatusCode())) {
                            showCachedTasks(date);
                            return;
                        }
                        tasksList.clear();
                        render();
                    }
                });
    }

    /**
     * Offline, the day's tasks as cached (today's list, with what was done offline).
     */
    private void showCachedTasks(String date) {
        tasksList.clear();
        // Each cached row holds its task as JSON text, decoded here with Gson; a date with no rows
        // leaves the list empty.
        for (RealmTask cached : RealmOperations.getRealmInstance(this).where(RealmTask.class).equalTo("date", date).findAll()) {
            tasksList.add(new Gson().fromJson(cached.getTask(), Task.class));
        }
        render();
    }

    /**
     * Shows the day's tasks that have a chosen status (all when none is chosen), in the chosen
     * order. Only the server's order keeps linked tasks next to each other, so only it draws chains.
     */
    private void render() {
        Filters filter = getFilter();
        // With no saved filter, or an empty status list, every task passes. Statuses are compared
        // as the text of each TaskStatus value.
        ArrayList<String> statuses = filter == null ? new ArrayList<String>() : filter.getHomeTaskStatusList();
        ArrayList<Task> shownTasks = new ArrayList<>();
        for (Task task : tasksList) {
            if (statuses.isEmpty() || statuses.contains(String.valueOf(task.getTaskStatus().value))) {
                shownTasks.add(task);
            }
        }
        // Without a saved filter the DEFAULT sorting applies, and that is the one that links
        // chains.
        Constants.TaskSortingFilter sorting = filter == null ? Constants.TaskSortingFilter.DEFAULT
                : Constants.TaskSortingFilter.getTaskFilterByCode(filter.getTaskSorting());
        if (sorting == Constants.TaskSortingFilter.TIME) {
            Collections.sort(shownTasks, new Comparator<Task>() {
                @Override
                public int compare(Task first, Task second) {
                    // Compares "HH:mm" texts. Zero-padded 24-hour times sort like numbers, so
                    // 09:30 comes before 14:05; the "hh:mm aa" source form would put 01:00 PM
                    // before 09:00 AM.
                    return timeOf(first).compareTo(timeOf(second));
                }
            });
        } else if (sorting == Constants.TaskSortingFilter.DISTANCE) {
            // The coordinates in LocationUtils are read once, before the sort, so every comparison
            // uses the same point.
            final LatLng here = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            Collections.sort(shownTasks, new Comparator<Task>() {
                @Override
                public int compare(Task first, Task second) {
                    return Double.compare(distanceTo(here, first), distanceTo(here, second));
                }
            });
        } else {
            // Linking runs after filtering, so adjacency is judged among the shown tasks only.
            // Hiding a task that sits between two members of one chain makes them neighbours, and
            // they link.
            linkTasks(shownTasks);
        }
        tvSort.setText(Restring.getString(this, R.string.sort_by_text) + ": " + sorting.getMessage(this));
        // The adapter gets the filtered and ordered copy; tasksList itself is never reordered.
        tasksAdapter.refreshAdapterDataSet(shownTasks);
        // The no-tasks text shows whenever the filter leaves nothing, even if the day has tasks.
        tvNoTasks.setVisibility(shownTasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The task's time as "HH:mm", so that texts sort in time order.
     */
    private static String timeOf(Task task) {
        return DateUtils.getInstance().parseDateAs(task.getTimeOfTaskForSorting(), "hh:mm aa", "HH:mm");
    }

    private static double distanceTo(LatLng here, Task task) {
        // A task without a location counts as Double.MAX_VALUE away, so it sorts after every
        // located task.
        return task.getLatLng() == null ? Double.MAX_VALUE : MapUtils.distanceInMeters(here, task.getLatLng());
    }

    /**
     * Tasks next to each other with the same pickup-delivery relationship form a chain: its first
     * and last tasks are marked so, a task alone is the only task.
     */
    private static void linkTasks(ArrayList<Task> tasks) {
        for (int i = 0; i < tasks.size(); i++) {
            // Take three neighbours sharing relationship R, then one without any. They get
            // FIRST_TASK, NONE, LAST_TASK and ONLY_TASK; NONE marks a middle task.
            boolean linkedAbove = i > 0 && isSameChain(tasks.get(i - 1), tasks.get(i));
            boolean linkedBelow = i < tasks.size() - 1 && isSameChain(tasks.get(i), tasks.get(i + 1));
            Constants.TASK_LINKING_STATUS status = !linkedAbove && !linkedBelow ? Constants.TASK_LINKING_STATUS.ONLY_TASK
                    : !linkedAbove ? Constants.TASK_LINKING_STATUS.FIRST_TASK
                    : !linkedBelow ? Constants.TASK_LINKING_STATUS.LAST_TASK : Constants.TASK_LINKING_STATUS.NONE;
            tasks.get(i).setLinkedLineStatus(status.status);
        }
    }

    private static boolean isSameChain(Task first, Task second) {
        String relationship = first.getPickupDeliveryRelationship();
        // A relationship that Utils.isEmpty calls empty never links, so such a task stands alone,
        // unless the task after it links to it.
        return !Utils.isEmpty(relationship) && relationship.equals(second.getPickupDeliveryRelationship());
    }

    /**
     * A fresh Filters when none is saved gives the choosers something to edit and save.
     */
    private Filters getSavedFilters() {
        Filters filter = getFilter();
        return filter == null ? new Filters() : filter;
    }

    private void showSortingChooser() {
        final Constants.TaskSortingFilter[] sortings = Constants.TaskSortingFilter.values();
        String[] names = new String[sortings.length];
        for (int i = 0; i < sortings.length; i++) {
            names[i] = sortings[i].getMessage(this);
        }
        final Filters filter = getSavedFilters();
        new AlertDialog.Builder(this)
                .setTitle(Restring.getString(this, R.string.sort_by_text))
                .setSingleChoiceItems(names, Constants.TaskSortingFilter.getTaskFilterByCode(filter.getTaskSorting()).ordinal(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is saved at once and the loaded tasks are redrawn;
                                // nothing is fetched from the server.
                                filter.setTaskSorting(sortings[which].code);
                                Dependencies.saveFilters(HomeActivity.this, filter);
                                dialog.dismiss();
                                render();
                            }
                        })
                .show();
    }

    private void showStatusChooser() {
        final Filters filter = getSavedFilters();
        String[] names = new String[HOME_STATUSES.length];
        final boolean[] checked = new boolean[HOME_STATUSES.length];
        for (int i = 0; i < HOME_STATUSES.length; i++) {
            names[i] = HOME_STATUSES[i].getPassive(this);
            // Each status starts checked if its value text is in the saved list.
            checked[i] = filter.getHomeTaskStatusList().contains(String.valueOf(HOME_STATUSES[i].value));
        }
        new AlertDialog.Builder(this)
                .setTitle(Restring.getString(this, R.string.status_filter_text))
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only this local array changes until Apply, so Cancel leaves the saved
                        // filter as it was.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(Restring.getString(this, R.string.apply_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> statuses = new ArrayList<>();
                        for (int i = 0; i < HOME_STATUSES.length; i++) {
                            if (checked[i]) {
                                statuses.add(String.valueOf(HOME_STATUSES[i].value));
                            }
                        }
                        // Unchecking every status saves an empty list, and render treats that as
                        // showing all tasks.
                        filter.setHomeTaskStatusList(statuses);
                        Dependencies.saveFilters(HomeActivity.this, filter);
                        render();
                    }
                })
                .setNegativeButton(Restring.getString(this, R.string.cancel_text), null)
                .show();
    }

    /**
     * Asks the server to put the driver on or off duty; the switch then shows the saved state.
     */
    private void changeFleetStatus(final boolean onDuty) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("is_available", onDuty ? 1 : 0)
                .build();
        RestClient.getApiInterface(this).changeFleetStatus(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The new state is stored locally only after the server accepts it.
                        getAppManager().setFleetStatus(HomeActivity.this, onDuty);
                        showDutyStatus();
                    }

                    @Override
                    public void failure(APIError error) {
                        showDutyStatus();
                    }
                });
    }

    private void showDutyStatus() {
        boolean onDuty = getAppManager().getFleetStatus(this);
        swDuty.setChecked(onDuty);
        swDuty.setText(Restring.getString(this, onDuty ? R.string.on_duty_text : R.string.off_duty_text));
    }

    /**
     * One menu entry for each page of the sign-in answer; each opens in DynamicSideMenuWebView.
     */
    private void addSideMenuPages() {
        LoginData loginData = Dependencies.getLoginData(this);
        if (loginData == null) {
            return;
        }
        LinearLayout llMenuPages = findViewById(R.id.llMenuPages);
        // 16 dp, turned into pixels for this device's density, pads all four sides of each entry.
        int padding = Utils.dpToPx(this, 16);
        // Entries are appended in the order of the sign-in answer; this runs once, from onCreate.
        for (final LoginData.SideMenuPage page : loginData.getSideMenu()) {
            TextView tvPage = new TextView(this);
            tvPage.setText(page.getHeader());
            tvPage.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvPage.setPadding(padding, padding, padding, padding);
            tvPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llSideMenu.setVisibility(View.GONE);
                    // The page's header and url travel in the bundle under these two keys.
                    Bundle bundle = new Bundle();
                    bundle.putString("header_webview", page.getHeader());
                    bundle.putString("url_webview", page.getUrl());
                    Transition.transit(HomeActivity.this, DynamicSideMenuWebView.class, bundle);
                }
            });
            llMenuPages.addView(tvPage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the task screen, carrying extras, changes the list.
        if (requestCode != REQUEST_TASK_DETAILS || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        // Either flag asks for a full reload of the day from the server or the cache.
        if (bundle.getBoolean("reload_tasks_list") || bundle.getBoolean("update_all_data")) {
            loadTasks();
            return;
        }
        // Otherwise the tasks handed back replace their copies in the list.
        ArrayList<Task> tasks = bundle.getParcelableArrayList("parent_tasks_list");
        if (tasks != null) {
            // Each returned task is matched by job id, and the first listed task with that id
            // absorbs it. A returned task not in the list is ignored.
            for (Task task : tasks) {
                for (Task listed : tasksList) {
                    if (listed.getJob_id().equals(task.getJob_id())) {
                        listed.absorb(task);
                        break;
                    }
                }
            }
        }
        // Redraws from the updated list without a new load.
        render();
    }

    /**
     * The task filter chosen by the user, or null when none was saved.
     */
    public Filters getFilter() {
        // Read from Dependencies on every call, so a filter saved by the choosers takes effect at
        // once.
        return Dependencies.getFilters(this);
    }

    /**
     * The tasks of this screen's day that belong to the same pickup-delivery chain as the task, in
     * list order; empty when the task has no chain.
     */
    public ArrayList<Task> getParentTaskList(Task task) {
        // Scans tasksList, the full day in server order, not the filtered copy, so members hidden
        // by the status filter are included.
        ArrayList<Task> chain = new ArrayList<>();
        String relationship = task.getPickupDeliveryRelationship();
        if (Utils.isEmpty(relationship)) {
            return chain;
        }
        for (Task listed : tasksList) {
            if (relationship.equals(listed.getPickupDeliveryRelationship())) {
                chain.add(listed);
            }
        }
        return chain;
    }

    /**
     * Shows the number of stored notifications on the notifications entry (hidden when none).
     */
    public void manageNotificationBadge() {
        // Counts by loading every stored notification; finally closes the store even when reading
        // throws.
        NotificationOperations operations = new NotificationOperations(this);
        final int count;
        try {
            count = operations.getAllNotifications().size();
        } finally {
            operations.close();
        }
        // The views are set through runOnUiThread, which runs the block at once when already on
        // the main thread, as it is from onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvNotificationCount.setText(String.valueOf(count));
                tvNotificationCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
