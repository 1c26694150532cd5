package com.eldatec.libs.remoteconfig.abtest

/**
 * The "TFGABTests" remote config value: {"tests": [{"name", "version", "group", "state"}, ...]}
 */
class ABTestConfig {
    var tests: List<ABTest> = emptyList()

    fun hasTests(): Boolean = tests.isNotEmpty()
}
