/*
 * Told when the tests have been handled, with whether that succeeded.
 */
package com.eldatec.libs.remoteconfig.abtest

interface ABTestListener {
    fun onTestsHandled(success: Boolean)
}
