/*
 * Maps each supported game to the content provider authority holding its shared data.
 * GetGameAuthority returns null for a game with no entry.
 */
package com.eldatec.libs.shareddata.contract;

import java.util.HashMap;
import java.util.Map;

public final class GameAuthorityTable {

    static final Map<Game, String> gameAuthority = new HashMap<>();
    static {
        gameAuthority.put(Game.SNIPER3D, "com.eldatec.libs.sniper3d.shareddata");
    }

    public enum Game {
        SNIPER3D
    }

    public static String GetGameAuthority(Game g) {
        return gameAuthority.get(g);
    }
}
