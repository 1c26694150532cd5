/*
 * Shows a dialog whose text block is built once from debugSnapshot and LoadMonitorPanel.text,
 * followed by three checkboxes that write DebugPreferences when toggled. The text does not refresh
 * while the dialog is open, and reopening it takes a new snapshot. Turning the load monitor on
 * also asks LoadMonitorPanel to show its overlay at once, while the other two switches only store
 * their flag.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The debug console: the SDK state, the load states and the switches [DebugPreferences] keeps,
 * in a plain dialog. Registered for ServiceLoader.
 */
internal class DebugConsoleLauncher : DebugUiLauncher {

    override fun show(activity: Activity, manager: WildlifeAdsManager) {
        val state = manager.debugSnapshot()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            addView(TextView(activity).apply {
                text = "mediation=${state.mediation} initialized=${state.initialized} config=${state.configSource}\n" +
                    "player=${state.playerId} consent=${state.userConsent}\n" +
                    "interstitial ready=${state.interstitialReady} rewarded ready=${state.rewardedReady}\n" +
                    LoadMonitorPanel.text(manager)
            })
            addView(switch(activity, "Load monitor", DebugPreferences.isLoadMonitorEnabled(activity)) {
                DebugPreferences.setLoadMonitorEnabled(activity, it)
                // showIfEnabled reads the flag just stored, so the panel appears. Turning it off
                // is left to the panel's refresh loop, which removes the view on its next tick.
                if (it) LoadMonitorPanel.showIfEnabled(manager)
            })
            addView(switch(activity, "Floating overlay", DebugPreferences.isFloatingOverlayEnabled(activity)) {
                DebugPreferences.setFloatingOverlayEnabled(activity, it)
            })
            addView(switch(activity, "Forced test mode (next start)", DebugPreferences.isForcedTestMode(activity)) {
                DebugPreferences.setForcedTestMode(activity, it)
            })
        }
        AlertDialog.Builder(activity)
            .setTitle("Wild Ads debug")
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * isChecked is set before the listener is attached, so the initial state does not fire
     * onChange.
     */
    private fun switch(activity: Activity, label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
        CheckBox(activity).apply {
            text = label
            isChecked = checked
            setOnCheckedChangeListener { _, value -> onChange(value) }
        }
}
