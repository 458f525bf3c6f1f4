package com.obvalin.model;

/**
 * A barcode row of a task; it maps to and from a "barcode_added"/"barcode_updated" history entry.
 */
public class AddBarcodeItem extends TextHistoryItem {

    public AddBarcodeItem(String note) {
        super(note);
    }

    /**
     * A row for an entry already in the task history; it counts as uploaded.
     */
    public AddBarcodeItem(TaskHistory taskHistory) {
        super(taskHistory);
    }

    @Override
    String addedType() {
        return "barcode_added";
    }
}
