/*
 * Maps the JSON of a place details reply through Gson's SerializedName keys into a result with an
 * id, a name, an address, a geometry and address components. Geometry and Location are read only
 * inside getLatLng. That method turns the nested lat and lng into a LatLng, or returns null when
 * either the geometry or the location object is missing. The list getters replace a null list with
 * a new empty one, and isOk is true only for the status "OK".
 */
package com.obvalin.utility.placeapi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the Google Places details web API (place/details/json).
 */
public class PlaceDetails {

    @SerializedName("result")
    private Result result;

    @SerializedName("status")
    private String status;

    @SerializedName("error_message")
    private String errorMessage;

    public Result getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isOk() {
        return "OK".equals(status);
    }

    public static class Result {

        @SerializedName("place_id")
        private String placeId;

        @SerializedName("name")
        private String name;

        @SerializedName("formatted_address")
        private String formattedAddress;

        @SerializedName("geometry")
        private Geometry geometry;

        @SerializedName("address_components")
        private List<AddressComponent> addressComponents;

        public String getPlaceId() {
            return placeId;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the place's position, or null when the response has none
         */
        public LatLng getLatLng() {
            // The coordinates are primitive doubles, so a location object without lat or lng reads
            // as 0.0 rather than null; only a missing geometry or location object gives null.
            if (geometry == null || geometry.location == null) return null;
            return new LatLng(geometry.location.lat, geometry.location.lng);
        }

        public List<AddressComponent> getAddressComponents() {
            return addressComponents == null ? new ArrayList<AddressComponent>() : addressComponents;
        }

    }

    public static class Geometry {

        @SerializedName("location")
        private Location location;
    }

    /**
     * Result reads these private fields directly, which Java allows because nested classes share
     * the outer class's private access.
     */
    public static class Location {

        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;
    }

    public static class AddressComponent {

        @SerializedName("long_name")
        private String longName;

        @SerializedName("short_name")
        private String shortName;

        @SerializedName("types")
        private List<String> types;

        public String getLongName() {
            return longName;
        }

        public List<String> getTypes() {
            return types == null ? new ArrayList<String>() : types;
        }
    }
}
