package com.eldatec.libs.support;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.provider.top.DefaultSupportConfig;

/**
 * Configures and builds a support manager.
 */
public class SupportManagerBuilder {

    /**
     * Stored context, will be converted to application context.
     */
    private Context context;

    /**
     * The configuration for the module.
     */
    private SupportConfig supportConfig;

    /**
     * The analytics manager.
     */
    private AnalyticsManager analyticsManager;

    /**
     * The remote config runtime.
     */
    private RemoteConfig remoteConfig;

    /**
     * The billing manager.
     */
    private BillingManager billingManager;

    /**
     * The metadata provider.
     */
    private SupportMetaDataProvider metaDataProvider;

    /**
     * The player info.
     */
    private PlayerInfo playerInfo;

    /**
     * The language code.
     */
    private String languageCode;

    /**
     * The new issue reply callback.
     */
    private NewIssueReplyCallback issueReplyCallback;

    /**
     * Creates a new builder.
     *
     * @param context the context.
     */
    SupportManagerBuilder(Context context) {
        // The application context is stored so the long-lived manager cannot keep a passed-in
        // Activity alive.
        this.context = context.getApplicationContext();
        // withRepoName and withProxy* write into this object. Calling withConfig afterwards
        // replaces it and drops those values, and calling withConfig(null) before them makes them
        // throw NullPointerException.
        this.supportConfig = new DefaultSupportConfig();
    }

    /**
     * Adds a reply callback to the new issue form.
     *
     * @param callback the callback.
     * @return the builder.
     */
    public SupportManagerBuilder withNewIssueReplyCallback(NewIssueReplyCallback callback) {
        issueReplyCallback = callback;
        return this;
    }

    /**
     * Adds an analytics manager to the builder.
     *
     * @param manager the manager.
     * @return the builder.
     */
    public SupportManagerBuilder withAnalytics(AnalyticsManager manager) {
        this.analyticsManager = manager;
        return this;
    }

    /**
     * Adds an remote config to the builder.
     *
     * @param remoteConfig the runtime
     * @return the builder.
     */
    public SupportManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    /**
     * Adds a billing manager to the builder.
     *
     * @param manager the manager.
     * @return the builder.
     */
    public SupportManagerBuilder withBilling(BillingManager manager) {
        this.billingManager = manager;
        return this;
    }

    /**
     * Adds a metadata provider to the builder.
     *
     * @param provider the provider.
     * @return the builder.
     */
    public SupportManagerBuilder withMetaDataProvider(SupportMetaDataProvider provider) {
        this.metaDataProvider = provider;
        return this;
    }

    /**
     * Adds a custom support configuration to the builder.
     *
     * @param config the config.
     * @return the builder.
     */
    public SupportManagerBuilder withConfig(SupportConfig config) {
        // Order matters: call this before withRepoName or withProxy*, or their values are lost.
        this.supportConfig = config;
        return this;
    }

    /**
     * Adds a repository name to be added to the default config.
     *
     * @param repoName the repository name.
     * @return the builder.
     */
    public SupportManagerBuilder withRepoName(String repoName) {
        this.supportConfig.setKbRepo(repoName);
        return this;
    }

    /**
     * Adds a proxy URL to be added to the default config.
     *
     * @param url the url.
     * @return the builder.
     */
    public SupportManagerBuilder withProxyUrl(String url) {
        this.supportConfig.setProxyUrl(url);
        return this;
    }

    /**
     * Adds a proxy user to be added to the default config.
     *
     * @param user the user.
     * @return the builder.
     */
    public SupportManagerBuilder withProxyUser(String user) {
        this.supportConfig.setProxyUser(user);
        return this;
    }

    /**
     * Adds a proxy key to be added to the default config.
     *
     * @param key the key.
     * @return the builder.
     */
    public SupportManagerBuilder withProxyKey(String key) {
        this.supportConfig.setProxyKey(key);
        return this;
    }

    /**
     * Adds the player info.
     *
     * @param playerInfo the player info.
     * @return the builder.
     */
    public SupportManagerBuilder withPlayerInfo(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        return this;
    }

    /**
     * Adds the language code to use.
     *
     * @param languageCode the language code.
     * @return the builder.
     */
    public SupportManagerBuilder withLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        return this;
    }

    /**
     * Creates a new support manager with the configuration stored at the builder.
     *
     * @return the manager.
     */
    public SupportManager build() {
        // Analytics, remote config, config and player info are required. Billing manager, metadata
        // provider, language code and reply callback may stay null.
        if (analyticsManager == null) {
            throw new IllegalStateException("AnalyticsManager is required. Please call withAnalytics() before build().");
        }
        if (remoteConfig == null) {
            throw new IllegalStateException("RemoteConfig is required. Please call withRemoteConfig() before build().");
        }
        if (supportConfig == null) {
            throw new IllegalStateException("SupportConfig is required. Please call withConfig() before build().");
        }
        if (playerInfo == null) {
            throw new IllegalStateException("PlayerInfo is required. Please call withPlayerInfo() before build().");
        }
        // Repo name, proxy user and proxy key must be non-null and non-empty. The proxy URL is not
        // checked here.
        if (TextUtils.isEmpty(supportConfig.getKbRepo())) {
            throw new IllegalStateException("Repository name is required. Please call withRepoName() before build().");
        }
        if (TextUtils.isEmpty(supportConfig.getProxyUser())) {
            throw new IllegalStateException("Proxy user is required. Please call withProxyUser() before build().");
        }
        if (TextUtils.isEmpty(supportConfig.getProxyKey())) {
            throw new IllegalStateException("Proxy key is required. Please call withProxyKey() before build().");
        }
        // The default is defined only once per key. If a default already exists, for example after
        // an earlier build(), it is kept and this builder's config is not used as the default.
        if (!remoteConfig.hasDefaultValue("TFGCustomerSupport")) {
            remoteConfig.defineDefaultValue("TFGCustomerSupport", supportConfig);
        }
        // The config itself is not passed. The manager reads it back from remote config under the
        // same key, so the remote value takes precedence over the one built here.
        return new SupportManager(context, analyticsManager, remoteConfig, billingManager, metaDataProvider, playerInfo, languageCode, issueReplyCallback);
    }

    /**
     * Receives the number of tickets that have replies the user has not seen yet.
     */
    public interface NewIssueReplyCallback {
        void onFoundTicketsWithUnseenUpdates(int numberOfTticketsWithUnseenReplies);
    }
}
