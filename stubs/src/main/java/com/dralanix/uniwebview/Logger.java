/*
 * Stand-in for the web-view plug-in's Logger (a third-party Unity plug-in that no registry serves):
 * the one member called, debug, writes to the Android log.
 */
package com.dralanix.uniwebview;

import android.util.Log;

public class Logger {
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void debug(String message) {
        Log.d("UniWebView", message);
    }
}
