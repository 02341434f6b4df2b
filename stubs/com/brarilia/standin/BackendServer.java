// Stand-in for the JSON:API REST backend that com.brarilia.connect.ConnectService calls (v2/oauth,
// v2/users, v2/me, v2/devices, v2/my-device, v2/device-locations, v2/licenses, v2/transactions,
// v2/deployment-urls, v2/apps, v2/app-instances, v2/app-events, v2/actions, v2/ping, v2/logout).
// Everything is kept in memory: users (passwords as salted hashes), devices, tokens and the other
// resources, answered from what was stored. It is a licence server too and grants nothing: every
// licence creation is refused, so the licence list stays empty. Transactions (purchase records)
// are stored and listed like the other resources; storing one grants nothing.
// Routes are a table of path patterns; route() adds more.
package com.brarilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** What a handler answers. */
    public record Reply(int status, JsonElement body) {}

    /** A refused request; body is an APIErrorsList or an OAuth error. */
    public static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** An issued OAuth token; a client token gets its user and device when they are created under it. */
    public final class Token {
        final String access = random(), refresh = oauth2.refreshToken(), clientId;
        String userId, deviceId;
        long expiresAt;

        Token(String clientId, String userId, String deviceId, long expiresAt) {
            this.clientId = clientId;
            this.userId = userId;
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    /** One request: its path parameters, query, JSON body and bearer token. */
    public final class Call {
        final HttpExchange exchange;
        final Map<String, String> params, query;
        final JsonObject body;

        Call(HttpExchange exchange, Map<String, String> params, Map<String, String> query, JsonObject body) {
            this.exchange = exchange;
            this.params = params;
            this.query = query;
            this.body = body;
        }

        public String param(String name) { return params.get(name); }

        public String query(String name) { return query.get(name); }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        public JsonObject body() { return body; }

        /** The "data" object of a JSON:API document; 400 without one. */
        public JsonObject data() {
            if (body == null || !body.has("data") || !body.get("data").isJsonObject())
                throw apiError(400, "invalid_document", "Bad request", "A JSON:API document with a data object is required");
            return body.getAsJsonObject("data");
        }

        /** The valid token of this request (Bearer header or access_token query); 401 otherwise. */
        public Token token() {
            String auth = header("Authorization");
            String access = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)
                    ? auth.substring(7).trim() : auth == null ? query("access_token") : null;
            if (access == null) throw oauthError(401, "invalid_request", "A bearer token is required");
            Token token = tokens.get(access);
            if (token == null) throw oauthError(401, "invalidated_token", "The access token is not valid");
            if (token.expiresAt < System.currentTimeMillis())
                throw oauthError(401, "expired_token", "The access token has expired");
            return token;
        }

        /** The client id of a Basic Authorization header, or null. */
        public String basicClient() {
            String auth = header("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            try {
                String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                String client = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
                return client.isBlank() ? null : client;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private record Route(String method, Pattern pattern, List<String> names, Handler handler) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> SOCIAL_GRANTS = Set.of("fb_auth", "gg_auth", "apl_auth", "cktok_login");
    /** Filters that choose what to include rather than match a field. */
    private static final Set<String> NON_MATCHING_FILTERS = Set.of("best_expiration", "last_location");

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Map<String, JsonObject>> store = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> byRefresh = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> socialUsers = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private long tokenLifetimeSeconds = 3600;
    private volatile boolean chunked;
    private HttpServer server;
    private String baseUrl;
    /** Routes and rules of the oauth2 library's requests; its hooks: requireOtp, setRefreshTokenAgeSeconds. */
    public final OAuth2Routes oauth2;

    public BackendServer() {
        this(Map.of());
    }

    /** apps: the catalogue served at v2/apps, app id to attributes (name, type, prototype, service). */
    public BackendServer(Map<String, Map<String, String>> apps) {
        apps.forEach((id, attributes) -> {
            JsonObject data = resource("apps", id);
            attributes.forEach((key, value) -> data.getAsJsonObject("attributes").addProperty(key, value));
            table("apps").put(id, data);
        });
        route("POST", "v2/oauth", this::oauth);
        route("GET", "v2/logout", this::logout);
        route("GET", "v2/ping", this::ping);
        route("POST", "v2/users", this::createUser);
        route("PUT", "v2/users", c -> updateUser(c, string(c.data(), "id")));
        route("GET", "v2/me", c -> get("users", c.token().userId, c));
        route("PUT", "v2/me", c -> updateUser(c, c.token().userId));
        route("GET", "v2/my-device", c -> get("devices", c.token().deviceId, c));
        route("PUT", "v2/my-device", c -> update("devices", c.token().deviceId, c));
        for (String type : List.of("devices", "device-locations", "app-instances", "actions")) crud("v2/", type);
        route("POST", "v2/licenses", c -> refuse(c, 403, "license_refused", "This server grants no licences"));
        route("GET", "v2/licenses", c -> list("licenses", c));
        route("GET", "v2/licenses/{id}", c -> get("licenses", c.param("id"), c));
        route("POST", "v2/transactions", c -> create("transactions", c));
        route("GET", "v2/transactions", c -> list("transactions", c));
        route("POST", "v2/deployment-urls", this::createDeployment);
        route("GET", "v2/apps", c -> list("apps", c));
        route("GET", "v2/apps/{id}", c -> get("apps", c.param("id"), c));
        route("POST", "v2/app-events", c -> create("app-events", c));
        CommonRoutes.install(this);
        LicensingRoutes.install(this);
        oauth2 = OAuth2Routes.install(this);
    }

    /** Adds a route; pattern is relative to the base URL, with {name} for a path segment. */
    public synchronized BackendServer route(String method, String pattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        while (m.find()) names.add(m.group(1));
        routes.add(new Route(method, Pattern.compile(pattern.replaceAll("\\{\\w+}", "([^/]+)")), names, handler));
        return this;
    }

    /** Adds create, list, get, update and delete routes at prefix + type for resources owned by the token's user. */
    public synchronized BackendServer crud(String prefix, String type) {
        route("POST", prefix + type, c -> create(type, c));
        route("GET", prefix + type, c -> list(type, c));
        route("GET", prefix + type + "/{id}", c -> get(type, c.param("id"), c));
        route("PUT", prefix + type + "/{id}", c -> update(type, c.param("id"), c));
        return route("DELETE", prefix + type + "/{id}", c -> delete(type, c.param("id"), c));
    }

    /** Starts on 127.0.0.1 at a port chosen at run time; returns the base URL, e.g. "http://127.0.0.1:PORT/". */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        // Not under the lock: stopping waits for the dispatcher, which may be waiting for the lock.
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    public String baseUrl() { return baseUrl; }

    /** Lifetime of tokens issued from now on. */
    public synchronized void setTokenLifetimeSeconds(long seconds) { tokenLifetimeSeconds = seconds; }

    /** Sends replies chunked, of unknown length, as a streaming server does. */
    public void setChunkedReplies(boolean on) { chunked = on; }

    /** Lets every access token issued so far expire (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() { tokens.values().forEach(t -> t.expiresAt = 0); }

    /** Copies of the stored resources of a type ("users", "devices", ...). */
    public synchronized List<JsonObject> resources(String type) {
        List<JsonObject> copies = new ArrayList<>();
        table(type).values().forEach(r -> copies.add(r.deepCopy()));
        return copies;
    }

    /** Messages the server "sent" (verification e-mails, deployment links), oldest first. */
    public synchronized List<String> outbox() { return new ArrayList<>(outbox); }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try (exchange) {
            synchronized (this) {
                try {
                    reply = route(exchange);
                } catch (Fail f) {
                    reply = new Reply(f.status, f.body);
                } catch (Exception e) {
                    reply = new Reply(500, apiError(500, "server_error", "Server error", String.valueOf(e)).body);
                }
            }
            byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), chunked ? 0 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(exchange.getRequestMethod())) continue;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < route.names().size(); i++) params.put(route.names().get(i), decode(m.group(i + 1)));
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body;
            try {
                body = text.isBlank() ? null : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw apiError(400, "invalid_json", "Bad request", "The body is not a JSON object");
            }
            return route.handler().handle(new Call(exchange, params, query, body));
        }
        if (pathKnown) throw apiError(405, "method_not_allowed", "Method not allowed", exchange.getRequestMethod() + " " + path);
        throw apiError(404, "not_found", "Not found", "No endpoint " + path);
    }

    //
    // OAuth
    //

    private Reply oauth(Call c) throws Exception {
        JsonObject grant = c.body() == null ? new JsonObject() : c.body();
        String grantType = "true".equalsIgnoreCase(c.header("OAuthRefresh")) ? "refresh_token" : string(grant, "grant_type");
        String auth = c.header("Authorization");
        Token bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? c.token() : null;
        String client = bearer != null ? bearer.clientId : c.basicClient();
        if (grantType == null) throw oauthError(400, "invalid_request", "grant_type is required");
        switch (grantType) {
            case "client_credentials" -> {
                String basic = c.basicClient();
                if (basic == null) throw oauthError(401, "invalid_client", "Client credentials (Basic) are required");
                return issue(new Token(basic, null, null, 0), grantType);
            }
            case "refresh_token" -> {
                String refresh = string(grant, "refresh_token");
                Token old = refresh == null ? null : byRefresh.remove(refresh);
                // A user's live access token of an older client (a legacy session) is exchanged too and stays valid.
                Token legacy = old == null && refresh != null ? tokens.get(refresh) : null;
                if (legacy != null && legacy.userId != null && legacy.expiresAt >= System.currentTimeMillis())
                    return issue(new Token(legacy.clientId, legacy.userId, legacy.deviceId, 0), grantType);
                if (old == null) throw oauthError(400, "invalid_grant", "The refresh token is not valid");
                tokens.remove(old.access);
                return issue(new Token(old.clientId, old.userId, old.deviceId, 0), grantType);
            }
            case "authorization_code" -> {
                if (bearer == null) throw oauthError(401, "invalid_client", "The client token is required");
                if (bearer.userId == null) throw oauthError(400, "invalid_grant", "No user was created under this token");
                return issue(new Token(bearer.clientId, bearer.userId, bearer.deviceId, 0), grantType);
            }
            case "password" -> {
                String email = string(grant, "username") != null ? string(grant, "username") : string(grant, "email");
                String userId = email == null ? null : userByEmail(email);
                String password = string(grant, "password");
                oauth2.checkCaptcha(grant, email);
                if (userId == null || password == null || !passwords.containsKey(userId)
                        || !passwords.get(userId).equals(hash(password, passwords.get(userId).split(":")[0]))) {
                    oauth2.failedLogin(email);
                    throw oauthError(400, "invalid_grant", "Wrong e-mail address or password");
                }
                oauth2.checkOtp(c, email, outbox);
                return login(client, bearer, userId, grantType);
            }
            default -> {
                if (!SOCIAL_GRANTS.contains(grantType)) throw oauthError(400, "unsupported_grant_type", grantType);
                String socialToken = null;
                for (String key : List.of("token", "extra", "login_token", "cktok", "code"))
                    if (socialToken == null) socialToken = string(grant, key);
                if (socialToken == null) throw oauthError(400, "invalid_request", "The login token is required");
                String key = grantType + ":" + socialToken;
                String userId = socialUsers.get(key);
                if (userId == null) {
                    // The guest account of this device becomes the account of this login, else a new one is made.
                    String guest = bearer == null ? null : bearer.userId;
                    boolean anonymous = guest != null && !socialUsers.containsValue(guest)
                            && table("users").containsKey(guest)
                            && !table("users").get(guest).getAsJsonObject("attributes").has("email");
                    userId = anonymous ? guest : UUID.randomUUID().toString();
                    if (!anonymous) table("users").put(userId, stamp(resource("users", userId), true));
                    socialUsers.put(key, userId);
                }
                return login(client, bearer, userId, grantType);
            }
        }
    }

    /** A user token for userId on the device of the bearer token, which now belongs to that user. */
    private Reply login(String client, Token bearer, String userId, String grantType) {
        if (client == null) throw oauthError(401, "invalid_client", "A client or bearer token is required");
        String deviceId = bearer == null ? null : bearer.deviceId;
        if (deviceId != null && table("devices").containsKey(deviceId))
            setRelationship(table("devices").get(deviceId), "user", "users", userId);
        return issue(new Token(client, userId, deviceId, 0), grantType);
    }

    private Reply issue(Token token, String grantType) {
        token.expiresAt = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
        tokens.put(token.access, token);
        byRefresh.put(token.refresh, token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token.access);
        json.addProperty("refresh_token", token.refresh);
        json.addProperty("expires_in", tokenLifetimeSeconds);
        json.addProperty("token_type", "Bearer");
        json.addProperty("scope", token.userId == null ? "client" : "user");
        json.addProperty("device_token", token.deviceId == null ? "" : deviceTokens.computeIfAbsent(token.deviceId, d -> random()));
        json.addProperty("grant_type", grantType);
        return new Reply(200, json);
    }

    private Reply logout(Call c) {
        // The oauth2 library names the access token parameter accessToken.
        String access = c.query("access_token") != null ? c.query("access_token") : c.query("accessToken");
        Token byAccess = access == null ? null : tokens.remove(access);
        Token byRefreshToken = c.query("refresh_token") == null ? null : byRefresh.remove(c.query("refresh_token"));
        for (Token t : new Token[]{byAccess, byRefreshToken}) {
            if (t == null) continue;
            tokens.remove(t.access);
            byRefresh.remove(t.refresh);
        }
        return new Reply(200, new JsonObject());
    }

    private Reply ping(Call c) {
        String auth = c.header("Authorization");
        if (auth != null && !auth.regionMatches(true, 0, "Basic ", 0, 6)) c.token();
        JsonObject meta = new JsonObject();
        meta.addProperty("timestamp", now());
        JsonObject json = new JsonObject();
        json.add("meta", meta);
        return new Reply(200, json);
    }

    //
    // Users
    //

    private Reply createUser(Call c) {
        Token token = c.basicClient() != null ? null : c.token();
        JsonObject data = c.data();
        String id = UUID.randomUUID().toString();
        JsonObject user = resource("users", id);
        mergeUser(user, data);
        table("users").put(id, stamp(user, true));
        if (token != null && token.userId == null) token.userId = id;
        return new Reply(201, document(user));
    }

    private Reply updateUser(Call c, String id) {
        Token token = c.token();
        if (id == null) id = token.userId;
        if (id == null || !id.equals(token.userId) || !table("users").containsKey(id))
            throw apiError(404, "not_found", "Not found", "No such user");
        JsonObject user = table("users").get(id);
        // An update may carry only meta (e.g. send_verify_email), with no data to merge.
        JsonObject data = c.body() != null && c.body().has("data") ? c.data() : new JsonObject();
        mergeUser(user, data);
        stamp(user, false);
        JsonObject meta = c.body() != null && c.body().has("meta") && c.body().get("meta").isJsonObject() ? c.body().getAsJsonObject("meta") : new JsonObject();
        String email = string(user.getAsJsonObject("attributes"), "email");
        if (Boolean.parseBoolean(string(meta, "send_verify_email"))) {
            if (email == null) throw apiError(422, "no_email", "No e-mail address", "The user has no e-mail address to verify");
            outbox.add("verify-email " + email);
        }
        return new Reply(200, document(user));
    }

    /** Copies attributes and relationships into the stored user; the password is kept only as a hash. */
    void mergeUser(JsonObject user, JsonObject data) {
        JsonObject attributes = data.has("attributes") && data.get("attributes").isJsonObject()
                ? data.getAsJsonObject("attributes").deepCopy() : new JsonObject();
        String email = string(attributes, "email");
        String owner = email == null ? null : userByEmail(email);
        if (email != null && owner != null && !owner.equals(user.get("id").getAsString()))
            throw apiError(409, "21111", "E-mail address taken", "A user with this e-mail address exists");
        String password = string(attributes, "password");
        attributes.remove("password");
        if (password != null) passwords.put(user.get("id").getAsString(), hash(password, random()));
        attributes.entrySet().forEach(e -> user.getAsJsonObject("attributes").add(e.getKey(), e.getValue()));
        if (data.has("relationships") && data.get("relationships").isJsonObject())
            data.getAsJsonObject("relationships").entrySet().forEach(e -> user.getAsJsonObject("relationships").add(e.getKey(), e.getValue()));
    }

    String userByEmail(String email) {
        for (JsonObject user : table("users").values())
            if (email.equalsIgnoreCase(string(user.getAsJsonObject("attributes"), "email"))) return user.get("id").getAsString();
        return null;
    }

    //
    // Generic resources: owned by the user of the token (a device also by the token's device)
    //

    private Reply create(String type, Call c) {
        Token token = c.token();
        JsonObject data = c.data();
        String id = UUID.randomUUID().toString();
        JsonObject stored = resource(type, id);
        merge(stored, data);
        String owner = relationshipId(stored, "user");
        if (owner != null && !owner.equals(token.userId))
            throw apiError(403, "forbidden", "Forbidden", "A resource can only be created for the token's own user");
        if (owner == null && token.userId != null) setRelationship(stored, "user", "users", token.userId);
        table(type).put(id, stamp(stored, true));
        if (type.equals("devices") && token.deviceId == null) token.deviceId = id;
        return new Reply(201, document(stored));
    }

    private Reply get(String type, String id, Call c) {
        return new Reply(200, document(find(type, id, c.token())));
    }

    private Reply list(String type, Call c) {
        Token token = c.token();
        JsonArray data = new JsonArray();
        for (JsonObject resource : table(type).values()) {
            if (!visible(type, resource, token)) continue;
            boolean matches = true;
            for (Map.Entry<String, String> q : c.query.entrySet()) {
                if (q.getKey().startsWith("filter[") && q.getKey().endsWith("]"))
                    matches &= matches(resource, q.getKey().substring(7, q.getKey().length() - 1), q.getValue());
            }
            if (matches) data.add(resource.deepCopy());
        }
        JsonObject json = new JsonObject();
        json.add("data", data);
        return new Reply(200, json);
    }

    private Reply update(String type, String id, Call c) {
        JsonObject stored = find(type, id, c.token());
        // A UID update (UpdateUIDWorker) sends {"uid": …} rather than a JSON:API document.
        JsonObject data = type.equals("devices") && c.body() != null && c.body().has("uid") && !c.body().has("data") ? CommonRoutes.uidUpdate(c.body()) : c.data();
        String owner = relationshipId(data, "user");
        if (owner != null && !owner.equals(relationshipId(stored, "user")))
            throw apiError(403, "forbidden", "Forbidden", "The owner of a resource can't be changed");
        merge(stored, data);
        return new Reply(200, document(stamp(stored, false)));
    }

    private Reply delete(String type, String id, Call c) {
        find(type, id, c.token());
        table(type).remove(id);
        return new Reply(200, new JsonObject());
    }

    private Reply createDeployment(Call c) {
        Reply reply = create("deployment-urls", c);
        JsonObject data = ((JsonObject) reply.body()).getAsJsonObject("data");
        String url = baseUrl + "deploy/" + data.get("id").getAsString();
        data.getAsJsonObject("attributes").addProperty("url", url);
        table("deployment-urls").get(data.get("id").getAsString()).getAsJsonObject("attributes").addProperty("url", url);
        JsonObject meta = c.body().has("meta") && c.body().get("meta").isJsonObject() ? c.body().getAsJsonObject("meta") : new JsonObject();
        if (Boolean.parseBoolean(string(meta, "send_email")) && string(meta, "email") != null)
            outbox.add("email " + string(meta, "email") + " " + url);
        if (Boolean.parseBoolean(string(meta, "send_sms")) && string(meta, "phone_number") != null)
            outbox.add("sms " + string(meta, "phone_number") + " " + url);
        return reply;
    }

    /** Checks the token, then answers a refusal with an APIErrorsList; nothing is stored. */
    private Reply refuse(Call c, int status, String code, String detail) {
        c.token();
        throw apiError(status, code, "Refused", detail);
    }

    private JsonObject find(String type, String id, Token token) {
        JsonObject resource = id == null ? null : table(type).get(id);
        if (resource == null || !visible(type, resource, token))
            throw apiError(404, "not_found", "Not found", "No " + type + " with id " + id);
        return resource;
    }

    private boolean visible(String type, JsonObject resource, Token token) {
        String id = resource.get("id").getAsString();
        return switch (type) {
            case "apps" -> true;
            case "users" -> id.equals(token.userId);
            default -> (token.userId != null && token.userId.equals(relationshipId(resource, "user")))
                    || (type.equals("devices") && id.equals(token.deviceId));
        };
    }

    /** filter[rel] matches a relationship id, filter[rel.attr] an attribute of the related resource, else an attribute. */
    private boolean matches(JsonObject resource, String key, String value) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            String relatedId = relationshipId(resource, key.substring(0, dot));
            JsonObject related = relatedId == null ? null : table(key.substring(0, dot) + "s").get(relatedId);
            return related != null && value.equals(string(related.getAsJsonObject("attributes"), key.substring(dot + 1)));
        }
        if (resource.getAsJsonObject("relationships").has(key)) return value.equals(relationshipId(resource, key));
        if (NON_MATCHING_FILTERS.contains(key)) return true;
        JsonElement attribute = resource.getAsJsonObject("attributes").get(key);
        if (attribute == null || !attribute.isJsonPrimitive()) return false;
        if (attribute.getAsJsonPrimitive().isBoolean())
            return attribute.getAsBoolean() == (value.equals("true") || value.equals("1"));
        return value.equals(attribute.getAsString());
    }

    //
    // JSON:API helpers
    //

    Map<String, JsonObject> table(String type) {
        return store.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    static JsonObject resource(String type, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", id);
        data.add("attributes", new JsonObject());
        data.add("relationships", new JsonObject());
        return data;
    }

    private static void merge(JsonObject stored, JsonObject data) {
        for (String part : List.of("attributes", "relationships")) {
            if (data.has(part) && data.get(part).isJsonObject())
                data.getAsJsonObject(part).entrySet().forEach(e -> stored.getAsJsonObject(part).add(e.getKey(), e.getValue().deepCopy()));
        }
    }

    static JsonObject stamp(JsonObject resource, boolean created) {
        JsonObject attributes = resource.getAsJsonObject("attributes");
        if (created) attributes.addProperty("date_added", now());
        attributes.addProperty("date_updated", now());
        return resource;
    }

    private static JsonObject document(JsonObject data) {
        JsonObject json = new JsonObject();
        json.add("data", data.deepCopy());
        // A user always shows its name and e-mail attributes, null until set.
        JsonObject attributes = json.getAsJsonObject("data").getAsJsonObject("attributes");
        if ("users".equals(string(data, "type")) && attributes != null)
            for (String key : List.of("first_name", "last_name", "email")) if (!attributes.has(key)) attributes.add(key, JsonNull.INSTANCE);
        return json;
    }

    static String relationshipId(JsonObject resource, String name) {
        JsonObject relationships = resource.has("relationships") && resource.get("relationships").isJsonObject()
                ? resource.getAsJsonObject("relationships") : null;
        if (relationships == null || !relationships.has(name) || !relationships.get(name).isJsonObject()) return null;
        JsonElement data = relationships.getAsJsonObject(name).get("data");
        return data != null && data.isJsonObject() ? string(data.getAsJsonObject(), "id") : null;
    }

    static void setRelationship(JsonObject resource, String name, String type, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", id);
        JsonObject relationship = new JsonObject();
        relationship.add("data", data);
        resource.getAsJsonObject("relationships").add(name, relationship);
    }

    /** A non-empty string member; the key also matches its camelCase form (login_token, loginToken). */
    static String string(JsonObject json, String key) {
        if (json == null) return null;
        String wanted = key.replace("_", "").toLowerCase();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (e.getKey().replace("_", "").toLowerCase().equals(wanted) && e.getValue().isJsonPrimitive()
                    && !e.getValue().getAsString().isEmpty()) return e.getValue().getAsString();
        }
        return null;
    }

    public static Fail apiError(int status, String code, String title, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("code", code);
        error.addProperty("title", title);
        error.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject json = new JsonObject();
        json.add("errors", errors);
        return new Fail(status, json);
    }

    public static Fail oauthError(int status, String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return new Fail(status, json);
    }

    /** "salt:hex" of SHA-256 over salt and password. */
    static String hash(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return salt + ":" + HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
