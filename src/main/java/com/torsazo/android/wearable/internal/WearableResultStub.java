/*
 * Gives every wearable callback a default body that throws UnsupportedOperationException, so a
 * concrete result handler overrides only the callbacks its request can receive. A reply that
 * reaches a callback the subclass did not override fails with that exception instead of being
 * ignored. The class declares no abstract methods, so a subclass is free to override any subset of
 * them.
 */
package com.torsazo.android.wearable.internal;

import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public abstract class WearableResultStub extends IWearableCallbacks.Stub {
    public WearableResultStub() {
    }

    @Override
    public void onBoolean(boolean b) throws RemoteException {
        // Runs only when a boolean result reaches a handler that did not override this method.
        // Every callback below follows the same rule for its own result type, and the declared
        // RemoteException is there for overriding bodies.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatus(Status status) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataHolder(DataHolder dataHolder) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPutDataResponse(PutDataResponse putDataResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGetDataItemResponse(GetDataItemResponse getDataItemResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGetFdForAssetResponse(GetFdForAssetResponse getFdForAssetResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGetLocalNodeResponse(GetLocalNodeResponse getLocalNodeResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGetConfigResponse(GetConfigResponse getConfigResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGetConnectedNodesResponse(GetConnectedNodesResponse getConnectedNodesResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSendMessageResponse(SendMessageResponse sendMessageResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDeleteDataItemsResponse(DeleteDataItemsResponse deleteDataItemsResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStorageInfoResponse(StorageInfoResponse storageInfoResponse) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
