package com.eldatec.libs.crossrewards.advertised;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives access to information about the current application which is being receiving rewards
 */
class CrossRewardInteractor {
    private Context context;
    private SharedPreferences preferences;

    private static String advertiserAppId, appId, advertiserAppBundle;
    private boolean hasReward;
    private String token;

    /**
     * Reward manager's listener to be notified any time a reward is received,
     * which means it's able to be collected
     */
    private static ICrossRewardListener listener;

    private final static String KEY_FROM = "from",
            KEY_TOKEN = "token",
            KEY_HAS_REWARD = "has_reward",
            KEY_SAVED_INTENT = "saved_intent";

    private final static String PACKAGE_ADVERTISER = "com.eldatec.libs.crossrewards.advertiser";
    private final static String REWARD_BROADCAST_RECEIVER = ".RewardInformationBroadcastReceiver";
    private final static String ACTION_GIVE_REWARD = ".perform.GIVE_REWARD";

    /**
     * Creates an instance using an available context
     *
     * @param context for performing actions
     * @param preferences being used
     * @param appId of your app
     * @param advertiserAppId of the supplier app
     * @param advertiserAppBundle of the supplier app package
     */
    CrossRewardInteractor(Context context, SharedPreferences preferences, String appId, String advertiserAppId, String advertiserAppBundle) {
        this.context = context;
        this.preferences = preferences;

        CrossRewardInteractor.appId = appId;
        CrossRewardInteractor.advertiserAppId = advertiserAppId;
        CrossRewardInteractor.advertiserAppBundle = advertiserAppBundle;

        restore();
    }

    /**
     * @return whether a reward is available to be collected (true) or not (false)
     */
    boolean getHasReward() {
        if (hasSavedIntent()) {
            SavedIntent intent = consumeSavedIntent();

            switch (intent.method) {
                case 1:
                    requestReward(intent.buildFakeIntent());
                    break;
                case 2:
                    calledFromTracker(intent.buildFakeIntent());
                    break;
            }
        }

        // Restore in case of a change because while performing an Intent
        restore();
        return hasReward;
    }

    /**
     * Set listener of the Reward Manager
     *
     * @param listener to work with
     */
    void setOnRewardReceivedListener(ICrossRewardListener listener) {
        CrossRewardInteractor.listener = listener;
    }


    /**
     * Collects the pending reward and notifies the advertiser app so it can give it
     */
    void collect() {
        if (token != null && getHasReward()) {
            hasReward = false;

            persist();

            Intent intent = new Intent();
            intent.setAction(PACKAGE_ADVERTISER + ACTION_GIVE_REWARD);
            intent.putExtra(KEY_FROM, appId);
            intent.putExtra(KEY_TOKEN, token);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setComponent(new ComponentName(advertiserAppBundle, PACKAGE_ADVERTISER + REWARD_BROADCAST_RECEIVER));

            context.sendBroadcast(intent);
        }
    }

    /**
     * Stores a reward requested by the advertiser app, or saves the request
     * when the advertiser information is not available yet
     * @param intent a received intent
     */
    void requestReward(Intent intent) {
        if (advertiserAppId == null || advertiserAppBundle == null) {
            saveIntent(1, intent);

            return;
        }

        // Restore in case of a change because while performing an Intent
        restore();

        if (intent != null) {
            if (advertiserAppId.equals(intent.getStringExtra(KEY_FROM))) {
                String receivedToken = intent.getStringExtra(KEY_TOKEN);

                if (isTokenValid(receivedToken)) {
                    this.token = receivedToken;
                    hasReward = true;

                    persist();

                    if (listener != null) {
                        listener.onRewardRequested();
                    }
                }
            }
        }
    }

    /**
     * Stores a reward coming from the install referrer, or saves the request
     * when the advertiser information is not available yet
     * @param intent a received intent
     */
    void calledFromTracker(Intent intent) {
        if (advertiserAppId == null || advertiserAppBundle == null) {
            saveIntent(2, intent);

            return;
        }

        Map<String, String> map;

        map = decode(intent.getStringExtra("referrer"));

        String from = map.get("utm_source");

        if (from != null && advertiserAppId.equals(from))
        {
            String receivedToken = map.get("token");

            if (isTokenValid(receivedToken))
            {
                this.token = receivedToken;
                hasReward = true;

                persist();
            }
        }
    }

    /**
     * Saves an intent to perform whenever the supplier application is available
     * @param method which is asking for a reward in the advertised app
     * @param intent to be saved
     */
    private void saveIntent(int method, Intent intent) {
        SavedIntent savedIntent = new SavedIntent();
        savedIntent.method = method;

        savedIntent.from = intent.getStringExtra("from");
        savedIntent.token = intent.getStringExtra("token");
        savedIntent.referrer = intent.getStringExtra("referrer");

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SAVED_INTENT, new Gson().toJson(savedIntent));
        editor.apply();
    }

    /**
     * @return whether a saved intent is available
     */
    private boolean hasSavedIntent() {
        return preferences.contains(KEY_SAVED_INTENT);
    }

    /**
     * Reads the saved intent and removes it from the preferences
     * @return the saved intent, or null if there is none
     */
    private SavedIntent consumeSavedIntent() {
        String json = preferences.getString(KEY_SAVED_INTENT, null);
        if (json == null) {
            return null;
        }

        SavedIntent intent = new Gson().fromJson(json, SavedIntent.class);

        // Remove saved intent and commit
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_SAVED_INTENT);
        editor.apply();

        return intent;
    }

    /**
     * @param receivedToken to check whether is already stored
     * @return true if the receivedToken is not null and different from any one already saved
     */
    private boolean isTokenValid(String receivedToken) {
        return receivedToken != null && !receivedToken.equals(token);
    }

    /**
     * Decode the Google Play referrer param
     * @param referrer a String to decode
     * @return decoded query elements
     */
    private Map<String, String> decode(String referrer) {
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (Throwable t) {
            t.printStackTrace();

            referrer = null;
        }

        return decodeQuery(referrer);
    }

    /**
     * Decode substrings from a query
     * @param query to decode
     * @return Map with the decoded elements
     */
    private Map<String, String> decodeQuery(String query){
        Map<String, String> result = new HashMap<>();

        if (query != null) {
            for (String param : query.split("&")) {
                String pair[] = param.split("=");

                if (pair.length >= 2) {
                    result.put(pair[0], pair[1]);
                }
            }
        }

        return result;
    }

    /**
     * Persists information about if the current app has a reward to be collected and the token of the advertiser
     */
    private void persist() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HAS_REWARD, hasReward);
        editor.putString(KEY_TOKEN, this.token);
        editor.apply();
    }

    /**
     * Restores information persisted before
     */
    private void restore() {
        hasReward = preferences.getBoolean(KEY_HAS_REWARD, false);
        token = preferences.getString(KEY_TOKEN, null);
    }

    private class SavedIntent {
        public int method;
        public String token, from, referrer;

        public Intent buildFakeIntent() {
            Intent intent = new Intent();
            intent.putExtra(KEY_TOKEN, token);
            intent.putExtra(KEY_FROM, from);
            intent.putExtra("referrer", referrer);

            return intent;
        }
    }
}
