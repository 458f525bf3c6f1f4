package com.obvalin.activities;

import com.obvalin.structure.BaseActivity;

/**
 * Background-check authorisation; opened after sign-in when the check is enabled and still pending.
 */
public class BackgroundCheckActivity extends BaseActivity {
}
