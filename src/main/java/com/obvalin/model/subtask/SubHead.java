package com.obvalin.model.subtask;

/**
 * A second-level column heading of a Table custom field.
 */
public class SubHead {

    private String label;
}
