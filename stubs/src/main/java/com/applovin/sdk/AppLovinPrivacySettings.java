/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) { }
}
