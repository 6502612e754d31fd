package com.vivo.doubleinstance.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the clone-app (double instance) service's query interface
 * (com.vivo.doubleinstance.aidl.IDIWhitelistQueryFunc): the packages that may run a second
 * instance, and callback registration.
 */
public interface IDIWhitelistQueryFunc extends IInterface {

    List<String> getPackageList() throws RemoteException;

    void registerCallback(IDIWhitelistQueryCallback callback) throws RemoteException;

    void unregisterCallback(IDIWhitelistQueryCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IDIWhitelistQueryFunc {

        private static final String DESCRIPTOR = "com.vivo.doubleinstance.aidl.IDIWhitelistQueryFunc";
        static final int TRANSACTION_getPackageList = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDIWhitelistQueryFunc asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIntf = binder.queryLocalInterface(DESCRIPTOR);
            if (iIntf instanceof IDIWhitelistQueryFunc) {
                return (IDIWhitelistQueryFunc) iIntf;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getPackageList:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> list = getPackageList();
                    reply.writeNoException();
                    reply.writeStringList(list);
                    return true;

                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IDIWhitelistQueryCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IDIWhitelistQueryCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDIWhitelistQueryFunc {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<String> getPackageList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPackageList, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IDIWhitelistQueryCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(IDIWhitelistQueryCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }

            private void call(int code, IDIWhitelistQueryCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
