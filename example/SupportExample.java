/*
 * Drives the support library and the mentions chat field under Robolectric, calling them as the
 * game and Unity would. support() serves a knowledge-base file and helpdesk routes from a local
 * HTTP server and builds SupportManager. It then clicks from the help screen to an article and a
 * contact form, using find to locate views by text and next to open each started screen. It sends
 * a ticket, adds an agent reply and reads the unseen-reply count that the callback writes into
 * unseen, then changes the proxy settings and clears the cache. mentions() opens the chat dialog,
 * types a mention and taps the first suggestion.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.SupportManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;
import stubserver.SupportRoutes;
import unity.mentions.libs.tfg.com.tfgmentions.R;
import unity.mentions.libs.tfg.com.tfgmentions.unityWrapper.MentionableInputFieldPlugin;

/** Customer support and the mentions input field, called as the game's code and Unity's C# would. */
class SupportExample {
    /**
     * This is a one-element array so the reply-count lambda can write to it. -1 means no count has
     * arrived yet, and the awaits below wait for 0 or more.
     */
    static final int[] unseen = {-1};

    static void run() throws Exception {
        // The default locale is saved here and restored before mentions(), so whatever default
        // support() leaves behind does not reach the chat field.
        Locale locale = Locale.getDefault();
        support();
        Locale.setDefault(locale);
        mentions();
    }

