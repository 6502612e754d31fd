/*
 * Defines a one-method Binder callback that can be invoked across processes. Stub.asInterface
 * returns the local object when the binder lives in this process and otherwise wraps it in Proxy.
 * Proxy.onCallback writes the interface token and sends a one-way transaction, and Stub.onTransact
 * checks that token before calling the implementation's onCallback.
 */
package com.vivo.upslide;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onCallback() throws RemoteException;

    abstract class Stub extends Binder implements ICallback {

        /**
         * Client side, used only when the binder belongs to another process; it holds nothing but
         * the remote binder.
         */
        private static class Proxy implements ICallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCallback() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 1 makes the call one-way, so no reply parcel is passed and the caller
                    // does not block on the implementation.
                    remote.transact(Stub.TRANSACTION_onCallback, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Both sides must use this string: the proxy writes it first, and enforceInterface rejects
         * a transaction carrying any other token.
         */
        private static final String DESCRIPTOR = "com.vivo.upslide.ICallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls skip
            // parceling entirely.
            IInterface iIntf = binder.queryLocalInterface(DESCRIPTOR);
            if (iIntf != null && iIntf instanceof ICallback) {
                return (ICallback) iIntf;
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

                case TRANSACTION_onCallback:
                    data.enforceInterface(DESCRIPTOR);
                    onCallback();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Code 1 on the wire; sender and receiver must agree on it.
         */
        static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION;

    }

}
