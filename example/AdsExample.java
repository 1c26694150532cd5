/*
 * Drives WildlifeAdsUnityBridge through a whole session on the main thread. Analytics starts and a
 * listener gathers ads:* event names, the process lifecycle is forced to resumed, and AdsRoutes
 * serves an ads config. Setters are staged, then come initialize, ad loads, rewarded and
 * interstitial shows, a banner, tracking calls and a background/foreground round trip. Each
 * asynchronous step is followed by await, which keeps idling Robolectric's main looper so that
 * work the SDK posts, and its callbacks, actually run. The run ends by printing telemetry posts,
 * crash report keys, the debug dialog state, the collected events and the config requests.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltatia.platform_unity.wildlife_ads.IAdCallbacks;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks;
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge;

import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.AdsRoutes;
import stubserver.StandInServer;

/** Unity's part for the ads SDK: WildlifeAdsUnityBridge called as the C# side does, with its proxies. */
class AdsExample {
    static final String PLAYER = "5b1f0b7e-2d43-4c1e-9b55-6a3c2f9e8d10";

    /** A callback proxy as Unity's AndroidJavaProxy builds it: prints each call it gets. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type) {
        // Object's own methods (toString, equals, hashCode) are answered by calling them on the
        // interface's name string, so printing or hashing a proxy never reaches the printing
        // branch. Every interface method prints its name and deepToString of its arguments ("null"
        // when there are none, array contents otherwise), then answers true if it returns boolean
        // and null otherwise.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(type.getName(), args);
            Example.print(type.getSimpleName() + "." + method.getName() + Arrays.deepToString(args));
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 5000);
    }

    static void await(BooleanSupplier done, int maxMs) throws InterruptedException {
        // Each round idles the main looper and then sleeps 10 ms, for at most maxMs / 10 rounds:
        // 5000 gives 500 rounds, about five seconds plus idle time. There is no timeout error, so
        // callers check the outcome themselves. A condition of () -> false turns this into a fixed
        // pause that still pumps the looper.
        for (int i = 0; i < maxMs / 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted by the work that made the condition true, or
        // during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void run() throws Exception {
        // Unity starts the game's analytics before the ads SDK; the ads:* events go through it.
        if (AnalyticsManager.instance == null) AnalyticsWrapper.init(UnityPlayer.currentActivity, "battletanks", "", false);
        // LinkedHashSet keeps names in first-posted order and drops repeats, so the final print
        // lists each ads:* event once.
        Set<String> events = new LinkedHashSet<>();
        AnalyticsManager.getInstance().addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> params, boolean isReal) {
                if (name.startsWith("ads:")) events.add(name);
            }
        });
        // Robolectric runs no content provider, so the androidx.startup provider that moves
        // ProcessLifecycleOwner with the activities never ran: the game is in the foreground.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Moving a fresh registry to ON_RESUME dispatches create, start and resume in turn; the
        // ON_STOP and ON_START near the end start from this resumed state.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        AdsRoutes.start();
        // The config names one rewarded unit, rw-1, and one interstitial unit, int-1, which are
        // the ids the load wait below polls. It also marks the welcome_back placement for the
        // return from background at the end.
        AdsRoutes.publish("battletanks", "ads-sdk", "{\"mediation\":\"HEADLESS\",\"logLevel\":\"INFO\","
                + "\"testMediationConfig\":{\"rewardedAdUnits\":{\"rw-1\":{\"adUnitId\":\"rw-1\",\"adType\":\"rewarded\",\"revenue\":0.02}},"
                + "\"interstitialAdUnits\":{\"int-1\":{\"adUnitId\":\"int-1\",\"adType\":\"interstitial\",\"revenue\":0.01}}},"
                + "\"globalInterstitialPlacementConfig\":{\"minIntervalBetweenImpressions\":0},"
                + "\"interstitialPlacementConfigs\":{\"welcome_back\":{\"triggerWhenBackFromBackground\":true,\"minTimeOnBackground\":0}}}");

        // Setters before initialize are staged and replayed.
        WildlifeAdsUnityBridge.setUserConsent(true);
        WildlifeAdsUnityBridge.setMetadata(false, 0, "tutorial_done", "2026-01-02", "tankers", "string|clan|wolves", "tier|gold");
        WildlifeAdsUnityBridge.setCustomEventParams(new String[]{"map"}, new String[]{"desert"}, 1);
        WildlifeAdsUnityBridge.setCreativeIds(new String[]{"creative-7"});
        // One-element array so the completion lambda can set it, since a captured local must be
        // effectively final.
        boolean[] done = {false};
        // Each delegate interface gets its own printing proxy, so every SDK callback shows in the
        // output; the last argument is the completion callback.
        WildlifeAdsUnityBridge.initialize("battletanks", "production", PLAYER,
                proxy(IAdsDelegateCallbacks.AdCachedCallback.class), proxy(IAdsDelegateCallbacks.AdClickedCallback.class),
                proxy(IAdsDelegateCallbacks.AdClosedCallback.class), proxy(IAdsDelegateCallbacks.AdDisplayedCallback.class),
                proxy(IAdsDelegateCallbacks.AdDisplayFailedCallback.class), proxy(IAdsDelegateCallbacks.AdRewardedCallback.class),
                proxy(IAdsDelegateCallbacks.AdImpressionCallback.class), proxy(IAdsDelegateCallbacks.BannerAdShownCallback.class),
                proxy(IAdsDelegateCallbacks.BannerAdResizedCallback.class),
                proxy(IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback.class),
                () -> done[0] = true);
        // await does not fail on timeout, so the next print shows false if initialize never
        // completed.
        await(() -> done[0]);
        Example.print("ads initialized: " + done[0] + ", log level " + WildlifeAdsUnityBridge.getLogLevel());
        // The shows below need both units; the wait stops as soon as both report loaded, or after
        // five seconds.
        await(() -> WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("rw-1") && WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("int-1"));
        Example.print("rewarded units: " + WildlifeAdsUnityBridge.getRewardedAdUnitIds() + ", fill " + WildlifeAdsUnityBridge.checkRewardedAdFill("shop"));

        // The returned opportunity string is handed on to showRewardedAd for the same shop
        // placement.
        String opportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "shop", new String[0], new String[0], 0);
        Example.print("opportunity " + opportunity + ", can show rewarded button: "
                + WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("shop"));
        WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("shop");
        WildlifeAdsUnityBridge.showRewardedAd("shop", opportunity, proxy(IAdCallbacks.AdInfoCallback.class),
                proxy(IAdCallbacks.AdInfoCallback.class), proxy(IAdCallbacks.DisplayedCallback.class),
                new String[0], new String[0], 0, 2000);
        // A fixed one-second pump lets the rewarded show's callbacks print before the interstitial
        // is requested.
        await(() -> false, 1000);
        WildlifeAdsUnityBridge.showInterstitialAd("level_end", null, proxy(IAdCallbacks.AdInfoCallback.class),
                proxy(IAdCallbacks.DisplayedCallback.class), new String[0], new String[0], 0, 2000);
        await(() -> false, 1000);
        Example.print("interstitial level_end views left today: " + WildlifeAdsUnityBridge.getRemainingViews("level_end", 1));

        WildlifeAdsUnityBridge.showBanner(1);
        // The wait treats a non-empty size array as the banner being on screen.
        await(() -> WildlifeAdsUnityBridge.getDisplayedBannerSize().length > 0);
        Example.print("banner size " + Arrays.toString(WildlifeAdsUnityBridge.getDisplayedBannerSize()));
        WildlifeAdsUnityBridge.hideBanner();
        WildlifeAdsUnityBridge.trackAppEvent("level_up", new String[]{"level"}, new String[]{"12"}, 1);
        WildlifeAdsUnityBridge.logCustomImpression("house_ads", "interstitial", "menu", "house-1", false, 0.004, true, "USD",
                new String[0], new String[0], 0);
        WildlifeAdsUnityBridge.setConfigParams(new String[]{"attribution_source"}, new String[]{"organic"}, 1);
        await(() -> false, 1000);
        // The player leaves the game and comes back: telemetry goes to the collector, and the
        // placement flagged for it shows an interstitial on the return.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        await(() -> !AdsRoutes.telemetry.isEmpty());
        // Math.min keeps substring in range for posts shorter than 120 characters; longer posts
        // are cut to 120.
        for (String post : AdsRoutes.telemetry) Example.print("telemetry " + post.substring(0, Math.min(120, post.length())) + "...");
        // ON_START brings the process back, where the welcome_back placement applies; the
        // one-second pump below gives it time to show.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        await(() -> false, 1000);
        Example.print("crash report keys " + FirebaseCrashlytics.getInstance().customKeys.keySet());
        WildlifeAdsUnityBridge.showDebugView();
        // Idle first so any dialog show posted to the main thread has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog is null when no dialog was ever shown, hence the null check before
        // isShowing.
        Example.print("debug view open: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Example.print("analytics events sent: " + events);
        for (StandInServer.Request request : StandInServer.requests) {
            // The greedy regex replaces everything from the first & up to the last
            // configuration_scopes with " ... ". For example,
            // /ads-config/x?a=1&b=2&configuration_scopes=y prints as /ads-config/x?a=1 ...
            // configuration_scopes=y. A path lacking either part prints unchanged.
            if (request.path.startsWith("/ads-config/")) Example.print("config request: " + request.path.replaceAll("&.*(configuration_scopes)", " ... $1"));
        }
    }
}
