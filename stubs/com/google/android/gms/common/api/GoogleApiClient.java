// Stand-in for Google Play services (not served by the registries here): the client of the games
// services. connect() signs in a stand-in player and calls back on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        /**
         * The context is ignored in this stub.
         */
        public Builder(Context context) {
            client = new GoogleApiClient();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            client.scopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private final List<Api> apis = new ArrayList<>();
    private final List<Scope> scopes = new ArrayList<>();
    private volatile boolean connected;

    public void connect() {
        if (connected) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Here connecting succeeds whenever any API was added, without checking scopes or
                // signing anyone in, unlike Play services, where it can fail and hand back a
                // resolution that asks for sign-in.
                if (apis.isEmpty()) {
                    // nothing to connect to: no API was asked for
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(null));
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
