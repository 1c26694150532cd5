package com.eldatec.libs.support;

import android.app.Activity;
import android.content.Context;

import com.melnerix.helpstack.helper.LocaleHelper;
import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.eldatec.libs.support.provider.top.CustomHelpStackListener;
import com.eldatec.libs.support.provider.top.TopSupportProvider;

/**
 * Entry point of the support module. It is only built through SupportManagerBuilder, and the
 * constructor stores itself as the static instance, so getInstance() throws until build() has run.
 */
public class SupportManager {

    /**
     * Instance of the support manager created by this module.
     */
    private static SupportManager instance;

    /**
     * Application context.
     */
    private final Context context;

    /**
     * The analytics manager.
     */
    private final AnalyticsManager analyticsManager;

    /**
     * The remote config runtime instance.
     */
    private final RemoteConfig remoteConfig;

    /**
     * The billing manager.
     */
    private final BillingManager billingManager;

    /**
     * The meta data provider.
     */
    private final SupportMetaDataProvider metaDataProvider;

    /**
     * The module config.
     */
    private SupportConfig config;

    /**
     * The top level provider.
     */
    private final TopSupportProvider provider;

    /**
     * Creates the support manager with the specified settings.
     */
    SupportManager(Context context, AnalyticsManager analyticsManager, RemoteConfig remoteConfig, BillingManager billingManager, SupportMetaDataProvider metaDataProvider, PlayerInfo playerInfo, String languageCode, SupportManagerBuilder.NewIssueReplyCallback replyCallback) {
        // The builder always passes the application context, so the static instance never holds on
        // to an Activity.
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.billingManager = billingManager;
        this.metaDataProvider = metaDataProvider;
        this.remoteConfig = remoteConfig;

        // Retrieve (or create) our config object
        config = (SupportConfig) remoteConfig.getData("TFGCustomerSupport");

        // Set the language code in the helpstack library
        if (languageCode != null && !languageCode.isEmpty()) {
            // A null or empty code leaves the helpstack language as it was.
            LocaleHelper.setLanguage(context, languageCode);
        }

        // Create the zendesk provider and register the main listener
        provider = new TopSupportProvider(this, playerInfo, replyCallback);
        // The listener keeps this first config object, and onResumeHelp re-applies that same
        // object to the provider.
        provider.addHelpStackListener(new CustomHelpStackListener(provider, config, this));

        // Update the status of pending tickets.
        TFGTicketUpdateStatus.init(context);

        Logger.log(this, "Initializing support manager");
        // Set before remote config is started, so code reached from its update callbacks can
        // already call getInstance().
        instance = this;

        // Register for remote config updates
        remoteConfig.registerListener(new RemoteConfigUpdateListener());
        // The listener is registered before onStart, so every outcome (finished, failed or
        // unnecessary) reaches retrieveConfig and then setConfig.
        remoteConfig.onStart();
    }

    /**
     * Shows the help dialog.
     *
     * @param activity the source activity.
     * @param location the source location that will be used in the analytics events.
     */
    public void showHelp(Activity activity, String location) {
        Logger.log(this, "Show help requested at " + location);
        provider.showHelp(activity, location);
    }

    /**
     * Returns the context.
     *
     * @return the context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the analytics manager.
     *
     * @return the analytics manager.
     */
    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Sets the proxy URL on the gear and in the config.
     *
     * @param url the url.
     */
    public void setProxyUrl(String url) {
        // Both the gear and the config are written, so the gear's own field and the config-backed
        // values stay equal.
        provider.getGear().setInstanceUrl(url);
        config.setProxyUrl(url);
    }

    /**
     * Sets the proxy user on the gear and in the config.
     *
     * @param user the user.
     */
    public void setProxyUser(String user) {
        provider.getGear().setUsername(user);
        config.setProxyUser(user);
    }

    /**
     * Sets the proxy key on the gear and in the config.
     *
     * @param key the key.
     */
    public void setProxyKey(String key) {
        provider.getGear().setPassword(key);
        config.setProxyKey(key);
    }

    /**
     * Returns the config object (note: do not modify the returned object directly, call {@link SupportManager#setConfig(SupportConfig)} instead).
     *
     * @return the remote config object of the support module.
     */
    public SupportConfig getConfig() {
        return config;
    }

    /**
     * Sets the config object.
     *
     * @param config the config object.
     */
    public void setConfig(SupportConfig config) {
        // Replaces the config, hands it to the provider, then clears its changed flags. The flags
        // stay set while onConfigReady runs and are cleared only afterwards.
        Logger.log(this, "Updating module configuration: %s", config);
        this.config = config;

        // Notify the provider and tell the config that the changes have been applied
        provider.onConfigReady(config);
        config.clearChangedFlags();
    }

    /**
     * Returns the metadata provider.
     *
     * @return the provider.
     */
    public SupportMetaDataProvider getMetaDataProvider() {
        return metaDataProvider;
    }

    /**
     * Returns the billing manager.
     *
     * @return the manager.
     */
    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Clears the all cached data.
     */
    public void clearCachedData() {
        Logger.log(this, "Clearing cached help data");
        provider.clearCachedData();
    }

    /**
     * Listener for remote config updates.
     */
    private class RemoteConfigUpdateListener implements UpdateListener {

        @Override
        public void onUpdateStarted() {
            Logger.log(this, "Remote config verification started");
        }

        @Override
        public void onUpdateFinished() {
            Logger.log(this, "Remote config updated successfully");
            retrieveConfig();
        }

        @Override
        public void onUpdateFailed() {
            Logger.log(this, "Remote config failed to update");
            retrieveConfig();
        }

        @Override
        public void onUpdateUnnecessary() {
            Logger.log(this, "Remote config update unnecessary");
            retrieveConfig();
        }

        /**
         * This runs on failure too, so the module still gets a config: the builder seeded this key
         * with a default before the manager was created.
         */
        private void retrieveConfig() {
            SupportConfig config = (SupportConfig) remoteConfig.getData("TFGCustomerSupport");
            setConfig(config);
        }
    }

    /**
     * Initializes the support manager module. This method must be called at the app startup for the support module to work properly.
     *
     * @param context context.
     */
    public static SupportManagerBuilder init(Context context) {
        // A second init only logs. A second build() still creates a new manager and replaces the
        // static instance.
        if (instance != null) {
            Logger.log(null, "SupportManager.init is being called more than once.");
        }
        return new SupportManagerBuilder(context);
    }

    /**
     * Returns the singleton instance of this module or throws {@link IllegalStateException} if not initialized.
     *
     * @return the instance
     */
    public static SupportManager getInstance() {
        // Returns the last manager built. No lazy creation happens here.
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling SupportManager.init(context).");
        }
        return instance;
    }
}
