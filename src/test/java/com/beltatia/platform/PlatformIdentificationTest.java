/*
 * Checks PlatformIdentification's fallbacks. The legacy first-install id comes from other data
 * until a value is stored under "fiu". The method returns fixed answers when the package is not
 * installed or when no ad id or key is found in this environment.
 */
package com.beltatia.platform;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformIdentificationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void identityFallsBackToTopazDataAndBuildNumberSurvivesAMissingPackage() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), "android_id", "0f1e2d3c4b5a6978");
        // Nothing stored under "fiu" yet: the Topaz data gives the first-install id.
        assertEquals(36, PlatformIdentification.getLegacyFirstInstallId(context).length());
        // commit writes synchronously, so the next read sees stored-fiu, which now takes
        // precedence.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fiu", "stored-fiu").commit();
        assertEquals("stored-fiu", PlatformIdentification.getLegacyFirstInstallId(context));

        // Reporting a package that is not installed makes the build-number lookup fail, so it
        // returns its fallback string.
        Context missing = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.not.installed";
            }
        };
        assertEquals("android-build-number-not-available", PlatformIdentification.getBuildNumber(missing));
        // This environment has no ad id and no value under that key, so both come back empty.
        assertEquals("", PlatformIdentification.getAdId(context));
        assertEquals("", PlatformIdentification.getLegacyInstallId(context, "no-such-key"));
    }
}
