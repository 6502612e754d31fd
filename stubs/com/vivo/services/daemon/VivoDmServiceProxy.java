package com.vivo.services.daemon;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the client side of the vendor daemon service ("vivo_daemon.service"), which runs
 * shell commands with system rights: a proxy over the service's binder. Where the service is not
 * there, asInterface gets a null binder and answers null.
 */
public class VivoDmServiceProxy {

    private static final String DESCRIPTOR = "com.vivo.services.daemon.IVivoDmService";
    static final int TRANSACTION_runShell = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder remote;

    private VivoDmServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    public static VivoDmServiceProxy asInterface(IBinder binder) {
        return binder == null ? null : new VivoDmServiceProxy(binder);
    }

    /** Runs the command; returns its exit status. */
    public int runShell(String cmd) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(cmd);
            remote.transact(TRANSACTION_runShell, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
