// Stand-in for Google Play games services (not served by the registries here): the achievements
// API. Unlocked achievements are kept in memory, where a test can read them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Achievements {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void unlock(GoogleApiClient client, String id) {
        if (client.isConnected()) unlocked.add(id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("the games client is not connected");
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public Set<String> getUnlocked() {
        return unlocked;
    }
}
