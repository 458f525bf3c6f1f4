package com.obvalin.model;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

/**
 * A task the fleet created itself, as listed after creation. Dates are "yyyy-MM-dd HH:mm:ss".
 */
public class TaskCreated {

    private String job_type;
    private String date;
    private String end_date;
    private String name;
    private String address;
    private int linked_status;

    public Constants.TaskType getTaskType() {
        return Constants.TaskType.getTaskByValue(job_type == null ? -1 : Utils.toInt(job_type));
    }

    public String getDate() {
        return date;
    }

    public String getEndDate() {
        return end_date;
    }

    /**
     * Never null; "" when the task has no name.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * Never null; "" when the task has no address.
     */
    public String getAddress() {
        return address == null ? "" : address;
    }

    public int getLinkedStatus() {
        return linked_status;
    }
}
