/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

import java.util.Collections;
import java.util.List;

public class MaxAdWaterfallInfo {
    public String getName() { return "stand-in"; }
    public String getTestName() { return null; }
    public long getLatencyMillis() { return 0; }
    public List<MaxNetworkResponseInfo> getNetworkResponses() { return Collections.emptyList(); }
}
