/*
 * Declares a Binder interface through which another process sends actions, bundles, intents and
 * status bar icons to an implementation, and queries or changes its enabled and visible state.
 * Proxy turns each call into a Parcel that starts with the interface token, followed by the
 * arguments in a fixed order, and sends it under a numeric transaction code. Stub.onTransact reads
 * the same fields in the same order and calls the implementation. handleAction, registerCallback,
 * sendBundle, setStatusBarIcon and startIntent are one-way. request, isEnabled, isVisible and
 * setEnabled wait for a reply that begins with an exception header. registerCallback passes an
 * ICallback binder so the implementation can call back.
 */
package com.vivo.upslide;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.internal.statusbar.StatusBarIcon;

public interface ISystemUIService extends IInterface {

    void handleAction(String action) throws RemoteException;

    void registerCallback(ICallback callback) throws RemoteException;

    Bundle request(int what, Bundle data) throws RemoteException;

    void sendBundle(int what, Bundle data) throws RemoteException;

    void setStatusBarIcon(String slot, StatusBarIcon icon);

    void startIntent(Intent intent) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isVisible() throws RemoteException;

    boolean setEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements ISystemUIService {

        /**
         * Client side: each method owns the parcels it obtains and recycles them in finally, so a
         * RemoteException thrown by transact does not leak them.
         */
        private static class Proxy implements ISystemUIService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void handleAction(String action) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    // Flag 1 sends this one-way, so the call returns without waiting and the
                    // remote handleAction cannot report an error back.
                    remote.transact(Stub.TRANSACTION_handleAction, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes out as a null binder; the receiving Stub passes it
                    // through ICallback.Stub.asInterface, which turns it back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_registerCallback, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public Bundle request(int what, Bundle args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    // A nullable parcelable is prefixed with 1 or 0 so the receiver knows whether
                    // a Bundle follows. For example, request(3, null) sends the token, then 3,
                    // then 0.
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call. readException rethrows any
                    // exception the remote side recorded in the reply header, before the result is
                    // read.
                    remote.transact(Stub.TRANSACTION_request, data, reply, 0);
                    reply.readException();
                    // The reply uses the same presence flag: 0 yields null, and any other value
                    // means a Bundle follows.
                    if (reply.readInt() != 0) {
                        return Bundle.CREATOR.createFromParcel(reply);
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendBundle(int what, Bundle args) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same layout as request (code, presence flag, optional Bundle) but one-way,
                    // so nothing comes back.
                    remote.transact(Stub.TRANSACTION_sendBundle, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setStatusBarIcon(String slot, StatusBarIcon icon) {
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(slot);
                        if (icon != null) {
                            data.writeInt(1);
                            icon.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        // One-way; the slot string precedes the icon's presence flag, which is the
                        // order onTransact reads them.
                        remote.transact(Stub.TRANSACTION_setStatusBarIcon, data, null, 1);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void startIntent(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way; a null intent is sent as a 0 flag and reaches the implementation as
                    // null.
                    remote.transact(Stub.TRANSACTION_startIntent, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isEnabled, data, reply, 0);
                    reply.readException();
                    // Booleans travel as ints, and any nonzero value reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isVisible() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isVisible, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0. The boolean returned is whatever the
                    // implementation's setEnabled returned, sent back as 1 or 0.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Rethrows a checked exception without declaring it.
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to the erased type parameter performs no check, so the original
                // Throwable is thrown as-is. The RuntimeException return type lets callers write
                // throw rethrow(...) to end their control flow.
                throw (T) thrown;
            }
        }

        /**
         * Shared by Proxy, which writes it, and onTransact, which enforces it; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.vivo.upslide.ISystemUIService";

        /**
         * A null binder yields null. A binder whose local interface is an ISystemUIService is
         * returned directly, and any other binder is wrapped in a Proxy.
         */
        public static ISystemUIService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIntf = binder.queryLocalInterface(DESCRIPTOR);
            if (iIntf != null && iIntf instanceof ISystemUIService) {
                return (ISystemUIService) iIntf;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Cases are listed in a different order from their code values; dispatch depends only
            // on the code. Unknown codes fall through to Binder.onTransact.
            switch (code) {
                case TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = isEnabled();
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before readInt. Swapping the two writes would make the proxy
                    // misread the reply.
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_handleAction: {
                    data.enforceInterface(DESCRIPTOR);
                    // One-way cases write nothing to reply.
                    handleAction(data.readString());
                    return true;
                }
                case TRANSACTION_startIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent;
                    // Reads the presence flag written by Proxy.startIntent; 0 means no Intent
                    // bytes follow.
                    if(data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    startIntent(intent);
                    return true;
                }
                case TRANSACTION_setStatusBarIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    String slot = data.readString();
                    StatusBarIcon icon;
                    if (data.readInt() != 0) {
                        icon = (StatusBarIcon)StatusBarIcon.CREATOR.createFromParcel(data);
                    } else {
                        icon = null;
                    }
                    setStatusBarIcon(slot, icon);
                    return true;
                }
                // Answers the descriptor query without calling enforceInterface, since this
                // transaction carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // The argument is decoded as nonzero-is-true, and the implementation's return
                    // value is what goes back, not the argument.
                    boolean setEnabled = setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(setEnabled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isVisible: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean visible = isVisible();
                    reply.writeNoException();
                    reply.writeInt(visible ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A binder from another process becomes an ICallback proxy whose onCallback is
                    // one-way.
                    registerCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_request: {
                    Bundle data2;
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    if (data.readInt() != 0) {
                        data2 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        data2 = null;
                    }
                    // The decoded argument variable is reused to hold the result Bundle.
                    data2 = request(what, data2);
                    reply.writeNoException();
                    if (data2 != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the Bundle as a return
                        // value.
                        data2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_sendBundle: {
                    Bundle data2;
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    if (data.readInt() != 0) {
                        data2 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        data2 = null;
                    }
                    sendBundle(what, data2);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * setEnabled uses FIRST_CALL_TRANSACTION (1) and registerCallback uses +8 (9). Proxy and
         * any peer must use identical numbers, so changing one breaks every caller still sending
         * the old value.
         */
        static final int TRANSACTION_handleAction = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_isEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isVisible = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_request = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_sendBundle = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setStatusBarIcon = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startIntent = (IBinder.FIRST_CALL_TRANSACTION + 7);

    }

}
