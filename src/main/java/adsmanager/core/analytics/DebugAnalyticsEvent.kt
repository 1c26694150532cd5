/*
 * Holds one captured analytics event, with its timestamp and an attempt id for debug inspection.
 */
package adsmanager.core.analytics

import java.util.Date

data class DebugAnalyticsEvent(
    val timestamp: Date,
    val eventName: String,
    val parameters: Map<String, Any?>,
    val cacheAttemptId: String?,
) {
    /**
     * Stamps the current time. It takes cacheAttemptId from the "cacheAttemptId" parameter,
     * falling back to "attemptId". Values that are not Strings are ignored, giving null.
     */
    constructor(eventName: String, parameters: Map<String, Any?>) :
        this(
            timestamp = Date(),
            eventName = eventName,
            parameters = parameters,
            cacheAttemptId =
                (parameters["cacheAttemptId"] as? String)
                    ?: (parameters["attemptId"] as? String),
        )
}
