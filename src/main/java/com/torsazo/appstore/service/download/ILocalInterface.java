/*
 * Binder interface with one call, resumeDownloads, in the AIDL-generated form: Stub receives and
 * dispatches, Stub.Proxy sends. The call carries no arguments, only the descriptor token, and
 * waits for the receiver to finish.
 */
package com.torsazo.appstore.service.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * local service aidl.
 */
public interface ILocalInterface extends IInterface {
    abstract class Stub extends Binder implements ILocalInterface {
        public Stub() {
            this.attachInterface(this, "com.torsazo.appstore.service.download.AIDLLocalInterface");
        }

        /**
         * Same lookup as in IDownloadDelegate: the in-process object when there is one, otherwise
         * a proxy.
         */
        public static ILocalInterface asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj
                    .queryLocalInterface("com.torsazo.appstore.service.download.AIDLLocalInterface");
            if (iin != null && iin instanceof ILocalInterface)
                return (ILocalInterface) iin;

            return new ILocalInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.torsazo.appstore.service.download.AIDLLocalInterface");
                    return true;
                }
                case TRANSACTION_resumeDownloads: {
                    // Only the interface token is checked, since the call has no arguments.
                    data.enforceInterface("com.torsazo.appstore.service.download.AIDLLocalInterface");
                    this.resumeDownloads();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILocalInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void resumeDownloads() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.appstore.service.download.AIDLLocalInterface");
                    // Synchronous call; a failure in the receiver comes back through
                    // readException.
                    remote.transact(Stub.TRANSACTION_resumeDownloads, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        /**
         * The one code, FIRST_CALL_TRANSACTION, shared by Stub and Proxy.
         */
        static final int TRANSACTION_resumeDownloads = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    public void resumeDownloads() throws RemoteException;
}
