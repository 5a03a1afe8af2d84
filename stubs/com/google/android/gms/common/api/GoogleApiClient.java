// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services), which
// can't be had here. The client stands for this device's link to the in-process Nearby service
// (see Nearby): connecting needs no remote service, so it completes at once and the connection
// callbacks are posted to the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.nearby.Nearby;

import java.util.ArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final ArrayList<Object> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        /**
         * Builds the client; it is not connected yet.
         */
        public GoogleApiClient b() {
            // This builds with no API added; the library's builder throws when none was added.
            return new GoogleApiClient(connectionCallbacks, failedListeners, apis);
        }
    }

    private static final int ERROR_API_UNAVAILABLE = 1;

    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private final ArrayList<OnConnectionFailedListener> failedListeners;
    private final ArrayList<Object> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private GoogleApiClient(ArrayList<ConnectionCallbacks> connectionCallbacks,
                            ArrayList<OnConnectionFailedListener> failedListeners, ArrayList<Object> apis) {
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
        this.apis = new ArrayList<>(apis);
    }

    /**
     * Connects. Only the Nearby connections API is served; a client built without it fails.
     */
    public void b() {
        if (connected) {
            return;
        }
        if (!apis.contains(Nearby.CONNECTIONS_API)) {
            final ConnectionResult result = new ConnectionResult(ERROR_API_UNAVAILABLE,
                    "No API that this device serves was added to the client");
            for (final OnConnectionFailedListener listener : failedListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionFailed(result);
                    }
                });
            }
            return;
        }
        connected = true;
        for (final ConnectionCallbacks callbacks : connectionCallbacks) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onConnected(null);
                }
            });
        }
    }

    /**
     * Disconnects; advertising, discovery and endpoint connections of this client end with it.
     */
    public void c() {
        if (connected) {
            Nearby.Connections.a(this);
            connected = false;
        }
    }

    /**
     * Disconnects and connects again.
     */
    public void d() {
        c();
        b();
    }

    /**
     * True while connected.
     */
    public boolean e() {
        return connected;
    }

    /**
     * True while a connection is being made; connecting completes at once here, so never.
     */
    public boolean f() {
        return false;
    }
}
