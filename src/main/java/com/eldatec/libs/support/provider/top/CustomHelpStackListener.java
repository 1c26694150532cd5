package com.eldatec.libs.support.provider.top;

import android.text.TextUtils;

import com.melnerix.helpstack.HelpStackListener;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener for the support library events.
 */
public class CustomHelpStackListener extends HelpStackListener {

    /**
     * Last location where the FAQ was opened.
     */
    private String lastLocation;

    /**
     * Last opened article.
     */
    private String lastArticle;

    /**
     * Configuration instance.
     */
    private SupportConfig config;

    /**
     * Source of the analytics manager used for every event sent here.
     */
    private SupportManager supportManager;

    /**
     * Top level provider, required to set the configuration at an appropriate moment.
     */
    private TopSupportProvider provider;

    /**
     * Creates the listener with the config passed.
     *
     * @param config the config.
     */
    public CustomHelpStackListener(TopSupportProvider provider, SupportConfig config, SupportManager sm) {
        this.config = config;
        this.supportManager = sm;
        this.provider = provider;
    }

    @Override
    public void onResumeHelp() {
        // Re-applies the stored config on each resume so the ticket creation menu reflects it.
        // This is skipped when either provider or config is null.
        super.onResumeHelp();

        // Fire up the current configuration to update the ticket creation menu
        if (provider != null && config != null) {
            provider.onConfigReady(config);
        }
    }

    @Override
    public void onOpenHelp(String topic) {
        // Remembered as the "source" parameter for the article, review and ticket events that
        // follow.
        lastLocation = topic;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("source", check(lastLocation));
        supportManager.getAnalyticsManager().sendEvent("FAQOpen", params);
    }

    @Override
    public void onCloseHelp() {
        supportManager.getAnalyticsManager().sendEvent("FAQExit");
    }

    @Override
    public void onViewArticle(String articleId) {
        lastArticle = articleId;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("source", check(lastLocation));
        params.put("id_article", check(lastArticle));
        supportManager.getAnalyticsManager().sendEvent("FAQViewArticle", params);
    }

    @Override
    public void onCloseArticle(String articleId) {
        // After an article is closed, later ticket events report id_article as "undefined" until
        // another article is viewed.
        lastArticle = null;
    }

    @Override
    public void onReviewArticle(String articleId, boolean isHelpful) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("source", check(lastLocation));
        // Uses the reviewed article's id rather than lastArticle.
        params.put("id_article", check(articleId));
        params.put("helpful", String.valueOf(isHelpful));
        supportManager.getAnalyticsManager().sendEvent("FAQReviewArticle", params);
    }

    @Override
    public void onTicketSubmitted(String ticketId) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("source", check(lastLocation));
        params.put("id_article", check(lastArticle));
        params.put("id_ticket", check(ticketId));
        supportManager.getAnalyticsManager().sendEvent("FAQTicketSubmitted", params);
    }

    @Override
    public void onFailedToSubmitTicket(Exception ex) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("source", check(lastLocation));
        params.put("id_article", check(lastArticle));
        // String.valueOf yields the exception's toString(), or "null" when ex is null.
        params.put("reason", String.valueOf(ex));
        supportManager.getAnalyticsManager().sendEvent("FAQTicketFailed", params);
    }

    /**
     * Returns "undefined" if the string is empty or whatever has been passed.
     *
     * @param s the string.
     * @return the same string or undefined if null or empty.
     */
    private String check(String s) {
        // Keeps every analytics value non-empty: null and "" both become "undefined".
        return TextUtils.isEmpty(s) ? "undefined" : s;
    }
}
