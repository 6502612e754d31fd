package com.vivo.smartmultiwindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the smart multi-window app's utility interface
 * (com.vivo.smartmultiwindow.IVivoSmartMultiWindowUtil, bound with action
 * com.vivo.smartmultiwindow.util_recent): add or remove a package, enable or disable the window.
 */
public interface IVivoSmartMultiWindowUtil extends IInterface {

    void addPackage(String packageName) throws RemoteException;

    void removePackage(String packageName) throws RemoteException;

    void enable() throws RemoteException;

    void disable() throws RemoteException;

    abstract class Stub extends Binder implements IVivoSmartMultiWindowUtil {

        private static final String DESCRIPTOR = "com.vivo.smartmultiwindow.IVivoSmartMultiWindowUtil";
        static final int TRANSACTION_addPackage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removePackage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enable = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disable = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVivoSmartMultiWindowUtil asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIntf = binder.queryLocalInterface(DESCRIPTOR);
            if (iIntf instanceof IVivoSmartMultiWindowUtil) {
                return (IVivoSmartMultiWindowUtil) iIntf;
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

                case TRANSACTION_addPackage:
                    data.enforceInterface(DESCRIPTOR);
                    addPackage(data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_removePackage:
                    data.enforceInterface(DESCRIPTOR);
                    removePackage(data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_enable:
                    data.enforceInterface(DESCRIPTOR);
                    enable();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_disable:
                    data.enforceInterface(DESCRIPTOR);
                    disable();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVivoSmartMultiWindowUtil {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void addPackage(String packageName) throws RemoteException {
                call(TRANSACTION_addPackage, packageName, true);
            }

            @Override
            public void removePackage(String packageName) throws RemoteException {
                call(TRANSACTION_removePackage, packageName, true);
            }

            @Override
            public void enable() throws RemoteException {
                call(TRANSACTION_enable, null, false);
            }

            @Override
            public void disable() throws RemoteException {
                call(TRANSACTION_disable, null, false);
            }

            private void call(int code, String arg, boolean hasArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (hasArg) {
                        data.writeString(arg);
                    }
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
