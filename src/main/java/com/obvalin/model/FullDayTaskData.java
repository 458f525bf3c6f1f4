package com.obvalin.model;

/**
 * The tasks and route of one day of the fleet's history.
 */
public class FullDayTaskData {

    private String date;
}
