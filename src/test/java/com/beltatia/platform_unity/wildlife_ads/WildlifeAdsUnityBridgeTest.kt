/*
 * Drives the ads bridge through its static Unity entry points against remote configs published on
 * AdsRoutes. setUp builds an activity and makes it UnityPlayer's current activity. It records
 * "ads:" analytics events, resumes the process lifecycle and clears the bridge's static manager
 * and initialized flag by reflection. Every callback interface is a dynamic proxy that logs each
 * call into calls and answers Boolean methods with the inverse of veto. Tests publish a config,
 * call initialize, trigger shows, queries or lifecycle moves, then poll with await while advancing
 * the main looper and check calls, events, server requests and files.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.debug.DebugPreferences
import adsmanager.core.mediation.AdUnderlayController
import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.ads.MaxFullscreenAdActivity
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.singular.sdk.Singular
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubserver.AdsRoutes
import stubserver.StandInServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLDecoder
import java.util.UUID

/** The Unity-facing jobs of the ads SDK, through the bridge as Unity's C# calls it, on HEADLESS mediation. */
@RunWith(RobolectricTestRunner::class)
class WildlifeAdsUnityBridgeTest {
    /**
     * Rebuilt in each setUp and handed to UnityPlayer as its current activity.
     */
    private lateinit var activity: Activity
    /**
     * Each proxy call as "Interface.method" with its arguments; it is locked on itself because
     * callbacks arrive from other threads.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Only events whose name starts with "ads:", with their parameters, filled by the listener
     * added in setUp.
     */
    private val events = mutableListOf<Pair<String, Map<String, String>>>()
    /**
     * A random project per test, so filtering server requests and telemetry by "project=$project"
     * finds only this test's traffic.
     */
    private val project = "tanks-" + UUID.randomUUID()
    private val player = UUID.randomUUID().toString()
    /**
     * Read by every proxy method that returns a primitive Boolean; setting it to true makes all of
     * them answer false.
     */
    private var veto = false
    /**
     * Cast to LifecycleRegistry so that tests can push process events such as ON_STOP and ON_START
     * themselves.
     */
    private val process get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        AnalyticsWrapper.init(activity, "battletanks", "", false)
        AnalyticsManager.getInstance().addListener(object : AnalyticsListener() {
            override fun onEventPosted(name: String, params: Map<String, String>, isReal: Boolean) {
                if (name.startsWith("ads:")) synchronized(events) { events += name to params }
            }
        })
        // Puts the process in the resumed state first, so a later ON_STOP is a real move to the
        // background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        AdsRoutes.start()
        for (name in listOf("wildlifeAdsManager", "isInitialized")) {
            // Both fields are static (set is called with a null receiver), so without this reset a
            // manager and flag from an earlier test would carry over and initialize would not run
            // fresh.
            WildlifeAdsUnityBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "isInitialized") false else null)
        }
    }

    /**
     * The proxy records the call first and then answers; for methods that return nothing, the null
     * return is ignored.
     */
    private inline fun <reified T> proxy(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        synchronized(calls) { calls += "${T::class.java.simpleName}.${method.name}" to (args?.toList() ?: emptyList()) }
        if (method.returnType == Boolean::class.javaPrimitiveType) !veto else null
    } as T

    /**
     * Takes a snapshot under the lock, so callers can filter and count without racing the callback
     * threads.
     */
    private fun called(name: String) = synchronized(calls) { calls.filter { it.first == name } }
    private fun eventNames() = synchronized(events) { events.map { it.first } }

    /**
     * Runs maxMs / 10 rounds, 1000 with the default; each round advances the main looper clock 10
     * ms and sleeps 10 ms of real time, so background threads progress too, and it stops early
     * once done is true. With no condition, await(500) simply runs 50 rounds.
     */
    private fun await(maxMs: Int = 10_000, done: () -> Boolean = { false }) {
        for (i in 0 until maxMs / 10) {
            if (done()) break
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // A final idle runs whatever was posted after the last round or after done became true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Publishes a HEADLESS config with one rewarded unit, rw-1, and one interstitial unit, int-1,
     * at the given revenues, with no minimum interval between interstitials. The extra text is
     * spliced in before the closing brace, so it must begin with a comma.
     */
    private fun publish(extra: String = "", rewardedRevenue: Double = 0.02, interstitialRevenue: Double = 0.01) =
        AdsRoutes.publish(project, "ads-sdk", """{"mediation":"HEADLESS",
            "testMediationConfig":{"rewardedAdUnits":{"rw-1":{"adUnitId":"rw-1","adType":"rewarded","revenue":$rewardedRevenue}},
            "interstitialAdUnits":{"int-1":{"adUnitId":"int-1","adType":"interstitial","revenue":$interstitialRevenue}}},
            "globalInterstitialPlacementConfig":{"minIntervalBetweenImpressions":0}$extra}""")

    /**
     * Hands ten proxies, each typed by the matching parameter of initialize, plus a Runnable that
     * flips done. When cached is true, it also waits until both published units report loaded.
     */
    private fun initialize(cached: Boolean = true) {
        var done = false
        WildlifeAdsUnityBridge.initialize(project, "production", player, proxy(), proxy(), proxy(), proxy(), proxy(), proxy(),
            proxy(), proxy(), proxy(), proxy(), Runnable { done = true })
        await { done }
        assertTrue("initialization completes", done)
        if (cached) await { WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("rw-1") && WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("int-1") }
    }

    /**
     * The two AdInfoCallback proxies record under the same name, so tests see onCallback twice and
     * cannot tell which one fired.
     */
    private fun showRewarded(placement: String) = WildlifeAdsUnityBridge.showRewardedAd(placement, null,
        proxy<IAdCallbacks.AdInfoCallback>(), proxy<IAdCallbacks.AdInfoCallback>(), proxy<IAdCallbacks.DisplayedCallback>(),
        emptyArray(), emptyArray(), 0, 2000)

    private fun showInterstitial(placement: String) = WildlifeAdsUnityBridge.showInterstitialAd(placement, null,
        proxy<IAdCallbacks.AdInfoCallback>(), proxy<IAdCallbacks.DisplayedCallback>(), emptyArray(), emptyArray(), 0, 2000)

    @Test
    fun initializeReplaysStagedSettersAndFetchesTheConfig() {
        // The 2.0 boost shows up later as creative_multiplier on the cache-success event, once
        // creative ids are set below.
        publish(""","ecpmMultiplierConfig":{"creativeIdsBoostMultiplier":2.0}""")
        // All of these setters run before initialize; the assertions below find their values in
        // the config request and in events, so the bridge holds them until initialize.
        WildlifeAdsUnityBridge.setCreativeIds(arrayOf("0"))
        WildlifeAdsUnityBridge.setUserConsent(true)
        WildlifeAdsUnityBridge.setMetadata(false, 120, "tutorial_done", "2026-01-02", "tankers", "string|clan|wolves", "tier|gold")
        WildlifeAdsUnityBridge.setConfigParams(arrayOf("attribution_source"), arrayOf("organic"), 1)
        WildlifeAdsUnityBridge.setCustomEventParams(arrayOf("map"), arrayOf("desert"), 1)
        initialize()

        // The most recent config request for this project, whose query string carries the staged
        // player, scope, metadata and config params.
        val request = StandInServer.requests.last { it.path.contains("project=$project") }.path
        assertTrue(request, request.contains("player_id=$player") && request.contains("configuration_scopes=ads-sdk"))
        assertTrue(request, request.contains("user_metadata_player_funnel_step=tutorial_done") && request.contains("attribution_source=organic"))
        // The custom event parameter map=desert is attached to the initialization event.
        val success = synchronized(events) { events.first { it.first == "ads:initialization-success" }.second }
        assertEquals("desert", success["map"])
        assertTrue(eventNames().contains("ads:user-consent-update"))
        // The fetched config is written to a cache directory under filesDir, the same file that
        // the disk fallback test seeds by hand.
        assertTrue(File(activity.filesDir, "com.melvanex.platform.remoteconfigsdk.cache/ads-sdk.json").readText().contains("HEADLESS"))
        await { called("AdCachedCallback.onAdCached").size >= 2 }
        // Exactly two, as many as the two units published.
        assertEquals(2, called("AdCachedCallback.onAdCached").size)
        await { eventNames().contains("ads:cache-success") }
        assertEquals("2.0", synchronized(events) { events.first { it.first == "ads:cache-success" }.second["creative_multiplier"] })
    }

    @Test
    fun metadataWithASpaceAndAPipeStillFetchesTheConfig() {
        publish()
        // The segment name has both a space and a pipe; decoding the request below shows both are
        // sent and come back unchanged.
        WildlifeAdsUnityBridge.setMetadata(false, 0, null, null, "top tankers|pvp", null, null)
        initialize()
        assertTrue(WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("rw-1"))
        val request = StandInServer.requests.last { it.path.contains("project=$project") }.path
        assertTrue(request, URLDecoder.decode(request, "UTF-8").contains("user_metadata_segment_name=top tankers|pvp"))
    }

    @Test
    fun initializeFallsBackToTheDiskCacheWhenTheServerHasNoConfig() {
        // Nothing is published for this project, so the server has no config and only this cached
        // file gives the bridge HEADLESS.
        File(activity.filesDir, "com.melvanex.platform.remoteconfigsdk.cache").apply { mkdirs() }
            .resolve("ads-sdk.json").writeText("""{"mediation":"HEADLESS"}""")
        initialize(cached = false)
        // The cached file has no units, so the ad comes from the default unit id "rewardedAdId".
        await { WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("rewardedAdId") }
        assertTrue(WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("rewardedAdId"))
        // At least two requests show the config was asked for again after the server had none.
        assertTrue(StandInServer.requests.count { it.path.contains("project=$project") } >= 2)
        assertTrue(eventNames().contains("ads:initialization-success"))
    }

    @Test
    fun rewardedShowRunsTheHeadlessAdThroughItsCallbacks() {
        publish()
        initialize()
        showRewarded("shop")
        // Two onCallback calls, one on each AdInfoCallback proxy, mark the end of the show.
        await { called("AdInfoCallback.onCallback").size >= 2 }

        // Drops cache and impression callbacks, so only the show's own sequence of callbacks is
        // left to compare.
        val order = synchronized(calls) { calls.map { it.first } }.filter { it.startsWith("Ad") || it.startsWith("Displayed") }
            .filter { !it.startsWith("AdCached") && !it.startsWith("AdImpression") }
        assertEquals(listOf("AdDisplayedCallback.onAdDisplayed", "DisplayedCallback.onSuccess", "AdRewardedCallback.onAdRewarded",
            "AdInfoCallback.onCallback", "AdClosedCallback.onAdClosed", "AdInfoCallback.onCallback"), order)
        val success = called("DisplayedCallback.onSuccess").single().second
        // The 0.02 is the rewarded revenue that publish sets by default; index 5 holds the
        // strategy and index 8 a string naming the unit shown.
        assertEquals(listOf("shop", 4, 0.02, 0), success.take(4))
        assertEquals("DEFAULT", success[5])
        assertTrue((success[8] as String).contains("rw-1"))
        assertTrue(eventNames().containsAll(listOf("ads:view-opportunity", "ads:view-start", "ads:view-reward", "ads:view-close")))
    }

    @Test
    fun swapStrategyIsChosenWhenTheOtherAdTypePaysMore() {
        // The swap is enabled, and the interstitial pays 0.05 against the rewarded 0.01.
        publish(""","rewardedPlacementConfigs":{"shop":{"adTypeSwapConfig":{"enabled":true}}}""", rewardedRevenue = 0.01, interstitialRevenue = 0.05)
        initialize()
        showRewarded("shop")
        await { called("DisplayedCallback.onSuccess").isNotEmpty() }
        val success = called("DisplayedCallback.onSuccess").single().second
        // The swap strategy is reported, and the unit string names the interstitial int-1 rather
        // than rw-1.
        assertEquals("SWAP_AD", success[5])
        assertTrue((success[8] as String).contains("int-1"))
    }

    @Test
    fun placementLimitsBlockTheShowAndAnswerTheQueries() {
        // A daily cap of one impression on level_end.
        publish(""","interstitialPlacementConfigs":{"level_end":{"maxImpressionsPerDayEnabled":true,"maxImpressionsPerDay":1}}""")
        initialize()
        assertTrue(WildlifeAdsUnityBridge.isMaxImpressionsPerDayEnabled("level_end", 1))
        assertEquals(1, WildlifeAdsUnityBridge.getMaxViews("level_end", 1))
        showInterstitial("level_end")
        await { called("AdClosedCallback.onAdClosed").isNotEmpty() }
        // Waits for int-1 to reload, so the second show fails because of the cap and not because
        // no ad is loaded.
        await { WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("int-1") }
        assertEquals(0, WildlifeAdsUnityBridge.getRemainingViews("level_end", 1))
        // After one view, the time until the count resets falls within one day.
        assertTrue(WildlifeAdsUnityBridge.getSecondsToResetImpressionCount("level_end") in 1..86_400)

        showInterstitial("level_end")
        await { called("DisplayedCallback.onError").isNotEmpty() }
        val error = called("DisplayedCallback.onError").single().second
        // The error code at index 9 is 5 here, unlike the 99 that the veto test gets, so the two
        // refusals can be told apart.
        assertEquals(5, error[9])
        assertEquals(1, called("AdDisplayFailedCallback.onAdDisplayFailed").size)
        assertEquals("int-1", WildlifeAdsUnityBridge.getInterstitialAdUnitIds())
        assertTrue(WildlifeAdsUnityBridge.getPrioritizedRewardedAds().contains("rw-1"))
    }

    @Test
    fun gameVetoStopsTheShow() {
        publish()
        initialize()
        // From here on, every Boolean-returning proxy method answers false, including any the
        // bridge asks before it shows.
        veto = true
        showRewarded("shop")
        await { called("DisplayedCallback.onError").isNotEmpty() }
        // The show is refused with 99 at index 9, and no displayed callback fires.
        assertEquals(99, called("DisplayedCallback.onError").single().second[9])
        assertTrue(called("AdDisplayedCallback.onAdDisplayed").isEmpty())
    }

    @Test
    fun showBeforeInitializeFailsAtOnce() {
        // No initialize has run since setUp cleared the bridge, and the error is read with no
        // await, so it is delivered before showRewardedAd returns.
        showRewarded("shop")
        val error = called("DisplayedCallback.onError").single().second
        assertEquals(listOf(-1, "SDK not initialized"), error.takeLast(2))
    }

    @Test
    fun returnFromBackgroundShowsTheFlaggedInterstitialAndFlushesTelemetry() {
        // welcome_back fires when the app comes back from the background, with no minimum time
        // spent there.
        publish(""","interstitialPlacementConfigs":{"welcome_back":{"triggerWhenBackFromBackground":true,"minTimeOnBackground":0}}""")
        initialize()
        // Moving to the background flushes telemetry; the metrics request must carry this project.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        await { AdsRoutes.telemetry.any { it.contains(project) } }
        assertTrue(AdsRoutes.telemetry.any { it.startsWith("/otlp/v1/metrics") && it.contains(project) })
        // Coming back to the foreground shows the flagged interstitial, whose placement is the
        // third argument of onAdDisplayed.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        await { called("AdClosedCallback.onAdClosed").isNotEmpty() }
        assertEquals("welcome_back", called("AdDisplayedCallback.onAdDisplayed").single().second[2])
        // Initialization also records the project as a Crashlytics custom key.
        assertEquals(project, FirebaseCrashlytics.getInstance().customKeys["wild_ads_project_id"])
    }

    @Test
    fun bannerIsShownAndItsSizeReachesUnity() {
        publish()
        initialize()
        // The banner call returns at once, and the shown callback comes later, hence the await.
        WildlifeAdsUnityBridge.showBanner(1)
        await { called("BannerAdShownCallback.onBannerAdShown").isNotEmpty() }
        val size = WildlifeAdsUnityBridge.getDisplayedBannerSize()
        assertEquals(12, size.size)
        // Indexes 4 and 5 of the twelve values hold 320 and 50, the banner's width and height.
        assertEquals(listOf(320.0, 50.0), size.slice(4..5))
        assertEquals(1, called("BannerAdShownCallback.onBannerAdShown").size)
        WildlifeAdsUnityBridge.hideBanner()
        // No condition, so this only gives the hide 50 rounds to settle before the empty size is
        // read.
        await(500)
        assertEquals(0, WildlifeAdsUnityBridge.getDisplayedBannerSize().size)
    }

    @Test
    fun opportunitiesRewardedButtonAndFill() {
        // closed_shop is disabled, while shop has no placement config of its own.
        publish(""","rewardedPlacementConfigs":{"closed_shop":{"enabled":false}}""")
        initialize()
        val opportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "shop", arrayOf("offer"), arrayOf("gems"), 1)
        // fromString throws on anything that is not a UUID, so this line is the check on the
        // opportunity id.
        UUID.fromString(opportunity)
        assertTrue(WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("shop"))
        assertFalse(WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("closed_shop"))
        assertTrue(WildlifeAdsUnityBridge.checkRewardedAdFill("shop"))
        WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("shop")
        // The failure is logged against the id that createAdOpportunity returned.
        WildlifeAdsUnityBridge.logOpportunityFailed(opportunity, 0, "player_left", "closed the shop")
        assertTrue(eventNames().containsAll(listOf("ads:view-opportunity", "ads:rewarded-button-view-opportunity", "ads:view-opportunity-fail")))
    }

    @Test
    fun refreshesAndAnalyticsParams() {
        publish()
        initialize()
        val before = StandInServer.requests.size
        WildlifeAdsUnityBridge.setConfigParams(arrayOf("attribution_source"), arrayOf("paid"), 1)
        // Changing config params after initialize causes a second config fetch, which is counted
        // by its analytics event.
        await { eventNames().count { it == "ads:config-fetch" } >= 2 }
        assertTrue(StandInServer.requests.drop(before).any { it.path.contains("project=$project") && it.path.contains("attribution_source=paid") })
        val newPlayer = UUID.randomUUID().toString()
        // A new player id causes a third fetch, whose request carries that id.
        WildlifeAdsUnityBridge.updatePlayerId(newPlayer)
        await { eventNames().count { it == "ads:config-fetch" } >= 3 }
        assertTrue(StandInServer.requests.any { it.path.contains("player_id=$newPlayer") })

        WildlifeAdsUnityBridge.setExcludedEventParams(arrayOf("provider"))
        WildlifeAdsUnityBridge.logCustomImpression("house_ads", "interstitial", "menu", "house-1", false, 0.004, true, "USD", emptyArray(), emptyArray(), 0)
        // The custom impression is forwarded to Singular as ad revenue with its platform and
        // amount.
        assertTrue(Singular.adRevenues.any { it.adPlatform == "house_ads" && it.revenue == 0.004 })
        val view = synchronized(events) { events.last { it.first == "ads:view-start" }.second }
        assertEquals("house-1", view["provider_placement_id"])
        // Excluding "provider" removes only that key, while provider_placement_id is kept, so
        // exclusion matches whole parameter names.
        assertFalse(view.containsKey("provider"))
    }

    @Test
    fun debugViewAndLoadMonitorShowTheLoadStates() {
        // Enabled before initialize, so the monitor panel is present while the units load.
        DebugPreferences.setLoadMonitorEnabled(activity, true)
        publish()
        initialize()
        // single() also asserts that the monitor added exactly one TextView to the content root.
        val panel = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().single()
        }
        // The panel text lists each unit's type, id and load state.
        await { panel.text.contains("REWARDED rw-1 READY") }
        assertTrue(panel.text.toString(), panel.text.contains("REWARDED rw-1 READY"))
        WildlifeAdsUnityBridge.showDebugView()
        shadowOf(Looper.getMainLooper()).idle()
        // The debug view opens as a dialog, which is visible after the looper runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun maxMediationLoadsWithApsBidsThroughTheServiceLoaderBindings() {
        // MAX mediation with one unit per format, an APS slot for rewarded only and force close
        // with no delay.
        AdsRoutes.publish(project, "ads-sdk", """{"mediation":"MAX","maxConfig":{"sdkKey":"key",
            "rewardedAdUnits":[{"adUnitId":"max-rw"}],"interstitialAdUnits":[{"adUnitId":"max-int"}],
            "bannerAdUnits":[{"adUnitId":"max-banner"}]},
            "apsConfig":{"enabled":true,"appKey":"aps-key","rewardedSlotUuid":"slot-rw"},
            "globalRewardedPlacementConfig":{"forceCloseEnabled":true,"forceCloseDelaySeconds":0}}""")
        // Consent is set before initialize, so it is staged along with the config.
        WildlifeAdsUnityBridge.setUserConsent(true)
        initialize(cached = false)
        await { WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("max-rw") }
        assertTrue(WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("max-rw"))
        // The mediation event reports that APS initialized and that only the rewarded slot is
        // configured.
        val init = synchronized(events) { events.first { it.first == "ads:mediation-initialization-success" }.second }
        assertEquals("initialized", init["aps_state"])
        assertEquals("rewarded", init["aps_slots_configured"])
        // One cached callback names max-rw, so the unit is not reported twice.
        assertEquals(1, called("AdCachedCallback.onAdCached").count { it.second.contains("max-rw") })
        WildlifeAdsUnityBridge.trackAppEvent("level_up", arrayOf("level"), arrayOf("12"), 1)
        // The app event reaches the AppLovin event service as the name followed by its parameter
        // map.
        assertTrue(com.applovin.sdk.AppLovinEventService.tracked.contains("level_up {level=12}"))
        WildlifeAdsUnityBridge.showBanner(1)
        await { called("BannerAdShownCallback.onBannerAdShown").isNotEmpty() }
        assertTrue(called("BannerAdShownCallback.onBannerAdShown").single().second.contains("max-banner"))

        // MAX shows the ad in an activity of its own; force close over it finishes that activity and the game stays.
        showRewarded("shop")
        // The ad activity exists only as the intent the game activity started; building it from
        // that intent is what runs the ad screen.
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(MaxFullscreenAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Searches the views added to the ad screen's window manager for the one described "Close
        // ad"; it gives null until the button appears, so await can poll it.
        fun closeButton() = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.lastOrNull { it.contentDescription == "Close ad" }
        await { closeButton() != null }
        closeButton()!!.performClick()
        await { called("AdClosedCallback.onAdClosed").isNotEmpty() }
        // The reward is still granted exactly once when force close ends the ad.
        assertEquals(1, called("AdRewardedCallback.onAdRewarded").size)
        assertTrue(screen.isFinishing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun testMediationCachesAndShowsItsAds() {
        // No unit ids are published, so the test mediation uses its default ids.
        AdsRoutes.publish(project, "ads-sdk", """{"mediation":"TEST_MEDIATION"}""")
        initialize(cached = false)
        await { WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("interstitialAdId") }
        showInterstitial("level_end")
        await { called("DisplayedCallback.onSuccess").isNotEmpty() }
        // Index 1 holds 3 for this interstitial, where the headless rewarded show gives 4.
        assertEquals(3, called("DisplayedCallback.onSuccess").single().second[1])
        // The page's close button calls the ad's JavaScript interface.
        fun webView(view: android.view.View): android.webkit.WebView? = view as? android.webkit.WebView
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
        // Searches the latest dialog's view tree, depth first, for the first WebView and takes the
        // object registered on it under the name "Android".
        val page = shadowOf(webView(ShadowDialog.getLatestDialog().window!!.decorView)).getJavascriptInterface("Android")
        // closeAd is called by reflection, the same call the page's close button makes.
        page.javaClass.getMethod("closeAd").invoke(page)
        await { called("AdClosedCallback.onAdClosed").isNotEmpty() }
        assertEquals(1, called("AdClosedCallback.onAdClosed").size)
    }

    @Test
    fun backToBackChainRunsOverTheUnderlay() {
        // Two interstitial units, so the back-to-back chain after the rewarded ad on chest has two
        // loaded interstitials to play.
        AdsRoutes.publish(project, "ads-sdk", """{"mediation":"HEADLESS",
            "testMediationConfig":{"rewardedAdUnits":{"rw-1":{"adUnitId":"rw-1","adType":"rewarded","revenue":0.01}},
            "interstitialAdUnits":{"int-1":{"adUnitId":"int-1","adType":"interstitial","revenue":0.01},
            "int-2":{"adUnitId":"int-2","adType":"interstitial","revenue":0.01}}},
            "rewardedPlacementConfigs":{"chest":{"backToBackConfig":{"enabled":true,"secondsToSkip":1}}}}""")
        initialize()
        // Showing before int-2 is loaded would leave the chain with one interstitial.
        await { WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("int-2") }
        showRewarded("chest")
        await { shadowOf(activity).peekNextStartedActivity() != null }
        // The bridge starts the underlay activity first, and the ads run over it.
        val underlay = shadowOf(activity).nextStartedActivity
        assertEquals(AdUnderlayController.UnderlayActivity::class.java.name, underlay.component!!.className)
        // The underlay is built from that intent, so its screen exists while the chain runs.
        val screen = Robolectric.buildActivity(AdUnderlayController.UnderlayActivity::class.java, underlay).setup().get()
        await { called("AdInfoCallback.onCallback").size >= 2 }
        val closed = called("AdInfoCallback.onCallback").last().second
        // The last info callback reports the back-to-back strategy and a unit string naming both
        // interstitials.
        assertEquals("BACK_TO_BACK_ADS", closed[5])
        assertTrue((closed[8] as String).contains("int-1") && (closed[8] as String).contains("int-2"))
        assertEquals(1, called("AdRewardedCallback.onAdRewarded").size)
        // The underlay finishes itself once the chain is over.
        await { screen.isFinishing }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun skipTapClosesTheUnderlayAtOnce() {
        var skipped = false
        // The last lambda is the skip handler; nothing else is waited for.
        AdUnderlayController().open(activity, 30, {}, { skipped = true })
        val screen = Robolectric.buildActivity(AdUnderlayController.UnderlayActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Tapping the label runs the skip handler and finishes the underlay within the click, with
        // no looper pumping.
        screen.label.performClick()
        assertTrue(skipped && screen.isFinishing)
    }
}
