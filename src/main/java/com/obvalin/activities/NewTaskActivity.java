/*
 * Shows today's new tasks from the server, grouped by parent job, in two sections: tasks flagged
 * "just now" and the rest. loadTasksFor stores each response as AppManager's global new-task data.
 * populateData marks each task's position in its group and splits the tasks into the two lists,
 * and render flattens them with header rows for the adapter. refreshTaskList removes one parent
 * job locally, and onTaskStatusChanged either rebuilds from the cached global data or reloads.
 * Leaving the screen broadcasts "refresh_data", and render closes the screen after a delay when
 * nothing is left to show.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.NewTasksAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewTaskActivity extends BaseActivity implements View.OnClickListener, TaskNotificationDialog.Listener {

    private RecyclerView rvNewTasks;
    private TextView tvNewTasks;
    private TextView tvNewTaskLabel;
    private NewTasksAdapter newTasksAdapter;
    private NewTaskData newTaskData;
    /**
     * Counts parent-job groups rather than single tasks, since it is set from the size of the
     * outer list of groups.
     */
    private int newTasksCount;
    /**
     * Both section lists are rebuilt by populateData and then edited in place by refreshTaskList.
     */
    private ArrayList<NewTask> timeSortedTasksList;
    private ArrayList<NewTask> latestTaskList;
    /**
     * Flattened rows handed to the adapter, including placeholder header tasks.
     */
    private ArrayList<NewTask> allTaskList;
    /**
     * Stops refreshData from starting a second request while one is pending; render clears it at
     * its end.
     */
    private boolean isRefreshing;
    private AppManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        initializeData();
    }

    private void initializeData() {
        appManager = getAppManager();
        rvNewTasks = findViewById(R.id.rvNewTasks);
        rvNewTasks.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        tvNewTasks = findViewById(R.id.tvNewTasks);
        tvNewTaskLabel = findViewById(R.id.tvNewTaskLabel);
        // English builds the label from the "new" word plus the configured task name; other
        // languages use a fixed string. render later replaces this with a singular or plural form.
        String newTaskLabel = getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this)) : Restring.getString(this, R.string.new_tasks);
        tvNewTaskLabel.setText(newTaskLabel);
        LinearLayout llClose = findViewById(R.id.llClose);
        llClose.setOnClickListener(this);
        loadTasksFor(true);
    }

    private void loadTasksFor(boolean showProgress) {
        // Only the part before the first space is sent, so any time portion of today's date string
        // is dropped.
        String currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", currentDate)
                .build();
        RestClient.getApiInterface(this).getNewTasks(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, showProgress, false) {
            @Override
            public void success(final CommonResponse commonResponse) {

                try {
                    newTaskData = commonResponse.toResponseModel(NewTaskData.class);
                    // If appManager is still null here, it is fetched again so that the global
                    // data is always stored.
                    if (appManager != null) {
                        appManager.setGlobalNewTaskData(newTaskData);
                    } else {
                        appManager = getAppManager();
                        appManager.setGlobalNewTaskData(newTaskData);
                    }
                    // A null response or task list counts as zero groups, and render then closes
                    // the screen after 100 ms.
                    if (newTaskData != null && newTaskData.getNewTasks() != null) {
                        newTasksCount = newTaskData.getNewTasks().size();
                        populateData();
                    } else {
                        newTasksCount = 0;
                        render(null, null, 100);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // On a parse failure, both lists are passed as null so that the screen closes,
                    // and an error snackbar is shown.
                    render(null, null, 100);
                    Utils.snackBar(NewTaskActivity.this, Restring.getString(NewTaskActivity.this, R.string.failed_to_parse_response), NewTaskActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_ERROR);
                }

            }

            @Override
            public void failure(APIError error) {
                // On a network or API failure, the screen closes after 100 ms, the same as with an
                // empty result.
                render(null, null, 100);
            }
        });
    }

    private void populateData() {
        try {
            // New lists are created on each call, so refreshTaskList later works on the lists the
            // latest render received.
            timeSortedTasksList = new ArrayList<>();
            latestTaskList = new ArrayList<>();

            timeSortedTasksList.clear();
            latestTaskList.clear();
            // With a single group, the tasks are marked the same way as in the loop below, but the
            // list starts hidden; render shows it again if any rows result.
            if (newTaskData.getNewTasks().size() == 1) {
                List<NewTask> taskGroup = newTaskData.getNewTasks().get(0);

                for (int j = 0; j < taskGroup.size(); j++) {
                    NewTask data = taskGroup.get(j);

                    // A lone task is ONLY_TASK; in a longer group the first is FIRST_TASK and the
                    // last is LAST_TASK. Middle tasks keep whatever status they had, e.g. for A,
                    // B, C only A and C are set.
                    if (taskGroup.size() == 1) {
                        data.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);

                    } else {
                        if (j == 0) {
                            data.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);

                        } else if (j == taskGroup.size() - 1) {
                            data.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        }
                    }
                    // Every task takes the first task's job id as its parent id, which is what
                    // refreshTaskList and the global-data filter match on.
                    data.setParentJobID(Utils.toInt(taskGroup.get(0).getJob_id()));
                    data.setParentJobTimer(data.getTime_left_in_seconds());
                    // A just_now value of 1 sends the task to the "latest" section; any other
                    // value sends it to the time-sorted section.
                    if (data.getJust_now() == 1) {
                        latestTaskList.add(taskGroup.get(j));
                    } else {
                        timeSortedTasksList.add(taskGroup.get(j));
                    }
                }
                rvNewTasks.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < newTaskData.getNewTasks().size(); i++) {
                    List<NewTask> taskGroup = newTaskData.getNewTasks().get(i);
                    for (int j = 0; j < taskGroup.size(); j++) {
                        NewTask data = taskGroup.get(j);
                        if (taskGroup.size() == 1) {
                            data.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                        } else {
                            if (j == 0) {
                                data.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                            } else if (j == taskGroup.size() - 1) {
                                data.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                            }
                        }
                        data.setParentJobID(Utils.toInt(taskGroup.get(0).getJob_id()));
                        data.setParentJobTimer(data.getTime_left_in_seconds());

                        if (data.getJust_now() == 1) {
                            latestTaskList.add(taskGroup.get(j));
                        } else {
                            timeSortedTasksList.add(taskGroup.get(j));
                        }
                    }
                }
                rvNewTasks.setVisibility(View.VISIBLE);
            }
            render(timeSortedTasksList, latestTaskList, 100);
        } catch (Exception e) {
            e.printStackTrace();
            render(null, null, 100);
            Utils.snackBar(NewTaskActivity.this, Restring.getString(NewTaskActivity.this, R.string.failed_to_parse_response), NewTaskActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_ERROR);
        }
    }

    private void render(ArrayList<NewTask> timeSortedTasksList, ArrayList<NewTask> latestTaskList, final int delayMillis) {
        try {
            // With no groups, or both lists null, the list is hidden and performBackAction runs
            // after delayMillis. The labels below are still updated in the meantime.
            if (newTasksCount <= 0 || (timeSortedTasksList == null && latestTaskList == null)) {
                rvNewTasks.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performBackAction();
                    }
                }, delayMillis);
            }
            tvNewTasks.setText(String.valueOf(newTasksCount));
            // The plural label is used only for more than one group; English appends the s_word
            // string.
            if (newTasksCount > 1) {
                String newTaskLabel = getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word)) : Restring.getString(this, R.string.new_tasks);
                tvNewTaskLabel.setText(newTaskLabel);
            } else {
                String newTaskLabel = getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this)) : Restring.getString(this, R.string.new_task);
                tvNewTaskLabel.setText(newTaskLabel);
            }
            allTaskList = new ArrayList<>();


            if (latestTaskList != null && !latestTaskList.isEmpty()) {
                // A placeholder task marked as a dummy with just_now 1 acts as the header row of
                // the "latest" section.
                NewTask dummyLatest = new NewTask();
                dummyLatest.setDummyTask(true);
                dummyLatest.setJust_now(1);
                allTaskList.add(dummyLatest);
                allTaskList.addAll(latestTaskList);
            }

            if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {

                // The time-sorted header appears only when a "latest" section comes before it. For
                // example, 2 latest and 3 other tasks give 7 rows: header, 2 tasks, header, 3
                // tasks. With only time-sorted tasks there is no header row.
                if (latestTaskList != null && !latestTaskList.isEmpty()) {
                    NewTask dummyTimeSorted = new NewTask();
                    dummyTimeSorted.setDummyTask(true);
                    dummyTimeSorted.setJust_now(0);
                    allTaskList.add(dummyTimeSorted);
                }
                allTaskList.addAll(timeSortedTasksList);
            }
            if (!allTaskList.isEmpty()) {
                rvNewTasks.setVisibility(View.VISIBLE);
                // The adapter is created once and reused; later renders push the new rows and data
                // into it.
                if (newTasksAdapter == null) {
                    newTasksAdapter = new NewTasksAdapter(this, allTaskList, newTaskData);
                    rvNewTasks.setAdapter(newTasksAdapter);
                } else {
                    newTasksAdapter.refreshDataAdapterSet(allTaskList, newTaskData);
                }
            } else {
                rvNewTasks.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any error while rendering closes the screen after the same delay.
            rvNewTasks.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performBackAction();
                }
            }, delayMillis);
        }

        // This is reached after both the normal and the error path, so refreshData is unblocked
        // once rendering ends.
        isRefreshing = false;
    }


    @Override
    public void onBackPressed() {
        getAppManager().logFirebaseEvent("action_settings_android_back");
        performBackAction();
    }

    private void performBackAction() {
        // A local broadcast lets receivers elsewhere in the app reload once this screen closes.
        Intent intent = new Intent("refresh_data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
        if (newTasksAdapter != null) {
            // Stops the adapter's countdown timers as the screen closes.
            newTasksAdapter.clearCounterTimers();
        }
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llClose) {
            performBackAction();
        }
    }

    public void refreshData(boolean showProgress) {
        // The call is ignored while another load is pending, so the silent reloads from
        // notifications never overlap.
        if (!isRefreshing) {
            isRefreshing = true;
            loadTasksFor(showProgress);
        }
    }

    /**
     * Removes every task of one parent job from the section chosen by justNow (1 means "just
     * now"). The global data keeps every other group as it was and drops the removed parent's
     * group. The count drops by one for each call, however many tasks are removed.
     */
    public void refreshTaskList(int parentJobId, int justNow, int delayMillis) {
        try {
            // Collects the groups to keep for the global data; it shadows the field of the same
            // name.
            List<List<NewTask>> allTaskList = new ArrayList<>();
            List<NewTask> tempList;
            if (justNow == 1) {
                tempList = new ArrayList<>();
                for (NewTask d : latestTaskList) {
                    // Matching uses the parent id set in populateData, so every task of that job's
                    // group is dropped together.
                    if (d.getParentJobID() != parentJobId) {
                        tempList.add(d);
                    }
                }
                latestTaskList.clear();
                if (tempList.size() > 0) {
                    latestTaskList.addAll(tempList);
                }
                newTasksCount--;
            } else {
                tempList = new ArrayList<>();
                for (NewTask d : timeSortedTasksList) {
                    if (d.getParentJobID() != parentJobId) {

                        tempList.add(d);
                    }
                }
                timeSortedTasksList.clear();
                timeSortedTasksList.addAll(tempList);
                newTasksCount--;
            }
            // Each group must hold at least one task, because its first task's parent id decides
            // whether the group is kept.
            if (appManager != null && newTaskData != null) {
                for (List<NewTask> group : newTaskData.getNewTasks()) {
                    if (group.get(0).getParentJobID() != parentJobId) {
                        allTaskList.add(group);
                    }
                }
                newTaskData.setNewTasks(allTaskList);
                // AppManager receives the same object with the removed group left out, so later
                // cached rebuilds no longer show it.
                appManager.setGlobalNewTaskData(newTaskData);
            }
            isRefreshing = true;
            tvNewTasks.setText(String.valueOf(newTasksCount));

            // When the count reaches zero, render hides the list and closes the screen after
            // delayMillis. For example, a count of 1 drops to 0 after one removal, and the screen
            // closes.
            render(timeSortedTasksList, latestTaskList, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
            isRefreshing = true;
            render(timeSortedTasksList, latestTaskList, delayMillis);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen with AppManager each time it resumes, so that task notifications
        // can reach onTaskStatusChanged.
        appManager.registerTaskNotificationListener(this);
    }

    @Override
    public void onTaskStatusChanged(int flag, Bundle bundle) {

        // For an assigned or reassigned task, the cached global data is rebuilt locally when it
        // holds a task list. Any other flag, or no such cache, reloads silently from the server.
        if (flag == Constants.NotificationFlags.JOB_ASSIGN || flag == Constants.NotificationFlags.REASSIGN) {
            if (appManager.getGlobalNewTaskData() != null && appManager.getGlobalNewTaskData().getNewTasks() != null) {
                newTaskData = appManager.getGlobalNewTaskData();
                // The count is set from the number of cached groups before populateData rebuilds
                // both lists from them.
                newTasksCount = newTaskData.getNewTasks().size();
                populateData();
            } else {
                // Reloads from the server without a progress indicator.
                refreshData(false);
            }
        } else {
            refreshData(false);
        }
    }
}
