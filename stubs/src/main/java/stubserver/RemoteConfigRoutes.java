/*
 * Stand-in for the remote config server (rc.remoteconfig.example): GET /config?bundle_id=...&platform=...
 * answers the config published for that app and platform, a JSON object of key -> value.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteConfigRoutes {
    private static final Map<String, JsonObject> configs = new ConcurrentHashMap<>();

    public static void install() throws IOException {
        StandInServer.route("/config", request -> {
            Map<String, String> query = query(request.path);
            String app = query.get("bundle_id"), platform = query.get("platform");
            if (app == null || platform == null) return new StandInServer.Response(400, "{\"error\":\"bundle_id and platform are required\"}");
            JsonObject config = configs.get(app + "/" + platform);
            return config == null ? null : new StandInServer.Response(200, config.toString());
        });
    }

    /** Sets one key of an app's config; value is JSON. */
    public static void publish(String app, String platform, String key, String value) {
        configs.computeIfAbsent(app + "/" + platform, k -> new JsonObject()).add(key, JsonParser.parseString(value));
    }

    static Map<String, String> query(String path) {
        Map<String, String> params = new HashMap<>();
        String raw = URI.create(path).getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private RemoteConfigRoutes() {
    }
}