    /** Knowledge base, help screens, a ticket and its reply, proxy settings and the cache. */
    static void support() throws Exception {
        Activity game = UnityPlayer.currentActivity;
        String base = StandInServer.start();
        SupportRoutes.register();
        SupportRoutes.putObject("customer-support-kb", "faq/en.json", "{\"s1\":{\"name\":\"Tanks\",\"articles\":{\"a1\":"
                + "{\"name\":\"Repairs\",\"content\":\"<p>Park in the garage and wait for the crew.</p>\"}}}}");
        // This property points the knowledge base at the /s3 path of the local server. It is set
        // before build(), after which the code waits for the cache file.
        System.setProperty("battletanks.support.kb.url", base + "/s3");
        if (com.beltatia.platform.services.analytics.AnalyticsManager.instance == null) {
            com.beltatia.platform.services.analytics.AnalyticsManager.init(game).finishInit();
        }
        com.beltatia.platform.services.analytics.AnalyticsManager.getInstance().addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> params, boolean isReal) {
                if (name.startsWith("FAQ")) Example.print("support: analytics " + name + " " + params);
            }
        });
        RemoteConfig remoteConfig = new RemoteConfig(game, Long.MAX_VALUE, true);
        SupportManager.init(game).withAnalytics(AnalyticsManager.getInstance()).withRemoteConfig(remoteConfig)
                .withBilling(BillingManager.getInstance()).withPlayerInfo(new PlayerInfo("player-7")).withRepoName("faq")
                .withProxyUrl(base + "/helpdesk/").withProxyUser("game").withProxyKey("proxy-key").withLanguageCode("de")
                .withNewIssueReplyCallback(n -> unseen[0] = n).build();
        File cache = new File(game.getCacheDir(), "support-cache-en.json");
        // await gives up silently after 10 seconds, so this print runs whether or not the cache
        // file appeared.
        await(cache::exists);
        Example.print("support: built, knowledge base requests " + requests("/s3/") + ", cached " + cache.getName());

        SupportManager.getInstance().showHelp(game, "settings");
        // Robolectric records started activities instead of launching them, so each new screen has
        // to be built from the intent through next().
        Activity home = next(game);
        find(home, "Tanks").performClick();
        Activity section = next(home);
        find(section, "Repairs").performClick();
        Activity article = next(section);
        Example.print("support: article shown: " + find(article, "Park").getText().toString().trim());
        find(article, "Yes").performClick();
        find(article, "Contact us").performClick();
        Activity form = next(article);
        ((EditText) find(form, "First name")).setText("Ann");
        ((EditText) find(form, "Email")).setText("ann@mail.test");
        ((EditText) find(form, "Message")).setText("My tank will not leave the garage");
        find(form, "Send").performClick();
        await(form::isFinishing);
        Example.print("support: ticket created: " + requests("/helpdesk/api/v2/tickets.json"));

        // The first cached ticket is the one just created, so the agent reply is attached to that
        // ticket.
        String ticketId = com.melnerix.helpstack.logic.HSSource.getInstance(game).getCachedTicket().getTickets()[0].getTicketId();
        SupportRoutes.agentReply(ticketId, "Try the repair kit in the shop.");
        // onStart on the RemoteConfig handed to the builder comes before the wait for the reply
        // callback, so the printed count is the one reported after this start.
        remoteConfig.onStart();
        await(() -> unseen[0] >= 0);
        Example.print("support: tickets with unseen replies: " + unseen[0]);
        Activity issues = Robolectric.buildActivity(com.melnerix.helpstack.activities.IssuesActivity.class).setup().get();
        // find matches by prefix, so this reaches the row whose text begins with the article name
        // and the new-reply marker.
        find(issues, "Repairs (new reply)").performClick();
        Activity issue = next(issues);
        Example.print("support: ticket messages: " + find(issue, "Support").getText().toString().replace('\n', ' '));
        // Resetting to -1 makes the next await wait for a fresh callback. Without it, the earlier
        // count would satisfy the wait at once.
        unseen[0] = -1;
        remoteConfig.onStart();
        await(() -> unseen[0] >= 0);
        Example.print("support: tickets with unseen replies after reading: " + unseen[0]);

        SupportManager.getInstance().setProxyUrl(base + "/helpdesk/");
        SupportManager.getInstance().setProxyUser("game2");
        SupportManager.getInstance().setProxyKey("new-key");
        Example.print("support: proxy now " + SupportManager.getInstance().getConfig());
        SupportManager.getInstance().clearCachedData();
        Example.print("support: cached data cleared, cache file left: " + cache.exists());
    }

    /** C# opens the chat field with the players that can be mentioned; the player types "@an", picks one, sends. */
    static void mentions() {
        HashMap<String, String> players = new HashMap<>();
        players.put("p-17", "Anna");
        players.put("p-42", "Hannah");
        players.put("p-99", "Bob");
        HashMap<String, String> options = new HashMap<>();
        options.put("characterLimit", "140");
        MentionableInputFieldPlugin.Show("ChatInput", players, options);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The field is reached by position: the first child of the second child of linearLayout2.
        // A different layout would break these casts.
        EditText field = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.linearLayout2)).getChildAt(1)).getChildAt(0);
        field.append("well played @an");
        // Idling lets the text-change work that follows "@an" fill the suggestion list before its
        // item count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.mentions_list);
        Example.print("mentions field: typed \"@an\", suggestions: " + list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same spot, one pixel inside the first row's top-left corner and
        // 10 ms apart, make a tap. The RecyclerView's own touch handling receives it as from a
        // finger.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
        Example.print("mentions field: picked the first, text now \"" + field.getText() + "\"");
        dialog.findViewById(0x3f050002).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Example.print("mentions field: sent, still showing: " + dialog.isShowing());
    }

    /**
     * The condition is polled for up to 10 seconds, idling the main looper and sleeping 10 ms each
     * round. On timeout it returns without error, leaving the caller to see the unmet state.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (StandInServer.Request r : StandInServer.requests) if (r.path.startsWith(prefix)) found.add(r.method + " " + r.path);
        return found;
    }

    /** The next screen the app opened from a screen. */
    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so two calls on one screen give
        // successive launches. If no launch was recorded, the intent is null and getComponent
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The same intent is passed to the new screen so its extras arrive. setup() takes the
        // screen through create, start and resume.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The view of a screen whose text or hint starts with text, once it is shown. */
    static TextView find(Activity screen, String text) throws InterruptedException {
        TextView[] hit = new TextView[1];
        // The lookup is retried through await until the view appears. The one-element array
        // carries the hit out of the lambda, and it stays null after a timeout.
        await(() -> (hit[0] = find(screen.getWindow().getDecorView(), text)) != null);
        return hit[0];
    }

    static TextView find(View view, String text) {
        // Text matches by prefix and the hint matches exactly. For example, an empty field hinted
        // "Email" is found by "Email", because "".startsWith("Email") is false but the hint equals
        // it.
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text) || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        // The search is depth-first and returns the first match in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView hit = find(((ViewGroup) view).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }
}
