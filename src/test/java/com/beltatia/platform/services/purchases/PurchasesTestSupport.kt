/*
 * Shared setup for the purchases tests. start resets the static state the tests read, registers
 * the purchases routes, sets platform headers and makes analytics report purchase events into
 * events. await polls a condition while running main-looper work, awaitUnity uses it to wait for
 * one message sent to Unity, and requestsTo filters the requests StandInServer recorded.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import android.os.Looper
import com.beltatia.platform.core.PlatformNetworking
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper
import com.unity3d.player.UnityPlayer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.PurchasesRoutes
import stubserver.StandInServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the purchases tests share: a started activity, analytics set up and recorded, the stand-in
 * servers, and waiting for what reaches Unity.
 */
object PurchasesTestSupport {
    /**
     * A copy-on-write list lets the tests iterate it while events are being added.
     */
    val events = CopyOnWriteArrayList<String>()

    private val recorder = object : AnalyticsListener() {
        override fun onEventPosted(name: String, params: Map<String, String>, isReal: Boolean) {
            // Only purchase events are kept, with the purchases: prefix removed, so tests compare
            // names such as FlowEnd_PurchaseSucceeded.
            if (name.startsWith("purchases:")) events += name.removePrefix("purchases:")
        }
    }

    fun start(): Activity {
        UnityPurchasesWrapper.instance = null
        UnityPlayer.messages.clear()
        StandInServer.requests.clear()
        events.clear()
        PurchasesRoutes.register()
        // These player and tenant ids later appear as request headers and as the tenantId sent to
        // the purchases routes.
        PlatformNetworking.setPlatformHeaderFromJSON("""{"Wildlife-Platform-Player-Id":"player-1","Wildlife-Platform-Tenant-Id":"tenant-1"}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Analytics is set up only while no manager exists, so later starts reuse it and just add
        // the recorder.
        if (AnalyticsManager.instance == null) {
            System.setProperty("battletanks.topaz.url", StandInServer.baseUrl())
            AnalyticsWrapper.init(activity, "topaz-app", "account-1", false)
        }
        AnalyticsManager.getInstance().addListener(recorder)
        return activity
    }

    /** Waits for Unity to get "TFGBillingManagerBinding.method(message)". */
    fun awaitUnity(method: String, message: String) = await("$method($message)") {
        UnityPlayer.messages.contains("TFGBillingManagerBinding.$method($message)")
    }

    fun await(what: String, condition: () -> Boolean) {
        // Gives the condition five seconds, checking it before each 20 ms round, and fails with
        // everything Unity and analytics received.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("never happened: $what; Unity got ${UnityPlayer.messages}, events $events")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Matches by prefix, so a path given without a query string also counts requests that carry
     * one.
     */
    fun requestsTo(path: String) = StandInServer.requests.filter { it.path.startsWith(path) }
}
