package com.eldatec.libs.crossrewards.advertised;

import android.content.Context;
import android.content.Intent;

import com.eldatec.libs.shareddata.client.SharedKeyValues;
import com.eldatec.libs.shareddata.contract.GameAuthorityTable;

/**
 * Rewards between an advertiser and this advertised app, and the values shared with the advertiser.
 * Created by {@link CrossRewardFactory}
 */
public class CrossReward {
    private final CrossRewardInteractor interactor;
    private final SharedKeyValues sharedKeyValues;

    CrossReward(Context context, CrossRewardInteractor interactor, ICrossRewardListener listener) {
        this(context, interactor);
        interactor.setOnRewardReceivedListener(listener);
    }

    /**
     * Restores the advertiser information persisted by {@link CrossRewardFactory}, keeping the listener set
     * @param context of your app
     */
    CrossReward(Context context) {
        this(context, new CrossRewardFactory(context).createInteractor());
    }

    private CrossReward(Context context, CrossRewardInteractor interactor) {
        this.interactor = interactor;
        this.sharedKeyValues = new SharedKeyValues(context,
                GameAuthorityTable.GetGameAuthority(GameAuthorityTable.Game.SNIPER3D));
    }

    /**
     * @param from app id of the advertiser asking for the reward
     * @param intent received, holding the advertiser's id and token
     */
    public void requestReward(String from, Intent intent) {
        interactor.requestReward(intent);
    }

    public boolean getHasReward() {
        return interactor.getHasReward();
    }

    public void collect() {
        interactor.collect();
    }

    public void saveValue(String value, String key) {
        sharedKeyValues.saveValue(key, value);
    }

    public void getValue(String key, final GetCallback callback) {
        sharedKeyValues.getValue(key, callback::call);
    }

    public void clearValue(String key) {
        sharedKeyValues.clearValue(key);
    }

    public interface GetCallback {
        void call(String key, String value);
    }
}
