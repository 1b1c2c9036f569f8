/*
 * Binder interface for download callbacks, in the form that AIDL generates: Stub is the receiving
 * side that unpacks each call from a Parcel, and Stub.Proxy is the sending side that packs it.
 * Both sides must agree on the descriptor string, the transaction codes and the order of
 * arguments; changing any of them on one side breaks every call. Each call waits for the receiver
 * and rethrows its exception to the sender.
 */
package com.torsazo.appstore.service.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * download delegate interface.
 */
public interface IDownloadDelegate extends IInterface {
    /**
     * Subclasses such as DownloadDelegate implement the three callbacks; the constructor registers
     * the object under the descriptor so asInterface can find it in-process.
     */
    abstract class Stub extends Binder implements IDownloadDelegate {
        public Stub() {
            // attachInterface links this object with the descriptor, so queryLocalInterface on the
            // same binder returns it.
            this.attachInterface(this, "com.torsazo.appstore.service.download.AIDLDownloadDelegate");
        }

        public static IDownloadDelegate asInterface(IBinder obj) {
            if (obj == null)
                return null;

            // queryLocalInterface returns the object only when the binder lives in this process;
            // the callbacks are then plain method calls with no parceling.
            IInterface iin = obj
                    .queryLocalInterface("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
            if (iin != null && iin instanceof IDownloadDelegate)
                return (IDownloadDelegate) iin;

            // For a binder from another process every call goes through the proxy and transact.
            return new IDownloadDelegate.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxy writes
                // as its token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    return true;
                }
                case TRANSACTION_onStart: {
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // SecurityException when it differs.
                    data.enforceInterface("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    // Read in the order Proxy.onStart writes: id, url, file, totalSize, startPos.
                    int id = data.readInt();
                    String url = data.readString();
                    String file = data.readString();
                    int totalSize = data.readInt();
                    int startPos = data.readInt();
                    this.onStart(id, url, file, totalSize, startPos);
                    // Tells the caller no exception occurred; the proxy's readException reads this
                    // marker.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    // Order matches Proxy.onProgress: id, finished, total, then speed as a float.
                    int id = data.readInt();
                    int finished = data.readInt();
                    int total = data.readInt();
                    float speed = data.readFloat();
                    this.onProgress(id, finished, total, speed);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    // Order matches Proxy.onError: id, error code, path.
                    int id = data.readInt();
                    int error = data.readInt();
                    String path = data.readString();
                    this.onError(id, error, path);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here are left to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadDelegate {
            /**
             * Binder of the receiving side, used for every transact.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStart(int id, String url, String file, int totalSize, int startPos)
                    throws RemoteException {
                // Both parcels come from the pool and go back in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    data.writeInt(id);
                    data.writeString(url);
                    data.writeString(file);
                    data.writeInt(totalSize);
                    data.writeInt(startPos);
                    // Flags 0 makes the call synchronous: it blocks until the receiver's
                    // onTransact has returned and written its reply.
                    remote.transact(Stub.TRANSACTION_onStart, data, reply, 0);
                    // Rethrows here an exception the receiver wrote into the reply in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int id, int finished, int total, float speed)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    data.writeInt(id);
                    data.writeInt(finished);
                    data.writeInt(total);
                    data.writeFloat(speed);
                    // Same pattern as onStart, with speed sent as a float.
                    remote.transact(Stub.TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The third argument is the saved file's path after a success, null after a failure.
             */
            @Override
            public void onError(int id, int error, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.appstore.service.download.AIDLDownloadDelegate");
                    data.writeInt(id);
                    data.writeInt(error);
                    data.writeString(path);
                    // The path goes out with writeString, so a null path arrives as null on the
                    // other side.
                    remote.transact(Stub.TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow declaration order; Stub and Proxy both
         * use these constants, which keeps them in step.
         */
        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;
    }

    public void onStart(int id, String url, String file, int totalSize, int startPos)
            throws RemoteException;

    public void onProgress(int id, int finished, int total, float speed) throws RemoteException;

    public void onError(int id, int error, String path) throws RemoteException;
}
