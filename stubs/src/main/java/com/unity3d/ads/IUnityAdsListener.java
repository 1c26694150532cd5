/*
 * Stand-in for Unity Ads 3.7 (com.unity3d.ads), which no registry here serves: the members the older
 * ads SDK calls. Placements fill with a plain placeholder ad and callbacks come on the main thread in
 * the SDK's order (ready, start, finish).
 */
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
