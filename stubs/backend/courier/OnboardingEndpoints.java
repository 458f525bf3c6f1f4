// Stand-in for the backend's onboarding endpoints (sign-up OTP, sign-up template and its uploads, background check, bank details), which can't be had here.
package courier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;

/**
 * What a signed-in driver who isn't ready yet meets, answered from the seeded fleets: a fleet entry
 * may hold its sign-up code ("otp") and the bank details Stripe still needs ("stripe": fields_needed
 * and verification). Each step that changes the fleet answers its fleet_info, with which the app
 * routes on. Uploaded files are kept and served under /uploads/.
 */
final class OnboardingEndpoints {

    private final BackendServer server;

    private OnboardingEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        OnboardingEndpoints endpoints = new OnboardingEndpoints(server);
        server.on("/verify_fleet_signup_otp", endpoints::verifyOtp);
        server.on("/resend_signup_otp", endpoints::resendOtp);
        server.on("/submit_signup_template", endpoints::submitTemplate);
        server.on("/acknowledge_signup_verification", endpoints::acknowledge);
        server.on("/upload_reference_images", endpoints::upload);
        server.on("/upload_docs", endpoints::upload);
        server.on("/insert_checkr_fleet", endpoints::insertCheckr);
        server.on("/get_stripe_details_fleet", endpoints::stripeDetails);
        server.on("/update_stripe_docs_fleet", endpoints::updateStripeDocs);
        server.on("/update_stripe_details_fleet", endpoints::updateStripeDetails);
    }

    private static JsonObject info(JsonObject fleet) {
        return fleet.getAsJsonObject("fleet_info");
    }

    /** A right code verifies the phone: registration status 1 (verified) or, with a template to fill, 3 (OTP verified). */
    private BackendServer.Reply verifyOtp(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "otp");
        if (missing != null) return missing;
        if (!request.get("otp").equals(fleet.get("otp").getAsString())) {
            return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "The code is not correct.", null);
        }
        info(fleet).addProperty("registration_status", info(fleet).getAsJsonArray("signup_template_data").size() == 0 ? 1 : 3);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Phone number verified.", info(fleet));
    }

    /** Nothing can be texted from here: the fleet's code stays as seeded. */
    private BackendServer.Reply resendOtp(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "The code was sent again to " + info(fleet).get("phone").getAsString() + ".", new JsonObject());
    }

    /** Keeps the filled template; with no reviewer here it is approved at once, waiting for the driver's acknowledgment (7). */
    private BackendServer.Reply submitTemplate(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "signup_template_data");
        if (missing != null) return missing;
        info(fleet).add("signup_template_data", new JsonParser().parse(request.get("signup_template_data")));
        info(fleet).addProperty("registration_status", 7);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Your details are verified.", info(fleet));
    }

    /** An approved driver (7) who acknowledges is verified (1). */
    private BackendServer.Reply acknowledge(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        if (info(fleet).get("registration_status").getAsInt() == 7) info(fleet).addProperty("registration_status", 1);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Acknowledged.", info(fleet));
    }

    /** Keeps the first file sent and answers the URL it is served at. */
    private BackendServer.Reply upload(BackendServer.Request request) {
        if (server.signedIn(request) == null) return server.invalidToken();
        if (request.files.isEmpty()) return new BackendServer.Reply(BackendServer.PARAMETER_MISSING, "Parameter missing: file", null);
        Map.Entry<String, byte[]> file = request.files.entrySet().iterator().next();
        byte[] bytes = file.getValue();
        String path = "/uploads/" + UUID.randomUUID() + "/" + request.get(file.getKey());
        server.putFile(path, bytes, "application/octet-stream");
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Uploaded.", new com.google.gson.JsonPrimitive(server.url() + path.substring(1)));
    }

    /** The signed authorization ends the pending background check. */
    private BackendServer.Reply insertCheckr(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "signed_name");
        if (missing != null) return missing;
        fleet.addProperty("checkr_signed_name", request.get("signed_name"));
        fleet.addProperty("checkr_copy_requested", "1".equals(request.get("copy_requested")));
        info(fleet).addProperty("checkr_authorization_pending", 0);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Background check authorized.", info(fleet));
    }

    private BackendServer.Reply stripeDetails(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Stripe details.", fleet.getAsJsonObject("stripe"));
    }

    /** Keeps the identity document with its purpose; its URL becomes the document field's value. */
    private BackendServer.Reply updateStripeDocs(BackendServer.Request request) {
        BackendServer.Reply missing = server.require(request, "stripe_purpose");
        BackendServer.Reply uploaded = missing != null ? missing : upload(request);
        if (uploaded.status != BackendServer.ACTION_COMPLETE) return uploaded;
        JsonObject fleet = server.signedIn(request);
        field(fleet, "legal_entity.verification.document").add("default_value", uploaded.data);
        fleet.getAsJsonObject("stripe").getAsJsonObject("verification").addProperty("document_type", request.get("stripe_purpose"));
        return uploaded;
    }

    /** Keeps each field sent; once every required one holds a value the bank details are no longer required. */
    private BackendServer.Reply updateStripeDetails(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        for (JsonElement element : fleet.getAsJsonObject("stripe").getAsJsonArray("fields_needed")) {
            JsonObject field = element.getAsJsonObject();
            String key = field.get("key").getAsString();
            if (request.get(key) != null) field.addProperty("default_value", request.get(key));
            if (field.get("required").getAsBoolean() && field.get("default_value").getAsString().isEmpty()) {
                return new BackendServer.Reply(BackendServer.PARAMETER_MISSING, "Parameter missing: " + key, null);
            }
        }
        info(fleet).addProperty("is_bank_info_required", 0);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Bank details saved.", info(fleet));
    }

    private static JsonObject field(JsonObject fleet, String key) {
        for (JsonElement field : fleet.getAsJsonObject("stripe").getAsJsonArray("fields_needed")) {
            if (key.equals(field.getAsJsonObject().get("key").getAsString())) return field.getAsJsonObject();
        }
        return new JsonObject();
    }
}
