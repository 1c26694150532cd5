/*
 * Singleton controller in which every lifecycle, configuration, session-key, event and error call
 * returns without effect. Callers may therefore invoke start, applyConfig, onForeground and
 * onBackground in any order, or skip them.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.SdkSessionKeys
import adsmanager.core.configuration.TelemetryConfig

public object NoOpAdsTelemetryController : AdsTelemetryController {
    override fun start(identity: TelemetryIdentity) {
    }

    override fun applyConfig(config: TelemetryConfig) {
    }

    override fun setSessionKeys(keys: SdkSessionKeys) {
    }

    override fun countEvent(eventName: String, params: Map<String, String>) {
    }

    override fun reportError(
        code: TelemetryErrorCode,
        message: String,
        e: Throwable?,
    ) {
    }

    override fun onForeground() {
    }

    override fun onBackground() {
    }
}
