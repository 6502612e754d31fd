package com.vivo.doubleinstance.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the clone-app (double instance) service's callback interface
 * (com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback): the service reports the whitelist,
 * its enabled state, completion and a result code. Every call is one-way.
 */
public interface IDIWhitelistQueryCallback extends IInterface {

    void onWhitelistQueried(List<String> packages) throws RemoteException;

    void onEnabledChanged(boolean enabled) throws RemoteException;

    void onCompleted() throws RemoteException;

    void onResultCode(int code) throws RemoteException;

    abstract class Stub extends Binder implements IDIWhitelistQueryCallback {

        private static final String DESCRIPTOR = "com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback";
        static final int TRANSACTION_onWhitelistQueried = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onEnabledChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCompleted = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onResultCode = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDIWhitelistQueryCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIntf = binder.queryLocalInterface(DESCRIPTOR);
            if (iIntf instanceof IDIWhitelistQueryCallback) {
                return (IDIWhitelistQueryCallback) iIntf;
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

                case TRANSACTION_onWhitelistQueried:
                    data.enforceInterface(DESCRIPTOR);
                    onWhitelistQueried(data.createStringArrayList());
                    return true;

                case TRANSACTION_onEnabledChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onEnabledChanged(data.readInt() != 0);
                    return true;

                case TRANSACTION_onCompleted:
                    data.enforceInterface(DESCRIPTOR);
                    onCompleted();
                    return true;

                case TRANSACTION_onResultCode:
                    data.enforceInterface(DESCRIPTOR);
                    onResultCode(data.readInt());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDIWhitelistQueryCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onWhitelistQueried(List<String> packages) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(packages);
                    remote.transact(TRANSACTION_onWhitelistQueried, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onEnabledChanged(boolean enabled) throws RemoteException {
                send(TRANSACTION_onEnabledChanged, enabled ? 1 : 0);
            }

            @Override
            public void onCompleted() throws RemoteException {
                send(TRANSACTION_onCompleted, null);
            }

            @Override
            public void onResultCode(int code) throws RemoteException {
                send(TRANSACTION_onResultCode, code);
            }

            private void send(int code, Integer arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
