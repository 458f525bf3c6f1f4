package com.obvalin.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obvalin.appdata.AppManager;

/**
 * Wrapper over the app's SharedPreferences file ("obvalin_prefs"). Objects are stored as Gson JSON.
 */
public class Prefs {

    public static final String PREFS_NAME = "obvalin_prefs";

    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        AppManager.setApplicationContext(context);
        return new Prefs(context);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Stores the object as its Gson JSON; a null object removes the key.
     */
    public void save(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            preferences.edit().putString(key, GSON.toJson(value)).apply();
        }
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * @return the object stored by {@link #save(String, Object)}, or null when absent or unreadable
     */
    public <T> T getObject(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) return null;
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            Log.e("Prefs", "Could not read " + key + ": " + e.getMessage());
            return null;
        }
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
