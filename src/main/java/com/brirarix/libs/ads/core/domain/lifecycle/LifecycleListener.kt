/*
 * Callbacks for the six Android activity stages, from create through destroy.
 */
package com.brirarix.libs.ads.core.domain.lifecycle

interface LifecycleListener {
    fun onActivityCreate()
    fun onActivityStart()
    fun onActivityResume()
    fun onActivityPause()
    fun onActivityStop()
    fun onActivityDestroy()
}
