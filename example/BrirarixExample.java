/*
 * Drives AdsBinding as Unity's C# would and watches its replies in UnityPlayer.messages, the list
 * of messages sent to Unity. A show counts as done when a message with the matching AdsBinding.*
 * prefix appears, and waitFor pumps the main looper so the SDK's posted work runs on this thread.
 * The message count taken at the start limits the final report to messages from this run.
 * StandInServer's recorded requests then show which ad and auction endpoints were hit.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brirarix.ads.BannerContainer;
import com.bytedance.android.TikTokWrapper;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.eldatec.libs.ads.binding.AdsBinding;
import com.eldatec.libs.wildlifeads.WildlifeAdsSdk;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import stubserver.BrirarixRoutes;
import stubserver.StandInServer;

/**
 * The older ads SDK as Unity's C# drives it: AdsBinding is created, asked for readiness, shows a
 * rewarded video and an interstitial, then the controller's calls (consent, banners, stop) and
 * TikTokWrapper.InitializeTikTok.
 */
public class BrirarixExample {
    static void run(Activity activity) throws Exception {
        BrirarixRoutes.register();
        int unityBefore = UnityPlayer.messages.size();
        AdsBinding binding = new AdsBinding(activity, "");
        // waitFor gives up silently after ten seconds, so a failed load shows up in the readiness
        // print that follows.
        waitFor(() -> binding.isRewardedVideoReadyToShow("shop") && binding.isInterstitialReadyToShow("level_end"));
        Example.print("ads: videos enabled " + binding.areVideosEnabled() + ", interstitials enabled " + binding.areInterstitialsEnabled()
                + ", rewarded ready " + binding.isRewardedVideoReadyToShow("shop") + ", interstitial ready " + binding.isInterstitialReadyToShow("level_end"));

        binding.showVideo(activity, "shop");
        waitFor(() -> sent("onRewardedFinishWithReward"));
        binding.showInterstitial(activity, "level_end");
        waitFor(() -> sent("onInterstitialView"));

        WildlifeAdsSdk controller = binding.getAdsController();
        controller.setHasGDPRConsent(false);
        controller.setIsApplicationChildDirected(true);
        controller.addAnalytics((name, params) -> {
            if (name.startsWith("ads:view")) Example.print("ads: analytics " + name + " " + params.get("type") + " " + params.get("placement"));
        });
        BannerContainer container = new BannerContainer() {
            public void addBannerView(View view) {
                Example.print("ads: banner view added: " + view.getClass().getSimpleName());
            }

            public void removeBannerView() {
                Example.print("ads: banner view removed");
            }
        };
        controller.showBanner(activity, "lobby", container);
        // The condition never holds, so this is a fixed half-second pump in which the banner view
        // can be added.
        waitFor(() -> false, 500);
        controller.stopBanner(activity, "lobby", container);
        controller.stop();
        // subList is a view from the recorded start index to the current end, so only messages
        // sent during this run are scanned.
        for (String message : UnityPlayer.messages.subList(unityBefore, UnityPlayer.messages.size())) {
            if (message.startsWith("AdsBinding.")) Example.print("ads: to Unity " + message);
        }
        for (StandInServer.Request request : StandInServer.requests) {
            if (request.path.startsWith("/ads/") || request.path.startsWith("/auctions/")) {
                // Splitting on a literal ? drops the query: /ads/load?id=1 prints as /ads/load.
                Example.print("ads: server got " + request.method + " " + request.path.split("\\?")[0]);
            }
        }

        TikTokWrapper.InitializeTikTok(activity, "5000001", "War Machines", true, false, true, false, false);
        Example.print("ads: Pangle initialized with " + TTAdSdk.getConfig());
    }

    /**
     * Matches by prefix across every message recorded so far, not only those after the start
     * index.
     */
    private static boolean sent(String method) {
        return UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("AdsBinding." + method));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10_000);
    }

    /** Runs the main looper, as Android would, until the condition holds or the time is up. */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is on the wall clock; on timeout the loop just ends, with no error and no
        // final idle.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
