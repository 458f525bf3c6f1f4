package com.obvalin;

import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.model.Filters;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Home screen after sign-in. Holds the task list the task adapters read their chains from, and
 * the notification count shown in the title.
 */
public class HomeActivity extends BaseActivity {

    /**
     * The tasks shown on this screen.
     */
    private final ArrayList<Task> tasksList = new ArrayList<>();

    /**
     * The task filter chosen by the user, or null when none was saved.
     */
    public Filters getFilter() {
        return Dependencies.getFilters(this);
    }

    /**
     * The tasks of this screen that belong to the same pickup-delivery chain as the task, in list
     * order; empty when the task has no chain.
     */
    public ArrayList<Task> getParentTaskList(Task task) {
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
     * Shows the number of stored notifications in the title.
     */
    public void manageNotificationBadge() {
        final int count = new NotificationOperations(this).getAllNotifications().size();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
                setTitle(count > 0 ? appName + " (" + count + ")" : appName);
            }
        });
    }
}
