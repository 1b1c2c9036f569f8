/*
 * Defines the Binder contract for controlling downloads across processes. A caller gets an
 * implementation from RemoteStub.asInterface, which hands back the in-process object directly when
 * the binder is local and otherwise wraps it in RemoteProxy. Each proxy method writes the
 * descriptor token and its arguments into a Parcel, sends it under a fixed transaction code, then
 * reads back the exception status and any result. RemoteStub.onTransact reads the same fields in
 * the same order and calls the abstract method a subclass supplies. The descriptor string and the
 * TRANSACTION_ codes are the state both sides must share, so argument order and code numbers
 * cannot change on one side only.
 */
package com.torsazo.appstore.service.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidlRemoteInterface extends IInterface {
    /**
     * Server-side base that subclasses extend to supply the six operations; calls from another
     * process arrive through onTransact, while callers in the same process get this object back
     * from asInterface and call it directly.
     */
    abstract class RemoteStub extends Binder implements AidlRemoteInterface {
        public RemoteStub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process finds it and asInterface can skip parceling altogether.
            attachInterface(this, AIDLREMOTEINTERFACE_DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a new RemoteProxy, so every call with a remote binder builds a
         * fresh proxy.
         */
        public static AidlRemoteInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
            // A local interface of some other type also falls back to a proxy instead of a bad
            // cast.
            return (iin == null || !(iin instanceof AidlRemoteInterface)) ? new RemoteProxy(iBinder) : (AidlRemoteInterface)iin;
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the token the proxy wrote, and enforceInterface throws
         * SecurityException when it differs from the descriptor; arguments are then read in
         * exactly the order RemoteProxy wrote them.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_pauseAll:
                    data.enforceInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    pauseAll();
                    // The status header has to be written before any result, because the proxy
                    // calls readException before it reads anything else.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_exitService:
                    data.enforceInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    exitService();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startDownload:
                    data.enforceInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    // Arguments come off the parcel in proxy order: group, url, savePath, md5,
                    // type, then the callback binder, which is converted through
                    // IDownloadDelegate.Stub.asInterface.
                    int _result = startDownload(data.readInt(), data.readString(), data.readString(),
                            data.readString(),
                            data.readInt(),
                            IDownloadDelegate.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_cancelGroup:
                    data.enforceInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    cancelGroup(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopAll:
                    data.enforceInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    stopAll();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deleteCache:
                    data.enforceInterface(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    deleteCache(data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query with no token check and no exception
                // header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    return true;
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface, holding the remote binder; every call blocks until the
         * service replies, because transact is passed flags 0 rather than FLAG_ONEWAY.
         */
        private static class RemoteProxy implements AidlRemoteInterface {

            private IBinder remote;

            RemoteProxy(IBinder iBinder) {
                remote = iBinder;
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void pauseAll() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    remote.transact(TRANSACTION_pauseAll, _data, _reply, 0);
                    // Rethrows on this side any exception the service reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void exitService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    remote.transact(TRANSACTION_exitService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startDownload(int downloadGroup, String url,
                                     String savePath, String md5, int type,
                                     IDownloadDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AIDLREMOTEINTERFACE_DESCRIPTOR);

                    _data.writeInt(downloadGroup);
                    _data.writeString(url);
                    _data.writeString(savePath);
                    _data.writeString(md5);
                    _data.writeInt(type);
                    // A null callback goes out as a null binder instead of failing on asBinder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    remote.transact(TRANSACTION_startDownload, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, matching the stub's
                    // writeNoException followed by writeInt.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelGroup(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    _data.writeInt(taskId);
                    remote.transact(TRANSACTION_cancelGroup, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    remote.transact(TRANSACTION_stopAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteCache(String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(AIDLREMOTEINTERFACE_DESCRIPTOR);
                    _data.writeString(url);
                    remote.transact(TRANSACTION_deleteCache, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Written first into every request and checked by the stub, so both processes must carry the
     * identical string.
     */
    public static final String AIDLREMOTEINTERFACE_DESCRIPTOR = "com.torsazo.appstore.service.download.AIDLRemoteInterface";

    public void pauseAll() throws RemoteException;

    public void exitService() throws RemoteException;

    /**
     * downloadGroup and type travel as plain ints, and the service side treats them as enum
     * ordinals.
     */
    int startDownload(int downloadGroup, String url,
                      String savePath, String md5, int type,
                      IDownloadDelegate callback) throws RemoteException;

    public void cancelGroup(int taskId) throws RemoteException;

    public void stopAll() throws RemoteException;

    public void deleteCache(String url) throws RemoteException;

    /**
     * Codes count up from FIRST_CALL_TRANSACTION; the stub switches on these exact values, so
     * client and service must number them the same way.
     */
    static final int TRANSACTION_pauseAll = (IBinder.FIRST_CALL_TRANSACTION + 0);

    static final int TRANSACTION_exitService = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_startDownload = (IBinder.FIRST_CALL_TRANSACTION + 2);

    static final int TRANSACTION_cancelGroup = (IBinder.FIRST_CALL_TRANSACTION + 3);

    static final int TRANSACTION_stopAll = (IBinder.FIRST_CALL_TRANSACTION + 4);

    static final int TRANSACTION_deleteCache = (IBinder.FIRST_CALL_TRANSACTION + 5);
}
