package com.obvalin.activities;

import com.obvalin.structure.BaseActivity;

/**
 * The driver's earnings; its rows open EarningDetailsActivity, which checks that it was started from here.
 */
public class EarningsActivity extends BaseActivity {
}
