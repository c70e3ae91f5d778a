// Stand-in for Google Play Games (a sign-in service, not rebuilt here): a signed-in player.
package com.google.android.gms.games;

/**
 * A class here; in the library, Player is an interface.
 */
public class Player {
    private final String playerId;
    private final String name;
    private final String displayName;

    public Player(String playerId, String name, String displayName) {
        this.playerId = playerId;
        this.name = name;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
