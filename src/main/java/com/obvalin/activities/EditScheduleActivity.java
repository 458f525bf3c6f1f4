package com.obvalin.activities;

import com.obvalin.structure.BaseActivity;

/**
 * Edits one day of the driver's schedule (a Day under its class name); opened from ScheduleActivity for result 528.
 */
public class EditScheduleActivity extends BaseActivity {
}
