package com.eldatec.libs.remoteconfig

/**
 * Told how each remote config update went.
 */
interface UpdateListener {
    fun onUpdateStarted()
    fun onUpdateFinished()
    fun onUpdateFailed()
    fun onUpdateUnnecessary()
}
