/*
 * Checks that sign-in fails cleanly when the device has no credential provider. The credential
 * system service is removed from the activity's base context. Sign-in is started through the
 * bridge, and the main looper is pumped until the callback that initialize took receives an
 * answer. The test then checks that exactly one failure arrived, that the bridge reports no
 * signed-in user and no token, and that sign-out still succeeds.
 */
package com.beltatia.platform_unity.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInUnityBridgeTest {
    @Test
    public void withNoCredentialProviderSignInFailsToTheCallback() throws Exception {
        // A fully set-up activity; the next line removes the "credential" system service from its
        // base context, so credential lookups find no provider.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService("credential");
        // Copy-on-write, because callbacks may be added from another thread while the polling loop
        // reads the list.
        List<String> answers = new CopyOnWriteArrayList<>();
        IGoogleSignInCallback callback = new IGoogleSignInCallback() {
            public void OnSignInSuccess(String googleId, String idToken, String displayName) { answers.add("signed in " + googleId); }
            public void OnSignInFailure(String errorMessage) { answers.add("failure " + errorMessage); }
            public void OnSignOutSuccess() { answers.add("signed out"); }
            public void OnSignOutFailure(String errorMessage) { answers.add("sign-out failure"); }
        };

        // Only initialize receives the activity and the callback; the later calls take no
        // arguments, so the bridge keeps both for them.
        assertTrue(GoogleSignInUnityBridge.initialize(activity, callback));
        // true here only means sign-in was started; its failure arrives later, which is why the
        // loop below pumps the looper.
        assertTrue(GoogleSignInUnityBridge.signIn());
        for (int i = 0; i < 2000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The list itself is the assertion message, so a failing run shows every answer that came
        // back.
        assertTrue(answers.toString(), answers.size() == 1 && answers.get(0).startsWith("failure Failed to get credentials"));
        assertFalse(GoogleSignInUnityBridge.isSignedIn());
        assertNull(GoogleSignInUnityBridge.getIdToken());
        // Sign-out is asked for without a signed-in user, and its answer is read with no looper
        // pumping, so the test expects it before signOut returns.
        assertTrue(GoogleSignInUnityBridge.signOut());
        assertEquals("signed out", answers.get(1));
    }
}
