/*
 * Defines the Binder interface through which Launcher calls into the recents side, through a
 * server-side Stub. The constructor attaches the stub under its descriptor, so a local query on
 * this binder returns the stub itself. onTransact turns each incoming code into a call on the
 * subclass, and none of the six calls writes reply data. setLauncherService carries a binder that
 * is wrapped with ILauncherServiceForRecents.Stub.asInterface, which gives recents the interface
 * it uses to drive Launcher.
 */
package com.vivo.upslide.recents.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 最近任务列表提供给Launcher的服务接口
 */
public interface IUpSlideServiceForLauncher extends IInterface {
    abstract class Stub extends Binder implements IUpSlideServiceForLauncher {
        /**
         * Registering this object under the descriptor is what lets queryLocalInterface on it
         * return the stub instead of null.
         */
        public Stub() {
            this.attachInterface(this, "com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION; a sender must use the same numbers.
         */
        static final int TRANSACTION_setLauncherService = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onRecentsShown = FIRST_CALL_TRANSACTION + 1; //Recents显示时调用
        static final int TRANSACTION_onRecentsHidden = FIRST_CALL_TRANSACTION + 2; //Recents不显示时调用
        static final int TRANSACTION_onGestureStart = FIRST_CALL_TRANSACTION + 3; //手势开始
        static final int TRANSACTION_onGestureEnd = FIRST_CALL_TRANSACTION + 4; //手势结束
        static final int TRANSACTION_setLauncherState = FIRST_CALL_TRANSACTION + 5; //设置桌面状态

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setLauncherService: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    // A null binder from the sender makes asInterface return null, so
                    // setLauncherService can receive null.
                    IBinder launcherServiceBinder = data.readStrongBinder();
                    ILauncherServiceForRecents launcherService = ILauncherServiceForRecents.Stub.asInterface(launcherServiceBinder);
                    setLauncherService(launcherService);
                    return true;
                }
                // The order of the cases does not matter; dispatch depends only on the code value.
                case TRANSACTION_onRecentsHidden: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    onRecentsHidden();
                    return true;
                }
                case TRANSACTION_onRecentsShown: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    onRecentsShown();
                    return true;
                }
                case TRANSACTION_onGestureStart: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    onGestureStart();
                    return true;
                }
                case TRANSACTION_onGestureEnd: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    onGestureEnd();
                    return true;
                }
                case TRANSACTION_setLauncherState: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    // The state is passed through as a raw int with no range check.
                    int state = data.readInt();
                    setLauncherState(state);
                    return true;
                }
                // Replies to descriptor queries with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher");
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
    /**
     * Unlike ILauncherServiceForRecents, these methods declare no RemoteException, so
     * implementations cannot throw it as a checked exception.
     */
    void setLauncherService(ILauncherServiceForRecents launcherService); //桌面把service实例设置给最近任务列表
    void onRecentsHidden();
    void onRecentsShown();
    void onGestureStart();
    void onGestureEnd();
    void setLauncherState(int state);
}
