/*
 * Each message is checked against one level shared by all Logger instances, formatted with its
 * package and extra map, and split into chunks of at most Constants.LOGCAT_MAX_CHARS before going
 * to Log. The companion holds that level along with the analytics and session handles. Until start
 * sets them, the level is DEBUG and errors reach Logcat only.
 */
package com.brirarix.libs.ads.core.infrastructure.log

import android.util.Log

import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.LogLevel
import com.brirarix.libs.ads.core.domain.session.SessionService

/**
 * Writes SDK logs to Logcat, one tag per owner class. Errors also go out as "ads:exception" once
 * Logger.start has handed in the analytics repository.
 */
class Logger(logTag: Any, private val packageName: LoggingPackage) {

    /**
     * Uses the simple name of the tag object's class, so an instance of a class Foo in any package
     * gives "BriraRix.Foo", and a String tag gives "BriraRix.String". Nested classes keep their $
     * part.
     */
    private val tag = "BriraRix." + logTag.javaClass.name.substringAfterLast('.')

    fun debug(msg: String, map: Map<String, Any?> = emptyMap()) = log(LogLevel.DEBUG, msg, map, null)

    fun info(msg: String, map: Map<String, Any?> = emptyMap()) = log(LogLevel.INFO, msg, map, null)

    fun warning(msg: String, map: Map<String, Any?> = emptyMap()) = log(LogLevel.WARNING, msg, map, null)

    /**
     * The analytics event is sent even when the level hides the Logcat line, because the branch
     * below does not check the level.
     */
    fun error(msg: String, map: Map<String, Any?> = emptyMap(), error: Throwable? = null) {
        log(LogLevel.ERROR, msg, map, error)
        // The user id prefers customUserId and falls back to firstInstallId, or to an empty string
        // before start has set the session service.
        analyticsRepository?.let { repository ->
            val params = mapOf(
                "package" to packageName.name,
                "message" to msg,
                "error" to (error?.toString() ?: ""),
                "custom_user_id" to (sessionService?.let { it.get().customUserId ?: it.get().firstInstallId } ?: "")
            )
            // Each analytics sink is tried on its own, so one that throws does not stop the
            // others, and its failure is dropped.
            repository.analytics().forEach { runCatching { it.sendEvent(EventType.exception.longName, params) } }
        }
    }

    private fun log(logLevel: LogLevel, msg: String, map: Map<String, Any?>, error: Throwable?) {
        // Relies on the declaration order of LogLevel: a message whose level is declared before
        // the current one is dropped.
        if (logLevel.ordinal < level.ordinal) return
        // Gives for example "[CACHE] loaded {id=3}". An empty map leaves only a trailing space.
        val text = "[${packageName.name}] $msg ${if (map.isEmpty()) "" else map.toString()}"
        // chunked cuts at a fixed character count, so a limit of 4000 would split a 9000-character
        // message into three lines, each logged with the same tag.
        text.chunked(Constants.LOGCAT_MAX_CHARS).forEach {
            when (logLevel) {
                // CRITICAL shares the error output, and only these two levels pass the Throwable.
                LogLevel.ERROR, LogLevel.CRITICAL -> Log.e(tag, it, error)
                LogLevel.WARNING -> Log.w(tag, it)
                LogLevel.INFO -> Log.i(tag, it)
                else -> Log.d(tag, it)
            }
        }
    }

    companion object {
        /**
         * Volatile so that a level set by start is seen by loggers on other threads.
         */
        @Volatile
        private var level: LogLevel = LogLevel.DEBUG
        private var analyticsRepository: AnalyticsRepository? = null
        private var sessionService: SessionService? = null

        /**
         * The verbose meta-data flag logs everything; otherwise the config's level applies while
         * its logging status is active, and only errors are logged when it is not.
         */
        fun start(
            analyticsRepository: AnalyticsRepository,
            sessionService: SessionService,
            adsConfig: AdsConfig,
            loggingVerbosityResolver: LoggingVerbosityResolver
        ) {
            // Each call to start replaces the handles and works out the level again.
            this.analyticsRepository = analyticsRepository
            this.sessionService = sessionService
            level = when {
                loggingVerbosityResolver.isVerboseLogging -> LogLevel.TRACE
                adsConfig.loggingConfiguration.status == AdsStatus.ACTIVE -> adsConfig.loggingConfiguration.level
                else -> LogLevel.ERROR
            }
        }
    }
}

enum class LogType {
    AD_NET, ANALYTICS_ERROR, CACHE, CADS, CADS_ERROR, CONTROLLER, DISPLAY, DISPLAY_ERROR, EXCHANGE,
    EXCHANGE_ERROR, INITIALIZATION, INITIALIZE_ERROR, POLICY, SETUP, UNHANDLED_ERROR
}

/**
 * The constant's name appears in brackets at the start of each Logcat line and as the "package"
 * parameter of exception events.
 */
enum class LoggingPackage {
    AD_NET, ANALYTICS, CACHE, CONFIG, CONTROLLER, DISPLAY, DOMAIN, EXCHANGE, POLICIES, RE_CACHE, SETUP
}
