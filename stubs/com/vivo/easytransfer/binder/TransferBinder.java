package com.vivo.easytransfer.binder;

import android.app.Service;
import android.os.Binder;

/**
 * Stand-in for the backup SDK's transfer binder (com.vivo.easytransfer.binder.TransferBinder):
 * the binder that the backup ("EasyTransfer") app gets when it binds the app's backup service. It
 * keeps the service it belongs to and whether that service has been unbound.
 */
public class TransferBinder extends Binder {

    private static final String DESCRIPTOR = "com.vivo.easytransfer.binder.TransferBinder";

    public boolean unbound;
    private Service service;

    public TransferBinder() {
        attachInterface(null, DESCRIPTOR);
    }

    public void setService(Service service) {
        this.service = service;
        unbound = false;
    }
}
