/*
 * Stand-in for Unity Ads 3.7 (com.unity3d.ads), which no registry here serves: the members the older
 * ads SDK calls. Placements fill with a plain placeholder ad and callbacks come on the main thread in
 * the SDK's order (ready, start, finish).
 */
package com.unity3d.ads.mediation;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public interface IUnityAdsExtendedListener extends IUnityAdsListener {
    void onUnityAdsClick(String placementId);

    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState);
}
