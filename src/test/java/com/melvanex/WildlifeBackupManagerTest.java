/*
 * Exercises WildlifeBackupManager's key-value store on a bare Robolectric activity, turning its
 * callback reads into futures to check set, setAll, delete, get, getAll and clear.
 */
package com.melvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WildlifeBackupManagerTest {
    /**
     * Blocks until the callback runs; the 10-second timeout makes a callback that never arrives
     * fail the test with a TimeoutException instead of hanging.
     */
    private static String get(WildlifeBackupManager backup, String key) throws Exception {
        CompletableFuture<String> value = new CompletableFuture<>();
        backup.get(key, value::complete);
        return value.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void preferencesAnswerWithoutBlockStore() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        WildlifeBackupManager backup = WildlifeBackupManager.getInstance();
        backup.set("level", "12");
        backup.setAll(new String[] {"tank", "coins"}, new String[] {"t34", "900"});
        backup.delete(new String[] {"coins"});
        assertEquals("12", get(backup, "level"));

        CompletableFuture<String[]> values = new CompletableFuture<>();
        backup.getAll(new String[] {"tank", "coins"}, values::complete);
        // The deleted key comes back as null in its own slot, so the array keeps the order and
        // length of the keys asked for.
        assertArrayEquals(new String[] {"t34", null}, values.get(10, TimeUnit.SECONDS));

        backup.clear();
        assertNull(get(backup, "tank"));
    }
}
