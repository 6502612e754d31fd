/*
 * Bound Android service that builds one TransferBinder in its constructor, links it back to this
 * service, returns that same binder to every client that binds, and sets the binder's unbound flag
 * when clients unbind.
 */
package com.vivo.easytransfer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vivo.easytransfer.binder.TransferBinder;

public class EasyTransferService extends Service {
    private static final String TAG = "EasyTransferService ";
    private TransferBinder mBinder;

    public EasyTransferService() {
        mBinder = new TransferBinder();
        mBinder.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBinder.unbound = true;
        return super.onUnbind(intent);
    }
}
