/* Stand-in for the backend's weekly job report and weekly availability (the app's backend, *.courier.example): answered from the store. */
package courier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The weekly job report is computed from the fleet's completed tasks; availability is kept per
 * fleet and day, as hourly slots with a Constants.AvailableStatus code.
 */
final class WeekEndpoints {

    /** Task statuses that end a task (Task.isCompleted): successful, failed, partial, declined, canceled. */
    private static final List<String> COMPLETED = Arrays.asList("2", "3", "5", "8", "9");
    private static final int DAYS = 7;
    private static final int SLOTS_PER_DAY = 24;
    private static final int UNAVAILABLE = 1;

    private final BackendServer server;

    private WeekEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        WeekEndpoints week = new WeekEndpoints(server);
        server.on("/fetch_fleet_weekly_job_report", week::weeklyJobReport);
        server.on("/get_week_availablilty", week::weekAvailability);
        server.on("/set_day_availablilty", week::setDayAvailability);
    }

    /**
     * The fleet's completed tasks whose own date lies from start_date to end_date, in the fleet's
     * order, each with its fare, distance and time, linked as chains; and the totals.
     */
    private BackendServer.Reply weeklyJobReport(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "start_date", "end_date");
        if (missing != null) return missing;
        LocalDate start = LocalDate.parse(request.get("start_date"));
        LocalDate end = LocalDate.parse(request.get("end_date"));
        JsonArray rows = new JsonArray();
        List<String> chains = new ArrayList<>();
        double total = 0;
        for (JsonElement task : fleet.getAsJsonArray("tasks")) {
            JsonObject t = task.getAsJsonObject();
            boolean delivery = "1".equals(t.get("job_type").getAsString());
            LocalDateTime when = LocalDateTime.parse(t.get(delivery ? "job_delivery_datetime" : "job_pickup_datetime").getAsString().replace(' ', 'T'));
            if (!COMPLETED.contains(t.get("job_status").getAsString()) || when.toLocalDate().isBefore(start) || when.toLocalDate().isAfter(end)) continue;
            double fare = Double.parseDouble(text(t, "fare"));
            total += fare;
            JsonObject row = new JsonObject();
            row.addProperty("job_id", t.get("job_id").getAsString());
            row.add("order_id", t.get("order_id"));
            row.addProperty("job_type", delivery ? "Delivery" : "Pickup");
            row.addProperty("job_status", t.get("job_status").getAsInt());
            row.addProperty("date", when.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH)));
            row.addProperty("time", when.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)));
            row.addProperty("total", money(fare));
            row.addProperty("distance", String.format(Locale.ENGLISH, "%.1f km", Double.parseDouble(text(t, "total_distance_travelled")) / 1000));
            row.addProperty("duration", Math.round(Double.parseDouble(text(t, "total_time")) / 60) + " min");
            rows.add(row);
            chains.add(t.get("pickup_delivery_relationship").getAsString());
        }
        // Constants.TASK_LINKING_STATUS: 1 a task alone, 2 a chain's first, 3 its last, 0 between.
        for (int i = 0; i < rows.size(); i++) {
            boolean above = i > 0 && chains.get(i - 1).equals(chains.get(i));
            boolean below = i < rows.size() - 1 && chains.get(i).equals(chains.get(i + 1));
            rows.get(i).getAsJsonObject().addProperty("linked_status", !above && !below ? 1 : !above ? 2 : !below ? 3 : 0);
        }
        JsonObject data = new JsonObject();
        data.add("tasks", rows);
        data.addProperty("total_tasks", rows.size());
        data.addProperty("total_earning", money(total));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, rows.size() + " tasks.", data);
    }

    /** The seven days from start_date, each with its hourly slots; a day never set is unavailable. */
    private BackendServer.Reply weekAvailability(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "start_date");
        if (missing != null) return missing;
        LocalDate start = LocalDate.parse(request.get("start_date"));
        JsonArray days = new JsonArray();
        for (int i = 0; i < DAYS; i++) {
            String date = start.plusDays(i).toString();
            JsonArray statuses = availability(fleet).getAsJsonArray(date);
            JsonArray slots = new JsonArray();
            for (int hour = 0; hour < SLOTS_PER_DAY; hour++) {
                JsonObject slot = new JsonObject();
                slot.addProperty("start_time", String.format(Locale.ENGLISH, "%02d:00", hour));
                slot.addProperty("available_status", statuses == null ? UNAVAILABLE : statuses.get(hour).getAsInt());
                slots.add(slot);
            }
            JsonObject day = new JsonObject();
            day.addProperty("date", date);
            day.add("slots", slots);
            days.add(day);
        }
        JsonObject data = new JsonObject();
        data.add("days", days);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Availability for the week.", data);
    }

    /** Keeps the statuses of the day's slots (a JSON list of {start_time, available_status}, one an hour). */
    private BackendServer.Reply setDayAvailability(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "date", "slots");
        if (missing != null) return missing;
        JsonArray slots = new JsonParser().parse(request.get("slots")).getAsJsonArray();
        if (slots.size() != SLOTS_PER_DAY) {
            return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "A day has " + SLOTS_PER_DAY + " slots.", null);
        }
        JsonArray statuses = new JsonArray();
        for (JsonElement slot : slots) {
            statuses.add(slot.getAsJsonObject().get("available_status").getAsInt());
        }
        availability(fleet).add(LocalDate.parse(request.get("date")).toString(), statuses);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Availability saved.", new JsonObject());
    }

    /** The fleet's kept availability: date to the statuses of its slots. */
    private static JsonObject availability(JsonObject fleet) {
        if (!fleet.has("availability")) fleet.add("availability", new JsonObject());
        return fleet.getAsJsonObject("availability");
    }

    private static String text(JsonObject task, String key) {
        return task.has(key) ? task.get(key).getAsString() : "0";
    }

    private static String money(double amount) {
        return String.format(Locale.ENGLISH, "$%.2f", amount);
    }
}
