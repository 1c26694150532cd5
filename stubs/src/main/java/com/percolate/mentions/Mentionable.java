/*
 * Stand-in for Percolate's mentions library (com.percolate.mentions, not served by any registry):
 * a mention inserted into the text, with its place in the text.
 */
package com.percolate.mentions;

public interface Mentionable {
    String getMentionName();

    void setMentionName(String name);

    int getMentionOffset();

    void setMentionOffset(int offset);

    int getMentionLength();

    void setMentionLength(int length);
}
