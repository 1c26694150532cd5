/*
 * Stand-in for the older ads SDK's servers: the ads-config server (GET /ads/configurations/latest)
 * and the ad exchange (bid merge, impression and won-on-waterfall notices under /auctions/). The
 * config is built for the application and user the query names; the exchange answers a bid for the
 * first provider that sent bidding data, and no bid (204) when none did.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * register hands the two path prefixes to StandInServer and sets both address settings to its base
 * address. config parses the query with query(), answers 400 when application_id is missing or
 * empty, and builds every id from it; a user_type of "paying" makes interstitial and banner
 * inactive. exchange takes the fourth path segment as the action, so "/auctions/x/merge" gives
 * "merge". It returns null for non-POST calls, shorter paths and actions other than "merge",
 * "impression" or "won-on-waterfall".
 */
public final class BrirarixRoutes {
    /** Registers both routes and points the SDK's address settings at them. */
    public static void register() throws IOException {
        StandInServer.route("/ads/configurations/latest", BrirarixRoutes::config);
        StandInServer.route("/auctions/", BrirarixRoutes::exchange);
        System.setProperty("battletanks.brirarix.adsconfig.url", StandInServer.baseUrl());
        System.setProperty("battletanks.brirarix.exchange.url", StandInServer.baseUrl());
    }

    static StandInServer.Response config(StandInServer.Request request) {
        Map<String, String> query = query(request.path);
        String appId = query.get("application_id");
        if (appId == null || appId.isEmpty()) {
            return new StandInServer.Response(400, "{\"message\":\"application_id is required\"}");
        }
        boolean paying = "paying".equals(query.get("user_type"));
        JsonObject config = new JsonObject();
        config.addProperty("ads_enabled", true);
        config.addProperty("test_mode_status", "inactive");
        config.addProperty("publisher_id", "publisher-" + appId);
        config.addProperty("application_id", appId);
        config.addProperty("sdk_provider", query.getOrDefault("sdk_provider", "brirarix"));
        config.addProperty("sdk_version", query.get("sdk_version"));
        config.addProperty("platform", query.get("platform"));

        JsonObject mediaTypes = new JsonObject();
        mediaTypes.add("rewarded_video", mediaType("active", 0, 0));
        mediaTypes.add("interstitial", mediaType(paying ? "inactive" : "active", 30_000, 10));
        JsonObject banner = mediaType(paying ? "inactive" : "active", 0, 0);
        banner.addProperty("time_between_reloads_in_milliseconds", 30_000);
        mediaTypes.add("banner", banner);
        config.add("media_types", mediaTypes);

        JsonArray providers = new JsonArray();
        providers.add(provider("unityads", "unityads", "app_id", "unity-" + appId));
        providers.add(provider("admob", "admob", null, null));
        config.add("providers", providers);

        JsonObject waterfalls = new JsonObject();
        waterfalls.add("rewarded_video", waterfall("rv-" + appId, "unityads", "rewardedVideo"));
        waterfalls.add("interstitial", waterfall("int-" + appId, "admob", "ca-app-pub-interstitial", "unityads", "video"));
        waterfalls.add("banner", waterfall("ban-" + appId, "admob", "ca-app-pub-banner"));
        config.add("waterfalls", waterfalls);

        JsonObject rtb = new JsonObject();
        rtb.addProperty("status", "active");
        rtb.addProperty("exchange_host", StandInServer.baseUrl().replace("http://", ""));
        rtb.addProperty("auction_expiration_in_milliseconds", 1_800_000);
        JsonObject rtbProvider = new JsonObject();
        rtbProvider.addProperty("id", "unityads");
        rtbProvider.addProperty("provider_application_id", "unity-" + appId);
        JsonArray placements = new JsonArray();
        placements.add(placement("rewardedVideo", "rewarded_video"));
        placements.add(placement("video", "interstitial"));
        rtbProvider.add("placements", placements);
        JsonArray rtbProviders = new JsonArray();
        rtbProviders.add(rtbProvider);
        rtb.add("providers", rtbProviders);
        config.add("real_time_bidding", rtb);

        JsonObject logging = new JsonObject();
        logging.addProperty("status", "active");
        logging.addProperty("level", "info");
        config.add("sdk_logging_configuration", logging);
        return new StandInServer.Response(200, config.toString());
    }

    static StandInServer.Response exchange(StandInServer.Request request) {
        String[] parts = request.path.split("\\?")[0].split("/");
        if (parts.length < 4 || !"POST".equals(request.method)) return null;
        String action = parts[3];
        if (!"merge".equals(action)) {
            return "impression".equals(action) || "won-on-waterfall".equals(action) ? new StandInServer.Response(200, "") : null;
        }
        JsonObject auction = JsonParser.parseString(request.body).getAsJsonObject();
        JsonArray providersData = auction.getAsJsonArray("providersData");
        if (providersData == null || providersData.isEmpty()) return new StandInServer.Response(204, "");
        String providerId = providersData.get(0).getAsJsonObject().get("providerId").getAsString();
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "markup");
        payload.addProperty("content", "bid-for-" + auction.get("mediaType").getAsString());
        JsonObject winningBid = new JsonObject();
        winningBid.addProperty("provider_id", providerId);
        winningBid.add("payload", payload);
        winningBid.addProperty("impression_payload", "");
        winningBid.addProperty("keywords", "");
        winningBid.addProperty("renderer_type", "sdk");
        JsonObject realTimeBidding = new JsonObject();
        realTimeBidding.addProperty("id", UUID.randomUUID().toString());
        realTimeBidding.add("winning_bid", winningBid);
        JsonObject response = new JsonObject();
        response.addProperty("waterfall_merge_position", 0);
        response.add("real_time_bidding", realTimeBidding);
        return new StandInServer.Response(200, new Gson().toJson(response));
    }

    private static JsonObject mediaType(String status, int minInterval, int maxImpressions) {
        JsonObject type = new JsonObject();
        type.addProperty("status", status);
        type.addProperty("status_for_paying_users", "inactive");
        type.addProperty("status_first_session", "active");
        type.addProperty("cache_timeout_in_milliseconds", 10_000);
        if (maxImpressions > 0) {
            type.addProperty("min_interval_in_milliseconds", minInterval);
            type.addProperty("max_impressions_per_session", maxImpressions);
        }
        return type;
    }

    private static JsonObject provider(String id, String section, String key, String value) {
        JsonObject provider = new JsonObject();
        provider.addProperty("id", id);
        provider.addProperty("provider_test_mode", "none");
        JsonObject settings = new JsonObject();
        if (key != null) settings.addProperty(key, value);
        provider.add(section, settings);
        return provider;
    }

    private static JsonObject waterfall(String trackingId, String... entries) {
        JsonObject waterfall = new JsonObject();
        waterfall.addProperty("tracking_id", trackingId);
        JsonArray list = new JsonArray();
        for (int i = 0; i < entries.length; i += 2) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", entries[i]);
            entry.addProperty("placement_id", entries[i + 1]);
            list.add(entry);
        }
        waterfall.add("entries", list);
        waterfall.add("tags", new JsonArray());
        return waterfall;
    }

    private static JsonElement placement(String id, String mediaType) {
        JsonObject placement = new JsonObject();
        placement.addProperty("id", id);
        placement.addProperty("media_type", mediaType);
        return placement;
    }

    private static Map<String, String> query(String path) {
        Map<String, String> query = new HashMap<>();
        int at = path.indexOf('?');
        if (at < 0) return query;
        for (String pair : path.substring(at + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private BrirarixRoutes() {
    }
}
