package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import com.google.gson.Gson
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.remoteconfig.RemoteConfig

class ABTestManager(context: Context,
                    analyticsManager: AnalyticsManager,
                    remoteConfig: RemoteConfig,
                    abTestListener: ABTestListener) {

    private val managerSharedState: SharedState

    /**
     * Returns all joined tests
     */
    val tests: Collection<ABTest>
        get() = ArrayList(managerSharedState.testState.getJoinedTests())

    init {

        // The loaded state is wrapped once and handed to every component below, so the callback
        // and listener read and change the same flags and test state.
        managerSharedState = SharedState(ABTestState.load(context))
        val headerModifier = ABTestAnalyticsHeaderModifier(managerSharedState)
        val abTestUpdateCallback = ABTestUpdateCallback(context, managerSharedState)
        val abTestUpdateListener = ABTestUpdateListener(context, analyticsManager, abTestListener, remoteConfig, managerSharedState)

        //Register analytics modifier and remote config callback/listener
        analyticsManager.addHeaderModifier(headerModifier)
        // Registering the default lets the listener's hasDefaultValue check find this key.
        remoteConfig.defineDefaultValue(REMOTE_CONFIG_VALUE_NAME, ABTestConfig())
        remoteConfig.registerCallback(abTestUpdateCallback)
        remoteConfig.registerListener(abTestUpdateListener)

    }

    /**
     * Enables/Disables the retrieval of update data from remote config calls.
     * This way we can avoid picking a batch of test unintendedly
     */
    fun setUpdatesAllowed(allowed: Boolean) {
        // When false, a pulled config with tests is stored as skipped and rejected, and retry mode
        // is enabled so the following pull is accepted anyway.
        managerSharedState.areUpdatesAllowed = allowed
    }

    /**
     * Holds a shared state to communicate the different components of the AB test management
     */
    data class SharedState(var testState: ABTestState,
                           var areUpdatesAllowed: Boolean = true,
                           var isRetryModeEnabled: Boolean = false)

    companion object {

        /**
         * Name of the remote config param
         */
        const val REMOTE_CONFIG_VALUE_NAME = "TFGABTests"

        /**
         * Name for the shared preferences which will hold the state for tests
         */
        const val SHARED_PREFS_NAME = "com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener"

        /**
         * Shared Gson instance
         */
        @JvmField
        val GSON = Gson()

        /**
         * Returns a new builder for A/B Test management
         */
        @JvmStatic
        fun init(context: Context): ABTestManagerBuilder {
            return ABTestManagerBuilder(context)
        }
    }
}
