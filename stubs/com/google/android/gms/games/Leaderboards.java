// Stand-in for Google Play games services (not served by the registries here): the leaderboards
// API. Each leaderboard keeps the player's best score in memory, where a test can read it.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Leaderboards {

    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private final Map<String, Long> best = new ConcurrentHashMap<>();

    public void submitScore(GoogleApiClient client, String id, long score) {
        if (client.isConnected()) best.merge(id, score, Math::max);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        if (!client.isConnected()) throw new IllegalStateException("the games client is not connected");
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, id);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("the games client is not connected");
        return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
    }

    /** The best score submitted to the leaderboard, or null when none was. */
    public Long getBest(String id) {
        return best.get(id);
    }
}
