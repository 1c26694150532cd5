/*
 * Remote notifications need both switches: isEnabled starts on and isRemoteEnabled starts off, so
 * a config that never sets remote shows no remote notifications.
 */
package com.eldatec.libs.notifications

/**
 * The "TFGNotifications" remote config value; the game's default config fills what the server
 * leaves out.
 */
class NotificationConfig {
    var isEnabled = true
    var isRemoteEnabled = false
    var defaultTitle: String? = null
    var defaultIcon: Int? = null
    var channelID: String? = null
    var gcmAppName: String? = null
    var retentionTitle: String? = null
    var retentionMessages: Array<String>? = null
    var retentionDays: IntArray? = null
    var vibrationPattern: LongArray? = null
    var wakeUp: Boolean? = null
    var isSoundEnabled: Boolean? = null
    var lightColorArgb: Int? = null
    var lightOnMs: Int? = null
    var lightOffMs: Int? = null

    fun shouldShowRemoteNotifications(): Boolean = isEnabled && isRemoteEnabled

    /**
     * Retention notifications need at least one message and at least one day; a null or empty
     * value for either turns them off.
     */
    fun shouldScheduleRetentionNotifications(): Boolean =
        !retentionMessages.isNullOrEmpty() && retentionDays?.isNotEmpty() == true

    override fun toString(): String =
        "NotificationConfig[enabled=$isEnabled, remote=$isRemoteEnabled, retentionDays=${retentionDays?.contentToString()}]"
}
