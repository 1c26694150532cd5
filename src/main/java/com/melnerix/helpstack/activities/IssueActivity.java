/*
 * Shows the messages of the ticket passed in the "ticket" extra, labelling the user's own as
 * "You", then marks the ticket seen up to its newest message.
 */
package com.melnerix.helpstack.activities;

import android.os.Bundle;

import com.melnerix.helpstack.logic.TFGTicketMediator;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSTicketUpdate;

/**
 * One issue: its messages and the help desk's replies, which are then seen.
 */
public class IssueActivity extends HSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HSTicket ticket = (HSTicket) getIntent().getSerializableExtra("ticket");
        setTitle(ticket.getSubject());
        helpStack.getGear().fetchAllUpdateOnTicket("FETCH_UPDATES", ticket, helpStack.getRequestQueue(), items -> {
            // Stays empty when there are no messages. Otherwise it ends as the last message's
            // time, which is the newest because the gear lists messages oldest first.
            String last = "";
            for (Object item : items) {
                HSTicketUpdate update = (HSTicketUpdate) item;
                text((update.isFromUser() ? "You" : update.getName()) + " (" + update.getCreatedAt() + "):\n" + update.getText());
                last = update.getCreatedAt();
            }
            TFGTicketMediator.getInstance().onTicketSeen(ticket.getTicketId(), last);
        }, error -> text("The replies could not be loaded."));
    }
}
