/*
 * Looks up string resources in the app's chosen language instead of the device's. getString picks
 * a context, and getResources compares the chosen language with that context's current locale. On
 * a match or an empty language it returns the context's own Resources. Otherwise it builds
 * Resources for the chosen locale and keeps them, with their language, in static fields until the
 * language changes.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Resolves string resources in the language chosen in the app (AppManager.getLanguage), which may
 * differ from the device language.
 */
public final class Restring {

    private static Resources cachedResources;
    private static String cachedLanguage;

    private Restring() {
    }

    /**
     * @param context any context; null falls back to the application context kept by AppManager
     */
    public static String getString(Context context, int resId) {
        Context base = context != null ? context : AppManager.getApplicationContext();
        if (base == null) {
            throw new IllegalStateException("No context available to resolve string " + resId);
        }
        return getResources(base).getString(resId);
    }

    private static synchronized Resources getResources(Context context) {
        String language = AppManager.getInstance().getLanguage(context);
        Resources resources = context.getResources();
        Locale current = resources.getConfiguration().locale;
        if (language == null || language.isEmpty()
                || (current != null && language.equalsIgnoreCase(current.getLanguage()))) {
            return resources;
        }
        // Example: the cache holds "fr" and the chosen language is "de", so a new localized
        // Resources is built; asking for "fr" again would reuse the cached one.
        if (cachedResources == null || !language.equals(cachedLanguage)) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(new Locale(language));
            // The result is kept in a static field, so it is built from the application context
            // when there is one.
            Context localized = context.getApplicationContext() != null
                    ? context.getApplicationContext().createConfigurationContext(configuration)
                    : context.createConfigurationContext(configuration);
            cachedResources = localized.getResources();
            cachedLanguage = language;
        }
        return cachedResources;
    }
}
