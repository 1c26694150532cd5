package com.eldatec.libs.ads.binding;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brirarix.ads.InterstitialEventListener;
import com.brirarix.ads.RewardedEventListener;
import com.brirarix.libs.ads.core.domain.UserType;
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.wildlifeads.WildlifeAdsBuilder;
import com.eldatec.libs.wildlifeads.WildlifeAdsSdk;

/**
 * Wraps one WildlifeAdsSdk for one activity, wiring the interstitial and rewarded listeners, the
 * paying-user provider and GDPR consent into it.
 */
@SuppressWarnings("unused")
public class AdsBinding {
    // region Logging
    public static String TAG = "AdsBinding";
    // endregion

    private WildlifeAdsSdk adsController;
    private final Activity activity;

    // region Events
    private final AdsBindingRewardedListener videoListener;
    private final AdsBindingInterstitialListener interstitialListener;
    // endregion

    public AdsBinding(Activity activity, String unused) {
        this.activity = activity;
        this.videoListener = new AdsBindingRewardedListener();
        this.interstitialListener = new AdsBindingInterstitialListener();
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        GDPRHelper gdprHelper = GDPRHelper.getInstance();
        // The SDK is built in a UI-thread runnable, so adsController stays null until that
        // runnable has run, possibly after the constructor returns.
        this.activity.runOnUiThread(() -> adsController = setupAds(analyticsManager,
                interstitialListener, videoListener, getUserTypeProvider(), gdprHelper));
    }

    public WildlifeAdsSdk getAdsController() {
        return adsController;
    }

    // region Check video state
    /**
     * Returns whether there is an interstitial ready to be shown.
     *
     * @param placement The name of the placement where the interstitial ad is requested at.
     */
    public boolean isInterstitialReadyToShow(String placement) {
        // Reports not ready while setup on the UI thread has not yet assigned the controller.
        if (getAdsController() == null) {
            return false;
        }
        Log.d(TAG, "Checking availability of interstitials at: " + placement + ".");
        return getAdsController().isInterstitialReadyToShow(placement);
    }

    /**
     * Returns whether there is a video ready to be shown.
     *
     * @param placement The name of the placement where the video ad is requested at.
     */
    public boolean isRewardedVideoReadyToShow(String placement) {
        if (getAdsController() == null) {
            return false;
        }
        Log.d(TAG, "Checking availability of rewardeds on: " + placement + ".");
        return getAdsController().isRewardedReadyToShow(placement);
    }

    /**
     * Returns whether the videos in the game are enabled.
     */
    public boolean areVideosEnabled() {
        // Reports disabled rather than failing while the SDK is not yet built.
        if (getAdsController() == null) {
            return false;
        }
        boolean enabled = getAdsController().areRewardedsEnabled();
        Log.d(TAG, "areVideosEnabled: " + enabled);
        return enabled;
    }

    /**
     * Returns whether the interstitials in the game are enabled.
     */
    public boolean areInterstitialsEnabled() {
        if (getAdsController() == null) {
            return false;
        }
        boolean enabled = getAdsController().areInterstitialsEnabled();
        Log.d(TAG, "areInterstitialsEnabled: " + enabled);
        return enabled;
    }
    // endregion

    // region Show videos
    /**
     * Shows an interstitial (video).
     */
    public void showInterstitial(Context context, String placement) {
        // Posted to the UI thread, the same thread that builds the SDK.
        activity.runOnUiThread(() -> adsController.showInterstitial(context, placement));
    }

    /**
     * Shows a rewarded.
     */
    public void showVideo(Context context, String placement) {
        activity.runOnUiThread(() -> adsController.showRewarded(context, placement));
    }
    // endregion

    // region Private methods
    private WildlifeAdsSdk setupAds(AnalyticsManager analyticsManager,
                                    InterstitialEventListener interstitialListener,
                                    RewardedEventListener rewardedListener, UserTypeProvider userTypeProvider, GDPRHelper helper) {
        return new WildlifeAdsBuilder(activity, analyticsManager, userTypeProvider)
                .withInterstitialListener(interstitialListener)
                .withRewardedListener(rewardedListener)
                .withGdprConsentStatusGranted(getGdprConsentGranted(helper))
                .buildAndInitializeSDK(() -> {
                    Log.i(TAG, "Ads SDK Initialized");
                });
    }

    /**
     * The paying status is read from BillingManager on every call to the provider, not once at
     * setup, so a purchase made later changes the reported user type.
     */
    private UserTypeProvider getUserTypeProvider() {
        return () -> BillingManager.getInstance().isPayingUser() ? UserType.PAYING_USER_USER_TYPE : UserType.NON_PAYING_USER_USER_TYPE;
    }

    /**
     * Only NotApplicable and Granted count as consent; every other status passes false to the SDK.
     */
    private boolean getGdprConsentGranted(GDPRHelper helper) {
        GDPRHelper.ConsentStatus currentConsent = helper.getCurrentConsent();
        return currentConsent == GDPRHelper.ConsentStatus.NotApplicable ||
                currentConsent == GDPRHelper.ConsentStatus.Granted;
    }
    // endregion
}
