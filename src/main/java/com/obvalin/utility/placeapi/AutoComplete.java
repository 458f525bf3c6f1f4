/*
 * Maps the JSON of a place autocomplete reply onto plain fields through Gson's SerializedName
 * keys. Each field takes the value of the key named above it, and stays null when that key is
 * absent. Getters for lists return a fresh empty list instead of null. The text getters fall back
 * from the structured formatting to the description or to an empty string, so callers can iterate
 * and display without null checks. isOk puts the literal first in the comparison, so a missing
 * status gives false rather than an exception.
 */
package com.obvalin.utility.placeapi;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the Google Places autocomplete web API (place/autocomplete/json).
 */
public class AutoComplete {

    @SerializedName("predictions")
    private List<Prediction> predictions;

    @SerializedName("status")
    private String status;

    @SerializedName("error_message")
    private String errorMessage;

    public List<Prediction> getPredictions() {
        // When the key was missing, each call returns a new list, so items added to it are not
        // kept.
        return predictions == null ? new ArrayList<Prediction>() : predictions;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return true when the API answered "OK" (with results)
     */
    public boolean isOk() {
        return "OK".equals(status);
    }

    public static class Prediction {

        @SerializedName("description")
        private String description;

        @SerializedName("place_id")
        private String placeId;

        @SerializedName("structured_formatting")
        private StructuredFormatting structuredFormatting;

        @SerializedName("types")
        private List<String> types;

        public String getDescription() {
            return description;
        }

        public String getPlaceId() {
            return placeId;
        }

        /**
         * @return the main text (e.g. the place name), falling back to the description
         */
        public String getMainText() {
            // Either a missing formatting object or a missing main text yields the full
            // description, which may itself be null.
            return structuredFormatting != null && structuredFormatting.mainText != null
                    ? structuredFormatting.mainText : description;
        }

        /**
         * @return the secondary text (e.g. the area), or "" when absent
         */
        public String getSecondaryText() {
            return structuredFormatting != null && structuredFormatting.secondaryText != null
                    ? structuredFormatting.secondaryText : "";
        }

        public List<String> getTypes() {
            return types == null ? new ArrayList<String>() : types;
        }

        @Override
        public String toString() {
            // A list adapter that draws its rows from toString shows this description for each
            // prediction.
            return description;
        }
    }

    public static class StructuredFormatting {

        @SerializedName("main_text")
        private String mainText;

        @SerializedName("secondary_text")
        private String secondaryText;

        public String getMainText() {
            return mainText;
        }

        public String getSecondaryText() {
            return secondaryText;
        }
    }
}
