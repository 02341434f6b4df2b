// Routes of the backend stand-in that the common library calls: GET v2/users (UnifiedApiManager: the
// users the token may see, i.e. its own) and the legacy login backend that
// com.brarilia.common.authentication.Authentication and GCMRegistration call at BACKEND_URL
// (android/v2/auth, register, loginWithFacebook, loginWithGoogle, registerAnonymous, loginWithToken,
// updateRegKey). The legacy routes work on the same in-memory users and devices
// as BackendServer: e-mail accounts share their password hashes with the REST logins, a device is
// found by its server id or its uid (else registered) and belongs to the user who logged in on it.
// Answers are {success, status_code, status, operation, device_id, user, subscription}; a refusal is
// success false with its status code (401 "denied" for wrong credentials). The subscription is
// worked out from the user's stored licences; as this server grants no licences (and verifies no
// purchase), it is reported disabled.
package com.brarilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CommonRoutes {
    private static final String BASE = "android/v2/";
    /** Fields of the base payload kept on the device. */
    private static final List<String> DEVICE_FIELDS = List.of("uid", "app_id", "partner", "platform", "os_version",
            "app_version", "language", "manufacturer", "model");

    private final BackendServer s;
    /** "facebook:ID" or "google:ID" to user id. */
    private final Map<String, String> socialUsers = new HashMap<>();

    private CommonRoutes(BackendServer s) {
        this.s = s;
    }

    static void install(BackendServer s) {
        CommonRoutes r = new CommonRoutes(s);
        s.route("GET", "v2/users", r::users);
        s.route("POST", BASE + "auth", r::auth);
        s.route("POST", BASE + "register", r::register);
        s.route("POST", BASE + "loginWithFacebook", c -> r.social(c, "facebook", "login_facebook"));
        s.route("POST", BASE + "loginWithGoogle", c -> r.social(c, "google", "login_google"));
        s.route("POST", BASE + "registerAnonymous", r::registerAnonymous);
        s.route("POST", BASE + "loginWithToken", r::loginWithToken);
        s.route("POST", BASE + "updateRegKey", r::updateRegKey);
    }

    /** The attributes a UID update ({"uid": …}, sent to devices/{id}) sets on the device. */
    static JsonObject uidUpdate(JsonObject body) {
        JsonObject attributes = new JsonObject();
        attributes.add("uid", body.get("uid"));
        JsonObject data = new JsonObject();
        data.add("attributes", attributes);
        return data;
    }

    /** The users the token may see: its own user, if it has one. */
    private BackendServer.Reply users(BackendServer.Call c) {
        String userId = c.token().userId;
        JsonArray data = new JsonArray();
        if (userId != null && s.table("users").containsKey(userId)) data.add(s.table("users").get(userId).deepCopy());
        JsonObject json = new JsonObject();
        json.add("data", data);
        return new BackendServer.Reply(200, json);
    }

    /** E-mail login; with purchase_id it is the purchase login, which grants nothing here. */
    private BackendServer.Reply auth(BackendServer.Call c) {
        JsonObject body = body(c);
        if (BackendServer.string(body, "uid") == null) return refusal(400, "uid is required");
        String email = BackendServer.string(body, "email"), password = BackendServer.string(body, "password");
        String userId = email == null ? null : s.userByEmail(email);
        String hash = userId == null ? null : s.passwords.get(userId);
        if (password == null || hash == null || !hash.equals(BackendServer.hash(password, hash.split(":")[0])))
            return refusal(401, "denied");
        boolean purchase = BackendServer.string(body, "purchase_id") != null;
        return success(body, userId, "login", purchase ? "purchase not verified" : "ok");
    }

    private BackendServer.Reply register(BackendServer.Call c) {
        JsonObject body = body(c);
        if (BackendServer.string(body, "uid") == null) return refusal(400, "uid is required");
        String email = BackendServer.string(body, "email"), password = BackendServer.string(body, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null)
            return refusal(400, "email and password are required");
        if (s.userByEmail(email) != null) return refusal(409, "exists");
        JsonObject attributes = new JsonObject();
        attributes.addProperty("email", email);
        attributes.addProperty("password", password);
        return success(body, newUser(attributes), "register", "ok");
    }

    /** Facebook or Google: the provider's user id names the account, made on first login. */
    private BackendServer.Reply social(BackendServer.Call c, String provider, String operation) {
        JsonObject body = body(c);
        String providerUser = BackendServer.string(body, "user_id");
        if (BackendServer.string(body, "uid") == null || providerUser == null || BackendServer.string(body, "access_token") == null)
            return refusal(400, "uid, user_id and access_token are required");
        String key = provider + ":" + providerUser;
        String userId = socialUsers.get(key);
        String email = BackendServer.string(body, "email");
        if (userId == null && email != null) userId = s.userByEmail(email);
        if (userId == null) {
            JsonObject attributes = new JsonObject();
            for (String field : List.of("email", "first_name", "last_name"))
                if (BackendServer.string(body, field) != null) attributes.addProperty(field, BackendServer.string(body, field));
            userId = newUser(attributes);
        }
        socialUsers.put(key, userId);
        return success(body, userId, operation, "ok");
    }

    /** A guest account; a device that already has a guest keeps it. */
    private BackendServer.Reply registerAnonymous(BackendServer.Call c) {
        JsonObject body = body(c);
        if (BackendServer.string(body, "uid") == null) return refusal(400, "uid is required");
        JsonObject device = findDevice(body);
        String owner = device == null ? null : BackendServer.relationshipId(device, "user");
        boolean guest = owner != null && s.table("users").containsKey(owner)
                && BackendServer.string(s.table("users").get(owner).getAsJsonObject("attributes"), "email") == null;
        return success(body, guest ? owner : newUser(new JsonObject()), "register_anonymous", "ok");
    }

    /** A CKT login token names the same account as the REST backend's cktok_login grant. */
    private BackendServer.Reply loginWithToken(BackendServer.Call c) {
        JsonObject body = body(c);
        String token = BackendServer.string(body, "token");
        if (BackendServer.string(body, "uid") == null || token == null) return refusal(400, "uid and token are required");
        if (!"ckt".equals(BackendServer.string(body, "token_type"))) return refusal(400, "unsupported token type");
        String userId = s.socialUsers.get("cktok_login:" + token);
        if (userId == null) {
            userId = newUser(new JsonObject());
            s.socialUsers.put("cktok_login:" + token, userId);
        }
        return success(body, userId, "login_token", "ok");
    }

    /** Keeps the push registration id on the device the server knows by device_id. */
    private BackendServer.Reply updateRegKey(BackendServer.Call c) {
        JsonObject body = body(c);
        String deviceId = BackendServer.string(body, "device_id"), regKey = BackendServer.string(body, "reg_key");
        if (regKey == null) return refusal(400, "reg_key is required");
        JsonObject device = deviceId == null ? null : s.table("devices").get(deviceId);
        if (device == null) return refusal(404, "unknown device");
        device.getAsJsonObject("attributes").addProperty("reg_key", regKey);
        BackendServer.stamp(device, false);
        return new BackendServer.Reply(200, status(true, 200, "ok"));
    }

    private String newUser(JsonObject attributes) {
        String id = UUID.randomUUID().toString();
        JsonObject user = BackendServer.resource("users", id);
        JsonObject data = new JsonObject();
        data.add("attributes", attributes);
        s.mergeUser(user, data);
        s.table("users").put(id, BackendServer.stamp(user, true));
        return id;
    }

    /** The device of this request (by server id, else by uid), registered when unknown, now owned by userId. */
    private String device(JsonObject body, String userId) {
        JsonObject device = findDevice(body);
        boolean created = device == null;
        if (created) device = BackendServer.resource("devices", UUID.randomUUID().toString());
        for (String field : DEVICE_FIELDS)
            if (BackendServer.string(body, field) != null) device.getAsJsonObject("attributes").addProperty(field, BackendServer.string(body, field));
        BackendServer.setRelationship(device, "user", "users", userId);
        String id = device.get("id").getAsString();
        s.table("devices").put(id, BackendServer.stamp(device, created));
        return id;
    }

    private JsonObject findDevice(JsonObject body) {
        String deviceId = BackendServer.string(body, "device_id"), uid = BackendServer.string(body, "uid");
        if (deviceId != null && s.table("devices").containsKey(deviceId)) return s.table("devices").get(deviceId);
        for (JsonObject device : s.table("devices").values())
            if (uid.equals(BackendServer.string(device.getAsJsonObject("attributes"), "uid"))) return device;
        return null;
    }

    private BackendServer.Reply success(JsonObject body, String userId, String operation, String status) {
        JsonObject json = status(true, 200, status);
        json.addProperty("operation", operation);
        json.addProperty("device_id", device(body, userId));
        JsonObject stored = s.table("users").get(userId).getAsJsonObject("attributes");
        JsonObject user = new JsonObject();
        for (String field : List.of("email", "first_name", "last_name", "image_url"))
            if (stored.has(field)) user.add(field, stored.get(field));
        json.add("user", user);
        json.add("subscription", subscription(userId));
        return new BackendServer.Reply(200, json);
    }

    /** Enabled while a stored licence of the user runs, with the latest expiry ("yyyy-MM-dd"). */
    private JsonObject subscription(String userId) {
        LocalDate latest = null;
        for (JsonObject licence : s.table("licenses").values()) {
            String expiry = BackendServer.string(licence.getAsJsonObject("attributes"), "expiration_date");
            if (!userId.equals(BackendServer.relationshipId(licence, "user")) || expiry == null || expiry.length() < 10) continue;
            LocalDate date = LocalDate.parse(expiry.substring(0, 10));
            if (latest == null || date.isAfter(latest)) latest = date;
        }
        JsonObject json = new JsonObject();
        json.addProperty("enabled", latest != null && !latest.isBefore(LocalDate.now()));
        if (latest != null) json.addProperty("expire_date", latest.toString());
        return json;
    }

    private static BackendServer.Reply refusal(int statusCode, String status) {
        return new BackendServer.Reply(200, status(false, statusCode, status));
    }

    private static JsonObject status(boolean success, int statusCode, String status) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        json.addProperty("status_code", statusCode);
        json.addProperty("status", status);
        return json;
    }

    private static JsonObject body(BackendServer.Call c) {
        return c.body() == null ? new JsonObject() : c.body();
    }
}
