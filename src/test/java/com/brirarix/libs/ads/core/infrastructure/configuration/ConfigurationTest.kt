/*
 * Checks how HTTPConfigurationService turns a ConfigurationResponse into an AdsConfig, how
 * AdsConfigLocalDiskFallback keeps that config in SharedPreferences, and how HTTP failures
 * surface. service wires the service to a ConfigurationClient that returns a fixed
 * ConfigurationResponseWrapper, so no network is involved. It also supplies a request builder
 * built on the Robolectric application context and a fixed session. context and session are
 * declared after the function that uses them, but they are initialised with the test instance
 * before any test method calls service.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import android.content.Context

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.session.SessionInfo
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.time.MonotonicTimer
import com.google.gson.Gson

import io.reactivex.Single

import okhttp3.ResponseBody.Companion.toResponseBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    /**
     * One server payload with one media type, two providers, an interstitial waterfall listing
     * admob then unityads, and real-time bidding for unityads with a blank exchange_host. The
     * assertions below show which parts survive mapping.
     */
    private val json = """{"ads_enabled":true,"test_mode_status":"inactive","publisher_id":"pub","application_id":"app",
        "media_types":{"interstitial":{"status":"active","status_for_paying_users":"inactive","min_interval_in_milliseconds":30000}},
        "providers":[{"id":"unityads","provider_test_mode":"fill","unityads":{"app_id":"123"}},{"id":"admob"}],
        "waterfalls":{"interstitial":{"tracking_id":"int","entries":[{"id":"admob","placement_id":"ca-1"},{"id":"unityads"}]}},
        "real_time_bidding":{"status":"active","exchange_host":" ","providers":[{"id":"unityads","provider_application_id":"123",
        "placements":[{"id":"video","media_type":"interstitial"}]}]}}"""

    private fun service(answer: ConfigurationResponseWrapper) = HTTPConfigurationService(
        object : ConfigurationClient {
            // The query options are ignored, and every call returns the same answer wrapped in a
            // Single.
            override fun getConfiguration(queryOptions: Map<String, String>) = Single.just(answer)
        },
        AdsConfigurationRequestBuilder("app", "brirarix", AndroidDeviceInfoService(context, LocationService(), ReachabilityService(context)), session),
        EventBus(), MonotonicTimer
    )

    @Test
    fun serverConfigIsMappedAndSurvivesTheDiskFallback() {
        // Parsed with a plain Gson instance, so the payload passes through ConfigurationResponse's
        // Gson mapping before the service sees it.
        val response = Gson().fromJson(json, ConfigurationResponse::class.java)
        val config = (service(ConfigurationResponseWrapper.Success(response)).getAdsConfiguration().blockingGet()
                as GetAdsConfigurationResponseSuccess).adsConfig

        assertEquals("app", config.applicationId)
        // The payload's waterfall lists admob and unityads, yet only admob is expected here, while
        // unityads is the provider with real-time bidding active.
        assertEquals(listOf("admob"), config.waterfallsConfiguration.interstitial.entries.map { it.providerId })
        assertEquals("123", config.providersConfiguration.unityAds?.gameId)
        // unityads takes its placement id from the bidding placement whose media_type is
        // interstitial, and admob takes its id from its waterfall entry's placement_id.
        assertEquals("video", config.placementIdFor("unityads", AdType.INTERSTITIAL))
        assertEquals("ca-1", config.placementIdFor("admob", AdType.INTERSTITIAL))
        // fyber appears nowhere in the payload, so it must report no placements.
        assertTrue(config.isRtbEnabled("unityads") && config.hasPlacements("admob") && !config.hasPlacements("fyber"))
        // The blank exchange_host from the payload is expected to be replaced by a non-blank host
        // on port 443.
        assertEquals("exchange.adsdk.example:443", config.realTimeBiddingConfiguration.exchangeHost)
        // Only interstitial is present under media_types, so rewarded video is expected to be
        // disabled.
        assertTrue(config.adTypeEnabled(AdType.INTERSTITIAL) && !config.adTypeEnabled(AdType.REWARDED_VIDEO))
        // The paying-user status is mapped on its own: inactive here while the general
        // interstitial status is active.
        assertEquals(AdsStatus.INACTIVE, config.mediaTypes.interstitials.statusForPayingUsers)

        val preferences = context.getSharedPreferences("ads", Context.MODE_PRIVATE)
        val fallback = AdsConfigLocalDiskFallback(preferences)
        // Nothing has been stored under the version key yet, so get is expected to return
        // AdsConfig.disabledConfig().
        assertEquals(AdsConfig.disabledConfig(), fallback.get("1.1.0"))
        // The stored config must read back equal, so every field compared by AdsConfig equality
        // has to survive the round trip through preferences.
        fallback.store("1.1.0", config)
        assertEquals(config, fallback.get("1.1.0"))
        // commit writes synchronously. Unparseable text under the key must make get fall back to
        // the disabled config rather than throw.
        preferences.edit().putString("1.1.0", "{broken").commit()
        assertEquals(AdsConfig.disabledConfig(), fallback.get("1.1.0"))
    }

    @Test
    fun serverErrorsComeBackAsFailures() {
        // An HTTPError carrying a ConfigurationResponseError is expected to become
        // GetAdsConfigurationResponseFail with that error's message.
        val answer = ConfigurationResponseWrapper.HTTPError(500, ConfigurationResponseError("down"))
        val result = service(answer).getAdsConfiguration().blockingGet()
        assertEquals("down", (result as GetAdsConfigurationResponseFail).error.message)

        // The 502 response has a non-JSON body, and HTTPConfigurationClient must still report an
        // HTTPError carrying that status code.
        val page = Response.error<ConfigurationResponse>(502, "<html>Bad gateway</html>".toResponseBody())
        val api = object : ConfigurationAPI {
            override fun getAdsConfiguration(options: Map<String, String>) = Single.just(page)
        }
        assertEquals(502, (HTTPConfigurationClient(api).getConfiguration(emptyMap()).blockingGet() as ConfigurationResponseWrapper.HTTPError).code)
    }

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Fixed session. The update methods are no-ops, so nothing the service does changes what get
     * returns.
     */
    private val session = object : SessionService {
        override fun get() = SessionInfo("fiu", "2026-01-01", 3, false, "s", 4, UserType.NON_PAYING_USER_USER_TYPE, emptyMap(), emptyMap(), null)
        override fun saveShowForAdType(adType: AdType) {}
        override fun updateLastViewRequestForAdType(adType: AdType, timeStamp: Long) {}
        override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {}
        override fun updateCustomUserId(customUserId: String?) {}
    }
}
