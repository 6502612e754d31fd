package com.vivo.share.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vivo share app's entry interface (com.vivo.share.service.IVivoShareServiceBinder):
 * the binder its service returns hands out the binder of one of its services by type (1: the
 * basic share service).
 */
public interface IVivoShareServiceBinder extends IInterface {

    IBinder queryBinder(int type) throws RemoteException;

    abstract class Stub extends Binder implements IVivoShareServiceBinder {

        private static final String DESCRIPTOR = "com.vivo.share.service.IVivoShareServiceBinder";
        static final int TRANSACTION_queryBinder = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVivoShareServiceBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIntf = binder.queryLocalInterface(DESCRIPTOR);
            if (iIntf instanceof IVivoShareServiceBinder) {
                return (IVivoShareServiceBinder) iIntf;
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

                case TRANSACTION_queryBinder:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = queryBinder(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVivoShareServiceBinder {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IBinder queryBinder(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    remote.transact(TRANSACTION_queryBinder, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
