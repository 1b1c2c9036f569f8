/*
 * Declares the callback AccountApi answers through: the parsed bean on success, the VolleyError
 * otherwise.
 */
package com.torsazo.appstore.account.network;

import com.android.volley.VolleyError;

/**
 * Answers of AccountApi. Each request gets exactly one call, on the main thread.
 */
public class NetworkCallbacks {

    public interface ResponseCallback<T> {
        void onResponse(T data, boolean isMainThread);

        void onError(VolleyError error, boolean isMainThread);
    }
}
