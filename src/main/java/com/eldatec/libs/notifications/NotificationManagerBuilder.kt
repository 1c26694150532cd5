/*
 * Collects the NotificationManager's settings through chained setters that each return the
 * builder, then passes all of them to one constructor call in build. Analytics and remote config
 * are lateinit, so build throws UninitializedPropertyAccessException if either setter was not
 * called; every other setting has a default.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.notifications.network.NotificationApi
import com.eldatec.libs.remoteconfig.RemoteConfig

/**
 * Builds the NotificationManager; analytics and remote config are required.
 */
class NotificationManagerBuilder(private val context: Context) {
    private var userId: String? = null
    /**
     * Stays null unless withOptOuts is called; calling it with no arguments gives an empty list
     * instead.
     */
    private var optOuts: MutableList<String>? = null
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var remoteConfig: RemoteConfig
    /**
     * Unless replaced, a fresh config: notifications on, remote off, no retention.
     */
    private var defaultConfig = NotificationConfig()
    private var enabled = true
    private var customizerClass: Class<out PushNotificationCustomizer>? = null
    private var versionIdentifierClass: Class<out AppVersionIdentifier>? = null
    private var testingMode = false

    fun withUserId(userId: String?) = apply { this.userId = userId }

    fun withOptOuts(vararg optOuts: String) = apply { this.optOuts = optOuts.toMutableList() }

    fun withAnalyticsManager(analyticsManager: AnalyticsManager) = apply { this.analyticsManager = analyticsManager }

    fun withRemoteConfig(remoteConfig: RemoteConfig) = apply { this.remoteConfig = remoteConfig }

    fun withDefaultConfig(defaultConfig: NotificationConfig) = apply { this.defaultConfig = defaultConfig }

    fun withEnabled(enabled: Boolean) = apply { this.enabled = enabled }

    fun withPushNotificationCustomizer(customizerClass: Class<out PushNotificationCustomizer>?) =
        apply { this.customizerClass = customizerClass }

    fun withAppVersionIdentifier(versionIdentifierClass: Class<out AppVersionIdentifier>?) =
        apply { this.versionIdentifierClass = versionIdentifierClass }

    /** The push server's staging host instead of production. */
    fun withTestingMode(testingMode: Boolean) = apply { this.testingMode = testingMode }

    /**
     * Each build makes a new NotificationManager and a new NotificationApi, which uses staging or
     * production according to testingMode at that moment.
     */
    fun build(): NotificationManager = NotificationManager(
        context, userId, optOuts, analyticsManager, remoteConfig, defaultConfig, enabled,
        customizerClass, versionIdentifierClass, NotificationApi(testingMode)
    )
}
