/*
 * Starts WarMachinesUnityPlayerActivity under Robolectric with a Unity command line in the "unity"
 * extra and reads the extra back after setup. The tests check that the activity appends
 * -force-gles and logs its decision under the VulkanGate tag, both for the device check and for a
 * kill switch that persists to the next start.
 */
package com.cyrator.battletanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WarMachinesUnityPlayerActivityTest {

    /**
     * setup runs the full create, start and resume cycle, so the extra is read after the activity
     * has had its chance to rewrite it.
     */
    private static WarMachinesUnityPlayerActivity start(String cmdLine) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarMachinesUnityPlayerActivity.class)
                .putExtra("unity", cmdLine);
        return Robolectric.buildActivity(WarMachinesUnityPlayerActivity.class, intent).setup().get();
    }

    private static String commandLine(WarMachinesUnityPlayerActivity activity) {
        return activity.getIntent().getStringExtra("unity");
    }

    /**
     * Takes the newest VulkanGate entry; get throws if nothing was logged under that tag.
     */
    private static String lastGateLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VulkanGate");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void forcesGlesWhenTheDeviceLacksTheDeqpLevel() {
        // An existing argument is kept and the flag is appended after a space; with a null command
        // line only the flag remains.
        assertEquals("-a -force-gles", commandLine(start("-a")));
        assertTrue(lastGateLog().startsWith("dEQP >= 2024-03-01 = false"));
        assertEquals("-force-gles", commandLine(start(null)));
    }

    @Test
    public void killSwitchForcesGlesFromTheNextStart() {
        WarMachinesUnityPlayerActivity first = start("-a");
        // The switch is set on one instance but must affect the next one started, so its state
        // outlives that activity.
        first.setVulkanDisabled(true);
        assertEquals("-a -force-gles", commandLine(start("-a")));
        assertEquals("remote kill switch active -> -force-gles", lastGateLog());
    }
}
