/*
 * Holds the signed-in user's identity and contact details for the chat. A Builder fills one
 * private instance field by field, and FuguConfig.initReseller keeps the result. That method reads
 * only the unique key, and showPeerChat reads only the full name.
 */
package com.brivevik;

import java.util.HashMap;

/**
 * The signed-in user as the chat knows them: a unique key, name, contact details, last position
 * and free-form attributes. Built with {@link Builder}.
 */
public class CaptureUserData {

    private String userUniqueKey;
    private String fullName;
    private String email;
    private String phoneNumber;
    private double latitude;
    private double longitude;
    /**
     * Starts as an empty map, so an instance built without customAttributes still has a non-null
     * map.
     */
    private HashMap<String, String> customAttributes = new HashMap<>();

    private CaptureUserData() {
    }

    public String getUserUniqueKey() {
        return userUniqueKey;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Writes straight into one instance made when the Builder is created; there is no validation
     * and no required field.
     */
    public static class Builder {

        private final CaptureUserData userData = new CaptureUserData();

        public Builder userUniqueKey(String userUniqueKey) {
            userData.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder fullName(String fullName) {
            userData.fullName = fullName;
            return this;
        }

        public Builder email(String email) {
            userData.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            userData.phoneNumber = phoneNumber;
            return this;
        }

        public Builder latitude(double latitude) {
            userData.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            userData.longitude = longitude;
            return this;
        }

        /**
         * The attributes are copied, so later changes to the map are not seen.
         */
        public Builder customAttributes(HashMap<String, String> customAttributes) {
            // A null argument becomes an empty map rather than a null field.
            userData.customAttributes = customAttributes == null ? new HashMap<String, String>() : new HashMap<>(customAttributes);
            return this;
        }

        /**
         * Returns the Builder's own instance, not a copy, so calling build twice gives the same
         * object, and a setter called afterwards changes the already built user.
         */
        public CaptureUserData build() {
            return userData;
        }
    }
}
