// Stand-in for Google Play Games' player (not served).
package com.google.android.gms.games;

/**
 * A class here; in Play Games, an interface.
 */
public class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
