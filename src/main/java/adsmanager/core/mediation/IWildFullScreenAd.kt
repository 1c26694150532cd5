package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.utils.AdResult
import android.app.Activity

interface IWildFullScreenAd {
    val adType: AdType

    /**
     * Returns success or failure as an AdResult, together with lastLoadError.
     */
    suspend fun load(): AdResult<WildAdInfo>

    fun show(
        listener: IWildFullScreenAdListener,
        placement: String,
        activity: Activity,
    )

    /**
     * Null when no ad info is available.
     */
    val adInfo: WildAdInfo?

    val revenue: Double

    /** True while load() is in-flight. */
    val isLoading: Boolean

    /** True while the ad is being shown. */
    var isBeingShown: Boolean

    /**
     * The load coordinator treats this as ready even when the loader state is not READY.
     */
    fun isReady(): Boolean

    val adUnitConfig: AdUnitConfig

    /** Clears the lifecycle listener without destroying the underlying SDK ad. */
    fun removeListener()

    /** Registers the lifecycle listener. */
    fun setListener(listener: IWildFullScreenAdListener)

    /**
     * Defaults to false; only units that override it change behavior.
     */
    val b2bLoadDisabled: Boolean
        get() = false

    /** True when automatic retries are disabled for this unit. */
    val autoRetriesDisabled: Boolean
        get() = false

    /** APS bid outcome of this unit's most recent load, or null. */
    val lastApsBidOutcome: ApsBidOutcome?
        get() = null

    /** Failure of the most recent [load], or null. */
    val lastLoadError: AdError?
        get() = null

    /**
     * The unit's current bid floor, taken from [adInfo].
     */
    fun getCurrentBidFloor(): Double? = adInfo?.bidFloor

    /**
     * Sets both primary and secondary floors together.
     */
    fun setBidFloor(
        bidFloor: Double,
        secondaryBidFloor: Double,
    )
}
