/*
 * Immutable pair of a player's public id and the nickname that the suggestions list shows and
 * highlights.
 */
package unity.mentions.libs.tfg.com.tfgmentions.models;

/**
 * A player that can be mentioned.
 */
public class User {
    private final String publicId;
    private final String nickname;

    public User(String publicId, String nickname) {
        this.publicId = publicId;
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPublicId() {
        return publicId;
    }
}
