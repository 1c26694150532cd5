/*
 * Keeps a PlacementState for each ad placement and decides whether an ad may be shown there.
 * onConfigurationChanged seeds states from per-placement configs and restores daily impression
 * counts from SharedPreferences. Ids missing from the config get a state on first use, built from
 * the global interstitial or rewarded config. canShowPlacement runs the rules in a fixed order and
 * returns the first failure as an AdError, while getPlacementState and getAllPlacementStates store
 * each rule's outcome on the state. Counts are saved per placement and zeroed when DateChecker
 * reports a new day; onStop and adClosed record the timestamps that the background and interval
 * rules measure against.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.IFullScreenPlacementConfig
import adsmanager.core.configuration.NullableInterstitialPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.atomic.AtomicReference

class PlacementManager(
    private val context: Context,
    private val memoryMonitor: IMemoryMonitor,
    private val platformWrapper: IPlatformWrapper,
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("WildAds_PlacementManager", Context.MODE_PRIVATE),
) : DefaultLifecycleObserver, IPlacementManager {
    /**
     * Null until the first config arrives; until then the public queries return null or
     * ConfigNotReady.
     */
    private var _adsConfig = AtomicReference<WildAdsConfig?>(null)

    /**
     * Keyed only by placement id, so the same id used for two ad types shares one state.
     */
    private var placementStates = mutableMapOf<String, PlacementState>()
    private var metadata: IWildAdsMetadata? = null

    /**
     * Zero means no ad has been closed yet, so the interval since it is huge and the interval rule
     * passes.
     */
    internal var lastAdClosedTimestamp = 0L
    /**
     * Null until the first onStop; it is never cleared, so later checks measure time since the
     * most recent onStop.
     */
    internal var backgroundTimestamp: Long? = null

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        setAdsConfig(newConfig)
        // putAll replaces states for ids in the new config, reloading their counts from storage,
        // and keeps lazily created states for other ids.
        placementStates.putAll(parsePlacementStates(newConfig))
        // Runs after parsing so that counts saved on an earlier day are zeroed.
        checkRefreshDailyLimit()
    }

    override fun getAdsConfig(): WildAdsConfig? {
        return _adsConfig.get()
    }

    private fun setAdsConfig(config: WildAdsConfig) {
        _adsConfig.set(config)
    }

    /**
     * Sets the metadata for the WildAds SDK.
     *
     * @param metadata The metadata object, used to tell whether the user is a paying user.
     */
    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
        backgroundTimestamp = System.currentTimeMillis()
    }

    private fun getOrCreatePlacementState(
        config: WildAdsConfig,
        placementId: String,
        type: AdType,
    ): PlacementState {
        val existingState = placementStates[placementId]

        if (existingState != null) {
            // Checked on every lookup, so the first access after the day changes zeroes counts
            // before any rule reads them.
            checkRefreshDailyLimit()
            return existingState
        }

        val newState =
            createPlacementState(
                config =
                    when (type) {
                        // Any type other than INTERSTITIAL, banner included, falls back to the
                        // global rewarded config.
                        AdType.INTERSTITIAL -> config.globalInterstitialPlacementConfig
                        else -> config.globalRewardedPlacementConfig
                    },
                placementId = placementId,
                type = type,
            )

        placementStates[placementId] = newState
        checkRefreshDailyLimit()

        return newState
    }

    override fun getPlacementState(placementId: String, adType: AdType): PlacementState? {
        val config = getAdsConfig() ?: return null
        val state = getOrCreatePlacementState(config, placementId, adType)

        // Rule flags are recomputed on each call, so callers always see current outcomes.
        updatePlacementStateRules(config, state, placementId, adType)

        return state
    }

    override fun incrementImpressionCount(placementId: String) {
        // Only placements that already have a state are counted; other ids are ignored.
        val state = placementStates[placementId] ?: return
        state.dailyImpressionCount++
        saveImpressionCount(placementId)
    }

    override fun adClosed(placementId: String, adType: AdType) {
        val config = getAdsConfig() ?: return
        val placementConfig = config.getFullscreenSpecificConfig(placementId, adType)
        // The timestamp is shared by all placements, so closing an ad on one starts the interval
        // for every placement whose config enables the timer.
        if (placementConfig.shouldResetImpressionTimer) {
            lastAdClosedTimestamp = System.currentTimeMillis()
        }
    }

    override fun secondsToResetDailyImpressionCount(): Int {
        return DateChecker.getSecondsUntilNewDay()
    }

    override fun getAllPlacementStates(): List<PlacementState>? {
        val config = getAdsConfig() ?: return null
        checkRefreshDailyLimit()

        placementStates.values.forEach { state ->
            updatePlacementStateRules(config, state, state.id, state.adType)
        }

        return placementStates.values.toList()
    }

    private fun updatePlacementStateRules(
        config: WildAdsConfig,
        state: PlacementState,
        placementId: String,
        type: AdType,
    ) {
        state.passesPayingUserRule = !payingUserDontSeeAds(config, placementId, type)
        state.passesFirstSessionRule = !firstSessionUserDontSeeAds(config, placementId, type)
        state.passesShowedAdRecentlyRule = !showedAdRecently(config, placementId, type)
        state.passesDailyLimitRule = !hasReachedDailyLimit(config, placementId, type)
    }

    private fun loadImpressionCount(placementId: String): Int {
        // Returns 0 for a placement with no saved count.
        return sharedPreferences.getInt("impression_count_$placementId", 0)
    }

    private fun saveImpressionCount(placementId: String) {
        val impressionCount = placementStates[placementId]?.dailyImpressionCount

        if (impressionCount != null) {
            // commit = false writes asynchronously with apply.
            sharedPreferences.edit(commit = false) {
                putInt("impression_count_$placementId", impressionCount)
            }
        }
    }

    private fun saveAllImpressionCounts() {
        // All counts are written in one batched edit.
        sharedPreferences.edit(commit = false) {
            for ((placementId, placementState) in placementStates) {
                putInt("impression_count_$placementId", placementState.dailyImpressionCount)
            }
        }
    }

    internal fun getIntervalSinceLastAdClosed(): Int {
        // Example: an ad closed 90,500 ms ago gives 90.
        return ((System.currentTimeMillis() - lastAdClosedTimestamp) / 1000).toInt()
    }

    @VisibleForTesting
    internal fun checkRefreshDailyLimit(isTesting: Boolean = false) {
        // isTesting forces the reset regardless of the date.
        if (!DateChecker.checkIsNewDay() && !isTesting) {
            return
        }

        resetDailyImpressionCounts()
    }

    private fun resetDailyImpressionCounts() {
        placementStates.values.forEach { it.dailyImpressionCount = 0 }
        saveAllImpressionCounts()
    }

    private fun parsePlacementStates(config: WildAdsConfig): Map<String, PlacementState> {
        val placementStates = mutableMapOf<String, PlacementState>()

        fun parseFullScreenPlacementConfigs(
            placementConfigs: Map<String, IFullScreenPlacementConfig>,
            adType: AdType,
        ) {
            for ((placementId, placementConfig) in placementConfigs) {
                placementStates[placementId] =
                    PlacementState(
                        enabled = placementConfig.enabled,
                        id = placementId,
                        dailyImpressionCount = loadImpressionCount(placementId),
                        maxImpressionsPerDay = placementConfig.maxImpressionsPerDay,
                        maxImpressionsPerDayEnabled = placementConfig.maxImpressionsPerDayEnabled,
                        adType = adType,
                    )
            }
        }

        parseFullScreenPlacementConfigs(
            placementConfigs = config.getFullscreenSpecificConfigs(AdType.INTERSTITIAL),
            adType = AdType.INTERSTITIAL,
        )

        parseFullScreenPlacementConfigs(
            placementConfigs = config.getFullscreenSpecificConfigs(AdType.REWARDED),
            adType = AdType.REWARDED,
        )

        // Banners get no daily cap, so hasReachedDailyLimit is false for them.
        for ((placementId, bannerConfig) in config.getSpecificBannerConfigs()) {
            placementStates[placementId] =
                PlacementState(
                    enabled = bannerConfig.enabled,
                    id = placementId,
                    dailyImpressionCount = loadImpressionCount(placementId),
                    maxImpressionsPerDay = 0,
                    maxImpressionsPerDayEnabled = false,
                    adType = AdType.BANNER,
                )
        }

        return placementStates
    }

    @VisibleForTesting
    fun hasReachedDailyLimit(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType,
    ): Boolean {
        // May create and store a state as a side effect. Example: cap enabled, max 5 and count 5
        // gives true.
        val state = getOrCreatePlacementState(adsConfig, placementId, adType)
        return state.maxImpressionsPerDayEnabled &&
            state.dailyImpressionCount >= state.maxImpressionsPerDay
    }

    private fun isPlacementEnabled(
        config: WildAdsConfig,
        placementId: String,
        type: AdType,
    ): Boolean {
        // Prefer the stored placement state; otherwise use the placement's config
        placementStates[placementId]?.let { state ->
            return state.enabled
        }
        // Fallback for ids without a state; canShowPlacement creates the state first, so on that
        // path the stored state is used.
        return config.getFullscreenSpecificConfig(placementId, type).enabled
    }

    override fun canShowPlacement(placement: String, adType: AdType): AdError? {
        val adsConfig = getAdsConfig() ?: return AdError.ConfigNotReady()

        // Ensures a state exists and runs the day-rollover check before any rule reads the count.
        getOrCreatePlacementState(adsConfig, placement, adType)

        // When several rules fail, the order of these checks decides which error is returned.
        if (!isPlacementEnabled(adsConfig, placement, adType)) {
            return AdError.DisabledPlacement()
        }

        if (showedAdRecently(adsConfig, placement, adType)) {
            return AdError.BreaksIntervalRule()
        }

        if (payingUserDontSeeAds(adsConfig, placement, adType)) {
            return AdError.BreaksPayingUserRule()
        }

        if (firstSessionUserDontSeeAds(adsConfig, placement, adType)) {
            return AdError.BreaksFirstSessionRule()
        }

        if (hasReachedDailyLimit(adsConfig, placement, adType)) {
            return AdError.DailyLimitReached()
        }

        if (notEnoughTimeInBackground(adsConfig, placement)) {
            return AdError.NotEnoughTimeInBackground()
        }

        // Memory is checked last, so it is skipped when any earlier rule fails.
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            return AdError.MemoryLimitReached()
        }

        return null
    }

    override fun canShowBanner(placement: String): AdError? {
        val adsConfig = getAdsConfig() ?: return AdError.ConfigNotReady()

        // Banners are checked only against the paying-user rule.
        if (isPayingUserBlocked(adsConfig.getSpecificBannerConfig(placement).enabledForPayingUser)) {
            return AdError.BreaksPayingUserRule()
        }

        return null
    }

    private fun notEnoughTimeInBackground(
        config: WildAdsConfig,
        placementId: String,
    ): Boolean {
        // Only interstitial configs are consulted, whatever the ad type. With no config the
        // trigger is false, so the rule never blocks and the 120 default has no effect.
        val interstitialPlacementConfig =
            config.interstitialPlacementConfigs[
                placementId,
            ]
        val minTimeOnBackground = interstitialPlacementConfig?.minTimeOnBackground ?: 120
        val triggerWhenBackFromBackground =
            interstitialPlacementConfig?.triggerWhenBackFromBackground ?: false

        val backTimestamp = backgroundTimestamp ?: System.currentTimeMillis()
        // Example: trigger true, minimum 120 and onStop 45 s ago gives 45 < 120, which blocks.
        val secondsInBack = ((System.currentTimeMillis() - backTimestamp) / 1000).toInt()

        return triggerWhenBackFromBackground && secondsInBack < minTimeOnBackground
    }

    private fun showedAdRecently(
        config: WildAdsConfig,
        placementId: String,
        type: AdType,
    ): Boolean {
        val placementConfig = config.getFullscreenSpecificConfig(placementId, type)
        val enableTimerBetweenImpressions = placementConfig.enableTimerBetweenImpressions
        val minIntervalBetweenImpressions = placementConfig.minIntervalBetweenImpressions
        // Example: minimum interval 30 and an ad closed 10 s ago gives true.
        return enableTimerBetweenImpressions &&
            getIntervalSinceLastAdClosed() < minIntervalBetweenImpressions
    }

    private fun payingUserDontSeeAds(
        config: WildAdsConfig,
        placementId: String,
        type: AdType,
    ): Boolean {
        val placementConfig = config.getFullscreenSpecificConfig(placementId, type)
        val enabledForPayingUser = placementConfig.enabledForPayingUser

        return isPayingUserBlocked(enabledForPayingUser)
    }

    private fun isPayingUserBlocked(enabledForPayingUser: Boolean): Boolean {
        // With no metadata set, the user is treated as not paying.
        val isPayingUser = metadata?.payingUser ?: false
        return isPayingUser && !enabledForPayingUser
    }

    private fun firstSessionUserDontSeeAds(
        config: WildAdsConfig,
        placementId: String,
        type: AdType,
    ): Boolean {
        val placementConfig = config.getFullscreenSpecificConfig(placementId, type)
        val enabledOnFirstSession = placementConfig.enabledOnFirstSession
        // Blocks only during a first session on placements not enabled for it.
        return platformWrapper.isFirstSession() && !enabledOnFirstSession
    }

    private fun createPlacementState(
        config: IFullScreenPlacementConfig,
        placementId: String,
        type: AdType,
    ): PlacementState =
        PlacementState(
            enabled = config.enabled,
            id = placementId,
            dailyImpressionCount = loadImpressionCount(placementId),
            maxImpressionsPerDay = config.maxImpressionsPerDay,
            maxImpressionsPerDayEnabled = config.maxImpressionsPerDayEnabled,
            adType = type,
        )
}
