/*
 * Serves the help screens from a support manager's config, its analytics and billing sources and a
 * local knowledge base repository. New tickets get a JSON object of device, app and player fields
 * built on a worker thread and passed to the superclass's ticket-creation overload. The ticket
 * search finds open tickets tied to this install's first-install id and skips tickets already
 * cached. If no user email is known, the requester is rebuilt from a cached ticket's audits.
 * Sections and articles come from the repository through an AsyncTask. Credentials are read from
 * the support manager's current config each time a request is built.
 */
package com.eldatec.libs.support.provider.top;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnerix.helpstack.gears.HSZendeskGear;
import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.logic.OnFetchedArraySuccessListener;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportMetaDataProvider;
import com.eldatec.libs.support.repository.KnowledgeBaseRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Helpstack functionality to use a proxy instead of the Zendesk account.
 */
public class HSTopGear extends HSZendeskGear {

    /**
     * Instance of gson pretty printing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The supportManager object that manages the Top support module.
     */
    private final SupportManager supportManager;
    /**
     * Knowledge base repository.
     */
    private final KnowledgeBaseRepository repository;

    /**
     * Player info instance.
     */
    private final PlayerInfo playerInfo;

    /**
     * Creates the gear with the config passed.
     * @param repository the kb repository
     * @param playerInfo the playerInto
     * @param sm the supportManager
     */
    public HSTopGear(SupportManager sm, KnowledgeBaseRepository repository, PlayerInfo playerInfo) {
        // The superclass receives the config's URL, user and key only as they stand now;
        // getInstanceUrl, getUsername and getPassword below re-read the config on every call, so a
        // later SupportManager.setConfig reaches requests built after it.
        super(sm.getConfig().getProxyUrl(), sm.getConfig().getProxyUser(), sm.getConfig().getProxyKey());
        this.supportManager = sm;
        this.repository = repository;
        this.playerInfo = playerInfo;
    }

    /**
     * Builds a flat string-to-string map and wraps it in a JSONObject. The first-install id,
     * advertising id and activation date come from AnalyticsInfoRetriever, which is why
     * createNewTicket calls this off the calling thread.
     */
    private JSONObject buildCustomFields(String topic, String section, String article) {

        AnalyticsManager am = supportManager.getAnalyticsManager();

        // For example, version 2.3 with build 41 gives "2.3 (41)", and language "en" with region
        // "US" gives "en-US"; Locale.US keeps the formatting independent of the device locale.
        final String version = String.format(Locale.US, "%s (%s)", am.getInfo(AnalyticsInfo.VERSION), am.getInfo(AnalyticsInfo.BUILD_NUMBER));
        final String locale = String.format(Locale.US, "%s-%s", am.getInfo(AnalyticsInfo.LANGUAGE_CODE), am.getInfo(AnalyticsInfo.REGION_CODE));
        final Map<String, String> customFieldsMap = new HashMap<>();
        customFieldsMap.put("bundleId", supportManager.getContext().getPackageName());
        customFieldsMap.put("appVersion", version);
        customFieldsMap.put("OS", "Android");
        customFieldsMap.put("deviceModel", am.getInfo(AnalyticsInfo.DEVICE_MODEL));
        customFieldsMap.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(supportManager.getContext()));
        customFieldsMap.put("adid", AnalyticsInfoRetriever.getAdvertisingId(supportManager.getContext()));
        customFieldsMap.put("locale", locale);
        customFieldsMap.put("systemVersion", am.getInfo(AnalyticsInfo.SYSTEM_VERSION));
        customFieldsMap.put("activationDate", AnalyticsInfoRetriever.getActivationDate(supportManager.getContext()));
        customFieldsMap.put("FAQSection", section);
        customFieldsMap.put("FAQArticle", article);
        customFieldsMap.put("topic", topic);

        // Is paying user
        BillingManager billingManager = supportManager.getBillingManager();
        // Billing is optional in the builder, so "isPayingUser" is present only when a billing
        // manager was supplied.
        if (billingManager != null) {
            customFieldsMap.put("isPayingUser", billingManager.isPayingUser() ? "true" : "false");
        }

