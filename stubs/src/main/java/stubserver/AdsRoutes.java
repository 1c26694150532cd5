/*
 * Stand-ins for the ads SDK's servers: the configuration API (GET /ads-config/v1/configurations, one JSON
 * object per requested configuration scope of the project asked for) and the OTLP telemetry
 * collector (POST /otlp/v1/metrics and /otlp/v1/logs, each payload kept in `telemetry`).
 */
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdsRoutes {
    /** project -> scope -> configuration JSON, as the game's team published them. */
    private static final Map<String, Map<String, String>> configurations = new ConcurrentHashMap<>();
    public static final List<String> telemetry = new CopyOnWriteArrayList<>();

    /** Publishes [json] as [scope] ("ads-sdk", "wild-mediation") of [project]. */
    public static void publish(String project, String scope, String json) {
        configurations.computeIfAbsent(project, p -> new ConcurrentHashMap<>()).put(scope, json);
    }

    /** Registers the routes and points the SDK's address settings at this server. */
    public static void start() throws IOException {
        StandInServer.route("/ads-config/v1/configurations", AdsRoutes::configuration);
        StandInServer.route("/otlp/", request -> {
            telemetry.add(request.path + " " + request.body);
            return new StandInServer.Response(200, "{}");
        });
        System.setProperty("battletanks.wildads.configuration.url", StandInServer.baseUrl() + "/ads-config/v1/configurations");
        System.setProperty("battletanks.wildads.telemetry.url", StandInServer.baseUrl() + "/otlp");
    }

    private static StandInServer.Response configuration(StandInServer.Request request) {
        String project = null;
        List<String> scopes = new ArrayList<>();
        String query = request.path.contains("?") ? request.path.substring(request.path.indexOf('?') + 1) : "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("project")) project = value;
            if (key.equals("configuration_scopes")) scopes.add(value);
        }
        Map<String, String> published = project == null ? null : configurations.get(project);
        if (published == null) return new StandInServer.Response(404, "{\"message\":\"ProjectDoesNotExist\"}");
        StringBuilder body = new StringBuilder("{\"configurations\":{");
        boolean first = true;
        for (String scope : scopes) {
            String json = published.get(scope);
            if (json == null) continue;
            if (!first) body.append(',');
            body.append('"').append(scope).append("\":").append(json);
            first = false;
        }
        if (first) return new StandInServer.Response(404, "{\"message\":\"ConfigurationScopeDoesNotExist\"}");
        return new StandInServer.Response(200, body.append("}}").toString());
    }

    private AdsRoutes() {
    }
}
