/*
 * Checks that MonitoringWrapper, once initialised, logs each sent event under the Monitoring tag
 * together with its parameter map, and logs nothing after SetEnable(false).
 */
package com.eldatec.libs.monitoring.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitoringWrapperTest {
    @Test
    public void eventsAreReportedOnlyWhileEnabled() {
        MonitoringWrapper.Init();
        assertTrue(MonitoringWrapper.IsEnable());
        MonitoringWrapper.send("start");
        MonitoringWrapper.send("end", Collections.singletonMap("result", "win"));
        MonitoringWrapper.SetEnable(false);
        // Sent while disabled, so it must be absent from the collected log lines.
        MonitoringWrapper.send("dropped");
        assertFalse(MonitoringWrapper.IsEnable());

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Monitoring")) {
            logged.add(item.msg);
        }
        // An event without parameters logs an empty map as {}, and each line starts with the
        // wrapper's fixed label.
        assertEquals(List.of("Unity 1.0.4: start {}", "Unity 1.0.4: end {result=win}"), logged);
    }
}
