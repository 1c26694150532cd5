/*
 * Serializable help-desk ticket with an id, subject and description. There are no setters, so only
 * createATicket fills the fields; the default constructor leaves all three null until the factory
 * assigns them.
 */
package com.melnerix.helpstack.model;

import java.io.Serializable;

/**
 * A ticket on the help desk.
 */
public class HSTicket implements Serializable {
    private String ticketId;
    private String subject;
    private String description;

    public static HSTicket createATicket(String id, String subject, String description) {
        HSTicket ticket = new HSTicket();
        ticket.ticketId = id;
        ticket.subject = subject;
        ticket.description = description;
        return ticket;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }
}
