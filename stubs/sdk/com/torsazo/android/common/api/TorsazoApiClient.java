// Stand-in for the maker's wearable client library TorsazoApiClient. There is no watch or companion
// service here: connect() reports the client connected at once so the app's onConnected path runs.
package com.torsazo.android.common.api;

import android.content.Context;

import com.torsazo.android.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class TorsazoApiClient {
    private final List<ConnectionCallbacks> callbacks;

    private TorsazoApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public TorsazoApiClient build() {
            return new TorsazoApiClient(callbacks);
        }
    }
}
