/*
 * Stand-in for Unity Ads 3.7 (com.unity3d.ads), which no registry here serves: the members the older
 * ads SDK calls. Placements fill with a plain placeholder ad and callbacks come on the main thread in
 * the SDK's order (ready, start, finish).
 */
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    private String adMarkup;
    private String objectId;

    public String getAdMarkup() {
        return adMarkup;
    }

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
