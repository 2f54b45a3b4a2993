// Stand-in for Google Play games services (not served by the registries here): the signed-in player.
package com.google.android.gms.games;

public final class Player {

    private final String displayName;

    Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
