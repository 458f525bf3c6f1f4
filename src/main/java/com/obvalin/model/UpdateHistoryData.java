/*
 * Bundles a flag, a has-data marker and a position with either a text payload plus full-day task
 * data, or a list of fleet history entries.
 */
package com.obvalin.model;

import java.util.ArrayList;

class UpdateHistoryData {
    private boolean flag;
    private boolean hasData;
    private int position;
    private String data;
    private FullDayTaskData fullDayTaskData;
    private ArrayList<FleetHistoryData> historyDatas;

    public UpdateHistoryData(boolean flag, boolean hasData, int position, String data, FullDayTaskData fullDayTaskData) {
        this.flag = flag;
        this.hasData = hasData;
        this.position = position;
        this.data = data;
        this.fullDayTaskData = fullDayTaskData;
    }

    /**
     * Leaves data and fullDayTaskData null.
     */
    public UpdateHistoryData(boolean flag, boolean hasData, int position, ArrayList<FleetHistoryData> historyDatas) {
        this.flag = flag;
        this.hasData = hasData;
        this.position = position;
        this.historyDatas = historyDatas;
    }
}
