/*
 * Checks that a headless banner reports one load as displayed exactly once. This holds even when
 * the banner is attached a second time while the display step is still queued on the main looper.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.WildAdInfo
import android.os.Looper
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeadlessBannerAdapterTest {
    @Test
    fun aLoadIsDisplayedOnceWhenTheBannerIsAttachedAgainBeforeTheDisplayRuns() {
        val context = RuntimeEnvironment.getApplication()
        // Coroutines on the main dispatcher run as main-looper tasks, so the test steps them by
        // hand and cancels the scope at the end.
        val scope = CoroutineScope(Dispatchers.Main)
        val adapter = HeadlessBannerAdapter("banner-1", WildAdUnitConfig("banner-1", AdType.BANNER, shouldDelayLoad = false), context, scope)
        FrameLayout(context).addView(adapter.view)
        var displays = 0
        adapter.setListener(object : IWildBannerAdListener {
            override fun onAdLoaded(adInfo: WildAdInfo) {}
            override fun onAdLoadFailed(error: AdError) {}
            override fun onAdDisplayed(adInfo: WildAdInfo, fromCache: Boolean) { displays++ }
            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {}
            override fun onAdClicked(adInfo: WildAdInfo) {}
        })
        adapter.onBannerAttached()
        adapter.load()
        // Runs only the next queued task, so the display step is still pending when the second
        // attach arrives.
        shadowOf(Looper.getMainLooper()).runOneTask()
        adapter.onBannerAttached()
        // Drains all remaining tasks; a second display from the re-attach would make the count 2.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, displays)
        scope.cancel()
    }
}
