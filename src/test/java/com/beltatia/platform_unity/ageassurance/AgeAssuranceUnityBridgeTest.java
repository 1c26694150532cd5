/*
 * Runs the age-assurance bridge under Robolectric with no Play Store. The config and geolocation
 * routes are registered on PlatformRoutes, and system properties point the bridge at them. The
 * test starts a request through the bridge's Unity callback interface and pumps the main looper
 * until an answer arrives. It then checks that one failure with code -2 reached the callback and
 * reads the bridge's resolution status, lower age bound and the ad id that AdIdSwapperKt gives.
 */
package com.beltatia.platform_unity.ageassurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beltatia.ageassurance.AdIdSwapperKt;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PlatformRoutes;

@RunWith(RobolectricTestRunner.class)
public class AgeAssuranceUnityBridgeTest {
    @Test
    public void withNoPlayStoreTheFailureReachesUnityAndTheServersDecideTheSwap() throws Exception {
        String server = PlatformRoutes.register();
        // Both URLs are set before initialize and the request, so that every read the bridge makes
        // sees the registered server.
        System.setProperty("battletanks.ageassurance.config.url", server + "/v1/configurations");
        System.setProperty("battletanks.geolocation.url", server + "/v1/geolocation");
        // The config is stored under lowercase "staging", while initialize below is given
        // "Staging".
        PlatformRoutes.ageAssuranceConfigs.put("staging", JsonParser.parseString(
                "{\"skipAgeCheck\":true,\"regionAllowlist\":[{\"country\":\"BR\"}]}").getAsJsonObject());
        // The location is keyed by the loopback address the requests come from, and it places the
        // device in BR, which the allowlist above contains.
        PlatformRoutes.locations.put("127.0.0.1", JsonParser.parseString("{\"countryCode\":\"BR\",\"regionCode\":\"SP\"}").getAsJsonObject());
        Context context = RuntimeEnvironment.getApplication();
        // A copy-on-write list, because the callback can add from another thread while the loop
        // below reads isEmpty.
        List<String> answers = new CopyOnWriteArrayList<>();

        assertTrue(AgeAssuranceUnityBridge.initialize("player-1", "Staging"));
        AgeAssuranceUnityBridge.requestAgeSignals(context, new IAgeAssuranceCallback() {
            public void OnRequestAgeSignalsSuccess(int ageLower, int ageUpper, int verificationStatus) { answers.add("success"); }
            public void OnRequestAgeSignalsFailure(int errorCode, String errorMessage) { answers.add("failure " + errorCode); }
        });
        // Up to 2000 rounds of looper idling and a 10 ms sleep, about 20 seconds in all; the loop
        // stops at the first answer.
        for (int i = 0; i < 2000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(List.of("failure -2"), answers);
        assertEquals(2, AgeAssuranceUnityBridge.getResolutionStatus());
        assertEquals(-1, AgeAssuranceUnityBridge.getAgeLower());
        assertEquals("00000000-0000-0000-0000-000000000000", AdIdSwapperKt.interceptGetId());
    }
}
