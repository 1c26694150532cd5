/*
 * Talks to a Zendesk-style help desk over its REST API. Each request is a ZendeskJsonObjectRequest
 * with a Basic Authorization header built from the stored credentials, added to the caller's
 * Volley queue. Ticket creation records the new ticket in TFGTicketUpdateStatus, and the comment
 * fetch turns comments into HSTicketUpdate items. The update check searches the user's recent
 * tickets and flags stored ones changed since they were last seen. HSGear's abstract
 * createNewTicket stays abstract here.
 */
package com.melnerix.helpstack.gears;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.OnFetchedArraySuccessListener;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSTicketUpdate;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gear for a Zendesk-style help desk (REST API v2 under the instance url, Basic auth).
 */
public abstract class HSZendeskGear extends HSGear {
    private static final String TAG = "HSZendeskGear";

    /**
     * The url and credentials are read at each request, so the setters affect only requests made
     * after them.
     */
    private String instanceUrl;
    private String username;
    private String password;

    public HSZendeskGear(String instanceUrl, String username, String password) {
        this.instanceUrl = instanceUrl;
        this.username = username;
        this.password = password;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    protected String getApiUrl() {
        // Adds a slash only when it is missing, so an instance url with or without a trailing
        // slash gives the same base ending in "/api/v2/".
        return (instanceUrl.endsWith("/") ? instanceUrl : instanceUrl + "/") + "api/v2/";
    }

    protected String addParamsToUrl(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        // Starts with "&" if the url already has a query, and every parameter after the first uses
        // "&".
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Keys and values are form-encoded: include=users stays include=users, and a space
                // becomes "+". An empty map leaves the url unchanged.
                builder.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    /** Creates the ticket with the user as requester; its status is stored as seen up to its creation. */
    public void createNewTicket(String uniqueRequestTag, final HSUser user, String subject, String content,
                                HSUploadAttachment[] attachments, RequestQueue queue,
                                final OnNewTicketFetchedSuccessListener successListener,
                                final Response.ErrorListener errorListener, JSONObject customFields) {
        JSONObject body;
        try {
            // A null customFields is dropped by put, so the body then has no custom_fields key.
            // The requester is given by name and email.
            body = new JSONObject().put("ticket", new JSONObject()
                    .put("subject", subject)
                    .put("comment", new JSONObject().put("body", content))
                    .put("requester", new JSONObject().put("name", user.getFullName()).put("email", user.getEmail()))
                    .put("custom_fields", customFields));
        } catch (JSONException e) {
            // A body that cannot be built is reported through errorListener at once, and no
            // request is queued.
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        ZendeskJsonObjectRequest request = new ZendeskJsonObjectRequest(uniqueRequestTag, Request.Method.POST,
                getApiUrl() + "tickets.json", body, response -> {
            try {
                JSONObject ticket = response.getJSONObject("ticket");
                String id = ticket.getString("id");
                TFGTicketUpdateStatus.getInstance().add(id, ticket.getString("updated_at"));
                // The success listener gets the user that was passed in, together with a ticket
                // built from the response's id, subject and description.
                successListener.onSuccess(user, HSTicket.createATicket(id, ticket.getString("subject"), ticket.getString("description")));
            } catch (JSONException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }, errorListener);
        // Must run before the request is queued, since getHeaders returns only what addCredential
        // stored.
        request.addCredential(username, password);
        queue.add(request);
    }

    @Override
    public void fetchAllUpdateOnTicket(String uniqueRequestTag, HSTicket ticket, RequestQueue queue,
                                       final OnFetchedArraySuccessListener successListener, final Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        // Asks the API to include the comment authors, so their names and roles come in the same
        // response.
        params.put("include", "users");
        String url = addParamsToUrl(getApiUrl() + "tickets/" + ticket.getTicketId() + "/comments.json", params);
        ZendeskJsonObjectRequest request = new ZendeskJsonObjectRequest(uniqueRequestTag, url, response -> {
            try {
                Map<String, JSONObject> users = new HashMap<>();
                JSONArray usersJson = response.getJSONArray("users");
                for (int i = 0; i < usersJson.length(); i++) {
                    users.put(usersJson.getJSONObject(i).getString("id"), usersJson.getJSONObject(i));
                }
                JSONArray comments = response.getJSONArray("comments");
                HSTicketUpdate[] updates = new HSTicketUpdate[comments.length()];
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    JSONObject author = users.get(comment.getString("author_id"));
                    // An author who is not found gives an empty name and counts as not from the
                    // user. Only the "end-user" role marks a message as the user's.
                    updates[i] = new HSTicketUpdate(author == null ? "" : author.getString("name"), comment.getString("body"),
                            comment.getString("created_at"), author != null && "end-user".equals(author.getString("role")));
                }
                successListener.onSuccess(updates);
            } catch (JSONException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }, errorListener);
        request.addCredential(username, password);
        queue.add(request);
    }

    @Override
    public void checkIfThereAreUpdatesOnTickets(final TicketsUpdateCallback callback, RequestQueue queue, String userEmail) {
        final TFGTicketUpdateStatus status = TFGTicketUpdateStatus.getInstance();
        final Set<String> ids = status.getListOfIDs();
        // With no stored tickets, the callback gets 0 at once and nothing is sent.
        if (ids.isEmpty()) {
            callback.onUpdateFinished(0);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Searches the user's tickets updated after the earliest stored timestamp, so one request
        // covers every stored ticket.
        params.put("query", "type:ticket updated>" + status.getMinimumTimestamp() + " requester:" + userEmail);
        ZendeskJsonObjectRequest request = new ZendeskJsonObjectRequest("CHECK_UPDATES", addParamsToUrl(getApiUrl() + "search.json", params), response -> {
            try {
                JSONArray results = response.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject ticket = results.getJSONObject(i);
                    String id = ticket.getString("id");
                    if (ids.contains(id)) {
                        // Timestamps are compared as text, which puts later times higher when both
                        // share the same fixed layout. A later updated_at flags the ticket, and
                        // nothing in this check clears the flag.
                        if (ticket.getString("updated_at").compareTo(status.lastTimestampOfTicket(id)) > 0) {
                            status.setHasUnseenComments(id, true);
                        }
                        status.setIsClosed(id, "closed".equals(ticket.getString("status")));
                    }
                }
                status.saveTicketsOnDisk();
                status.notifyObserversOfStatusChange();
                int unseen = 0;
                // Counts over all stored tickets, not just this search's results; for example,
                // three stored with one flagged earlier and one flagged now gives 2.
                for (String id : ids) {
                    if (status.hasUnseenComments(id)) unseen++;
                }
                callback.onUpdateFinished(unseen);
            } catch (JSONException e) {
                // On unreadable JSON, or on a network error, the failure is only logged and the
                // callback is not called.
                Log.w(TAG, "Unreadable ticket search", e);
            }
        }, error -> Log.w(TAG, "Ticket update check failed", error));
        request.addCredential(username, password);
        queue.add(request);
    }

    /**
     * Adds a tag, so queue.cancelAll(tag) can drop pending requests of one kind, and keeps its own
     * header map.
     */
    protected static class ZendeskJsonObjectRequest extends JsonObjectRequest {
        private final Map<String, String> headers = new HashMap<>();

        public ZendeskJsonObjectRequest(String tag, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            this(tag, Request.Method.GET, url, null, listener, errorListener);
        }

        public ZendeskJsonObjectRequest(String tag, int method, String url, JSONObject body,
                                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
            setTag(tag);
        }

        public void addCredential(String user, String pass) {
            String credential = user + ":" + pass;
            // Base64 of "user:pass" without line breaks, so it fits one header line. A second call
            // replaces the first.
            headers.put("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Replaces JsonObjectRequest's headers entirely, so a request without addCredential is
            // sent with no extra headers.
            return headers;
        }
    }

    /**
     * Holds the success and error listeners for array responses, for subclasses whose response
     * listeners report through them.
     */
    protected abstract static class ZendeskArrayBaseListener<T> implements Response.Listener<T> {
        protected OnFetchedArraySuccessListener successListener;
        protected Response.ErrorListener errorListener;

        public ZendeskArrayBaseListener(OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
            this.successListener = successListener;
            this.errorListener = errorListener;
        }
    }
}
