package adsmanager.core.mediation.aps

import adsmanager.core.api.AdType
import adsmanager.core.configuration.ApsConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import android.content.Context
import java.util.ServiceLoader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The APS layer's seam with the SDK lifecycle. Resolves its [IApsMediationBinding] by [MediationId] from the
 * bindings registered through ServiceLoader, so the core never branches on a specific network type.
 * - [initialize] is the single APS init point, gated on [ApsConfig.enabled] and consent.
 * - [preBid] is called for interstitial, rewarded and banner loads and either releases onProceed
 *   immediately (no slot / not initialised / disabled) or after the asynchronous APS bid settles, strictly once.
 */
class ApsController(
    private val context: Context,
    private val loaderProvider: () -> IApsBidLoader? = { ApsSupport.createLoader() },
    private val bindings: List<IApsMediationBinding> = ServiceLoader
        .load(IApsMediationBinding::class.java, IApsMediationBinding::class.java.classLoader)
        .toList(),
    private val consent: () -> Boolean = { ConsentManager.getUserConsent() },
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
    private val reportFatal: (Throwable) -> Unit = { t ->
        telemetry.reportError(TelemetryErrorCode.APS_INIT_FAILED, t.message ?: "APS initialization failed", t)
    },
) {
    // Written by initialize and onConfigurationChanged and read by preBid without a lock.
    @Volatile private var config: ApsConfig? = null
    @Volatile private var loader: IApsBidLoader? = null
    @Volatile private var binding: IApsMediationBinding? = null
    private val initialized = AtomicBoolean(false)

    /**
     * APS session analytics params describing the state reached by [initialize]
     * (initialized/module_missing/binding_missing/disabled/consent_denied/init_failed).
     */
    @Volatile
    var sessionAnalyticsParams: Map<String, String> = emptyMap()
        private set

    /**
     * The single APS init point. Creates and initializes the loader at most once; every call refreshes
     * the config snapshot and, until the loader has been attempted, the session state.
     */
    fun initialize(adsConfig: WildAdsConfig, mediation: MediationId) {
        // Without an APS block, the previous config snapshot and session params stay as they were.
        val apsConfig = adsConfig.apsConfig ?: return // no APS block = no APS
        // Replaced before the checks below, so isEnabled and preBid follow even a disabled config.
        config = apsConfig
        // Never attempted regardless of whether a module is linked — the feature switch wins.
        if (!apsConfig.enabled) {
            sessionAnalyticsParams = apsConfig.sessionAnalyticsParams(ApsSessionState.DISABLED)
            return
        }
        // Consent refusal likewise wins over a linked module.
        // Not sticky: granting later flips the session state back to initialized on the next initialize().
        if (!consent()) {
            sessionAnalyticsParams = apsConfig.sessionAnalyticsParams(ApsSessionState.CONSENT_DENIED)
            return
        }
        // The binding registered for this mediation.
        val currentBinding = bindings.firstOrNull { it.mediation == mediation }
        if (currentBinding == null) {
            // The early returns above do not touch the once-flag, so a later call can still create
            // the loader.
            sessionAnalyticsParams = apsConfig.sessionAnalyticsParams(ApsSessionState.BINDING_MISSING)
            return
        }
        // Stored before the once-guard, so every call re-resolves the binding even though the
        // loader is built once.
        binding = currentBinding
        // The flag is set before the attempt. A throwing init is never retried, which is why
        // INIT_FAILED lasts for the session.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        try {
            // A null provider means the module is not linked, which gives MODULE_MISSING.
            loader = loaderProvider()?.also { it.initialize(context, apsConfig) }
            sessionAnalyticsParams = apsConfig.sessionAnalyticsParams(
                if (loader != null) ApsSessionState.INITIALIZED else ApsSessionState.MODULE_MISSING,
            )
        } catch (t: Throwable) {
            // Amazon breaking something must never break ad loading.
            reportFatal(t)
            loader = null
            sessionAnalyticsParams = apsConfig.sessionAnalyticsParams(ApsSessionState.INIT_FAILED)
        }
    }

    /**
     * Only updates the config snapshot; the loader is created by [initialize].
     */
    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // Does not create a loader. Enabling APS here takes effect only after initialize has
        // succeeded.
        newConfig.apsConfig?.let { config = it }
    }

    // Reflects the config only, not consent or whether a loader exists.
    fun isEnabled(): Boolean = config?.enabled == true

    /** The APS slot for [adType], or null when there is no config or its UUID is blank (= not applicable). */
    fun slotFor(adType: AdType, preferLeaderboard: Boolean = false): ApsSlot? {
        val apsConfig = config ?: return null
        return when (adType) {
            AdType.INTERSTITIAL -> if (apsConfig.interstitialIsVideo) {
                toSlot(
                    apsConfig.interstitialSlotUuid,
                    VIDEO_WIDTH,
                    VIDEO_HEIGHT,
                    isVideo = true,
                )
            } else {
                // Static interstitials request no explicit size (0x0).
                toSlot(apsConfig.interstitialSlotUuid, 0, 0, isVideo = false)
            }

            AdType.REWARDED -> toSlot(apsConfig.rewardedSlotUuid, VIDEO_WIDTH, VIDEO_HEIGHT, isVideo = true)
            // Falls back to the standard banner slot when the leaderboard UUID is blank.
            AdType.BANNER -> if (preferLeaderboard && !apsConfig.leaderSlotUuid.isNullOrBlank()) {
                toSlot(apsConfig.leaderSlotUuid, LEADERBOARD_WIDTH, LEADERBOARD_HEIGHT, isVideo = false)
            } else {
                toSlot(apsConfig.bannerSlotUuid, BANNER_WIDTH, BANNER_HEIGHT, isVideo = false)
            }
        }
    }

    /**
     * Fetches an APS bid for [adType] and hands (bid, outcome) to [onProceed] through [deliver], at most
     * once. When nothing can be bid for this ad type, [onProceed] gets (null, [ApsBidOutcome.NOT_ATTEMPTED])
     * while APS is enabled and (null, null) otherwise. [preferLeaderboard] is banner-only.
     */
    fun preBid(
        adType: AdType,
        preferLeaderboard: Boolean = false,
        deliver: ((() -> Unit) -> Unit) = ApsBidRunner.DeliverOnCallbackThread,
        onProceed: (ApsBid?, ApsBidOutcome?) -> Unit,
    ) {
        // Consent is checked again on every bid, not only at init.
        val loader = activeLoader()
        val slot = slotFor(adType, preferLeaderboard)
        val network = binding?.apsNetwork
        if (loader == null || slot == null || network == null) {
            // Called directly on the calling thread, bypassing deliver.
            onProceed(null, if (isEnabled()) ApsBidOutcome.NOT_ATTEMPTED else null)
            return
        }
        val request = ApsBidRequest(
            adType = adType,
            slotUuid = slot.uuid,
            width = slot.width,
            height = slot.height,
            isVideo = slot.isVideo,
            network = network,
        )
        // Uses the default stall timeout, shared timer and system clock.
        ApsBidRunner.run(loader, request, deliver, onProceed = onProceed)
    }

    /** null unless APS is enabled, consent currently holds and the module is linked. */
    private fun activeLoader(): IApsBidLoader? {
        if (!consent()) {
            return null
        }
        val apsConfig = config ?: return null
        if (!apsConfig.enabled) {
            return null
        }
        return loader
    }

    // A null or blank UUID means this ad type is not bid on.
    private fun toSlot(uuid: String?, width: Int, height: Int, isVideo: Boolean): ApsSlot? =
        if (uuid.isNullOrBlank()) {
            null
        } else {
            ApsSlot(uuid = uuid, width = width, height = height, isVideo = isVideo)
        }

    private companion object {
        const val BANNER_WIDTH = 320
        const val BANNER_HEIGHT = 50
        const val LEADERBOARD_WIDTH = 728
        const val LEADERBOARD_HEIGHT = 90
        const val VIDEO_WIDTH = 320
        const val VIDEO_HEIGHT = 480
    }
}
