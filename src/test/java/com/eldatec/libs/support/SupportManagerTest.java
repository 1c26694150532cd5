/*
 * Exercises SupportManager and the help screens it opens. build() wires analytics, remote config,
 * billing, player info and helpdesk proxy settings. It then downloads a knowledge base from a
 * bucket path on StandInServer and caches it on disk, where its text is not readable as plain
 * text. Tests walk the screens by building each next started activity and clicking TextViews found
 * by text. They also check analytics events, the ticket POST body and unseen-reply counts, plus
 * English fallback, remote config overrides and proxy changes. setUp resets two singletons and the
 * request log, so each test starts fresh.
 */
package com.eldatec.libs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.activities.HomeActivity;
import com.melnerix.helpstack.activities.IssueActivity;
import com.melnerix.helpstack.activities.IssuesActivity;
import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.RemoteConfigRoutes;
import stubserver.StandInServer;
import stubserver.SupportRoutes;

@RunWith(RobolectricTestRunner.class)
public class SupportManagerTest {
    /**
     * One section s1 holding one article a1; the tests click through the names Tanks and Repairs.
     */
    private static final String KB = "{\"s1\":{\"name\":\"Tanks\",\"articles\":{\"a1\":{\"name\":\"Repairs\",\"content\":\"<p>Wait for the crew.</p>\"}}}}";
    /**
     * A copy-on-write list lets await iterate while entries are added. Params pass through a
     * TreeMap, so keys appear sorted, as in FAQReviewArticle{helpful=true, id_article=a1,
     * source=shop}.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Locale locale = Locale.getDefault();
    private Activity activity;
    private RemoteConfig remoteConfig;
    private String base;
    /**
     * -1 means no callback yet; tests reset it before each refresh and then wait for a count.
     */
    private int unseen = -1;

    @Before
    public void setUp() throws Exception {
        base = StandInServer.start();
        SupportRoutes.register();
        System.setProperty("battletanks.support.kb.url", base + "/s3");
        SupportRoutes.putObject("customer-support-kb", "faq/en.json", KB);
        // Clears both singletons by reflection so each test builds a new help stack and source.
        for (Class<?> c : new Class<?>[]{HSHelpStack.class, HSSource.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("singletonInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.beltatia.platform.services.analytics.AnalyticsManager.init(activity).finishInit().addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> params, boolean isReal) {
                events.add(name + new java.util.TreeMap<>(params));
            }
        });
        // Cleared after init so requests() and the index-0 lookup see only this test's traffic.
        StandInServer.requests.clear();
    }

    @After
    public void tearDown() {
        // Restores the default locale captured when the test instance was created.
        Locale.setDefault(locale);
    }

    private SupportManager build(String language) {
        // The RemoteConfig is kept in remoteConfig so tests can call forceUpdate on it later. A
        // null language leaves the choice to the manager, which caches English in these tests.
        return SupportManager.init(activity).withAnalytics(AnalyticsManager.getInstance()).withRemoteConfig(remoteConfig = new RemoteConfig(activity, Long.MAX_VALUE, true))
                .withBilling(BillingManager.getInstance()).withPlayerInfo(new PlayerInfo("player-7")).withRepoName("faq")
                .withProxyUrl(base + "/helpdesk/").withProxyUser("game").withProxyKey("key").withLanguageCode(language)
                .withNewIssueReplyCallback(n -> unseen = n).build();
    }

