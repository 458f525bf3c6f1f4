package com.obvalin.model.multilingual;

/**
 * A language the app can be shown in.
 */
public class Language {

    private String language_code;
    private String language_name;
}
