/*
 * Immutable record of six session identifiers, returned by setCrashReportKeys and accepted by
 * CrashReportContext.setSessionKeys.
 */
package adsmanager.core.analytics

data class SdkSessionKeys(
    val runtimeId: String,
    val userId: String,
    val firstInstallId: String,
    val projectId: String,
    val environment: String,
    val webViewVersion: String,
)
