package com.obvalin.appdata;

/**
 * Keys of values kept in preferences.
 */
public final class Keys {

    private Keys() {
    }

    /**
     * User settings, each stored as a boolean under its key with the given default.
     */
    public enum Setting {
        NOTIFICATIONS("setting_notifications", true),
        REPEAT_NOTIFICATIONS("setting_repeat_notifications", false),
        TRAFFIC_ON_MAP("setting_traffic_on_map", false);

        private final String key;
        private final boolean defaultValue;

        Setting(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public boolean getDefaultValue() {
            return defaultValue;
        }
    }
}