        // Custom metadata depending on the game
        SupportMetaDataProvider metaDataProvider = supportManager.getMetaDataProvider();
        // The game's provider fills a fresh map, and the whole map is stored as one pretty-printed
        // JSON string under "metadata", not as a nested object.
        if (metaDataProvider != null) {
            HashMap<String, Object> metaData = new HashMap<>();
            metaDataProvider.onTicketExtraDataRequested(metaData);
            customFieldsMap.put("metadata", GSON.toJson(metaData));
        }

        String playerId = playerInfo.getId();
        // A null player id becomes an empty string so the "playerId" key is always present.
        customFieldsMap.put("playerId", playerId == null ? "" : playerId);

        return new JSONObject(customFieldsMap);
    }

    @Override
    public void createNewTicket(final String uniqueRequestTag,
                                final HSUser user,
                                final String topic,
                                final String subject,
                                final String content,
                                final String section,
                                final String article,
                                final HSUploadAttachment[] attachments,
                                final RequestQueue queue,
                                final OnNewTicketFetchedSuccessListener successListener,
                                final Response.ErrorListener errorListener) {

        // We have to create the custom fields object in a separated thread to avoid slowing down the ui when it takes
        // too long to generate the ids. This would cause an ANR
        final HSTopGear self = this;
        // The method returns before the fields are built; the outcome reaches the caller only
        // through successListener or errorListener once the seven-argument overload runs on this
        // new thread. Nothing joins or tracks the thread.
        final Thread customThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Create the ticket.
                self.createNewTicket(
                        uniqueRequestTag,
                        user,
                        subject,
                        content,
                        attachments,
                        queue,
                        successListener, errorListener,
                        buildCustomFields(topic, section, article));
            }
        });
        customThread.start();
    }

    @Override
    public void fetchKBArticle(final String uniqueRequestTag,
                               final HSKBItem section,
                               final RequestQueue queue,
                               final OnFetchedArraySuccessListener onSuccessListener,
                               final Response.ErrorListener errorListener) {
        // The request tag and queue are not used: articles come from the local repository, not the
        // network. A null section, or one with a null id, makes the task list sections instead of
        // articles.
        new FetchArticlesTask(onSuccessListener, errorListener).execute(section);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void fetchAllTicketsFromRemote(final OnFetchedArraySuccessListener onSuccessListener,
                                          final RequestQueue queue,
                                          final String userEmail,
                                          final HSCachedTicket cacheTicket) {

        String fieldValue = AnalyticsInfoRetriever.getFirstInstallId(supportManager.getContext());
        final StringBuilder queryBuilder = new StringBuilder("type:ticket -status:closed");
        queryBuilder.append(" fieldvalue:").append(fieldValue);

        // Each cached ticket is excluded with a "-id" term, so the search returns only tickets not
        // already in the cache; an empty array adds no terms.
        final HSTicket[] cached = cacheTicket.getTickets();
        for (HSTicket ticket : cached) {
            queryBuilder.append(" -").append(ticket.getTicketId());
        }
        // With a null email and at least one cached ticket, the audit request for the first cached
        // ticket is queued right away, alongside the search.
        if (userEmail != null) {
            queryBuilder.append(" requester:").append(userEmail);
        } else if (cached.length > 0) {
            // We have no user email. This case might happen if an empty previous request removed the cached user.
            // If that happens, we will try to recover the user info by using the ZD audits
            recoverUserUsingTicketId(cached[0].getTicketId(), queue);
        }

        Map<String, String> searchMap = new HashMap<String, String>();
        searchMap.put("query", queryBuilder.toString());

        ZendeskJsonObjectRequest findFetchTickets = new ZendeskJsonObjectRequest("FETCH_TICKETS", addParamsToUrl(getApiUrl().concat("search.json"), searchMap),
                new ZendeskArrayBaseListener<JSONObject>(
                        new OnFetchedArraySuccessListener() {
                            @Override
                            public void onSuccess(Object[] items) {
                                Log.d("", "");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.d("", "");
                            }
                        }
                ) {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try
                        {
                            // Each result must carry "id", "description" and "subject"; a missing
                            // key throws JSONException and falls through to the catch. Newlines in
                            // descriptions become spaces.
                            JSONArray resultsJson = jsonObject.getJSONArray("results");
                            ArrayList<HSTicket> tickets = new ArrayList<HSTicket>();
                            for (int i = 0; i < resultsJson.length(); i++) {

                                String ticketId = resultsJson.getJSONObject(i).getString("id");
                                String description = resultsJson.getJSONObject(i).getString("description");
                                String subject = resultsJson.getJSONObject(i).getString("subject");
                                description = description.replace("\n", " ");

                                HSTicket newTicket = HSTicket.createATicket(ticketId, subject, description);
                                tickets.add(newTicket);
                            }

                            // After delivering the tickets, the cache is re-read from HSSource
                            // rather than from cacheTicket, so a user recovered in the meantime is
                            // seen. With no email and a non-empty cache, recovery is queued again.
                            onSuccessListener.onSuccess(tickets.toArray());

                            // If the current ticket is not empty and the user is null, we will try to download it using the ticket id
                            HSTicket[] cached = HSSource.getInstance(supportManager.getContext()).getCachedTicket().getTickets();
                            if (cached.length > 0 && userEmail == null) {
                                recoverUserUsingTicketId(cached[0].getTicketId(), queue);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure produces an error report followed by an empty ticket
                            // array, so the success listener is always called once.
                            errorListener.onErrorResponse(new VolleyError("Parsing failed when running a search"));
                            onSuccessListener.onSuccess(new Object[0]);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("", "");
                // Network failures also end as an empty ticket list, so from onSuccessListener's
                // side a failed search looks the same as one with no results.
                onSuccessListener.onSuccess(new Object[0]);
            }
        });

        // Add authentication header
        findFetchTickets.addCredential(getUsername(), getPassword());
        findFetchTickets.setTag("FETCH_TICKETS");
        // Volley's DefaultRetryPolicy grows the timeout by timeout times multiplier per retry, so
        // the three tries allow 30, 60 and 120 seconds.
        findFetchTickets.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1.0f));
        queue.add(findFetchTickets);
    }

    /**
     * Queries the ticket's audits with the users included and stores every user whose role is
     * "end-user" as the cached user through HSSource. If several match, each save replaces the
     * previous one, so the last end-user listed is the one kept.
     */
    private void recoverUserUsingTicketId(String ticketId, RequestQueue queue) {

        final String url = "tickets/" + ticketId + "/audits.json";

        Map<String, String> searchMap = new HashMap<String, String>();
        searchMap.put("include", "users");

        ZendeskJsonObjectRequest recoverUserRequest = new ZendeskJsonObjectRequest("FETCH_USER", addParamsToUrl(getApiUrl().concat(url), searchMap),
                new ZendeskArrayBaseListener<JSONObject>(
                        new OnFetchedArraySuccessListener() {
                            @Override
                            public void onSuccess(Object[] items) {
                                Log.d("", "");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.d("", "");
                            }
                        }
                ) {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try
                        {
                            JSONArray resultsJson = jsonObject.getJSONArray("users");
                            for (int i = 0; i < resultsJson.length(); i++) {
                                String role = resultsJson.getJSONObject(i).getString("role");
                                if ("end-user".equals(role)) {
                                    String email = resultsJson.getJSONObject(i).getString("email");
                                    String name = resultsJson.getJSONObject(i).getString("name");

                                    String firstName = "";
                                    String lastName = "";
                                    // "Ana Maria Lopez" gives first "Ana" and last "Lopez". A
                                    // single word such as "Ana" fills both first and last name. An
                                    // empty name gives one empty part, leaving both empty. A name
                                    // of only spaces splits into no parts, so the guard skips it
                                    // and both stay empty.
                                    if (name != null && name.split(" ").length > 0) {
                                        String[] split = name.split(" ");
                                        firstName = split[0];
                                        lastName = split[split.length - 1];
                                    }

                                    final HSUser user = HSUser.createNewUserWithDetails(firstName, lastName, email);
                                    HSSource.getInstance(supportManager.getContext()).doSaveNewUserPropertiesForGearInCache(user);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorListener.onErrorResponse(new VolleyError("Parsing failed when running a search"));
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("", "");
            }
        });

        // Add authentication header
        recoverUserRequest.addCredential(getUsername(), getPassword());
        recoverUserRequest.setTag("FETCH_USER");
        recoverUserRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1.0f));
        queue.add(recoverUserRequest);
    }

    /**
     * These three getters read the config on each call, so SupportManager.setConfig or its proxy
     * setters change the values used by later requests.
     */
    String getInstanceUrl() {
        return supportManager.getConfig().getProxyUrl();
    }

    String getUsername() {
        return supportManager.getConfig().getProxyUser();
    }

    String getPassword() {
        return supportManager.getConfig().getProxyKey();
    }

    /**
     * A missing repository or any exception from it results in null, so callers must handle a null
     * sections object.
     */
    @Override
    public JSONObject getSections() {
        if (repository != null) {
            try {
                return repository.getSections();
            } catch (Exception e) {
                Log.d(this.getClass().getSimpleName(), e.getStackTrace().toString());
            }
        }
        return null;
    }

    /**
     * Loads knowledge base items from the repository in doInBackground on a background thread;
     * onPostExecute then reports on the main thread. The error field carries a failure from the
     * first step to the second.
     */
    private class FetchArticlesTask extends AsyncTask<HSKBItem, Void, HSKBItem[]> {
        private final OnFetchedArraySuccessListener successListener;
        private final Response.ErrorListener errorListener;
        private Exception error;

        private FetchArticlesTask(OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
            this.successListener = successListener;
            this.errorListener = errorListener;
        }

        @Override
        protected HSKBItem[] doInBackground(HSKBItem... params) {
            try
            {
                String sectionKey = null;
                // Any null or empty argument leaves sectionKey null, which selects the section
                // listing below.
                if (params != null && params.length > 0 && params[0] != null) {
                    sectionKey = params[0].getId();
                }

                // Only entries whose value is a JSONObject become sections, each using its key as
                // id and its "name" field as title. Other values are skipped, so the result can be
                // shorter than sections.length(). A null repository or a null sections object
                // throws, and the catch turns that into an error callback.
                if (sectionKey == null) {
                    JSONObject sections = repository.getSections();
                    List<HSKBItem> result = new ArrayList<HSKBItem>(sections.length());
                    JSONArray keys = sections.names();
                    for (int i = 0; keys != null && i < keys.length(); ++i) {
                        String key = keys.get(i).toString();
                        Object section = sections.get(key);
                        if (section instanceof JSONObject) {
                            result.add(HSKBItem.createForSection(key, ((JSONObject) section).getString("name")));
                        }
                    }
                    return result.toArray(new HSKBItem[result.size()]);
                } else {
                    // The array is sized from articles.length() and filled in the order of
                    // names(). Each article needs "name" and "content", or the whole fetch fails
                    // through the catch.
                    JSONObject articles = repository.getArticles(sectionKey);
                    HSKBItem[] result = new HSKBItem[articles.length()];
                    JSONArray keys = articles.names();
                    for (int i = 0; keys != null && i < keys.length(); ++i) {
                        String key = keys.get(i).toString();
                        JSONObject article = articles.getJSONObject(key);
                        result[i] = HSKBItem.createForArticle(key, article.getString("name"), article.getString("content"));
                    }
                    return result;
                }
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(HSKBItem[] result) {
            // doInBackground returns null only from its catch, after setting error, so a null
            // result here is reported as a VolleyError wrapping that exception.
            if (result != null) {
                successListener.onSuccess(result);
            } else if (error != null) {
                errorListener.onErrorResponse(new VolleyError(error));
            }
        }
    }
}
