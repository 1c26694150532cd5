/*
 * Tracks which A/B tests the user has joined and which were skipped, both keyed by test name, and
 * stores the whole object as Gson JSON in shared preferences. handleIntermediateConfig files every
 * config test not yet joined as skipped; handleFinalConfig later moves config tests into joined.
 * Both change the object in place, so callers call save afterwards.
 */
package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import com.eldatec.libs.core.Logger

class ABTestState {

    private val joinedTests = LinkedHashMap<String, ABTest>()
    private val skippedTests = LinkedHashMap<String, ABTest>()

    fun getJoinedTests(): Collection<ABTest> = joinedTests.values

    fun getSkippedTests(): Collection<ABTest> = skippedTests.values

    /**
     * A joined entry wins over a skipped entry with the same name; returns null when neither map
     * holds the name.
     */
    fun getTest(name: String): ABTest? {
        if (joinedTests[name] != null) {
            return joinedTests[name]
        }

        return if (skippedTests[name] != null) {
            skippedTests[name]
        } else null


    }

    fun handleIntermediateConfig(config: ABTestConfig) {
        //Get list of tests which user isn't in
        val skipped = ArrayList(config.tests)
        Logger.log(this, "Checking: %s", skipped)
        // removeAll goes by ABTest.equals, which compares names only, so a joined test drops out
        // even when its version or group differ.
        skipped.removeAll(getJoinedTests())

        Logger.log(this, "Skipping: %s", skipped)

        //Omit tests which the user will be skipped in
        skipped.forEach {
            // Forcing the sign keeps repeated calls stable: versions 4 and -4 both become -4.
            it.version = -Math.abs(it.version)
            skippedTests[it.name] = it
        }
    }

    fun handleFinalConfig(config: ABTestConfig) {
        //Join all new tests and remove them from "skipped" list
        Logger.log(this, "Joining: %s", config.tests)
        config.tests.forEach {
            joinedTests[it.name] = it
            skippedTests.remove(it.name)
        }
    }

    companion object {

        const val PREFS_NAME = "ABTestState"
        const val CONTENT_PREF = "content"

        @JvmStatic
        fun load(context: Context): ABTestState {

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            return if (prefs.contains(CONTENT_PREF))
                // Gson rebuilds both maps from the stored JSON.
                ABTestManager.GSON.fromJson(prefs.getString(CONTENT_PREF, null), ABTestState::class.java)
            else
                ABTestState()

        }

        @JvmStatic
        fun save(context: Context, state: ABTestState) {

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // apply() writes asynchronously, so the save is not finished when this returns.
            prefs.edit().putString(CONTENT_PREF, ABTestManager.GSON.toJson(state)).apply()

        }

    }

}
