/*
 * Stand-in routes for the platform's servers: the Topaz analytics collector, the Configuration API's
 * "age-assurance" scope and the geo-IP service. Configs are kept per environment as the
 * configuration service keeps them; the geo-IP answer is looked up by the caller's address.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformRoutes {
    /** The "age-assurance" configuration stored for each environment. */
    public static final Map<String, JsonObject> ageAssuranceConfigs = new ConcurrentHashMap<>();
    /** The geo-IP table: address to location. */
    public static final Map<String, JsonObject> locations = new ConcurrentHashMap<>();

    /** Registers the routes; returns the server's base address. */
    public static String register() throws IOException {
        StandInServer.route("/api/v2/applications/", PlatformRoutes::topazUpload);
        StandInServer.route("/v1/configurations", PlatformRoutes::configuration);
        StandInServer.route("/v1/geolocation", PlatformRoutes::geoLocation);
        return StandInServer.baseUrl();
    }

    /** Takes a batch of records; answers how many records and sessions it holds. */
    private static StandInServer.Response topazUpload(StandInServer.Request request) {
        if (!request.method.equals("POST") || !request.path.endsWith("/uploads")) return null;
        JsonArray records = JsonParser.parseString(request.body).getAsJsonObject().getAsJsonArray("records");
        Set<String> sessions = new HashSet<>();
        for (JsonElement record : records) {
            JsonElement session = record.getAsJsonObject().get("session");
            if (session != null && !session.isJsonNull()) sessions.add(session.getAsString());
        }
        return new StandInServer.Response(200, "{\"accepted\":" + records.size() + ",\"sessions\":" + sessions.size() + "}");
    }

    private static StandInServer.Response configuration(StandInServer.Request request) {
        Map<String, String> query = query(request.path);
        JsonObject configurations = new JsonObject();
        for (String scope : query.getOrDefault("scopes", "").split(",")) {
            JsonObject config = scope.equals("age-assurance") ? ageAssuranceConfigs.get(query.get("environment")) : null;
            if (config != null) configurations.add(scope, config);
        }
        if (configurations.size() == 0) return new StandInServer.Response(404, "{\"error\":\"configuration not found\"}");
        JsonObject answer = new JsonObject();
        answer.add("configurations", configurations);
        return new StandInServer.Response(200, answer.toString());
    }

    private static StandInServer.Response geoLocation(StandInServer.Request request) {
        JsonObject location = locations.get(request.address);
        if (location == null) return new StandInServer.Response(404, "{\"error\":\"address not located\"}");
        JsonObject answer = location.deepCopy();
        answer.addProperty("ipAddress", request.address);
        answer.addProperty("timestampMilliseconds", System.currentTimeMillis());
        return new StandInServer.Response(200, answer.toString());
    }

    private static Map<String, String> query(String path) {
        Map<String, String> query = new ConcurrentHashMap<>();
        String raw = URI.create(path).getQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return query;
    }

    private PlatformRoutes() {
    }
}
