/*
 * Copies the NotificationInfo fields that analytics needs, with the copy's time, when a
 * notification is shown or dismissed.
 */
package com.eldatec.libs.notifications

/**
 * A notification shown or dismissed, kept until it is sent to analytics.
 */
class NotificationEvent(
    val type: String,
    val code: String?,
    val campaignId: String?,
    val isRemote: Boolean,
    val analyticsData: Map<String, String>,
    val time: Long
) {
    companion object {
        const val DISPLAY = "display"
        const val DISMISS = "dismiss"

        fun forDisplayEvent(info: NotificationInfo) = of(DISPLAY, info)

        fun forDismissEvent(info: NotificationInfo) = of(DISMISS, info)

        /**
         * The time is taken when the event is made, not when it is later sent.
         */
        private fun of(type: String, info: NotificationInfo) =
            NotificationEvent(type, info.code, info.getCampaignId(), info.isRemote(), info.analyticsData, System.currentTimeMillis())
    }
}
