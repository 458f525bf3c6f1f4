package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * One day of the fleet's weekly availability. Passed between the schedule screens as a
 * Serializable extra.
 */
public class Day implements Serializable {

    private String date;
}
