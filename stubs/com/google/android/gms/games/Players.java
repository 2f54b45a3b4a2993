// Stand-in for Google Play games services (not served by the registries here): the player API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {

    private static final Player STAND_IN = new Player("Player");

    /** The player signed in on the client, or null while it is not connected. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? STAND_IN : null;
    }
}
