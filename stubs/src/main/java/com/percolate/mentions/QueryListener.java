/*
 * Stand-in for Percolate's mentions library (com.percolate.mentions, not served by any registry):
 * told the text typed after "@".
 */
package com.percolate.mentions;

public interface QueryListener {
    void onQueryReceived(String query);
}
