/*
 * Shows the stored notifications newest first in a swipe-to-refresh list, offers to clear them all
 * after a confirmation dialog, and deletes them from the database when the screen is left.
 * onCreate may restore a saved list, then initData wires the views and calls getAdapter, which
 * reloads from the database and replaces that list. appNotificationsList is the shared state read
 * by setMessage, onSaveInstanceState and performBackAction. refreshNotificationsData rebuilds it
 * after a swipe, after clearing, and when AppManager reports a task status change through the
 * listener registered in onResume.
 */
package com.obvalin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalin.adapter.NotificationsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AppNotification;
import com.obvalin.structure.BaseActivity;

import java.util.ArrayList;

/**
 * All the notification which has been received will be displayed here.
 */
public class NotificationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TaskNotificationDialog.Listener {

    /**
     * Bundle key under which the list is saved and restored across recreation.
     */
    private final String APP_NOTIFICATIONS_LIST = "app_notifications_list";
    private final int iClearNotifications = R.id.tvClearNotifications;
    private final int iClose = R.id.llCloseMenu;
    private ArrayList<AppNotification> appNotificationsList;
    private NotificationOperations operations;
    private SwipeRefreshLayout srlRefreshNotification;
    private RecyclerView rvNotificationsList;
    private TextView tvMessage, tvClearNotifications;
    private AppManager appManager;

    /**
     * Initializing views.
     *
     * @param savedInstanceState The state of the activity in case it was recreated after being terminated to free memory.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // The restored list is overwritten almost at once, because getAdapter inside initData
        // builds a fresh list from the database.
        if (savedInstanceState != null) {
            appNotificationsList = savedInstanceState.getParcelableArrayList(APP_NOTIFICATIONS_LIST);
        }
        initData();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList);
        super.onSaveInstanceState(outState);
    }

    private void initData() {
        appManager = getAppManager();
        srlRefreshNotification = findViewById(R.id.srlRefreshNotification);
        tvClearNotifications = findViewById(R.id.tvClearNotifications);
        tvClearNotifications.setOnClickListener(this);
        tvMessage = findViewById(R.id.tvMessage);
        rvNotificationsList = findViewById(R.id.rvNotificationsList);
        rvNotificationsList.setLayoutManager(new LinearLayoutManager(this));
        // getAdapter must run before setMessage, since setMessage reads appNotificationsList and
        // would fail on null.
        rvNotificationsList.setAdapter(getAdapter());
        srlRefreshNotification.setOnRefreshListener(this);
        LinearLayout llCloseMenu = findViewById(R.id.llCloseMenu);
        llCloseMenu.setOnClickListener(this);
        setMessage();
        // Runs after setMessage, so on first display the clear-all label is set even when the list
        // is empty.
        setStrings();
    }

    private void setStrings() {
        tvClearNotifications.setText(Restring.getString(this, R.string.clear_all_text));
        TextView tvNotificationText = findViewById(R.id.tvNotificationText);
        tvNotificationText.setText(Restring.getString(this, R.string.notifications_text));
    }

    /**
     * Gets the adapter to be attached to recyclerview.
     *
     * @return NotificationsAdapter
     */
    private RecyclerView.Adapter getAdapter() {
        // The database list is copied in reverse, so [A, B, C] becomes [C, B, A] and the last
        // entry returned is shown first.
        ArrayList<AppNotification> dbNotifications = getNotificationsDatabase().getAllNotifications();
        appNotificationsList = new ArrayList<>();
        for (int i = dbNotifications.size() - 1; i >= 0; --i) {
            appNotificationsList.add(dbNotifications.get(i));
        }
        return new NotificationsAdapter(this, appNotificationsList);
    }

    /**
     * Gets the instance of notifications database.
     *
     * @return NotificationOperations
     */
    private NotificationOperations getNotificationsDatabase() {
        // Created lazily once and reused for every read and delete on this screen.
        if (operations == null) {
            operations = new NotificationOperations(this);
        }
        return operations;
    }

    /**
     * Asks user to whether he wants to delete all the alerts from database.
     */
    private void askUserToClearAllNotifications() {
        new OptionsDialog.Builder(this).message(R.string.clear_all_notifications_text).
                positiveButton(R.string.clear_text).negativeButton(R.string.cancel_text).
                listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int id, @Nullable Bundle bundle) {
                        // Deletes first, then onRefresh reloads, so the list comes back empty and
                        // the "no notifications" message appears.
                        getNotificationsDatabase().deleteAllNotifications();
                        onRefresh();
                    }

                    @Override
                    public void performNegativeAction(int id, @Nullable Bundle bundle) {
                    }
                }).build().show();
    }

    /**
     * Sets the no alerts available or the clear all alerts.
     */
    private void setMessage() {
        // With an empty list the message is shown and the clear label is blank; with entries, the
        // message is blank and the clear label reads "clear all".
        tvMessage.setText(Restring.getString(this, appNotificationsList.isEmpty() ? R.string.no_notifications_for_now : R.string.empty));
        tvClearNotifications.setText(Restring.getString(this, !appNotificationsList.isEmpty() ? R.string.clear_all_text : R.string.empty));
    }

    @Override
    public void onRefresh() {
        refreshNotificationsData();
    }

    /**
     * Reloads the alerts from the database and updates the list and message.
     */
    private void refreshNotificationsData() {
        // Cleared here and reassigned inside getAdapter; a new adapter replaces the old one
        // instead of updating it.
        appNotificationsList = null;
        rvNotificationsList.setAdapter(getAdapter());
        // Stops the swipe spinner, which stays visible until setRefreshing(false) is called.
        srlRefreshNotification.setRefreshing(false);
        setMessage();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Perform back action. If any alerts are listed, all alerts are deleted from the database. Then the result is set and the activity finishes.
     */
    private void performBackAction() {
        // Null check guards against reaching here before any list exists; every listed alert is
        // deleted on leaving, so it is shown only once.
        if (appNotificationsList != null && !appNotificationsList.isEmpty()) {
            getNotificationsDatabase().deleteAllNotifications();
        }
        // RESULT_OK is set both by the close button and by back, so the caller cannot tell the two
        // apart.
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on each resume so that task status changes trigger onTaskStatusChanged
        // while the screen is visible.
        appManager.registerTaskNotificationListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Only the clear label and the close container are given this listener in initData; other
        // ids fall through with no action.
        switch (v.getId()) {
            case iClearNotifications:
                askUserToClearAllNotifications();
                break;

            case iClose:
                performBackAction();
                break;
        }
    }

    @Override
    public void onTaskStatusChanged(int updatedTaskStatus, @Nullable Bundle taskData) {
        // Both the status and the bundle are ignored; any change simply reloads the whole list
        // from the database.
        refreshNotificationsData();
    }
}
