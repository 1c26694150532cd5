/*
 * Stand-in for the push server (push-api.example): POST /apps/{app}/notifiers/gcm/device registers
 * a device's FCM token for its user (appId); POST /apps/{app}/users/{user}/notifications sends a
 * message to that user's device, kept in `deliveries` for FCM to hand over (404 for a user with no
 * device).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushRoutes {
    /** A message on its way to a device: the FCM token and the message's data. */
    public static final class Delivery {
        public final String token;
        public final Map<String, String> data = new ConcurrentHashMap<>();

        Delivery(String token) {
            this.token = token;
        }
    }

    /** user -> FCM token */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    public static final List<Delivery> deliveries = new CopyOnWriteArrayList<>();

    public static void install() throws IOException {
        StandInServer.route("/apps/", request -> {
            String[] parts = request.path.split("\\?")[0].split("/");
            if (!"POST".equals(request.method)) return new StandInServer.Response(405, "");
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            if (parts.length == 6 && "notifiers".equals(parts[3])) {
                String token = body.get("firebaseToken").getAsString();
                devices.put(body.has("appId") ? body.get("appId").getAsString() : token, token);
                return new StandInServer.Response(200, "{}");
            }
            if (parts.length == 6 && "users".equals(parts[3]) && "notifications".equals(parts[5])) {
                String token = devices.get(parts[4]);
                if (token == null) return null;
                JsonObject message = body.getAsJsonObject("notification").getAsJsonObject("message");
                Delivery delivery = new Delivery(token);
                message.getAsJsonObject("params").entrySet().forEach(e -> delivery.data.put(e.getKey(), e.getValue().getAsString()));
                delivery.data.putIfAbsent("title", message.get("name").getAsString());
                deliveries.add(delivery);
                return new StandInServer.Response(200, "{}");
            }
            return null;
        });
    }

    private PushRoutes() {
    }
}
