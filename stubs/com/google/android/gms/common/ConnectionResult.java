// Stand-in for Google Play services (not served by the registries here): why a connection failed.
package com.google.android.gms.common;

import android.content.Intent;

public class ConnectionResult {

    private final Intent resolution;

    public ConnectionResult(Intent resolution) {
        this.resolution = resolution;
    }

    /** The screen that can fix the failure, or null when none can. */
    public Intent getResolution() {
        return resolution;
    }
}
