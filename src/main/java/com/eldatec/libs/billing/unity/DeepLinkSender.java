package com.eldatec.libs.billing.unity;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the deep link the game was opened with to Unity.
 */
public class DeepLinkSender {
    private static final String TARGET = "TFGDeepLinkBinding";

    public static void NotifyReceivedDeepLink(Uri uri) {
        UnityPlayer.UnitySendMessage(TARGET, "onDeepLinkReceived", uri.toString());
    }
}
