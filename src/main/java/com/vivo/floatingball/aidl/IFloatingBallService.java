/*
 * Defines a five-method Binder interface and its marshalling. Stub.asInterface turns an IBinder
 * into either the local object or a Proxy. Proxy writes each call into a Parcel under a numbered
 * transaction code, and Stub.onTransact reads the same fields in the same order and dispatches to
 * the implementing method. All five calls are sent one-way, so callers get no result, and the
 * receiving side writes a reply only for the descriptor query.
 */
package com.vivo.floatingball.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFloatingBallService extends IInterface {
    void setPosition(int i, int i2) throws RemoteException;

    void sendExtras(int i, Bundle bundle) throws RemoteException;

    void setTimestamps(long j, long j2) throws RemoteException;

    void setEnabled(boolean z) throws RemoteException;

    void setShown(boolean z) throws RemoteException;

    abstract class Stub extends Binder implements IFloatingBallService {
        /**
         * Returns null for a null binder. If the binder lives in this process and its local
         * interface implements IFloatingBallService, that object is returned directly and calls
         * skip parceling; otherwise every call goes through a new Proxy.
         */
        public static IFloatingBallService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.vivo.floatingball.aidl.IFloatingBallService");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof IFloatingBallService)) {
                return new Proxy(iBinder);
            }
            return (IFloatingBallService) iInterfaceQueryLocalInterface;
        }

        /**
         * Each case first checks the interface token that Proxy wrote, then reads the arguments in
         * exactly the order Proxy wrote them. Codes 1 to 5 must stay matched with Proxy's transact
         * codes, or calls land on the wrong method. Handled codes return true, and unknown codes
         * fall through to Binder's default handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IFloatingBallService");
                    // Booleans travel as ints: 0 is false and any other value is true.
                    setEnabled(parcel.readInt() != 0);
                    return true;
                case 2:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IFloatingBallService");
                    setTimestamps(parcel.readLong(), parcel.readLong());
                    return true;
                case 3:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IFloatingBallService");
                    setPosition(parcel.readInt(), parcel.readInt());
                    return true;
                case 4:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IFloatingBallService");
                    setShown(parcel.readInt() != 0);
                    return true;
                case 5:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IFloatingBallService");
                    // A leading int flags whether a Bundle follows. A flag of 0 yields a null
                    // Bundle, so sendExtras(i, null) on the proxy side arrives here as
                    // sendExtras(i, null).
                    sendExtras(parcel.readInt(), parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    return true;
                // Standard Binder descriptor query: it replies with the interface name instead of
                // calling a method.
                case 1598968902:
                    parcel2.writeString("com.vivo.floatingball.aidl.IFloatingBallService");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class Proxy implements IFloatingBallService {
            /**
             * The remote binder that all calls are forwarded to; asBinder also returns it.
             */
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.vivo.floatingball.aidl.IFloatingBallService
            public void setEnabled(boolean z) throws RemoteException {
                // Each Proxy call obtains a pooled Parcel and recycles it in finally, so the
                // Parcel returns to the pool even when transact throws.
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.vivo.floatingball.aidl.IFloatingBallService");
                    parcelObtain.writeInt(z ? 1 : 0);
                    // Flag 1 is Binder's one-way flag, so no reply Parcel is passed and the call
                    // returns without waiting for the service to run the method.
                    this.remote.transact(1, parcelObtain, null, 1);
                } finally {
                    parcelObtain.recycle();
                }
            }

            @Override // com.vivo.floatingball.aidl.IFloatingBallService
            public void setTimestamps(long j, long j2) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.vivo.floatingball.aidl.IFloatingBallService");
                    // The order of these writes must match the two readLong calls in onTransact
                    // case 2.
                    parcelObtain.writeLong(j);
                    parcelObtain.writeLong(j2);
                    this.remote.transact(2, parcelObtain, null, 1);
                } finally {
                    parcelObtain.recycle();
                }
            }

            @Override // com.vivo.floatingball.aidl.IFloatingBallService
            public void setPosition(int i, int i2) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.vivo.floatingball.aidl.IFloatingBallService");
                    parcelObtain.writeInt(i);
                    parcelObtain.writeInt(i2);
                    this.remote.transact(3, parcelObtain, null, 1);
                } finally {
                    parcelObtain.recycle();
                }
            }

            @Override // com.vivo.floatingball.aidl.IFloatingBallService
            public void setShown(boolean z) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.vivo.floatingball.aidl.IFloatingBallService");
                    parcelObtain.writeInt(z ? 1 : 0);
                    this.remote.transact(4, parcelObtain, null, 1);
                } finally {
                    parcelObtain.recycle();
                }
            }

            @Override // com.vivo.floatingball.aidl.IFloatingBallService
            public void sendExtras(int i, Bundle bundle) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.vivo.floatingball.aidl.IFloatingBallService");
                    parcelObtain.writeInt(i);
                    // Writes 1 followed by the Bundle contents, or just 0 for null, matching the
                    // flag check in onTransact case 5.
                    if (bundle != null) {
                        parcelObtain.writeInt(1);
                        bundle.writeToParcel(parcelObtain, 0);
                    } else {
                        parcelObtain.writeInt(0);
                    }
                    this.remote.transact(5, parcelObtain, null, 1);
                } finally {
                    parcelObtain.recycle();
                }
            }
        }
    }
}
