// Stand-in for Google Play services (a sign-in service, not rebuilt here): a client that connects
// when an account has been chosen (Games.account) and otherwise fails with a sign-in resolution.
// Like the real client, it answers later on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;

public class GoogleApiClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        /**
         * The context is dropped.
         */
        public Builder(Context context) {
        }

        /**
         * Each call replaces the last callbacks; the library keeps every one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        /**
         * The API and options are dropped, and build() accepts a builder with none, where the
         * library throws.
         */
        public <O> Builder addApi(Object api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, connectionFailedListener);
        }
    }

    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        connectionCallbacks = callbacks;
        connectionFailedListener = listener;
    }

    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                if (Games.account != null) {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                } else {
                    Intent signIn = new Intent(ACTION_SIGN_IN).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void clearDefaultAccountAndReconnect() {
        Games.account = null;
        disconnect();
        connect();
    }
}
