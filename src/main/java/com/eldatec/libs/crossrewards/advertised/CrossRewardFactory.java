package com.eldatec.libs.crossrewards.advertised;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Facade for {@link CrossReward}
 * Prepares prerequisites needed for creating a {@link CrossReward} and provides a unique method for creation
 */
public class CrossRewardFactory {
    private static String advertiserAppId, appId, advertiserAppBundle;

    private Context context;

    private static String KEY_APP_ID = "app_id_key";
    private static String KEY_ADVERTISER_ID = "advertiser_id_key";
    private static String KEY_ADVERTISER_BUNDLE = "advertiser_bundle_key";

    /**
     * Use the constructor passing these params the first time so all data is persisted.
     * Afterwards a {@link CrossReward} can be created with {@link #CrossRewardFactory(Context)}
     * without needing any of the prerequisites
     * @param context of your app
     * @param appId of your app
     * @param advertiserAppId of the advertiser app
     * @param advertiserAppBundle of the advertiser app (used as the target package when giving the reward)
     */
    public CrossRewardFactory(Context context, String appId, String advertiserAppId, String advertiserAppBundle) {
        this.context = context;
        CrossRewardFactory.appId = appId;
        CrossRewardFactory.advertiserAppId = advertiserAppId;
        CrossRewardFactory.advertiserAppBundle = advertiserAppBundle;

        persist();
    }

    /**
     * The back up constructor. Restores the information persisted by
     * {@link #CrossRewardFactory(Context, String, String, String)}
     * @param context of your app
     */
    public CrossRewardFactory(Context context) {
        this.context = context;

        restore();
    }

    /**
     * Creates the object to be used between an advertiser and one of its advertised apps
     * @param listener setting listener to observe when a reward has been received
     * @return an instance of a {@link CrossReward} between an advertised and an advertiser application
     */
    public CrossReward create(ICrossRewardListener listener) {
        return new CrossReward(context, createInteractor(), listener);
    }

    /**
     * Creates the instance of a {@link CrossRewardInteractor} to be used by {@link #create(ICrossRewardListener)}
     * @return an instance of a {@link CrossRewardInteractor}
     */
    CrossRewardInteractor createInteractor() {
        return new CrossRewardInteractor(context, defaultPreferences(), appId, advertiserAppId, advertiserAppBundle);
    }

    /**
     * @return Default preferences created
     */
    private SharedPreferences defaultPreferences() {
        return context.getSharedPreferences("cross_reward", Context.MODE_PRIVATE);
    }

    /**
     * Persist Advertiser information
     */
    private void persist() {
        SharedPreferences.Editor editor = defaultPreferences().edit();
        editor.putString(KEY_APP_ID, appId);
        editor.putString(KEY_ADVERTISER_ID, advertiserAppId);
        editor.putString(KEY_ADVERTISER_BUNDLE, advertiserAppBundle);
        editor.apply();
    }

    /**
     * Restore Advertiser information
     */
    private void restore() {
        appId = defaultPreferences().getString(KEY_APP_ID, null);
        advertiserAppId = defaultPreferences().getString(KEY_ADVERTISER_ID, null);
        advertiserAppBundle = defaultPreferences().getString(KEY_ADVERTISER_BUNDLE, null);
    }
}
