package com.melnerix.helpstack.model;

/**
 * The tickets this install created, kept by HSSource.
 */
public class HSCachedTicket {
    private HSTicket[] tickets = new HSTicket[0];

    public HSTicket[] getTickets() {
        return tickets;
    }

    public void setTickets(HSTicket[] tickets) {
        this.tickets = tickets;
    }
}
