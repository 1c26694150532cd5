package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.IConfigObserver

/**
 * Extends IConfigObserver, so the thresholds below can follow configuration changes.
 */
interface IMemoryMonitor : IConfigObserver {
    /** `true` when the init memory limit has been reached. */
    fun isMemoryLimitInitReached(): Boolean

    /** [usedMemoryPercentage] threshold used for the init check. */
    fun getMemoryLimitInitThreshold(): Int

    /** Per-[adType] [usedMemoryPercentage] threshold for showing ads. */
    fun getMemoryLimitShowAdThreshold(adType: AdType): Int

    /** Whether the show-ads memory limit has been reached for [adType]. */
    fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean

    /**
     * The init and show-ad thresholds above are expressed in this percentage.
     */
    fun getUsedMemoryPercentage(): Double
    fun getDeviceUsedMemoryMB(): Long
    fun getDeviceFreeMemoryMB(): Long
    fun getDeviceMemoryMB(): Triple<Long, Long, Long>
}
