package com.melnerix.helpstack.logic;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

import org.json.JSONObject;

/**
 * The help desk behind the help screens: knowledge base, tickets and their replies.
 */
public abstract class HSGear {

    public interface TicketsUpdateCallback {
        void onUpdateFinished(int newMessagesAmount);
    }

    /** Sections (section null) or the articles of a section; this gear has no knowledge base. */
    public void fetchKBArticle(String uniqueRequestTag, HSKBItem section, RequestQueue queue,
                               OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
        successListener.onSuccess(new HSKBItem[0]);
    }

    /** The user's tickets on the help desk other than the cached ones; this gear knows none. */
    public void fetchAllTicketsFromRemote(OnFetchedArraySuccessListener successListener, RequestQueue queue,
                                          String userEmail, HSCachedTicket cachedTicket) {
        successListener.onSuccess(new HSTicket[0]);
    }

    public abstract void createNewTicket(String uniqueRequestTag, HSUser user, String topic, String subject, String content,
                                         String section, String article, HSUploadAttachment[] attachments, RequestQueue queue,
                                         OnNewTicketFetchedSuccessListener successListener, Response.ErrorListener errorListener);

    /** The messages of a ticket, as HSTicketUpdate items, oldest first. */
    public abstract void fetchAllUpdateOnTicket(String uniqueRequestTag, HSTicket ticket, RequestQueue queue,
                                                OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener);

    /** Marks the stored tickets updated since they were last seen and reports how many have unseen replies. */
    public abstract void checkIfThereAreUpdatesOnTickets(TicketsUpdateCallback callback, RequestQueue queue, String userEmail);

    public JSONObject getSections() {
        return null;
    }
}
