/*
 * Singleton CrashReportContext whose three methods ignore their arguments and return Unit without
 * doing anything.
 */
package adsmanager.core.analytics

internal object NoOpCrashReportContext : CrashReportContext {
    override fun logEvent(eventName: String, params: Map<String, String>) = Unit
    override fun logError(errorCode: String, message: String) = Unit
    override fun setSessionKeys(keys: SdkSessionKeys) = Unit
}
