/*
 * Bundles the configuration, activity, analytics, platform wrapper and monitors a mediation
 * adapter is built with into one value of read-only properties.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry

import android.app.Activity

/**
 * Only metadata and apsController may be null, and telemetry is the only field with a default, so
 * callers must supply every other dependency.
 */
data class MediationAdapterDeps(
    val adsConfig: WildAdsConfig,
    val memoryMonitor: IMemoryMonitor,
    val activity: Activity,
    val adsAnalytics: IAnalyticsReporter,
    val platformWrapper: IPlatformWrapper,
    val metadata: IWildAdsMetadata?,
    val apsController: ApsController?,
    /** Telemetry for this adapter; defaults to a no-op implementation. */
    val telemetry: AdsTelemetry = NoOpAdsTelemetry,
)
