package adsmanager.core.configuration

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

/**
 * Applies non-revenue test settings to the mediation configs that are present
 * on [WildAdsConfig].
 */
internal object MediationTestMode {
    /**
     * Dropped from discovered IDs along with blanks and nulls: configured [a] plus [null, a, b, b]
     * gives [a, b].
     */
    private const val UNUSABLE_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

    fun apply(config: WildAdsConfig, testAdsOnly: Boolean): WildAdsConfig {
        // Returns the input unchanged and logs nothing.
        if (!testAdsOnly) return config
        WildLogger.log(
            "[Config] mediation test mode enabled test_ads_only=true revenue=none",
            LogLevel.WARNING,
        )
        // Absent mediation configs stay null rather than being created.
        return config.copy(
            x3mConfig = config.x3mConfig?.copy(testMode = true),
            apsConfig = config.apsConfig?.copy(testMode = true),
            levelPlayConfig = config.levelPlayConfig?.copy(testMode = true),
            mediationTestMode = true,
        )
    }

    /**
     * Merges SDK discovered test devices with the ordered IDs from app config.
     */
    fun mergeTestDeviceIds(configured: List<String>, deviceIds: List<String?>): List<String> =
        configured + deviceIds.filterNotNull()
            .filter { it.isNotBlank() && it != UNUSABLE_ADVERTISING_ID }
            .filterNot(configured::contains)
            .distinct()
}
