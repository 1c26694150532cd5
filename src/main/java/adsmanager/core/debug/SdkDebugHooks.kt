package adsmanager.core.debug

import adsmanager.core.api.AdError
import adsmanager.core.configuration.ConfigError

/**
 * Process-wide, lock-free switches read by the debug controller/manager decorators to
 * inject faults. Both default to off.
 */
internal object SdkDebugHooks {

    /**
     * Volatile, so a toggle from the debug UI is seen on the threads that check it. Each check is
     * a single read, so no lock is needed.
     */
    @Volatile
    var forceMediationError: Boolean = false

    @Volatile
    var forceConfigError: Boolean = false

    /** Throws the same error a real mediation-init failure would. */
    @Throws(AdError.FailedToInitializeMediation::class)
    fun maybeThrowForcedMediationError() {
        if (forceMediationError) {
            throw AdError.FailedToInitializeMediation("debug-forced mediation init error")
        }
    }

    /** Throws a real [ConfigError] when a config error is forced. */
    fun maybeThrowForcedConfigError() {
        if (forceConfigError) {
            // Wrapped as a NetworkError so callers handle it like a real fetch failure.
            throw ConfigError.NetworkError(Exception("debug-forced config error"))
        }
    }
}
