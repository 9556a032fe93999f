/*
 * Stand-in for Google Play services' GoogleApiClient. A connection completes at once: it signs the
 * one local player in, or, while a run has made connections fail (failConnections), reports that
 * failure.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private final Set<Api> mApis = new HashSet<Api>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static ConnectionResult sFailure;

    private final Builder mBuilder;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    /** Run side: every connection from now on fails with that result; null lets them succeed. */
    public static void failConnections(ConnectionResult failure) {
        sFailure = failure;
    }

    public void connect() {
        if (mConnected) return;
        if (sFailure != null) {
            mBuilder.mFailedListener.onConnectionFailed(sFailure);
        } else {
            mConnected = true;
            mBuilder.mCallbacks.onConnected(null);
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Whether the client is connected and was built with that service. */
    public boolean hasConnectedApi(Api api) {
        return mConnected && mBuilder.mApis.contains(api);
    }
}
