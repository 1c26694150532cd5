/*
 * Picks Unity's graphics backend at launch by editing its command-line arguments. It appends
 * -force-gles when a stored preference flag is set, when the device lacks the dEQP feature at
 * DEQP_LEVEL_2024_03_01, or when the check throws. setVulkanDisabled writes that flag for the next
 * launch to read.
 */
package com.cyrator.battletanks;

import android.content.pm.PackageManager;
import android.util.Log;

import com.eldatec.libs.billing.unity.BillingActivity;

public class WarMachinesUnityPlayerActivity extends BillingActivity {

    private static final String TAG = "VulkanGate";

    private static final String FORCE_GLES = "-force-gles";

    private static final String PREFS = "vulkan_gate";
    private static final String KEY_DISABLED = "vulkan_disabled";

    private static final String DEQP_FEATURE = "android.software.vulkan.deqp.level";

    private static final int DEQP_LEVEL_2024_03_01 = 132645633;

    // Falls back to OpenGL ES unless Vulkan is allowed and the device reports a recent enough dEQP level.
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        boolean allowVulkan;
        try {
            // The stored flag is checked first, so it overrides what the device reports.
            if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_DISABLED, false)) {
                Log.i(TAG, "remote kill switch active -> " + FORCE_GLES);
                return appendArgument(cmdLine, FORCE_GLES);
            }
            PackageManager pm = getPackageManager();
            // The versioned hasSystemFeature is true only when the feature is declared at that
            // level or higher, and a null PackageManager counts as no support.
            allowVulkan = pm != null && pm.hasSystemFeature(DEQP_FEATURE, DEQP_LEVEL_2024_03_01);
        } catch (Throwable t) {
            Log.w(TAG, "gate failed; forcing " + FORCE_GLES, t);
            allowVulkan = false;
        }
        Log.i(TAG, "dEQP >= 2024-03-01 = " + allowVulkan + " -> " + (allowVulkan ? "VULKAN" : FORCE_GLES));
        if (!allowVulkan) {
            return appendArgument(cmdLine, FORCE_GLES);
        }
        return cmdLine;
    }

    public void setVulkanDisabled(boolean disable) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_DISABLED, disable).apply();
        Log.i(TAG, "remote config applied: " + KEY_DISABLED + "=" + disable + " (takes effect on the next launch)");
    }

    private static String appendArgument(String cmdLine, String arg) {
        // A null or empty cmdLine gives just the argument with no leading space; for example "-a"
        // becomes "-a -force-gles".
        return (cmdLine == null || cmdLine.isEmpty()) ? arg : (cmdLine + " " + arg);
    }
}
