package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import com.eldatec.libs.core.Logger
import com.eldatec.libs.remoteconfig.UpdateCallback
import org.json.JSONException
import org.json.JSONObject

/**
 * AB test remote update class, used to get the additional parameters for this specific library
 *
 * This class implements the logic for joining two remote configs:
 *   Config 1/NTESTS
 *     Tests which user will be skipped in. This should be the first request
 *     made when joining a new group.  When the config doesn't have such a key,
 *     we break the group joining building algorithm.
 *   Config 2/NTESTS+MTESTS
 *     Tests which the user will be in. If any are found, the user will be
 *     joined to that group. If nothing is found, the lack of group joining
 *     breaks the group joining building algorithm.
 *
 */
class  ABTestUpdateCallback(private val context: Context,
                                     private val managerSharedState: ABTestManager.SharedState) : UpdateCallback() {


    @Throws(JSONException::class)
    override fun shouldAcceptConfig(data: JSONObject): Boolean {

        // Only reached when updates are disallowed and no retry is pending; otherwise, or when the
        // key is absent, every config is accepted.
        if (!managerSharedState.areUpdatesAllowed
                && !managerSharedState.isRetryModeEnabled
                && data.has(ABTestManager.REMOTE_CONFIG_VALUE_NAME)) {

            val configData = data.getString(ABTestManager.REMOTE_CONFIG_VALUE_NAME)

            val config = ABTestManager.GSON.fromJson(configData, ABTestConfig::class.java)

            // A config without tests is accepted unchanged.
            if (!config.hasTests()) {

                return true

            } else {

                val state = managerSharedState.testState
                state.handleIntermediateConfig(config)
                // Saved before rejecting so the skip list survives even if the next pull never
                // arrives.
                ABTestState.save(context, managerSharedState.testState)

                //Activate retry mode to make sure that the next data
                //pull is processed, even if updates aren't allowed at the moment
                managerSharedState.isRetryModeEnabled = true

                // Rejecting this config; with retry mode now on, the next call skips this branch
                // and accepts.
                return false

            }

        }

        return true

    }


    override fun retrieveAdditionalParams(): Map<String, String> {

        //Add all tests, whether skipped or not, to make the server know which ones we are part of
        val state = managerSharedState.testState

        // Both joined and skipped tests are sent; a test skipped at version 3 goes out as
        // abt[name]=-3. For a name in both lists, toMap keeps the skipped entry.
        val params = (state.getJoinedTests() + state.getSkippedTests())
                .map { abTest ->
                    "abt[${abTest.name}]" to abTest.version.toString()
                }
                .toMap()

        Logger.log(this, "Remote config params set: %s", params)

        return params

    }

}
