/*
 * Adds the joined, trackable tests to each analytics header. It reads them from the shared state
 * every time a header is edited.
 */
package com.eldatec.libs.remoteconfig.abtest

import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier

/**
 * Puts the joined, trackable tests in the analytics header as "name:version:group,...".
 */
class ABTestAnalyticsHeaderModifier(private val sharedState: ABTestManager.SharedState) : AnalyticsHeaderModifier {

    override fun editHeader(header: MutableMap<String, String>) {
        val tests = sharedState.testState.getJoinedTests().filter { it.isTrackable }
        // With no such tests the key is left out, not set empty. Two tests give, for example,
        // "a:1:B,c:2:A".
        if (tests.isNotEmpty()) {
            header[HEADER_KEY] = tests.joinToString(",") { "${it.name}:${it.version}:${it.group}" }
        }
    }

    companion object {
        const val HEADER_KEY = "ABTests"
    }
}
