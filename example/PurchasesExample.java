/*
 * Walks the in-app purchase bridge through the calls Unity's script layer makes, under
 * Robolectric. It registers purchase routes, sets the platform header and makes sure analytics
 * exists, then listens for "purchases:" events. Next it initialises billing, sets the player id,
 * buys a product and a subscription, restores, requests new products and initialises again with a
 * smaller catalogue. Once the main looper is idled, it prints each distinct new UnityPlayer
 * message and the resulting state of the wrapper and billing manager.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beltatia.platform.core.PlatformNetworking;
import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper;
import com.eldatec.libs.billing.BillingManager;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import stubserver.PurchasesRoutes;
import stubserver.StandInServer;

/** Purchases as Unity's C# drives them through UnityPurchasesWrapper (answers: TFGBillingManagerBinding). */
class PurchasesExample {
    static void run() throws Exception {
        PurchasesRoutes.register();
        PlatformNetworking.setPlatformHeaderFromJSON("{\"Wildlife-Platform-Player-Id\":\"player-1\",\"Wildlife-Platform-Tenant-Id\":\"tenant-1\"}");
        Activity activity = UnityPlayer.currentActivity;
        // Checking the static instance stops a second run in the same process from initialising
        // analytics again. The URL property is set only on the path that initialises.
        if (AnalyticsManager.instance == null) {
            System.setProperty("battletanks.topaz.url", StandInServer.baseUrl());
            AnalyticsWrapper.init(activity, "topaz-app", "account-1", false);
        }
        AnalyticsManager.getInstance().addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> params, boolean unique) {
                if (name.startsWith("purchases:")) Example.print("analytics " + name);
            }
        });
        // The message count taken here marks where this run's answers start: with 3 earlier
        // messages, the slice below begins at index 3.
        int seen = UnityPlayer.messages.size();

        UnityPurchasesWrapper.initWithGoogle(activity, new String[]{"gold_pack", "vip_month"}, new String[]{"gold_pack"},
                new String[]{"tanks"}, Collections.singletonMap("__wildlife_platform_productid", "gold-100"), true, "device-1");
        UnityPurchasesWrapper.setCustomPlayerId("player-1");
        UnityPurchasesWrapper.buyProduct(activity, "gold_pack", "shop");
        UnityPurchasesWrapper.buySubscription(activity, "vip_month", "shop", null);
        UnityPurchasesWrapper.restorePurchases();
        UnityPurchasesWrapper.requestNewProducts(new String[]{"crate"}, new String[0]);
        UnityPurchasesWrapper.initWithGoogle(activity, new String[]{"gold_pack"}, new String[0], new String[0],
                Collections.emptyMap(), false, "device-1");
        // Robolectric's paused main looper holds posted callbacks until it is idled, so this runs
        // them before the messages are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the Play Billing library reconnects on its own and answers each attempt the same way
        for (String message : new LinkedHashSet<>(UnityPlayer.messages.subList(seen, UnityPlayer.messages.size()))) {
            Example.print("Unity got " + message);
        }
        Example.print("getProductsList: \"" + UnityPurchasesWrapper.getProductsList() + "\", getCountryCode: \""
                + UnityPurchasesWrapper.getCountryCode() + "\", getStoreUrl: \"" + UnityPurchasesWrapper.getStoreUrl() + "\"");
        Example.print("BillingManager.getInstance().isPayingUser(): " + BillingManager.getInstance().isPayingUser());
    }
}
