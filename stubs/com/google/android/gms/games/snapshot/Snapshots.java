// Stand-in for Google Play games services (not served by the registries here): the saved games API.
// Committed saved games are kept in memory by name, so that they can be opened again, and the
// saved-games screen is the Intent a device would show, refused to a client that is not connected.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Snapshots {

    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    static final int STATUS_OK = 0;
    static final int STATUS_NOT_SIGNED_IN = 4;
    static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    public static final class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The stand-in keeps one copy of each saved game, so it has no conflicts. */
        public String getConflictId() {
            return null;
        }
    }

    public static final class CommitSnapshotResult {
        private final Status status;

        CommitSnapshotResult(int statusCode) {
            this.status = new Status(statusCode);
        }

        public Status getStatus() {
            return status;
        }
    }

    private static final class Saved {
        final SnapshotMetadata metadata;
        final byte[] bytes;

        Saved(SnapshotMetadata metadata, byte[] bytes) {
            this.metadata = metadata;
            this.bytes = bytes;
        }
    }

    private final Map<String, Saved> saved = new ConcurrentHashMap<>();

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        if (!client.isConnected()) return new PendingResult<>(new OpenSnapshotResult(STATUS_NOT_SIGNED_IN, null));
        Saved known = saved.get(name);
        if (known == null && !createIfNotFound) {
            return new PendingResult<>(new OpenSnapshotResult(STATUS_SNAPSHOT_NOT_FOUND, null));
        }
        Snapshot snapshot = known == null ? new Snapshot(new SnapshotMetadata(name, ""), new byte[0])
                : new Snapshot(known.metadata, known.bytes);
        return new PendingResult<>(new OpenSnapshotResult(STATUS_OK, snapshot));
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
                                                             SnapshotMetadataChange change) {
        if (!client.isConnected()) return new PendingResult<>(new CommitSnapshotResult(STATUS_NOT_SIGNED_IN));
        try {
            String name = snapshot.getMetadata().getUniqueName();
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            saved.put(name, new Saved(new SnapshotMetadata(name, change.getDescription()), bytes));
            return new PendingResult<>(new CommitSnapshotResult(STATUS_OK));
        } catch (java.io.IOException e) {
            return new PendingResult<>(new CommitSnapshotResult(STATUS_SNAPSHOT_NOT_FOUND));
        }
    }

    /** Closes an opened saved game without keeping any change; its contents can't be read after. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        snapshot.getSnapshotContents().close();
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
                                                            Snapshot snapshot) {
        return open(client, snapshot.getMetadata().getUniqueName(), true);
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton,
                                          boolean allowDelete, int maxSnapshots) {
        if (!client.isConnected()) throw new IllegalStateException("the games client is not connected");
        return new Intent(ACTION_SELECT_SNAPSHOT).putExtra("title", title).putExtra("allowAdd", allowAddButton)
                .putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
    }

    /** The saved game's metadata, or null when nothing is saved under the name. */
    public SnapshotMetadata getMetadata(String name) {
        Saved known = saved.get(name);
        return known == null ? null : known.metadata;
    }

    /** What the saved-games screen lists: each saved game's metadata. */
    public List<SnapshotMetadata> getSaved() {
        List<SnapshotMetadata> list = new ArrayList<>();
        for (Saved known : saved.values()) list.add(known.metadata);
        return list;
    }

    /** Keeps bytes under a name, as another device would have saved them. */
    public void put(String name, byte[] bytes) {
        saved.put(name, new Saved(new SnapshotMetadata(name, ""), bytes));
    }
}
