/*
 * Mutable mention record that implements Mentionable's name, offset and length accessors. It also
 * carries the player's public id, which Mentionable has no accessor for;
 * MentionableInputFieldPlugin reads that id by checking whether a Mentionable is this class.
 */
package unity.mentions.libs.tfg.com.tfgmentions.models;

import com.percolate.mentions.Mentionable;

/**
 * A user mentioned in the text: the name shown, the player's public id and where the name stands.
 */
public class Mention implements Mentionable {
    private String mentionName;
    /**
     * Outside the Mentionable interface, so code holding only a Mentionable needs a cast to read
     * it.
     */
    private String mentionPublicId;
    /**
     * Offset and length stay 0 until they are set.
     */
    private int mentionOffset;
    private int mentionLength;

    @Override
    public String getMentionName() {
        return mentionName;
    }

    @Override
    public void setMentionName(String mentionName) {
        this.mentionName = mentionName;
    }

    public String getMentionPublicId() {
        return mentionPublicId;
    }

    public void setMentionPublicId(String mentionPublicId) {
        this.mentionPublicId = mentionPublicId;
    }

    @Override
    public int getMentionOffset() {
        return mentionOffset;
    }

    @Override
    public void setMentionOffset(int mentionOffset) {
        this.mentionOffset = mentionOffset;
    }

    @Override
    public int getMentionLength() {
        return mentionLength;
    }

    @Override
    public void setMentionLength(int mentionLength) {
        this.mentionLength = mentionLength;
    }
}
