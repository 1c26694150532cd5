/*
 * Implements CrashReportContext on top of Firebase Crashlytics, forwarding session keys, error
 * lines and event breadcrumbs. Custom keys are namespaced with the "wild_ads_" prefix. Each method
 * catches any Throwable and logs only the exception's class name at debug level, so a Crashlytics
 * failure never reaches the caller.
 */
package adsmanager.core.analytics

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object FirebaseCrashReportContext : CrashReportContext {
    private const val PREFIX = "wild_ads_"

    override fun setSessionKeys(keys: SdkSessionKeys) {
        // If one setCustomKey throws, the keys already set stay set and the remaining ones are
        // skipped.
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("${PREFIX}runtime_id", keys.runtimeId)
            crashlytics.setCustomKey("${PREFIX}user_id", keys.userId)
            crashlytics.setCustomKey("${PREFIX}fiu", keys.firstInstallId)
            crashlytics.setCustomKey("${PREFIX}project_id", keys.projectId)
            crashlytics.setCustomKey("${PREFIX}environment", keys.environment)
            crashlytics.setCustomKey("${PREFIX}webview_version", keys.webViewVersion)
        } catch (throwable: Throwable) {
            WildLogger.log(
                "[Analytics] crash context unavailable reason=${throwable.javaClass.simpleName}",
                LogLevel.DEBUG,
            )
        }
    }

    override fun logError(
        errorCode: String,
        message: String,
    ) {
        try {
            // Error lines share the "[wild-ads]" prefix with breadcrumbs but are neither redacted
            // nor truncated.
            FirebaseCrashlytics.getInstance().log("[wild-ads] $errorCode $message")
        } catch (throwable: Throwable) {
            WildLogger.log(
                "[Analytics] crash log unavailable reason=${throwable.javaClass.simpleName}",
                LogLevel.DEBUG,
            )
        }
    }

    override fun logEvent(
        eventName: String,
        params: Map<String, String>,
    ) {
        try {
            // For example, event "ads:view-start" with params {placement=p, ecpm=1.2} is logged as
            // "[wild-ads] ads:view-start placement=p", because the ecpm key is redacted.
            FirebaseCrashlytics.getInstance().log(FirebaseBreadcrumbs.render(eventName, params))
        } catch (throwable: Throwable) {
            WildLogger.log(
                "[Analytics] crash log unavailable reason=${throwable.javaClass.simpleName}",
                LogLevel.DEBUG,
            )
        }
    }
}
