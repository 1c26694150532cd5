/*
 * Receives help-screen events from the activities. Every method here is empty, so a subclass
 * overrides only the events it needs and is passed to setListener.
 */
package com.melnerix.helpstack;

/**
 * Told what the player does in the help screens.
 */
public class HelpStackListener {
    public void onResumeHelp() {
    }

    public void onOpenHelp(String topic) {
    }

    public void onCloseHelp() {
    }

    public void onViewArticle(String articleId) {
    }

    public void onCloseArticle(String articleId) {
    }

    public void onReviewArticle(String articleId, boolean isHelpful) {
    }

    public void onTicketSubmitted(String ticketId) {
    }

    public void onFailedToSubmitTicket(Exception ex) {
    }
}
