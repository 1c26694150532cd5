/*
 * Reacts to remote-config update outcomes for A/B tests. When an update finishes, it clears retry
 * mode, reads the configured tests, joins them into the shared state and saves it. It then sends
 * one attribution event per trackable test, skipping any event already recorded in shared
 * preferences. A failed update while retry mode is on forces another update until the retry budget
 * runs out. The finished, unnecessary and exhausted-retry paths report to ABTestListener.
 */
package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.remoteconfig.RemoteConfig
import com.eldatec.libs.remoteconfig.UpdateListener

/**
 * AB Test update listener. Handles updates
 */
class ABTestUpdateListener(private val context: Context,
                                     private val analyticsManager: AnalyticsManager,
                                     private val abTestListener: ABTestListener,
                                     private val remoteConfig: RemoteConfig,
                                     private val managerSharedState: ABTestManager.SharedState) : UpdateListener {

    private val sharedPrefs = context.getSharedPreferences(ABTestManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Never reset, so over this listener's lifetime the count goes 3 to 2 (force update), 2 to 1
     * (force update), then 1 to 0, which gives up.
     */
    private var retryCount = 3

    override fun onUpdateStarted() {
    }

    override fun onUpdateFinished() {

        //When update has finished, we should disable the retry mode
        // so the logic of picking a group can be stopped
        managerSharedState.isRetryModeEnabled = false

        //Check if default value exists
        val config: ABTestConfig? = if (remoteConfig.hasDefaultValue(ABTestManager.REMOTE_CONFIG_VALUE_NAME))
            // Read only when a default was defined; otherwise config stays null and the no-tests
            // branch runs.
            remoteConfig.getData(ABTestManager.REMOTE_CONFIG_VALUE_NAME) as ABTestConfig?
        else
            null

        if (config == null || !config.hasTests()) {

            Logger.log(this, "No tests to handle")
            abTestListener.onTestsHandled(true)

        } else {

            val state = managerSharedState.testState
            // Moves these tests out of the skipped map, so later requests report them with the
            // versions from this config.
            state.handleFinalConfig(config)
            ABTestState.save(context, managerSharedState.testState)

            config.tests
                    .filter { it.isTrackable }
                    .forEach {

                        // A change in name, version or group gives a different dedup key, so the
                        // event is sent again for that test.
                        val newParams = HashMap<String, String>()
                        newParams["name"] = it.name
                        newParams["version"] = it.version.toString()
                        newParams["group"] = it.group

                        val event = "ABTestAttribution"

                        //Only send this event if the pair (event, params) hasn't been recorded before
                        if (!eventAlreadySent(event, newParams)) {

                            analyticsManager.sendEvent(event, newParams)
                            // Recorded only after sending, so a send that throws leaves no record.
                            recordEventSent(event, newParams)

                        }

                    }


            abTestListener.onTestsHandled(true)

        }

    }

    override fun onUpdateFailed() {

        if (managerSharedState.isRetryModeEnabled) {
            // The retry counter only drops while retry mode is enabled; failures outside it are
            // ignored.
            if (--retryCount <= 0) {
                managerSharedState.isRetryModeEnabled = false
                abTestListener.onTestsHandled(false)

            } else {
                remoteConfig.forceUpdate()
            }
        }

    }

    /**
     * An unnecessary update counts as successful handling.
     */
    override fun onUpdateUnnecessary() {
        abTestListener.onTestsHandled(true)
    }

    private fun getSerializedEvent(event: String, params: Map<String, String>): String {
        // The dedup key is the event name followed by the params serialized as JSON.
        return event + ABTestManager.GSON.toJson(params)
    }

    private fun recordEventSent(event: String, params: Map<String, String>) {
        val key = getSerializedEvent(event, params)
        val editor = sharedPrefs.edit()
        editor.putBoolean(key, true)
        editor.apply()
    }

    private fun eventAlreadySent(event: String, params: Map<String, String>): Boolean {
        val key = getSerializedEvent(event, params)
        return sharedPrefs.getBoolean(key, false)
    }

}
