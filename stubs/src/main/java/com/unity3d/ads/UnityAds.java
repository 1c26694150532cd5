/*
 * Stand-in for Unity Ads 3.7 (com.unity3d.ads), which no registry here serves: the members the older
 * ads SDK calls. Placements fill with a plain placeholder ad and callbacks come on the main thread in
 * the SDK's order (ready, start, finish).
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class UnityAds {
    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL, AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR }

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<IUnityAdsListener> listeners = new CopyOnWriteArraySet<>();
    private static final Map<String, PlacementState> placements = new ConcurrentHashMap<>();
    private static volatile boolean initialized;

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    /**
     * gameId and testMode are ignored, and initialization always completes; the real SDK can call
     * onInitializationFailed instead.
     */
    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        main.post(() -> {
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
            for (String placementId : placements.keySet()) fill(placementId);
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** A placement asked about is filled in the background, as the SDK caches every placement. */
    public static boolean isReady(String placementId) {
        PlacementState state = placements.putIfAbsent(placementId, PlacementState.WAITING);
        if (state == null && initialized) main.post(() -> fill(placementId));
        return state == PlacementState.READY;
    }

    /**
     * A fixed string once initialized, where the real SDK returns a generated token.
     */
    public static String getToken() {
        return initialized ? "unityads-token" : null;
    }

    /**
     * Every load succeeds, so onUnityAdsFailedToLoad is never called, unlike the real SDK, which
     * reports failures such as NO_FILL.
     */
    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        main.post(() -> {
            placements.put(placementId, PlacementState.READY);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId) {
        show(activity, placementId, null);
    }

    /** Plays the placeholder ad to its end; the placement then fills again. */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options) {
        // No ad appears and the activity is unused; a ready placement always finishes COMPLETED.
        main.post(() -> {
            if (placements.get(placementId) != PlacementState.READY) {
                for (IUnityAdsListener l : listeners) l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement not ready: " + placementId);
                return;
            }
            placements.put(placementId, PlacementState.WAITING);
            for (IUnityAdsListener l : listeners) l.onUnityAdsStart(placementId);
            for (IUnityAdsListener l : listeners) l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            fill(placementId);
        });
    }

    private static void fill(String placementId) {
        placements.put(placementId, PlacementState.READY);
        for (IUnityAdsListener l : listeners) {
            if (l instanceof IUnityAdsExtendedListener) {
                ((IUnityAdsExtendedListener) l).onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.READY);
            }
            l.onUnityAdsReady(placementId);
        }
    }
}
