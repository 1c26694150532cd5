/*
 * Checks that platform headers set from JSON strings merge across calls, keep their earlier values
 * when given text that is not a JSON object, and store non-string values as text.
 */
package com.beltatia.platform.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformNetworkingTest {
    @Test
    public void headersMergeAndBadJsonKeepsThem() {
        PlatformNetworking.setPlatformHeaderFromJSON("{\"" + PlatformNetworking.PlayerIdHeader + "\":\"p-1\",\"" + PlatformNetworking.PlayerTokenHeader + "\":\"t-1\",\"level\":5}");
        PlatformNetworking.setPlatformHeaderFromJSON("{\"" + PlatformNetworking.PlayerTokenHeader + "\":\"t-2\"}");
        // Neither this invalid text nor the JSON null on the next line may clear or change the
        // headers set so far.
        PlatformNetworking.setPlatformHeaderFromJSON("not json");
        PlatformNetworking.setPlatformHeaderFromJSON("null");
        assertEquals("p-1", PlatformNetworking.INSTANCE.getPlatformHeaders().get(PlatformNetworking.PlayerIdHeader));
        assertEquals("t-2", PlatformNetworking.INSTANCE.getPlatformHeaders().get(PlatformNetworking.PlayerTokenHeader));
        assertEquals("5", PlatformNetworking.INSTANCE.getPlatformHeaders().get("level"));
    }
}
