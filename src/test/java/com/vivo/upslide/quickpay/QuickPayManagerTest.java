package com.vivo.upslide.quickpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.vivo.quickpaysdk.QuickPayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuickPayManagerTest {
    private static final ComponentName QUICK_PAY_SERVICE = new ComponentName(
            "com.vivo.quickpay", "com.vivo.quickpay.fingerkey.QuickPayService");

    @Test
    public void oldQuickPayIsStartedWithTheFunctionInItsExtras() {
        Application app = RuntimeEnvironment.getApplication();

        QuickPayManager.create(app).startFunction(10, false);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(QUICK_PAY_SERVICE, started.getComponent());
        assertEquals("startServiceWithFunctionId", started.getStringExtra("actionName"));
        assertEquals("10", started.getStringExtra("functionId"));
        assertFalse(started.getBooleanExtra("startDoubleApp", true));
    }

    @Test
    public void newQuickPayGetsTheFunctionByMessenger() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo quickPay = new PackageInfo();
        quickPay.packageName = "com.vivo.quickpay";
        quickPay.versionCode = 2000;
        shadowOf(app.getPackageManager()).installPackage(quickPay);
        // The quick-pay app's service: answers the handshake and records what it is asked.
        final List<Bundle> requests = new ArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2000) {
                    try {
                        msg.replyTo.send(Message.obtain(null, 2000));
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                } else {
                    requests.add(msg.getData());
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(QUICK_PAY_SERVICE, service.getBinder());

        QuickPayManager.create(app).startFunction(5, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertEquals(5, requests.get(0).getInt("functionId"));
        assertTrue(requests.get(0).getBoolean("startDoubleApp"));
    }
}
