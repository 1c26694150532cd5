/*
 * Lists the tickets cached on this device first, then appends those the gear finds remotely for
 * the stored email. Each button opens IssueActivity.
 */
package com.melnerix.helpstack.activities;

import android.content.Intent;
import android.os.Bundle;

import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.logic.TFGTicketMediator;
import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSTicket;

/**
 * The user's issues: those created here, then the others the help desk finds for the user.
 */
public class IssuesActivity extends HSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("My issues");
        HSCachedTicket cached = HSSource.getInstance(this).getCachedTicket();
        for (HSTicket ticket : cached.getTickets()) {
            add(ticket);
        }
        // Gets the cached list so the gear can leave those tickets out of its remote results.
        helpStack.getGear().fetchAllTicketsFromRemote(items -> {
            for (Object item : items) {
                add((HSTicket) item);
            }
        }, helpStack.getRequestQueue(), TFGTicketMediator.getInstance().getUserEmail(), cached);
    }

    private void add(HSTicket ticket) {
        // Read once when the button is made, so the mark shows the state at that moment; for
        // example, a ticket flagged unseen shows as "Subject (new reply)".
        boolean unseen = TFGTicketUpdateStatus.getInstance().hasUnseenComments(ticket.getTicketId());
        button(ticket.getSubject() + (unseen ? " (new reply)" : ""),
                v -> startActivity(new Intent(this, IssueActivity.class).putExtra("ticket", ticket)));
    }
}
