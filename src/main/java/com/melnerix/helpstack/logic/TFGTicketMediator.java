package com.melnerix.helpstack.logic;

import android.content.Context;

import com.melnerix.helpstack.model.HSUser;

/**
 * Links the help screens' user and tickets with the stored ticket status.
 */
public class TFGTicketMediator {
    private static TFGTicketMediator instance;

    private final Context context;

    private TFGTicketMediator(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new TFGTicketMediator(context.getApplicationContext());
    }

    public static TFGTicketMediator getInstance() {
        return instance;
    }

    /** The email of the user who wrote to the help desk from this install, or null. */
    public String getUserEmail() {
        HSUser user = HSSource.getInstance(context).getUser();
        return user == null ? null : user.getEmail();
    }

    /** The user read the ticket up to lastTimestamp. */
    public void onTicketSeen(String ticketId, String lastTimestamp) {
        TFGTicketUpdateStatus status = TFGTicketUpdateStatus.getInstance();
        status.setLastTimestamp(ticketId, lastTimestamp);
        status.setHasUnseenComments(ticketId, false);
        status.saveTicketsOnDisk();
        status.notifyObserversOfStatusChange();
    }
}
