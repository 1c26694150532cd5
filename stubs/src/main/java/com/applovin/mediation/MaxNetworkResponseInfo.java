/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    public MaxMediatedNetworkInfo getMediatedNetwork() { return null; }
    public AdLoadState getAdLoadState() { return AdLoadState.AD_LOADED; }
    public MaxError getError() { return null; }
    public long getLatencyMillis() { return 0; }
    public boolean isBidding() { return false; }
}
