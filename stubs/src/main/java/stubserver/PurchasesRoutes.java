/*
 * Stand-in for the purchases servers: the receipt verifier ("battletanks.purchases.receiptverifier.url") and
 * the receipts storage that consumes purchases ("battletanks.purchases.consumer.url"). The verifier cannot ask
 * Google about a receipt and holds no signing key: it answers with the receipt's facts unsigned.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class PurchasesRoutes {

    /** Registers both routes and points the two address settings at the stand-in server. */
    public static void register() throws IOException {
        StandInServer.route("/v1/google/receipt/verify", PurchasesRoutes::verify);
        StandInServer.route("/v1/google/purchase/consume", PurchasesRoutes::consume);
        System.setProperty("battletanks.purchases.receiptverifier.url", StandInServer.baseUrl() + "/");
        System.setProperty("battletanks.purchases.consumer.url", StandInServer.baseUrl() + "/");
    }

    private static StandInServer.Response verify(StandInServer.Request request) {
        try {
            JSONObject body = new JSONObject(request.body);
            if (body.optString("purchaseToken").isEmpty() || body.optString("sku").isEmpty()) {
                return error(400, "purchaseToken and sku are required");
            }
            JSONObject answer = new JSONObject()
                    .put("timestamp", System.currentTimeMillis() / 1000)
                    .put("account", body.optString("customPlayerId"))
                    .put("receiptType", 0)
                    .put("signature", "");
            return new StandInServer.Response(200, answer.toString());
        } catch (JSONException e) {
            return error(400, e.getMessage());
        }
    }

    private static StandInServer.Response consume(StandInServer.Request request) {
        if (!request.headers.containsKey("Wildlife-platform-player-id") || !request.headers.containsKey("Wildlife-platform-tenant-id")) {
            return error(401, "platform headers are required");
        }
        try {
            JSONObject body = new JSONObject(request.body);
            if (body.optString("purchaseToken").isEmpty()) {
                return error(400, "purchaseToken is required");
            }
            return new StandInServer.Response(200, body.toString());
        } catch (JSONException e) {
            return error(400, e.getMessage());
        }
    }

    private static StandInServer.Response error(int status, String message) {
        return new StandInServer.Response(status, "{\"Err\":" + JSONObject.quote(message) + "}");
    }

    private PurchasesRoutes() {
    }
}
