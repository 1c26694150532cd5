/*
 * Checks DeviceInfo's android-id filter and its chain of region sources, tried in order: SIM
 * country, network country, default locale, then a fixed US.
 */
package com.beltatia.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void androidIdAndRegionFollowTheirFallbacks() {
        // This stored id is answered as empty; another id, such as the next one, comes back
        // unchanged.
        Settings.Secure.putString(context.getContentResolver(), "android_id", "9774D56D682E549C");
        assertEquals("", DeviceInfo.getAndroidId(context));
        Settings.Secure.putString(context.getContentResolver(), "android_id", "0f1e2d3c4b5a6978");
        assertEquals("0f1e2d3c4b5a6978", DeviceInfo.getAndroidId(context));

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        Locale locale = Locale.getDefault();
        try {
            telephony.setSimCountryIso("br");
            // Country codes come back in upper case, so "br" gives BR.
            assertEquals("BR", DeviceInfo.getRegionCode(context));
            telephony.setSimCountryIso("");
            telephony.setNetworkCountryIso("de");
            assertEquals("DE", DeviceInfo.getRegionCode(context));
            telephony.setNetworkCountryIso("");
            // With both telephony values empty, the region comes from the default locale's
            // country.
            Locale.setDefault(new Locale("fil", "PH"));
            assertEquals("PH", DeviceInfo.getRegionCode(context));
            assertEquals("en", DeviceInfo.getLanguageCode());
            Locale.setDefault(new Locale("pt"));
            // A locale with no country falls back to US.
            assertEquals("US", DeviceInfo.getRegionCode(context));
        } finally {
            // Locale.setDefault is JVM-wide, so the old default is restored for later tests.
            Locale.setDefault(locale);
        }
    }
}
