/*
 * Exercises RemoteConfig against values published through RemoteConfigRoutes. Typed defaults are
 * overridden by downloaded values, and results are cached and reused by the next instance. A
 * failed download keeps the defaults, and the update interval triggers repeat downloads except in
 * passive mode. A/B tests are joined over two requests and reported to analytics. The Events
 * listener records update callbacks in order, and await polls for them while idling the main
 * looper.
 */
package com.eldatec.libs.remoteconfig

import android.os.Looper
import android.app.Application
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.cyrator.battletanks.WarMachinesUnityPlayerActivity
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.remoteconfig.abtest.ABTestListener
import com.eldatec.libs.remoteconfig.abtest.ABTestState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.RemoteConfigRoutes
import stubserver.StandInServer
import java.time.Duration
import com.beltatia.platform.services.analytics.AnalyticsManager as PlatformAnalytics

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private lateinit var app: Application
    private val events = mutableListOf<String>()

    /**
     * Default object for the Tank key. The downloaded JSON sets only name, so armor keeps the
     * default's 5.
     */
    class Tank { var name = "none"; var armor = 0 }

    private inner class Events : UpdateListener {
        override fun onUpdateStarted() { events += "started" }
        override fun onUpdateFinished() { events += "finished" }
        override fun onUpdateFailed() { events += "failed" }
        override fun onUpdateUnnecessary() { events += "unnecessary" }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        RemoteConfigRoutes.install()
        System.setProperty("battletanks.remoteconfig.url", StandInServer.baseUrl())
    }

    /**
     * Each build gets a 60 s update interval and skips A/B test start-up; the A/B test builds its
     * own instance instead.
     */
    private fun build(passive: Boolean = false) = RemoteConfigBuilder(app).withUpdateListener(Events())
        .withPassiveMode(passive).withUpdateInterval(60_000).disableABTestInitialization().build()

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Counts config requests for one bundle id, which tells how many downloads happened.
     */
    private fun requests(app: String) = StandInServer.requests.count { it.path.startsWith("/config?bundle_id=$app") }

    @Test
    fun downloadsCachesAndReadsTypedValues() {
        RemoteConfigRoutes.publish(app.packageName, "android", "DailyReward", "250")
        RemoteConfigRoutes.publish(app.packageName, "android", "Tank", "{\"name\":\"T-34\"}")
        val rc = build()
        // The defaults fix the type: the downloaded "250" comes back as the Int 250, and the JSON
        // as a Tank.
        rc.defineDefaultValue("DailyReward", 100)
        rc.defineDefaultValue("Tank", Tank().apply { armor = 5 })
        rc.defineDefaultValue("Greeting", "hi")
        rc.onStart()
        await { "finished" in events }

        assertEquals(250, rc.getData("DailyReward"))
        val tank = rc.getData("Tank") as Tank
        assertEquals("T-34" to 5, tank.name to tank.armor)
        assertEquals("hi", rc.getData("Greeting"))
        // Reading a key that has no default throws DefaultValueNotDefinedException.
        assertTrue(runCatching { rc.getData("Unknown") }.exceptionOrNull() is DefaultValueNotDefinedException)

        // the next start reads the cache and, within the interval, does not download again
        val next = build()
        next.defineDefaultValue("DailyReward", 100)
        // The second instance reads 250 from the cache even before onStart.
        assertEquals(250, next.getData("DailyReward"))
        next.onStart()
        // Only the first instance downloaded; the second reports unnecessary because it starts
        // within the interval.
        assertEquals(listOf("started", "finished", "unnecessary"), events)
    }

    @Test
    fun failedDownloadKeepsDefaults() {
        // With this base path the download reports failed, and defaults stay in force.
        System.setProperty("battletanks.remoteconfig.url", StandInServer.baseUrl() + "/offline")
        val rc = build()
        rc.defineDefaultValue("DailyReward", 100)
        rc.onStart()
        await { "failed" in events }
        assertEquals(100, rc.getData("DailyReward"))
    }

    @Test
    fun updateIntervalRepeatsDownloadsUnlessPassive() {
        RemoteConfigRoutes.publish(app.packageName, "android", "DailyReward", "250")
        val before = requests(app.packageName)
        // In passive mode, 90 s on the looper passes the 60 s interval, yet only one request is
        // made.
        build(passive = true).onStart()
        await { "finished" in events }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        assertEquals(before + 1, requests(app.packageName))

        // Clearing the stored preferences makes the next active instance download again rather
        // than report unnecessary.
        app.getSharedPreferences("com.eldatec.libs.remoteconfig.RemoteConfig", 0).edit().clear().commit()
        build().onStart()
        await { events.count { it == "finished" } == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        await { events.count { it == "finished" } == 3 }
        // One passive download plus two active ones: the first start and one repeat after the
        // interval.
        assertEquals(before + 3, requests(app.packageName))
    }

    @Test
    fun abTestsJoinInTwoPhasesAndTagAnalytics() {
        RemoteConfigRoutes.publish(app.packageName, "android", "TFGABTests",
            "{\"tests\":[{\"name\":\"tank_prices\",\"version\":2,\"group\":\"b\"}]}")
        PlatformAnalytics.init(Robolectric.buildActivity(WarMachinesUnityPlayerActivity::class.java).setup().get()).finishInit()
        val sent = mutableListOf<String>()
        PlatformAnalytics.getInstance().addListener(object : AnalyticsListener() {
            override fun onEventPosted(name: String, params: Map<String, String>, isReal: Boolean) { sent += "$name $params" }
        })
        val handled = mutableListOf<Boolean>()
        val rc = RemoteConfigBuilder(app).withAnalyticsManager(AnalyticsManager.getInstance())
            .withUpdateListener(Events())
            .withABTestListener(object : ABTestListener { override fun onTestsHandled(success: Boolean) { handled += success } })
            .build()
        // With updates disallowed, the first pass reports failed. A second request then finishes,
        // and only after it is onTestsHandled called with true.
        rc.abTestManager!!.setUpdatesAllowed(false)
        rc.onStart()
        await { handled.isNotEmpty() }

        assertEquals(listOf(true), handled)
        assertEquals(listOf("started", "failed", "started", "finished"), events)
        // The join request names the test with its version negated, so version 2 becomes -2.
        assertTrue(StandInServer.requests.last().path.endsWith("&abt[tank_prices]=-2"))
        assertEquals("tank_prices{2/b/default}", rc.abTestManager!!.tests.single().toString())
        // The joined test is held by the manager and also persisted in ABTestState.
        assertEquals("tank_prices{2/b/default}", ABTestState.load(app).getJoinedTests().single().toString())
        // Analytics headers then carry name:version:group, and exactly one ABTestAttribution event
        // was posted.
        assertEquals("tank_prices:2:b", PlatformAnalytics.getInstance().createHeader()["ABTests"])
        assertEquals(listOf("ABTestAttribution {name=tank_prices, version=2, group=b}"), sent.filter { it.startsWith("ABTest") })
    }
}
