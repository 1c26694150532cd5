package com.eldatec.libs.core;

/**
 * The player as the game identifies them to the libraries.
 */
public class PlayerInfo {
    private final String id;

    public PlayerInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
