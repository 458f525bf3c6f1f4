package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of get_new_tasks: new tasks in groups, one group per linked pickup/delivery chain.
 */
public class NewTaskData {

    @SerializedName("new_tasks")
    private List<List<NewTask>> newTasks;

    public List<List<NewTask>> getNewTasks() {
        return newTasks;
    }

    public void setNewTasks(List<List<NewTask>> newTasks) {
        this.newTasks = newTasks;
    }
}
