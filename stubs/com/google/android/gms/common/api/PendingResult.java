// Stand-in for Google Play services (not served by the registries here): a call's result. The
// stand-in works in memory, so the result is there at once and await() hands it over.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
