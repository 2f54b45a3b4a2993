// Stand-in for Google Play games services (not served by the registries here): the bytes of an
// open saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {

    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    void close() {
        bytes = null;
    }

    public byte[] readFully() throws IOException {
        if (bytes == null) throw new IOException("Snapshot contents are closed");
        return bytes.clone();
    }
}
