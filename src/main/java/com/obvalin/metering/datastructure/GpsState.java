package com.obvalin.metering.datastructure;

/**
 * The GPS state kept in the "gps_state" preference as its ordinal number. ZERO_TWO is the
 * starting state that stopping the meter puts back.
 */
public enum GpsState {

    ZERO_TWO(0);

    private final int ordinal;

    GpsState(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
