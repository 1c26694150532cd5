package com.eldatec.libs.crossrewards.advertised;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Un {@link BroadcastReceiver} générique permettant de gérer les récompenses de Cross Promo.
 */
public class CrossRewardReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the "from" extra, which may be null, and the whole intent to a new CrossReward.
        new CrossReward(context).requestReward(intent.getStringExtra("from"), intent);
    }
}
