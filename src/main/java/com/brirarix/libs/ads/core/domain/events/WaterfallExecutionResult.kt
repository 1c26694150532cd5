/*
 * Lists the outcomes of a waterfall run, each with a string code, and maps each outcome to a
 * notification event type.
 */
package com.brirarix.libs.ads.core.domain.events

enum class WaterfallExecutionResult(val result: String) {
    filled("filled") {
        override fun toNotificationEventType(): NotificationEventType = NotificationEventType.ready
    },
    alreadyCached("already_cached") {
        override fun toNotificationEventType(): NotificationEventType = NotificationEventType.ready
    },
    notFilled("not_filled") {
        override fun toNotificationEventType(): NotificationEventType = NotificationEventType.notReady
    };

    /**
     * Both filled and alreadyCached yield ready, while only notFilled yields notReady.
     */
    abstract fun toNotificationEventType(): NotificationEventType
}
