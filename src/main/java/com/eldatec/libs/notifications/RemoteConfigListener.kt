/*
 * Links remote config updates to the notification manager. Only a finished update passes the
 * "TFGNotifications" value on, cast to NotificationConfig. A started, failed or unnecessary update
 * leaves the manager's config as it was.
 */
package com.eldatec.libs.notifications

import com.eldatec.libs.remoteconfig.RemoteConfig
import com.eldatec.libs.remoteconfig.UpdateListener

/** Applies each new "TFGNotifications" config. */
internal class RemoteConfigListener(private val remoteConfig: RemoteConfig, private val manager: NotificationManager) :
    UpdateListener {

    override fun onUpdateStarted() {}

    override fun onUpdateFinished() {
        manager.setConfig(remoteConfig.getData("TFGNotifications") as NotificationConfig)
    }

    override fun onUpdateFailed() {}

    override fun onUpdateUnnecessary() {}
}
