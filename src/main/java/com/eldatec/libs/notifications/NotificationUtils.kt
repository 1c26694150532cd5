package com.eldatec.libs.notifications

import android.app.PendingIntent

object NotificationUtils {
    /** Immutable, as Android 12+ requires of PendingIntents that name their target. */
    @JvmStatic
    fun getPendingIntentFlag(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
