package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A status a task passed through offline; removed with the task once it is synced.
 */
public class RealmTaskStatuses extends RealmObject {

    private String taskId;
    private int status;
}
