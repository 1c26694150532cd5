/*
 * Immutable message on a ticket holding the writer's name, its text, its creation time as the
 * string it was given, and whether the user sent it.
 */
package com.melnerix.helpstack.model;

/**
 * One message on a ticket: the user's or the help desk's reply.
 */
public class HSTicketUpdate {
    private final String name;
    private final String text;
    private final String createdAt;
    /**
     * True for the user's own message and false for a help-desk reply.
     */
    private final boolean fromUser;

    public HSTicketUpdate(String name, String text, String createdAt, boolean fromUser) {
        this.name = name;
        this.text = text;
        this.createdAt = createdAt;
        this.fromUser = fromUser;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isFromUser() {
        return fromUser;
    }
}
