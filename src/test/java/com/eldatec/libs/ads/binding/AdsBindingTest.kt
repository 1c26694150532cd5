/*
 * Runs AdsBinding end to end in one test. The SDK starts against StandInServer routes, caches
 * interstitial and rewarded waterfalls, and shows each ad. The test observes three outputs:
 * messages to UnityPlayer, events captured by an Analytics hook on BriraRixAds, and requests
 * recorded by StandInServer. Later steps depend on earlier ones: the refused interstitial needs
 * the first one shown, and the restart relies on the configuration the first start kept on disk.
 * waitFor polls because the SDK answers asynchronously.
 */
package com.eldatec.libs.ads.binding

import android.app.Activity
import android.os.Looper
import android.view.View

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.adnets.admob.AdmobBanner
import com.google.android.gms.ads.MobileAds
import com.unity3d.ads.metadata.MetaData
import com.brirarix.ads.BriraRixAds
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.unity3d.player.UnityPlayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubserver.BrirarixRoutes
import stubserver.StandInServer

import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdsBindingTest {

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted callbacks run.
     * It returns quietly on timeout, leaving the following assertions to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Matches callback names by prefix including the opening parenthesis, so onInterstitialView
     * does not also match onInterstitialViewStart.
     */
    private fun sentToUnity(method: String) = UnityPlayer.messages.any { it.startsWith("AdsBinding.$method(") }

    @Test
    fun unityHearsShowsOfTheMergedWaterfallAndTheExchangeHearsTheImpression() {
        BrirarixRoutes.register()
        // Allows events to be added off the test thread while the test reads the list.
        val events = CopyOnWriteArrayList<String>()
        BriraRixAds.addAnalytics(object : Analytics {
            override fun sendEvent(eventName: String, eventParams: Map<String, Any>) {
                // Joins name, type, placement and an optional reason with spaces. A missing type
                // or placement prints as null, as in the cache-routine entry checked below.
                events.add("$eventName ${eventParams["type"]} ${eventParams["placement"]}" + (eventParams["reason"]?.let { " $it" } ?: ""))
            }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = AdsBinding(activity, "unused")
        assertTrue(binding.adsController != null)

        // Interstitial readiness alone is not enough: the auction that Waterfalls holds for
        // interstitials must also have a cache before the show.
        waitFor { binding.isInterstitialReadyToShow("end") && Waterfalls.getAuctionFor(AdType.INTERSTITIAL)?.hasCache() == true }
        assertTrue(binding.isRewardedVideoReadyToShow("shop"))
        assertTrue(binding.areVideosEnabled() && binding.areInterstitialsEnabled())
        // The configuration request must carry the application id the binding uses.
        assertTrue(StandInServer.requests.any { it.path.startsWith("/ads/configurations/latest?application_id=com.cyrator.battletanksbeta") })

        binding.showInterstitial(activity, "end")
        // The Unity view callback and the impression request may arrive in either order, so the
        // wait covers both.
        waitFor { sentToUnity("onInterstitialView") && StandInServer.requests.any { it.path.endsWith("/impression") } }
        assertTrue(sentToUnity("onInterstitialViewStart"))
        val impression = StandInServer.requests.first { it.path.endsWith("/impression") }
        // The body doubles as the failure message, so a mismatch shows what was sent.
        assertTrue(impression.body, impression.body.contains("\"mediaType\":\"interstitial\""))

        binding.showVideo(activity, "shop")
        waitFor { sentToUnity("onRewardedFinishWithReward") }
        assertTrue(sentToUnity("onRewardedViewStart"))

        // the shown waterfalls cache again, and every step went out as ads:* analytics
        waitFor { binding.isRewardedVideoReadyToShow("shop") && binding.isInterstitialReadyToShow("end") }
        assertTrue(binding.isInterstitialReadyToShow("end"))
        // These are the exact strings built by the Analytics hook above; cache-routine-finished
        // carries no placement.
        for (name in listOf("ads:view-opportunity INTERSTITIAL end", "ads:view-start INTERSTITIAL end",
                "ads:view-close INTERSTITIAL end", "ads:view-reward REWARDED_VIDEO shop", "ads:cache-routine-finished INTERSTITIAL null")) {
            waitFor { events.contains(name) }
            assertTrue("$name in $events", events.contains(name))
        }
        // Exactly one view callback for that placement, so a show is reported once.
        assertEquals(1, UnityPlayer.messages.count { it == "AdsBinding.onInterstitialView(end)" })

        // a second interstitial within the configured interval is refused, and Unity hears of it
        binding.showInterstitial(activity, "again")
        waitFor { sentToUnity("onInterstitialFail") }
        assertTrue(UnityPlayer.messages.contains("AdsBinding.onInterstitialFail(again)"))
        // The refusal reaches analytics with the reason InterstitialMinInterval.
        assertTrue(events.toString(), events.contains("ads:display-failed INTERSTITIAL again InterstitialMinInterval"))

        // the controller's calls reach the ad networks and the banner container
        val controller = binding.adsController
        // Consent false and child-directed true are expected in the Unity Ads MetaData and in the
        // MobileAds request configuration.
        controller.setHasGDPRConsent(false)
        controller.setIsApplicationChildDirected(true)
        assertEquals(false, MetaData.committed["privacy.consent"])
        assertEquals(true, MetaData.committed["privacy.useroveragelimit"])
        assertEquals(1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        val views = CopyOnWriteArrayList<View>()
        // Records whatever the SDK adds or removes, so the test can see the banner view and its
        // removal.
        val container = object : BannerContainer {
            override fun addBannerView(view: View) {
                views.add(view)
            }

            override fun removeBannerView() {
                views.clear()
            }
        }
        controller.showBanner(activity, "lobby", container)
        waitFor { events.contains("ads:view-start BANNER lobby") }
        // single fails unless exactly one view was added.
        assertTrue(views.single() is AdmobBanner)
        controller.stopBanner(activity, "lobby", container)
        assertTrue(views.isEmpty())
        // The first controller is stopped before a second AdsBinding starts in the same process.
        controller.stop()

        // with the ads-config server failing, the restarted SDK applies the configuration it kept on disk
        StandInServer.route("/ads/configurations/latest") { StandInServer.Response(503, "{\"message\":\"unavailable\"}") }
        val restarted = AdsBinding(activity, "unused")
        waitFor { restarted.isRewardedVideoReadyToShow("garage") && restarted.areVideosEnabled() }
        assertTrue(restarted.areVideosEnabled() && restarted.areInterstitialsEnabled())
        restarted.adsController.stop()
    }
}
