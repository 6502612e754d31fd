/*
 * Starts a function inside the com.vivo.quickpay app, choosing the protocol by that app's
 * installed versionCode. For version 2000 and above, it binds to the app's service, sends a
 * handshake message carrying a reply Messenger, and then sends the function request as a Bundle.
 * When the service answers with what 2000, QuickPayHandler unbinds, and release drops this
 * instance's handler and context. Older or missing installs instead get a single startService or
 * startForegroundService intent with the request in extras, followed by release. The two
 * Messengers are static and shared by every instance.
 */
package com.vivo.quickpaysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 调用QuickPay中功能的接口
 */
public class QuickPayManager {

    /**
     * Read once at construction. It is 0 when the package lookup fails, which selects the legacy
     * intent path.
     */
    private final int versionCode;
    /**
     * messenger用来向服务端发消息，在连接成功后获取
     * replyMessenger用来记录从服务端返回的消息
     */
    private static volatile Messenger serviceMessenger = null;
    private static volatile Messenger replyMessenger = null;
    /**
     * Backs replyMessenger, so the service's replies are handled on this handler's thread; release
     * sets it to null.
     */
    private volatile Handler handler;
    private volatile ServiceConnection serviceConnection = null;
    /**
     * Held weakly so the manager does not keep the caller's Context alive; release clears it and
     * sets it to null.
     */
    private WeakReference<Context> contextRef;

