package com.obvalin.activities;

import com.obvalin.structure.BaseActivity;

/**
 * Bank-account onboarding; opened after sign-in when the fleet needs bank details. Its document
 * field reports the chosen document here.
 */
public class StripeActivity extends BaseActivity {

    /**
     * Path of the document chosen for upload, or null when there is none.
     */
    private String currentDocument;

    /**
     * Replaces the chosen document; null removes it.
     */
    public void deleteDocument(String document) {
        currentDocument = document;
    }
}
