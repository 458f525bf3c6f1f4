package com.obvalin.activities;

import com.obvalin.structure.BaseActivity;

/**
 * Verifies the sign-up one-time password; opened after sign-in for registration status 2 (FleetInfo under its class name).
 */
public class OTPActivity extends BaseActivity {
}
