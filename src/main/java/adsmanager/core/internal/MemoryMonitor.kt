/*
 * Reports device RAM figures in megabytes from a fresh ActivityManager.MemoryInfo snapshot and
 * decides whether free memory is below the configured minimum for SDK init or for showing a given
 * ad type. Thresholds come from the MemoryConfig held in memoryConfig, which
 * onConfigurationChanged replaces. The companion flags force both limit checks to report true
 * before the config is consulted.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.MemoryConfig
import adsmanager.core.configuration.WildAdsConfig

import android.app.ActivityManager
import android.content.Context

internal class MemoryMonitor(
    private var context: Context
) : IMemoryMonitor {

    /**
     * Replaced wholesale by onConfigurationChanged; each check reads it again, so a new config
     * applies from the next query.
     */
    private var memoryConfig: MemoryConfig = MemoryConfig(false)

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        memoryConfig = newConfig.memoryConfig
    }

    /**
     * Called once per getter, so each result reflects current memory rather than a cached value.
     */
    private fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return info
    }

    override fun getDeviceFreeMemoryMB(): Long {
        return getMemoryInfo().availMem / BYTES_TO_MB
    }

    override fun getDeviceUsedMemoryMB(): Long {
        val info = getMemoryInfo()
        return (info.totalMem - info.availMem) / BYTES_TO_MB
    }

    override fun getDeviceMemoryMB(): Triple<Long, Long, Long> {
        val info = getMemoryInfo()
        val used = (info.totalMem - info.availMem) / BYTES_TO_MB
        val free = info.availMem / BYTES_TO_MB
        val total = info.totalMem / BYTES_TO_MB
        // Each figure is floored separately, so free + used can be one MB short of total.
        return Triple(free, used, total)
    }

    override fun getUsedMemoryPercentage(): Double {
        val info = getMemoryInfo()
        // Example: 1 GB available of 4 GB total gives 100 - 25 = 75.0.
        return 100 - (((info.availMem.toDouble() / info.totalMem.toDouble()) * 100.0))
    }

    override fun isMemoryLimitInitReached(): Boolean {
        if (shouldMemoryLimitOnInit) {
            return true
        }
        if (!memoryConfig.enabled) {
            return false
        }

        // Example: threshold 200 and 150 MB free gives true.
        return getDeviceFreeMemoryMB() < getMemoryLimitInitThreshold()
    }

    override fun getMemoryLimitInitThreshold(): Int {
        return memoryConfig.minimumMemoryToInitSdk
    }

    override fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean {
        if (shouldMemoryLimitOnShowForAdType) {
            return true
        }
        if (!memoryConfig.enabled) {
            return false
        }
        return getDeviceFreeMemoryMB() < getMemoryLimitShowAdThreshold(adType)
    }

    override fun getMemoryLimitShowAdThreshold(adType: AdType): Int {
        return when (adType) {
            AdType.INTERSTITIAL -> memoryConfig.minimumMemoryToShowInterstitial
            AdType.REWARDED -> memoryConfig.minimumMemoryToShowRewarded
            AdType.BANNER -> memoryConfig.minimumMemoryToShowBanner
        }
    }

    companion object {
        /**
         * Bytes per megabyte (1024 * 1024); integer division drops the remainder.
         */
        private const val BYTES_TO_MB = 1_048_576L
        /**
         * Process-wide mutable flags shared by every instance; the cache flag is not read in this
         * class.
         */
        var shouldMemoryLimitOnInit: Boolean = false
        var shouldMemoryLimitOnShowForAdType: Boolean = false
        var shouldMemoryLimitOnCacheForAdType: Boolean = false
    }
}
