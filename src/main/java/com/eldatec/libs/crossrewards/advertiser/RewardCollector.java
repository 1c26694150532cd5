package com.eldatec.libs.crossrewards.advertiser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.SecureRandom;

/**
 * Requests rewards from advertised apps and keeps track of the rewards
 * confirmed by them until they are collected
 */
public class RewardCollector {
    private final static String CROSS_REWARD_ACTION = ".perform.ASK_REWARD";

    private final static String KEY_FROM = "from",
            KEY_TOKEN = "token",
            KEY_HAS_REWARD = "has_reward",
            PACKAGE_CROSS_REWARD = "com.eldatec.libs.crossrewards.advertised",
            CROSS_REWARD_RECEIVER = ".CrossRewardReceiver";

    Context context;
    private String appId;
    private String advertisedAppId;

    private boolean hasReward;
    private String token;

    SharedPreferences preferences;

    /**
     * @param context of the app. Used for accessing Shared Preferences and broadcast Intent
     */
    public RewardCollector(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("reward_collector", Context.MODE_PRIVATE);
        restore();
    }

    /**
     * Set app's id
     * @param appId to be used
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return advertised application's id a reward has been received from
     */
    public String getAdvertisedAppId() {
        return advertisedAppId;
    }

    /**
     * Obtains a reward if the intent is from a known client
     * @param intent to be checked
     */
    public void rewardReceived(Intent intent) {
        if (intent != null) {
            if (advertisedAppId != null && advertisedAppId.equals(intent.getStringExtra(KEY_FROM))) {
                final String receivedToken = intent.getStringExtra(KEY_TOKEN);

                if (receivedToken != null && receivedToken.equals(token)) {
                    hasReward = true;
                    persist();
                }
            }
        }
    }

    /**
     * Collects the pending reward, clearing it
     * @return true if a reward was pending, false otherwise
     */
    public boolean collect() {
        restore();

        boolean hasReward = this.hasReward;

        this.hasReward = false;
        persist();

        return hasReward;
    }

    /**
     * Opens the advertised app where a reward will be available to the publisher
     * @param advertisedPackage of the advertised app
     * @param advertisedAppId of the advertised app
     */
    public void openAdvertisedApp(String advertisedPackage, String advertisedAppId) {
        this.advertisedAppId = advertisedAppId;

        // Generate a new token for this collector
        generateToken();

        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(advertisedPackage);

        if (LaunchIntent != null) {
            // App is installed so we launch it and we request the advertised app to provide us with a reward
            sendRewardRequest(context, advertisedPackage);
            context.startActivity(LaunchIntent);
        } else {
            // App is not installed so we launch Google Play to download it
            final Intent intent = new Intent(Intent.ACTION_VIEW, getGooglePlayUri(advertisedPackage));
            context.startActivity(intent);
        }
    }

    /**
     * @param advertisedPackage of the advertised app to download
     * @return Google Play URI with a referrer carrying this app's id and the token
     */
    Uri getGooglePlayUri(String advertisedPackage) {
        return Uri.parse("market://details?id=" +
                advertisedPackage +
                "&referrer=utm_source%3D" +
                appId +
                "%26token%3D" + token);
    }

    /**
     * Generates a random token to request for a reward
     */
    private void generateToken() {
        token = random(8);
        persist();
    }

    /**
     * Builds and sends an intent to the advertised app for requesting a reward
     * @param context of the app
     * @param advertisedPackage which belongs to the app launched
     */
    private void sendRewardRequest(Context context, String advertisedPackage) {
        final Intent intent = new Intent();
        intent.setAction(PACKAGE_CROSS_REWARD + CROSS_REWARD_ACTION);
        intent.putExtra(KEY_FROM, this.appId);
        intent.putExtra(KEY_TOKEN, token);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(advertisedPackage, PACKAGE_CROSS_REWARD + CROSS_REWARD_RECEIVER));

        context.sendBroadcast(intent);
    }

    /**
     * Persist reward and other params
     */
    private void persist() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HAS_REWARD, hasReward);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_FROM, advertisedAppId);
        editor.apply();
    }

    /**
     * Restores previously set values
     */
    private void restore() {
        hasReward = preferences.getBoolean(KEY_HAS_REWARD, false);
        token = preferences.getString(KEY_TOKEN, null);
        advertisedAppId = preferences.getString(KEY_FROM, null);
    }

    /**
     * @param length the number of desired characters
     * @return a random string of the length provided
     */
    private static String random(int length)
    {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder result = new StringBuilder();

        for (int index = 0; index < length; ++index)
        {
            char character = alphabet.charAt(random.nextInt(alphabet.length()));
            result.append(character);
        }

        return result.toString();
    }
}
