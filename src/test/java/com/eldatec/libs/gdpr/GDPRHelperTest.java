/*
 * Checks that GDPRHelper.setCurrentConsent stores the status where PlayerConsent reads its legacy
 * value and keeps it as the current consent. It also checks that listeners are told the new status
 * before being told that consent need not be asked.
 */
package com.eldatec.libs.gdpr;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.beltatia.platform.core.playerconsent.PlayerConsent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDPRHelperTest {
    @Test
    public void consentIsStoredWherePlayerConsentReadsIt() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> told = new ArrayList<>();
        // The listener goes on the shared GDPRHelper singleton and records each callback in
        // arrival order.
        GDPRHelper.getInstance().addListener(new OnShouldAskForConsentListener() {
            public void shouldAskForConsentUpdated(boolean should) { told.add("ask " + should); }
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status) { told.add(status.name()); }
        });
        GDPRHelper.getInstance().setCurrentConsent(context, GDPRHelper.ConsentStatus.NotGranted);
        assertEquals(PlayerConsent.ConsentStatus.NotGranted.getValue(), new PlayerConsent(context).getLegacyConsent());
        assertEquals(GDPRHelper.ConsentStatus.NotGranted, GDPRHelper.getInstance().getCurrentConsent());
        // The order is fixed: the status callback comes first, then shouldAskForConsentUpdated
        // with false.
        assertEquals(List.of("NotGranted", "ask false"), told);
    }
}
