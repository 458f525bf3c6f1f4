/* Stand-in for Google's web APIs (maps.googleapis.com: reverse geocoding, place autocomplete and details, directions), answered from the seed's "places" in Google's own answer shapes. */
package courier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Reverse geocoding gives the nearest place within a kilometre; autocomplete matches the input
 * in a place's name or address; directions are the great-circle line between the two points, its
 * time at an average city speed.
 */
final class GoogleEndpoints {

    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double NEAREST_WITHIN_M = 1000;
    private static final double AVERAGE_SPEED_MPS = 30 / 3.6;

    private final JsonArray places;

    private GoogleEndpoints(BackendServer server) {
        places = server.seed().getAsJsonArray("places");
    }

    /**
     * Every call here answers without checking a key parameter, where Google's web APIs reply
     * REQUEST_DENIED to a request that carries no valid key.
     */
    static void register(BackendServer server) {
        GoogleEndpoints google = new GoogleEndpoints(server);
        server.on("/maps/api/geocode/json", google::geocode);
        server.on("/maps/api/place/autocomplete/json", google::autocomplete);
        server.on("/maps/api/place/details/json", google::details);
        server.on("/maps/api/directions/json", google::directions);
    }

    private static BackendServer.Reply answer(String status, String key, JsonElement value) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        if (key != null) body.add(key, value);
        return new BackendServer.Reply(BackendServer.BARE, status, body);
    }

    /** "lat,lng" as {lat, lng}; null when it isn't one. */
    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    private static double[] at(JsonObject place) {
        return new double[]{place.get("lat").getAsDouble(), place.get("lng").getAsDouble()};
    }

    private BackendServer.Reply geocode(BackendServer.Request request) {
        double[] latLng = request.get("latlng") == null ? null : point(request.get("latlng"));
        if (latLng == null) return answer("INVALID_REQUEST", "results", new JsonArray());
        JsonObject nearest = null;
        for (JsonElement place : places) {
            double distance = metres(latLng, at(place.getAsJsonObject()));
            // Only the one nearest seeded place within NEAREST_WITHIN_M counts, so a point more
            // than a kilometre from every place gives ZERO_RESULTS, where Google's reverse
            // geocoding returns a list of addresses for most points on land.
            if (distance <= NEAREST_WITHIN_M && (nearest == null || distance < metres(latLng, at(nearest)))) nearest = place.getAsJsonObject();
        }
        JsonArray results = new JsonArray();
        if (nearest != null) results.add(result(nearest));
        return answer(results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private static JsonObject result(JsonObject place) {
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("place_id", place.get("place_id"));
        result.add("name", place.get("name"));
        result.add("formatted_address", place.get("address"));
        result.add("geometry", geometry);
        return result;
    }

    private BackendServer.Reply autocomplete(BackendServer.Request request) {
        String input = request.get("input");
        if (input == null || input.trim().isEmpty()) return answer("INVALID_REQUEST", "predictions", new JsonArray());
        JsonArray predictions = new JsonArray();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            String name = place.get("name").getAsString();
            String address = place.get("address").getAsString();
            if (!(name + " " + address).toLowerCase(Locale.ROOT).contains(input.trim().toLowerCase(Locale.ROOT))) continue;
            JsonObject formatting = new JsonObject();
            formatting.addProperty("main_text", name);
            formatting.addProperty("secondary_text", address);
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", name + ", " + address);
            prediction.add("place_id", place.get("place_id"));
            prediction.add("structured_formatting", formatting);
            predictions.add(prediction);
        }
        return answer(predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    private BackendServer.Reply details(BackendServer.Request request) {
        for (JsonElement place : places) {
            if (place.getAsJsonObject().get("place_id").getAsString().equals(request.get("place_id"))) {
                return answer("OK", "result", result(place.getAsJsonObject()));
            }
        }
        return answer("NOT_FOUND", null, null);
    }

    private BackendServer.Reply directions(BackendServer.Request request) {
        double[] origin = request.get("origin") == null ? null : point(request.get("origin"));
        double[] destination = request.get("destination") == null ? null : point(request.get("destination"));
        if (origin == null || destination == null) return answer("INVALID_REQUEST", "routes", new JsonArray());
        // The distance is the great-circle length between the two points and the time assumes 30
        // km/h, where Google routes along roads; the route is one leg with no steps, and its
        // polyline holds only the two end points.
        long metres = Math.round(metres(origin, destination));
        long seconds = Math.round(metres / AVERAGE_SPEED_MPS);
        JsonObject distance = new JsonObject();
        distance.addProperty("text", String.format(Locale.ROOT, "%.1f km", metres / 1000.0));
        distance.addProperty("value", metres);
        JsonObject duration = new JsonObject();
        duration.addProperty("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
        duration.addProperty("value", seconds);
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject polyline = new JsonObject();
        long[] from = {Math.round(origin[0] * 1e5), Math.round(origin[1] * 1e5)};
        long[] to = {Math.round(destination[0] * 1e5), Math.round(destination[1] * 1e5)};
        polyline.addProperty("points", encode(from[0]) + encode(from[1]) + encode(to[0] - from[0]) + encode(to[1] - from[1]));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        JsonArray routes = new JsonArray();
        routes.add(route);
        return answer("OK", "routes", routes);
    }

    /** One value of an encoded polyline, in 1e-5 degrees (a first point's, or a later point's difference from the one before). */
    private static String encode(long value) {
        StringBuilder text = new StringBuilder();
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            text.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        return text.append((char) (value + 63)).toString();
    }
}
