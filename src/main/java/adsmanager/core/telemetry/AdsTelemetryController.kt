package adsmanager.core.telemetry

import adsmanager.core.analytics.SdkSessionKeys
import adsmanager.core.configuration.TelemetryConfig

/** The telemetry the manager drives: start, config, session keys and the app's lifecycle. */
interface AdsTelemetryController : AdsTelemetry {
    fun start(identity: TelemetryIdentity)
    fun applyConfig(config: TelemetryConfig)
    fun setSessionKeys(keys: SdkSessionKeys)
    fun onForeground()
    fun onBackground()
}
