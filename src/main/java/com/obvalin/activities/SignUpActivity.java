package com.obvalin.activities;

import com.obvalin.structure.BaseActivity;

/**
 * Sign-up of a new driver; opened from the sign-in screen's sign-up link.
 */
public class SignUpActivity extends BaseActivity {
}
