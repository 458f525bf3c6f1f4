package com.obvalin.model.earnings;

import java.util.ArrayList;

/**
 * The fleet's weekly job report: its completed tasks with what each earned, and the week's totals.
 */
public class WeekReport {

    private ArrayList<WeekTask> tasks;
    private int total_tasks;
    private String total_earning;

    /**
     * The week's tasks; empty, never null, when there are none.
     */
    public ArrayList<WeekTask> getTasks() {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        return tasks;
    }

    public int getTotal_tasks() {
        return total_tasks;
    }

    public String getTotal_earning() {
        return total_earning;
    }
}
