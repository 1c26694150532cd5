/*
 * Robolectric tests of AgeAssuranceManager. The first test wires it to FakeAgeSignalsManager and
 * in-file config, geolocation and analytics implementations. It checks which age, config and
 * region combinations turn the ad-identifier swap on, what reaches the callbacks and analytics,
 * and what the intercept functions then answer. The second test runs the real configuration and
 * geolocation clients against routes registered by PlatformRoutes.
 */
package com.beltatia.ageassurance

import android.content.Context
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.PlatformRoutes

@RunWith(RobolectricTestRunner::class)
class AgeAssuranceManagerTest {
    /**
     * Returns and caches the given config, or throws ConfigurationException when the config is
     * null.
     */
    private class Config(private val config: AgeAssuranceConfig?) : IConfigurationManager {
        override var cachedConfig: AgeAssuranceConfig? = null
        override suspend fun fetchConfiguration() = (config ?: throw ConfigurationException("no config")).also { cachedConfig = it }
        override fun setPlayerId(playerId: String) {}
    }

    /**
     * Works the same way for geolocation: a null geo makes the fetch throw GeoLocationException.
     */
    private class Geo(private val geo: GeoLocationResponse?) : IGeoLocationClient {
        override var cachedGeoLocation: GeoLocationResponse? = null
        override suspend fun fetchGeoLocation() = (geo ?: throw GeoLocationException("no geo")).also { cachedGeoLocation = it }
    }

    private val context: Context = org.robolectric.RuntimeEnvironment.getApplication()
    private val allowCalifornia = listOf(Region("US", "CA"))
    private val california = GeoLocationResponse("US", null, "CA", null, null, null, null, 0)

    /** Runs one request; answers what reached the callbacks, the swap and the resolved event's params. */
    private fun request(result: AgeSignalsResult?, config: AgeAssuranceConfig?, geo: GeoLocationResponse?): Triple<String, Boolean, Map<String, String?>> {
        val ageSignals = FakeAgeSignalsManager()
        // A null result makes the age-signals call throw instead; the test below shows it reported
        // as PLAY_STORE_NOT_FOUND and retryable.
        if (result != null) ageSignals.setNextAgeSignalsResult(result) else ageSignals.setNextAgeSignalsException(AgeSignalsException(-2))
        val events = mutableListOf<Map<String, String?>>()
        val analytics = object : IAnalytics {
            override fun sendEvent(name: String, params: Map<String, String?>) { events += params }
        }
        var answer: String? = null
        val manager = AgeAssuranceManager(object : IAgeSignalsManagerProvider {
            override fun create(context: Context) = ageSignals
        }, Geo(geo), Config(config), analytics)
        manager.requestAgeSignals(context,
            onSuccess = { lower, upper, status -> answer = "$lower-$upper $status" },
            onFailure = { error, retryable -> answer = "$error $retryable" })
        // Each round idles the main looper and stops once a callback has set answer, otherwise it
        // sleeps 10 ms. After at most 2000 rounds, about 20 s, answer!! throws if no callback ran.
        for (i in 0 until 2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answer != null) break
            Thread.sleep(10)
        }
        // events.last() is the last event this request sent, and it throws if none was sent.
        return Triple(answer!!, manager.isLimitingAdIdentifier, events.last())
    }

    private fun age(lower: Int, upper: Int) =
        AgeSignalsResult.builder().setAgeLower(lower).setAgeUpper(upper).setUserStatus(1).build()

    @Test
    fun swapFollowsConfigRegionAndAge() {
        val (answer, swapped, event) = request(age(10, 12), AgeAssuranceConfig(false, false, allowCalifornia), california)
        assertEquals("10-12 SUPERVISED", answer)
        assertEquals(true, swapped)
        assertEquals("true", event["isChild"])
        assertEquals("CA", event["geoRegionCode"])
        // While the swap is on, the intercepted id and limit flag take fixed values, and
        // getOriginalId still returns the real id.
        assertEquals("00000000-0000-0000-0000-000000000000", interceptGetId())
        assertEquals(true, interceptIsLimitAdTrackingEnabled())
        assertEquals("real-id", getOriginalId(AdvertisingIdClient.Info("real-id", false)))

        // Age 15-17 in the same region gets no swap, and the intercepted id goes back to null.
        assertEquals(false, request(age(15, 17), AgeAssuranceConfig(false, false, allowCalifornia), california).second)
        assertNull(interceptGetId())
        // A region outside the allow list gets no swap, even at 10-12.
        assertEquals(false, request(age(10, 12), AgeAssuranceConfig(false, false, listOf(Region("US", "NY"))), california).second)
        // With the first config flag set, even 30-40 with no regions and no geo gets the swap.
        assertEquals(true, request(age(30, 40), AgeAssuranceConfig(true, false, emptyList()), null).second)

        // With the age check failing and no config, the manager fails without swapping and its
        // last event reads FAILED.
        val (failure, failedSwap, failedEvent) = request(null, null, california)
        assertEquals("PLAY_STORE_NOT_FOUND true", failure)
        assertEquals(false, failedSwap)
        assertEquals("FAILED", failedEvent["resolutionStatus"])
        assertEquals("false", failedEvent["isAgeVerificationAvailable"])
    }

    @Test
    fun serverErrorsBecomeTheClientsExceptions() {
        val server = PlatformRoutes.register()
        System.setProperty("battletanks.ageassurance.config.url", "$server/v1/configurations")
        System.setProperty("battletanks.geolocation.url", "$server/v1/geolocation")
        PlatformRoutes.locations.remove("127.0.0.1")
        runBlocking {
            val config = runCatching { ConfigurationManager("p", PlatformEnvironment.PRODUCTION).fetchConfiguration() }
            // The exact class is compared, so a wrapped exception or a subclass fails the test.
            assertEquals(ConfigurationException::class.java, config.exceptionOrNull()?.javaClass)
            val geo = runCatching { GeoLocationClient().fetchGeoLocation() }
            assertEquals(GeoLocationException::class.java, geo.exceptionOrNull()?.javaClass)
        }
    }
}
