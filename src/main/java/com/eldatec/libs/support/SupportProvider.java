package com.eldatec.libs.support;

import android.app.Activity;

/**
 * A help-desk behind the support manager.
 */
public interface SupportProvider {
    void showHelp(Activity activity, String source);

    void onConfigReady(SupportConfig config);

    void clearCachedData();
}
