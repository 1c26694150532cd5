/*
 * Gathers the analytics manager, remote config and an optional listener, then hands them to the
 * ABTestManager constructor. withAnalyticsManager and withRemoteConfig must both run before
 * build(), since both fields are lateinit and reading an unset one throws
 * UninitializedPropertyAccessException.
 */
package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.remoteconfig.RemoteConfig

class ABTestManagerBuilder(private val context: Context) {

    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var remoteConfig: RemoteConfig
    /**
     * Used when withListener is never called; it only logs the success flag.
     */
    private var listener: ABTestListener = object : ABTestListener {
        override fun onTestsHandled(success: Boolean) {
            Logger.log(ABTestListener::class.java, "A/B Tests handled; success=%b", success)
        }
    }

    fun withAnalyticsManager(analyticsManager: AnalyticsManager): ABTestManagerBuilder {
        this.analyticsManager = analyticsManager
        return this
    }

    fun withRemoteConfig(remoteConfig: RemoteConfig): ABTestManagerBuilder {
        this.remoteConfig = remoteConfig
        return this
    }

    fun withListener(listener: ABTestListener): ABTestManagerBuilder {
        this.listener = listener
        return this
    }

    /**
     * Each call creates a new manager.
     */
    fun build(): ABTestManager {
        return ABTestManager(context, analyticsManager, remoteConfig, listener)
    }


}
