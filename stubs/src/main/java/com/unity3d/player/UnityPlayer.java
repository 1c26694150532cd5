/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is the host and no registry
 * serves it): the members the Android side calls. UnitySendMessage prints each message that would
 * reach Unity's C# and keeps it in `messages`.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, as "object.method(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
