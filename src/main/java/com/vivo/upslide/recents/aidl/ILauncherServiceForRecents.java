/*
 * Defines the Binder interface through which the recents side drives Launcher during a swipe
 * gesture and queries task bounds and thumbnails. Proxy is the client: each method writes the
 * interface token and then its arguments into a Parcel and sends it under a fixed transaction
 * code. Stub.onTransact is the server: it checks the token, reads the arguments back in the same
 * order and calls the subclass's implementation. Eight calls are one-way and return at once. Only
 * getTaskBounds and getTaskThumbnail wait for a reply, which holds an exception header, a presence
 * marker and the object.
 */
package com.vivo.upslide.recents.aidl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Launcher提供给最近任务列表的服务接口
 */
public interface ILauncherServiceForRecents extends IInterface {
    abstract class Stub extends Binder implements ILauncherServiceForRecents {

        /**
         * Client-side wrapper around a remote IBinder. The write order in each method must match
         * the read order in the matching onTransact case, or the server decodes the wrong values.
         */
        private static class Proxy implements ILauncherServiceForRecents {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * One-way call: transact gets a null reply Parcel and does not wait for Launcher to
             * run the method, so no result or remote exception comes back.
             */
            public void updateGestureProgress(float progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeFloat(progress);
                    remote.transact(TRANSACTION_updateGestureProgress, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void notifyGestureStart() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    remote.transact(TRANSACTION_notifyGestureStart, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setGestureOffset(float offset) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeFloat(offset);
                    remote.transact(TRANSACTION_setGestureOffset, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void flingGesture(float velocityX, float velocityY, long interruptAnimDurationMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeFloat(velocityX);
                    data.writeFloat(velocityY);
                    data.writeLong(interruptAnimDurationMs);
                    remote.transact(TRANSACTION_flingGesture, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public Rect getTaskBounds(String pkg, String cls, boolean preLoad) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeString(pkg);
                    data.writeString(cls);
                    data.writeInt(preLoad ? 1 : 0);
                    remote.transact(TRANSACTION_getTaskBounds, data, reply, 0);
                    // Rethrows an exception the server wrote into the reply before any payload is
                    // read.
                    reply.readException();
                    Rect result = null;
                    // A marker of 0 means the server returned null, so null is returned without
                    // reading further.
                    if (reply.readInt() != 0) {
                        result = Rect.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    // Both Parcels are recycled whether the call returns normally or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTaskVisible(String pkg, String cls, boolean visible) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeString(pkg);
                    data.writeString(cls);
                    data.writeInt(visible ? 1 : 0);
                    remote.transact(TRANSACTION_setTaskVisible, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setTaskHidden(String pkg, String cls, boolean hidden) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeString(pkg);
                    data.writeString(cls);
                    data.writeInt(hidden ? 1 : 0);
                    remote.transact(TRANSACTION_setTaskHidden, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }


            @Override
            public void notifyRecentsHidden() throws RemoteException{
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    remote.transact(TRANSACTION_notifyRecentsHidden, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            @Override
            public Bitmap getTaskThumbnail(String pkg, String cls, boolean preLoad) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeString(pkg);
                    data.writeString(cls);
                    data.writeInt(preLoad ? 1 : 0);
                    remote.transact(TRANSACTION_getTaskThumbnail, data, reply, 0);
                    reply.readException();
                    Bitmap result = null;
                    if (reply.readInt() != 0) {
                        result = Bitmap.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateTaskPosition(int taskId, float translationX, float translationY, long duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    data.writeInt(taskId);
                    data.writeFloat(translationX);
                    data.writeFloat(translationY);
                    data.writeLong(duration);
                    remote.transact(TRANSACTION_updateTaskPosition, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and already
         * implements the interface, it is returned directly and no parceling happens; otherwise
         * calls go through a new Proxy.
         */
        public static ILauncherServiceForRecents asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
            if (iin != null && iin instanceof ILauncherServiceForRecents) {
                return ((ILauncherServiceForRecents) iin);
            }
            return new Proxy(binder);
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION and are shared by Proxy and
         * onTransact. Changing a value changes the protocol for any peer built with the old
         * numbers.
         */
        static final int TRANSACTION_updateGestureProgress = FIRST_CALL_TRANSACTION; //上滑距离对应进度
        static final int TRANSACTION_notifyGestureStart = FIRST_CALL_TRANSACTION + 1; //手势开始
        static final int TRANSACTION_setGestureOffset = FIRST_CALL_TRANSACTION + 2; //设置手势偏移
        static final int TRANSACTION_flingGesture = FIRST_CALL_TRANSACTION + 3; //手势松手
        static final int TRANSACTION_getTaskBounds = FIRST_CALL_TRANSACTION + 4; //获取taskbounds
        static final int TRANSACTION_setTaskVisible = FIRST_CALL_TRANSACTION + 5; //设置task可见
        static final int TRANSACTION_setTaskHidden = FIRST_CALL_TRANSACTION + 6; //设置task隐藏
        static final int TRANSACTION_notifyRecentsHidden = FIRST_CALL_TRANSACTION + 7; //通知recents已经隐藏
        static final int TRANSACTION_getTaskThumbnail = FIRST_CALL_TRANSACTION + 8; //获取task缩略图
        static final int TRANSACTION_updateTaskPosition = FIRST_CALL_TRANSACTION + 9; //更新task坐标位置

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // One-way cases write nothing to reply; the caller passed none.
                case TRANSACTION_updateGestureProgress: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    float progress = data.readFloat();
                    updateGestureProgress(progress);
                    return true;
                }
                case TRANSACTION_notifyGestureStart: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    notifyGestureStart();
                    return true;
                }
                case TRANSACTION_setGestureOffset: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    float offset = data.readFloat();
                    setGestureOffset(offset);
                    return true;
                }
                case TRANSACTION_flingGesture: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    float velocityX = data.readFloat();
                    float velocityY = data.readFloat();
                    long durationTime = data.readLong();
                    flingGesture(velocityX, velocityY, durationTime);
                    return true;
                }
                case TRANSACTION_getTaskBounds: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    String pkg = data.readString();
                    String cls = data.readString();
                    boolean preLoad = (data.readInt() != 0);
                    Rect result = getTaskBounds(pkg, cls, preLoad);
                    // writeNoException must precede the marker and payload because Proxy calls
                    // readException before reading them.
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Rect as a method return value.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setTaskVisible: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    String pkg = data.readString();
                    String cls = data.readString();
                    // This int is the visible flag written by Proxy.setTaskVisible; the local
                    // keeps the name preLoad but carries that flag.
                    boolean preLoad = (data.readInt() != 0);
                    setTaskVisible(pkg, cls, preLoad);
                    return true;
                }
                case TRANSACTION_setTaskHidden: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    String pkg = data.readString();
                    String cls = data.readString();
                    boolean preLoad = (data.readInt() != 0);
                    setTaskHidden(pkg, cls, preLoad);
                    return true;
                }
                case TRANSACTION_notifyRecentsHidden: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    notifyRecentsHidden();
                    return true;
                }
                case TRANSACTION_getTaskThumbnail: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    String pkg = data.readString();
                    String cls = data.readString();
                    boolean preLoad = (data.readInt() != 0);
                    Bitmap result = getTaskThumbnail(pkg, cls, preLoad);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateTaskPosition: {
                    data.enforceInterface("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    int taskId = data.readInt();
                    float translationX = data.readFloat();
                    float translationY = data.readFloat();
                    long duration = data.readLong();
                    updateTaskPosition(taskId, translationX, translationY, duration);
                    return true;
                }
                // Answers descriptor queries with the interface name so the caller can check which
                // interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.vivo.upslide.recents.aidl.ILauncherServiceForRecents");
                    return true;
                }
            }
            // Any unrecognised code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Declared first but carries the last code, FIRST_CALL_TRANSACTION + 9; codes come from the
     * constants, not from declaration order.
     */
    void updateTaskPosition(int taskId, float translationX, float translationY, long duration) throws RemoteException;

    void updateGestureProgress(float progress) throws RemoteException;

    void notifyGestureStart() throws RemoteException;

    void setGestureOffset(float offset) throws RemoteException;

    void flingGesture(float velocityX, float velocityY, long interruptAnimDurationMs) throws RemoteException;

    /**
     * Together with getTaskThumbnail, the only call that waits for a reply; null results arrive as
     * marker 0.
     */
    Rect getTaskBounds(String pkg, String cls, boolean preLoad) throws RemoteException;

    void setTaskVisible(String pkg, String cls, boolean visible) throws RemoteException;

    void setTaskHidden(String pkg, String cls, boolean hidden) throws RemoteException;

    void notifyRecentsHidden() throws RemoteException;

    Bitmap getTaskThumbnail(String pkg, String cls, boolean preLoad) throws RemoteException;
}
