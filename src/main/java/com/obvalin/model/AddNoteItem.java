package com.obvalin.model;

/**
 * A note row of a task; it maps to and from a "text_added"/"text_updated" history entry.
 */
public class AddNoteItem extends TextHistoryItem {

    public AddNoteItem(String note) {
        super(note);
    }

    /**
     * A row for an entry already in the task history; it counts as uploaded.
     */
    public AddNoteItem(TaskHistory taskHistory) {
        super(taskHistory);
    }

    @Override
    String addedType() {
        return "text_added";
    }
}
