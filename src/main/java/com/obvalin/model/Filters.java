/*
 * Holds task-list filter state and passes it between components through a Parcel: a sort value,
 * separate status lists for the home and history lists, a list of Template and a search keyword.
 * The Parcel constructor reads in exactly the order writeToParcel writes, so a new field must be
 * added at the same position on both sides.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Filters implements Parcelable {

    public static final Creator<Filters> CREATOR = new Creator<Filters>() {
        @Override
        public Filters createFromParcel(Parcel in) {
            return new Filters(in);
        }

        @Override
        public Filters[] newArray(int size) {
            return new Filters[size];
        }
    };
    private int taskSorting;
    private ArrayList<String> homeTaskStatusList;
    private ArrayList<Template> templateList;
    private ArrayList<String> historyTaskStatusList;
    private String keyword;

    public Filters() {
    }

    protected Filters(Parcel in) {
        taskSorting = in.readInt();
        homeTaskStatusList = in.createStringArrayList();
        templateList = in.createTypedArrayList(Template.CREATOR);
        historyTaskStatusList = in.createStringArrayList();
        keyword = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskSorting);
        dest.writeStringList(homeTaskStatusList);
        dest.writeTypedList(templateList);
        dest.writeStringList(historyTaskStatusList);
        dest.writeString(keyword);
    }

    public int getTaskSorting() {
        return taskSorting;
    }

    public void setTaskSorting(int taskSorting) {
        this.taskSorting = taskSorting;
    }

    /**
     * When the list is unset this returns a fresh empty list that is not stored, so items added to
     * it are lost; call setHomeTaskStatusList to keep changes.
     */
    public ArrayList<String> getHomeTaskStatusList() {
        return homeTaskStatusList == null ? new ArrayList<>() : homeTaskStatusList;
    }

    public void setHomeTaskStatusList(ArrayList<String> taskStatusList) {
        this.homeTaskStatusList = taskStatusList;
    }

    /**
     * Works like the home list: a null field yields a new, unsaved empty list on each call.
     */
    public ArrayList<String> getHistoryTaskStatusList() {
        return historyTaskStatusList == null ? new ArrayList<>() : historyTaskStatusList;
    }

    public void setHistoryTaskStatusList(ArrayList<String> taskStatusList) {
        this.historyTaskStatusList = taskStatusList;
    }

    /**
     * Unlike the status lists, this has no empty default and can return null, for example after
     * the no-argument constructor.
     */
    public ArrayList<Template> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(ArrayList<Template> templateList) {
        this.templateList = templateList;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
