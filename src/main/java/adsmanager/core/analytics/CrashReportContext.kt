package adsmanager.core.analytics

/** Crash-report keys, breadcrumbs and non-fatal errors. */
interface CrashReportContext {
    fun setSessionKeys(keys: SdkSessionKeys)
    fun logError(errorCode: String, message: String)
    fun logEvent(eventName: String, params: Map<String, String>)
}
