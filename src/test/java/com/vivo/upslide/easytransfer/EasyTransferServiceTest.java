package com.vivo.upslide.easytransfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.vivo.easytransfer.binder.TransferBinder;
import com.vivo.easytransfer.service.EasyTransferService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EasyTransferServiceTest {

    @Test
    public void backupAppGetsTheTransferBinderUntilItUnbinds() {
        ServiceController<EasyTransferService> controller =
                Robolectric.buildService(EasyTransferService.class).create();
        // The backup app binds the service.
        IBinder first = controller.get().onBind(new Intent());
        assertTrue(first instanceof TransferBinder);
        assertFalse(((TransferBinder) first).unbound);
        assertSame(first, controller.get().onBind(new Intent()));

        controller.get().onUnbind(new Intent());
        assertTrue(((TransferBinder) first).unbound);
    }
}
