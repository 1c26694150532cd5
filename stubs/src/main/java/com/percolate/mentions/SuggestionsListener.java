/*
 * Stand-in for Percolate's mentions library (com.percolate.mentions, not served by any registry):
 * told when suggestions should show or hide.
 */
package com.percolate.mentions;

public interface SuggestionsListener {
    void displaySuggestions(boolean display);
}
