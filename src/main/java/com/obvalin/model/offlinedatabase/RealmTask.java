package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task cached for offline use, as the Gson JSON of the Task. isPending marks a task changed
 * offline that still has to be synced.
 */
public class RealmTask extends RealmObject {

    private String taskId;
    private String task;
    private boolean isPending;
    private String date;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
