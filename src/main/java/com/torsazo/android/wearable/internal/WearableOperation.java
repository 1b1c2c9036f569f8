/*
 * Base for wearable API calls: each subclass runs as an API method bound to the wearable client
 * through the wearable client key.
 */
package com.torsazo.android.wearable.internal;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.internal.ApiImplementation;
import com.torsazo.android.wearable.Wearable;

public abstract class WearableOperation<R extends Result> extends ApiImplementation.ApiMethod<R, WearableClientImpl> {
    protected WearableOperation() {
        super(Wearable.CLIENT_KEY);
    }
}
