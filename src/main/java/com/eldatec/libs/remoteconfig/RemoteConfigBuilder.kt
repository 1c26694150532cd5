/*
 * Collects remote config settings through chained setters, each of which stores one value and
 * returns the same builder, and turns them into a RemoteConfig in build. build passes the interval
 * and passive mode to the constructor, then applies debug and the optional update listener. Unless
 * disableABTestInitialization was called, it also creates an ABTestManager wired to the new config
 * and hands it back through setABTestManager. Because analyticsManager is lateinit,
 * withAnalyticsManager must be called before build whenever A/B test initialization stays enabled.
 */
package com.eldatec.libs.remoteconfig

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.remoteconfig.abtest.ABTestListener
import com.eldatec.libs.remoteconfig.abtest.ABTestManager
import java.util.concurrent.TimeUnit

/**
 * This class is responsible for creating a new instance of [RemoteConfig] using
 * simple method calls
 */
class RemoteConfigBuilder(private val context: Context) {

    internal var updateListener: UpdateListener? = null
    /**
     * Defaults to five minutes, that is 300000 ms.
     */
    internal var updateIntervalMillis: Long = TimeUnit.MINUTES.toMillis(5)
    internal var passiveMode: Boolean = false
    internal var debug: Boolean = false
    internal var abTestListener: ABTestListener? = null
    internal var disableABTestInitialization: Boolean = false
    internal lateinit var analyticsManager: AnalyticsManager

    fun withUpdateInterval(updateIntervalMillis: Long): RemoteConfigBuilder {
        // Zero or negative values fail with IllegalArgumentException, so 1 ms is the smallest
        // accepted interval.
        require(updateIntervalMillis >= 1) { "Update interval can't be smaller than 1" }
        this.updateIntervalMillis = updateIntervalMillis
        return this
    }

    fun withUpdateListener(updateListener: UpdateListener): RemoteConfigBuilder {
        this.updateListener = updateListener
        return this
    }

    fun withAnalyticsManager(analyticsManager: AnalyticsManager): RemoteConfigBuilder {
        this.analyticsManager = analyticsManager
        return this
    }

    fun withPassiveMode(passiveMode: Boolean): RemoteConfigBuilder {
        this.passiveMode = passiveMode
        return this
    }

    fun withDebug(debug: Boolean): RemoteConfigBuilder {
        this.debug = debug
        return this
    }

    /**
     * A listener that will be called when all tests are handled
     * @param abTestListener the listener
     */
    fun withABTestListener(abTestListener: ABTestListener): RemoteConfigBuilder {
        this.abTestListener = abTestListener
        return this
    }

    fun disableABTestInitialization(): RemoteConfigBuilder {
        disableABTestInitialization = true
        return this
    }

    fun build(): RemoteConfig {
        val rc = RemoteConfig(this.context, this.updateIntervalMillis, this.passiveMode)
        rc.debug = this.debug
        updateListener?.let {
            rc.registerListener(it)
        }
        if (!disableABTestInitialization) {

            // Used when no A/B test listener was given, so withListener always gets a non-null
            // listener and completions are simply ignored.
            val emptyListener: ABTestListener = object : ABTestListener {
                override fun onTestsHandled(success: Boolean) {

                }

            }

            // Reads the lateinit analyticsManager here, and if it was never set this throws
            // UninitializedPropertyAccessException.
            val abTestManager = ABTestManager.init(this.context)
                    .withAnalyticsManager(this.analyticsManager)
                    .withRemoteConfig(rc)
                    .withListener(if (abTestListener == null) emptyListener else abTestListener!!)
                    .build()

            rc.setABTestManager(abTestManager)
        }

        return rc
    }
}
