package com.eldatec.libs.crossrewards.advertised;

/**
 * Observes the rewards requested by the advertiser app, which can then be collected
 */
public interface ICrossRewardListener {
    void onRewardRequested();
}
