/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the Unity engine is the host and no
 * registry serves it). When created it builds the player's command line through
 * updateUnityCommandLineArguments, keeps it in the intent's "unity" extra as Unity does, and
 * becomes UnityPlayer.currentActivity. No engine runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        UnityPlayer.currentActivity = this;
    }
}