    /**
     * Polls for up to 10 s, idling the main looper each round; a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (StandInServer.Request r : StandInServer.requests) {
            if (r.path.startsWith(prefix)) found.add(r.method + " " + r.path);
        }
        return found;
    }

    /**
     * Depth-first walk that collects every TextView, which includes Buttons and EditTexts since
     * they extend it.
     */
    private static List<TextView> views(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static TextView find(Activity screen, String text) throws InterruptedException {
        TextView[] hit = new TextView[1];
        await(() -> {
            for (TextView v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
                // Matches by text prefix or by exact hint; the last match in the walk wins.
                if (v.getText().toString().startsWith(text) || text.equals(String.valueOf(v.getHint()))) hit[0] = v;
            }
            return hit[0] != null;
        });
        return hit[0];
    }

    /**
     * Takes the next intent started from the given activity, then builds and sets up the activity
     * it names so the walk through the screens can go on.
     */
    private Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buildDownloadsTheSignedKnowledgeBaseEncryptsItAndTheHelpShowsIt() throws Exception {
        SupportManager sm = build(null);
        assertEquals(sm, SupportManager.getInstance());
        File cache = new File(activity.getCacheDir(), "support-cache-en.json");
        await(cache::exists);
        // The first request after setUp is the knowledge base download, signed with an
        // AWS4-HMAC-SHA256 Authorization header.
        StandInServer.Request s3 = StandInServer.requests.get(0);
        assertEquals("/s3/customer-support-kb/faq/en.json", s3.path);
        assertTrue(s3.headers.get("Authorization").get(0).startsWith("AWS4-HMAC-SHA256 Credential=/"));
        // Read as ISO-8859-1 so any byte sequence decodes; the section name must not appear in the
        // cached file.
        assertFalse(new String(Files.readAllBytes(cache.toPath()), "ISO-8859-1").contains("Tanks"));

        sm.showHelp(activity, "settings");
        assertTrue(events.contains("FAQOpen{source=settings}"));
        Activity home = next(activity);
        assertTrue(home instanceof HomeActivity);
        // Clicking the section and then its article shows both screens render the cached knowledge
        // base.
        find(home, "Tanks").performClick();
        find(next(home), "Repairs").performClick();
    }

    @Test
    public void helpAfterClearingTheCacheShowsTheKnowledgeBaseOnceRefreshed() throws Exception {
        SupportManager sm = build(null);
        sm.showHelp(activity, "settings");
        find(next(activity), "Tanks");
        // After clearing, showHelp must still reach a screen that shows the section once the
        // knowledge base is fetched again.
        sm.clearCachedData();
        sm.showHelp(activity, "settings");
        find(next(activity), "Tanks");
    }

    @Test
    public void missingLanguageFallsBackToEnglishCachedForAnHour() throws Exception {
        SupportManager sm = build("de");
        File cache = new File(activity.getCacheDir(), "support-cache-en.json");
        await(cache::exists);
        await(() -> sm.getConfig() != null && HSHelpStack.getInstance().getGear().getSections() != null);
        assertEquals("Tanks", HSHelpStack.getInstance().getGear().getSections().getJSONObject("s1").getString("name"));
        // Two attempts at the German file, then the English fallback that filled the cache.
        assertEquals(List.of("GET /s3/customer-support-kb/faq/de.json", "GET /s3/customer-support-kb/faq/de.json",
                "GET /s3/customer-support-kb/faq/en.json"), requests("/s3/"));

        StandInServer.requests.clear();
        // Setting the same config again refreshes, so the German file is tried twice more; English
        // is not fetched again while its cache is fresh.
        sm.setConfig(sm.getConfig());
        await(() -> requests("/s3/").size() == 2);
        // Waiting a little longer shows that no third request follows.
        Thread.sleep(200);
        assertEquals(2, requests("/s3/").size());

        sm.clearCachedData();
        assertFalse(cache.exists());
        RemoteConfigRoutes.install();
        System.setProperty("battletanks.remoteconfig.url", base);
        // Remote config names another bucket; after forceUpdate the cache is rebuilt from that
        // bucket.
        RemoteConfigRoutes.publish(activity.getPackageName(), "android", "TFGCustomerSupport", "{\"kbBucket\":\"kb-of-the-remote-config\"}");
        SupportRoutes.putObject("kb-of-the-remote-config", "faq/en.json", KB);
        remoteConfig.forceUpdate();
        await(cache::exists);
        assertTrue(requests("/s3/").contains("GET /s3/kb-of-the-remote-config/faq/en.json"));
    }

    @Test
    public void anotherRepositoryFromRemoteConfigIsDownloadedWhileTheCacheIsFresh() throws Exception {
        SupportManager sm = build(null);
        sm.showHelp(activity, "settings");
        find(next(activity), "Tanks");
        RemoteConfigRoutes.install();
        System.setProperty("battletanks.remoteconfig.url", base);
        // Only the repository changes, and it is downloaded even though the current cache is still
        // fresh.
        RemoteConfigRoutes.publish(activity.getPackageName(), "android", "TFGCustomerSupport", "{\"kbRepo\":\"faq-v2\"}");
        SupportRoutes.putObject("customer-support-kb", "faq-v2/en.json", KB.replace("Tanks", "Convoys"));
        remoteConfig.forceUpdate();
        await(() -> requests("/s3/customer-support-kb/faq-v2/").size() == 1);
        sm.showHelp(activity, "settings");
        find(next(activity), "Convoys");
    }

    @Test
    public void articleReviewAndTicketFormSendEventsAndCreateTheTicket() throws Exception {
        build(null);
        SupportManager.getInstance().showHelp(activity, "shop");
        Activity home = next(activity);
        find(home, "Tanks").performClick();
        Activity section = next(home);
        find(section, "Repairs").performClick();
        Activity article = next(section);
        // Opening the article posts FAQViewArticle with the article id and the source passed to
        // showHelp.
        assertTrue(events.contains("FAQViewArticle{id_article=a1, source=shop}"));
        find(article, "Yes").performClick();
        assertTrue(events.contains("FAQReviewArticle{helpful=true, id_article=a1, source=shop}"));
        find(article, "Contact us").performClick();
        Activity form = next(article);
        ((EditText) find(form, "Email")).setText("ann@mail.test");
        ((EditText) find(form, "First name")).setText("Ann");
        ((EditText) find(form, "Message")).setText("My tank is stuck");
        find(form, "Send").performClick();
        await(() -> events.stream().anyMatch(e -> e.startsWith("FAQTicketSubmitted")));
        // The ticket form finishes once the submitted event has been posted.
        assertTrue(form.isFinishing());

        String post = null;
        // The last POST seen by the server is the ticket creation, and its body is parsed below.
        for (StandInServer.Request r : StandInServer.requests) if (r.method.equals("POST")) post = r.body;
        JSONObject ticket = new JSONObject(post).getJSONObject("ticket");
        JSONObject fields = ticket.getJSONObject("custom_fields");
        // The subject, FAQArticle and topic come from the article and section clicked on the way;
        // playerId comes from PlayerInfo.
        assertEquals("Repairs", ticket.getString("subject"));
        assertEquals("player-7", fields.getString("playerId"));
        assertEquals("false", fields.getString("isPayingUser"));
        assertEquals("a1", fields.getString("FAQArticle"));
        assertEquals("Tanks", fields.getString("topic"));
    }

    @Test
    public void agentRepliesCountAsUnseenUntilTheTicketIsOpened() throws Exception {
        SupportManager sm = build(null);
        HSHelpStack helpStack = HSHelpStack.getInstance();
        HSUser user = HSUser.createNewUserWithDetails("Ann", "Lee", "ann@mail.test");
        HSTicket[] created = new HSTicket[1];
        // Creates a ticket on the helpdesk server, then caches the user and ticket so a later
        // refresh can count its replies.
        helpStack.getGear().createNewTicket("T", user, "", "Stuck", "My tank is stuck", "", "", null, helpStack.getRequestQueue(),
                (u, t) -> created[0] = t, error -> { throw new AssertionError(error); });
        await(() -> created[0] != null);
        HSSource.getInstance(activity).doSaveNewUserPropertiesForGearInCache(user);
        HSSource.getInstance(activity).cacheTicket(created[0]);
        // Setting the current config again triggers a refresh that reports the unseen reply count
        // through the callback: none yet.
        sm.setConfig(sm.getConfig());
        await(() -> unseen == 0);

        // After one agent reply, the next refresh reports 1.
        SupportRoutes.agentReply(created[0].getTicketId(), "Try restarting");
        unseen = -1;
        sm.setConfig(sm.getConfig());
        await(() -> unseen == 1);
        Activity issues = Robolectric.buildActivity(IssuesActivity.class).setup().get();
        // The issues list marks the ticket as having a new reply. Opening it shows the Support
        // message, and the count drops back to 0.
        find(issues, "Stuck (new reply)").performClick();
        Activity issue = next(issues);
        assertTrue(issue instanceof IssueActivity);
        find(issue, "Support");
        unseen = -1;
        sm.setConfig(sm.getConfig());
        await(() -> unseen == 0);
    }

    @Test
    public void proxySettingsReachTheNextRequests() throws Exception {
        SupportManager sm = build(null);
        sm.setProxyUrl(base.replace("127.0.0.1", "localhost") + "/helpdesk/");
        sm.setProxyUser("other");
        sm.setProxyKey("secret");
        HSHelpStack helpStack = HSHelpStack.getInstance();
        StandInServer.requests.clear();
        helpStack.getGear().fetchAllTicketsFromRemote(items -> { }, helpStack.getRequestQueue(), "ann@mail.test", HSSource.getInstance(activity).getCachedTicket());
        helpStack.getGear().createNewTicket("T", HSUser.createNewUserWithDetails("Ann", "", "ann@mail.test"), "", "S", "C", "", "", null,
                helpStack.getRequestQueue(), (u, t) -> { }, error -> { });
        // Waits for one ticket fetch and one ticket creation through the proxy.
        await(() -> requests("/helpdesk/").size() == 2);
        for (StandInServer.Request r : StandInServer.requests) {
            if (!r.path.startsWith("/helpdesk/")) continue;
            assertEquals("Basic b3RoZXI6c2VjcmV0", r.headers.get("Authorization").get(0));
            // Each helpdesk request must also carry the Basic Authorization value expected after
            // the user and key changes.
            assertTrue(r.headers.get("Host").get(0).startsWith("localhost:"));
        }
    }

    /**
     * Without withProxyKey, build() throws IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void buildNeedsTheProxyKey() {
        SupportManager.init(activity).withAnalytics(AnalyticsManager.getInstance()).withRemoteConfig(new RemoteConfig(activity, Long.MAX_VALUE, true))
                .withPlayerInfo(new PlayerInfo("p")).withRepoName("faq").withProxyUser("game").build();
    }
}
