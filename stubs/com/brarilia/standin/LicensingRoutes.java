// Stand-in for the legacy licence endpoint of the backend that com.brarilia.common.licensing.Licensing
// calls: POST {BACKEND_URL}processWalletSubscription, which turns a Google Play purchase (processPurchase)
// or a trial request (requestTrialLicense, "trial": true) into a licence. This server is a licence server
// that grants nothing: it answers every request the way the legacy backend refuses one, HTTP 200 with
// {"success": false, "status_code": 403, "status": ...}, and stores nothing.
package com.brarilia.standin;

import com.google.gson.JsonObject;

final class LicensingRoutes {
    private LicensingRoutes() {}

    static void install(BackendServer server) {
        server.route("POST", "android/v2/processWalletSubscription", c -> {
            if (c.body() == null)
                throw BackendServer.apiError(400, "invalid_json", "Bad request", "A JSON payload is required");
            boolean trial = c.body().has("trial") && c.body().get("trial").isJsonPrimitive() && c.body().get("trial").getAsBoolean();
            JsonObject json = new JsonObject();
            json.addProperty("success", false);
            json.addProperty("status_code", 403);
            json.addProperty("status", trial ? "trial refused: this server grants no trials"
                    : "purchase refused: this server grants no licences");
            return new BackendServer.Reply(200, json);
        });
    }
}
