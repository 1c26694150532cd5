package com.eldatec.libs.crossrewards.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reward information an advertised app sends when its reward is collected
 */
public class RewardInformationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new RewardCollector(context).rewardReceived(intent);
    }
}