    private QuickPayManager(Context context) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so create must
        // run on a thread that has one, or construction throws.
        this.handler = new QuickPayHandler();
        this.contextRef = new WeakReference<>(context);
        this.versionCode = getVersionCode(context);
    }

    public static QuickPayManager create(@NonNull Context context) {
        return new QuickPayManager(context);
    }

    /**
     * 获取QuickPay的版本号
     */
    private int getVersionCode(Context context) {
        // Any failure, such as the package not being installed, is caught and leaves the value at
        // 0.
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.vivo.quickpay", 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 与QuickPay建立服务关联
     */
    private void connectService(final ConnectCallback callback) {
        // serviceMessenger is static, so a connection made by any instance counts here, and the
        // callback is not invoked on this early return.
        if (serviceMessenger != null) {
            Log.d("QuickpayManager", "Already connect to QuickPay.");
            return;
        }

        Log.i("QuickpayManager", "ConnectService: ");
        Intent serviceIntent = new Intent();
        serviceIntent.setPackage("com.vivo.quickpay");
        serviceIntent.setClassName("com.vivo.quickpay",
                "com.vivo.quickpay.fingerkey.QuickPayService");
        if (contextRef.get() != null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Log.e("QuickpayManager", "onServiceConnected: ," + iBinder);
                    // 获得目标服务端的messenger
                    serviceMessenger = new Messenger(iBinder);
                    // 通过自己的handler得到一个自己的messenger
                    replyMessenger = new Messenger(handler);

                    // Handshake message: what 2000 with replyTo set gives the service a way to
                    // answer. The callback then sends the function request after it.
                    Message newMessage = Message.obtain();
                    newMessage.what = 2000;
                    newMessage.replyTo = replyMessenger;

                    try {
                        serviceMessenger.send(newMessage);
                    } catch (RemoteException e) {
                        Log.e("QuickpayManager", e.getMessage());
                        e.printStackTrace();
                    }

                    //用于调用顺序的控制，保证接口调用时的有序连接性
                    if (callback != null) {
                        callback.onConnected();
                    }

                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.i("QuickpayManager", "onServiceDisconnected: ");
                    // Clearing both Messengers makes the next startFunction rebind instead of
                    // sending to a dead Messenger.
                    serviceMessenger = null;
                    replyMessenger = null;
                }

            };
            try {
                // A false return or an exception from bindService is logged and routed to
                // unbindService2, which only acts once serviceMessenger has been set.
                if (!contextRef.get()
                        .bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.e("QuickpayManager",
                            "bindService Fail, (No QuickPay Service / No Permission to Connect)");
                    unbindService2();
                }

            } catch (Exception e) {
                Log.e("QuickpayManager",
                        "bindService Fail, (No QuickPay Service / No Permission to Connect)");
                e.printStackTrace();
                unbindService2();
            }
        }
    }

    /**
     * 调用结束后进行解除关联操作；
     */
    private void unbindService2() {
        Log.i("QuickpayManager", "unBind: ");
        // Does nothing until a connection exists. serviceMessenger is set to null before release
        // is called, so release's own check skips calling back into this method, and the two do
        // not recurse.
        if (serviceMessenger != null) {
            if (contextRef.get() != null) {
                Log.i("QuickpayManager", "unBindService: ");
                try {
                    contextRef.get().unbindService(serviceConnection);
                } catch (Exception e) {
                    Log.e("QuickpayManager", "unBind: Fail, Maybe have not Connnected to Remote Service.");
                }
            }
            serviceConnection = null;
            serviceMessenger = null;
            replyMessenger = null;
            release();
        }
    }

    /**
     * 启动quickpay中的某一项功能
     *
     * @param functionId 功能id
     * @param startDoubleApp 是否开启双应用
     */
    public synchronized void startFunction(final int functionId, final boolean startDoubleApp) {
        if (contextRef.get() == null) {
            Log.e("QuickpayManager", "startFunction: Context is Null, Return.");
            return;
        }

        Log.i("QuickpayManager", "startFunction: QuickPay Version Code.[" + versionCode + "]");
        // Example: an installed versionCode of 2100 takes the bind path, while 1500, or 0 from a
        // failed lookup, takes the legacy intent path.
        if (versionCode >= 2000) {
            Log.d("QuickpayManager", "startFunction: [bindService]");
            // Without a connection, the request waits for onServiceConnected, which sends the
            // handshake first and then the function message.
            if (serviceMessenger == null) {
                connectService(new ConnectCallback() {
                    @Override
                    public void onConnected() {
                        sendFunctionMessage(functionId, startDoubleApp);
                    }
                });
            } else {
                sendFunctionMessage(functionId, startDoubleApp);
            }
        } else {
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage("com.vivo.quickpay");
            //兼容旧协议
            serviceIntent.setClassName("com.vivo.quickpay",
                    "com.vivo.quickpay.fingerkey.QuickPayService");
            serviceIntent.putExtra("actionName", "startServiceWithFunctionId");
            // The legacy protocol carries functionId as a String, so 7 becomes "7", while
            // sendFunctionMessage puts it into the Bundle as an int.
            serviceIntent.putExtra("functionId", String.valueOf(functionId));
            serviceIntent.putExtra("startDoubleApp", startDoubleApp);
            // Android O and later restrict starting services from the background with
            // startService, so the foreground variant is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("QuickpayManager", "startFunction: [startForeground]");
                contextRef.get().startForegroundService(serviceIntent);
            } else {
                Log.d("QuickpayManager", "startFunction: [startService]");
                contextRef.get().startService(serviceIntent);
            }
            // The legacy path keeps no connection, so the instance's handler and context are
            // dropped right away.
            release();
        }
    }

    private void sendFunctionMessage(int functionId, boolean startDoubleApp) {
        Log.d("QuickpayManager", "sendFunctionMessageToService() called with: " +
                "functionId = [" + functionId + "], startDoubleApp = [" + startDoubleApp + "]");

        Bundle bundle = new Bundle();
        bundle.putString("actionName", "startServiceWithFunctionId");
        bundle.putInt("functionId", functionId);
        bundle.putBoolean("startDoubleApp", startDoubleApp);
        // This message leaves what at its default of 0, unlike the handshake's 2000, and carries
        // the request in the Bundle.
        Message message = Message.obtain();
        message.setData(bundle);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed send tears down the shared connection, so a later call must connect again.
            unbindService2();
        }
    }

    /**
     * Unbinds if still connected, then drops the handler and the context reference, leaving this
     * instance without a Context.
     */
    private void release() {
        Log.d("QuickpayManager", "release");
        if (serviceMessenger != null) {
            unbindService2();
            serviceMessenger = null;
        }
        handler = null;
        if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
        }
    }

    /**
     * Handle data message from remote service
     */
    class QuickPayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.e("QuickpayManager", "handleMessage: " + msg.what);
            // Only a reply with what 2000 is acted on: it ends the session by unbinding and
            // releasing. Other codes are logged and ignored.
            switch (msg.what) {
                case 2000:
                    unbindService2();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lets startFunction defer sending the request until the bind has completed.
     */
    interface ConnectCallback {
        void onConnected();
    }
}
