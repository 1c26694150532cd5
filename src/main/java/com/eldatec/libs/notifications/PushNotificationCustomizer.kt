package com.eldatec.libs.notifications

import android.content.Context
import android.os.Bundle

/**
 * The game's hook to change a push notification before it is shown, from the push's data.
 * Created by its no-argument constructor.
 */
interface PushNotificationCustomizer {
    fun customize(context: Context, info: NotificationInfo, data: Bundle)
}
