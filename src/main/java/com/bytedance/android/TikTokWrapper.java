package com.bytedance.android;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public final class TikTokWrapper {

    /**
     * Each caller flag is passed straight to the config builder. The title bar theme and
     * direct-download network types are fixed here, so callers cannot set them.
     */
    public static void InitializeTikTok(Context context, String appId, String appName, boolean useTextureView, boolean supportMultiProcess, boolean allowShowNotify, boolean allowShowPageWhenScreenLock, boolean debugLog) {
        // A new config is built on every call, and this method reports no outcome of the init to
        // its caller.
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId(appId)
                        .useTextureView(useTextureView) //Use TextureView
                        .appName(appName)
                        .titleBarTheme(1)
                        .allowShowNotify(allowShowNotify) //Whether to allow SDK to display the notification bar
                        .allowShowPageWhenScreenLock(allowShowPageWhenScreenLock) //Whether to allow the SDK to display the advertising personality page on the lock screen
                        .debug(debugLog) //Debug log switch
                        .directDownloadNetworkType(4, 3) //Network types allowed for direct download
                        .supportMultiProcess(supportMultiProcess) //Whether to support multiple processes
                        .build());
    }
}
