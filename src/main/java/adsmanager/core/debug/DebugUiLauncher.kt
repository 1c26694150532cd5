package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager

import android.app.Activity

/**
 * Hook through which a debug UI attaches to the core SDK without the core referencing its classes.
 */
internal interface DebugUiLauncher {
    /**
     * Called once the SDK is initialized. Does nothing by default.
     */
    fun onSdkInitialized(manager: WildlifeAdsManager) {}

    /**
     * Shows the debug UI for the given manager.
     */
    fun show(activity: Activity, manager: WildlifeAdsManager)
}
