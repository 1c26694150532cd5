/*
 * Receives the user and the ticket once the help desk has created the ticket.
 */
package com.melnerix.helpstack.logic;

import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

public interface OnNewTicketFetchedSuccessListener {
    void onSuccess(HSUser user, HSTicket ticket);
}
