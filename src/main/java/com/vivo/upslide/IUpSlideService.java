/*
 * Declares a Binder interface of commands (show, hide, expand, collapse, enable, lock, timing,
 * dimensions, options, components, actions and motion events) together with a receiving-side Stub.
 * Stub.onTransact checks the interface token, reads each argument in the order the sender wrote
 * it, and calls the matching method. Apart from INTERFACE_TRANSACTION, no case writes anything to
 * reply, so callers get no return values or exceptions back. registerSystemUi wraps the incoming
 * binder with ISystemUIService.Stub.asInterface, giving the implementation a handle it can use to
 * call into the other process.
 */
package com.vivo.upslide;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface IUpSlideService extends IInterface {

    void registerSystemUi(ISystemUIService systemUi);

    void addComponent(ComponentName componentName);

    void collapse();

    void dismiss();

    void dispatchMotionEvent(MotionEvent motionEvent);

    void expand();

    void hide();

    void removeComponent(ComponentName componentName);

    void reset();

    void setAction(String tag);

    void setDimensions(int handleSize, int padding);

    void setEnabled(boolean enabled);

    void setEnabledAnimated(boolean enabled, boolean animated);

    void setExpandedAnimated(boolean expanded, boolean animated);

    void setLocked(boolean locked);

    void setLockedAnimated(boolean locked, boolean animated);

    void setMode(int mode);

    void setOptions(int key, Bundle data);

    void setTiming(long durationMillis, long delayMillis);

    void setVisible(boolean visible);

    void setVisibleAnimated(boolean visible, boolean animated);

    void show();

    void toggleComponent(ComponentName componentName);

    abstract class Stub extends Binder implements IUpSlideService {

        private static final String DESCRIPTOR = "com.vivo.upslide.IUpSlideService";

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface on it
         * returns this object to in-process callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Cases are matched by code value only; unknown codes fall through to
            // Binder.onTransact.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_setEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean arrives as an int, and any nonzero value means true.
                    setEnabled(data.readInt() != 0);
                    return true;

                case TRANSACTION_setVisible:
                    data.enforceInterface(DESCRIPTOR);
                    setVisible(data.readInt() != 0);
                    return true;

                case TRANSACTION_setEnabledAnimated:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first int is enabled and the
                    // second is animated. For example, the ints 1 and 0 give
                    // setEnabledAnimated(true, false).
                    setEnabledAnimated(data.readInt() != 0, data.readInt() != 0);
                    return true;

                case TRANSACTION_show:
                    data.enforceInterface(DESCRIPTOR);
                    show();
                    return true;

                case TRANSACTION_setVisibleAnimated:
                    data.enforceInterface(DESCRIPTOR);
                    setVisibleAnimated(data.readInt() != 0, data.readInt() != 0);
                    return true;

                case TRANSACTION_setMode:
                    data.enforceInterface(DESCRIPTOR);
                    setMode(data.readInt());
                    return true;

                case TRANSACTION_setLockedAnimated:
                    data.enforceInterface(DESCRIPTOR);
                    // Same two-int order: locked first, then animated.
                    setLockedAnimated(data.readInt() != 0, data.readInt() != 0);
                    return true;

                case TRANSACTION_setExpandedAnimated:
                    data.enforceInterface(DESCRIPTOR);
                    // Same two-int order: expanded first, then animated.
                    setExpandedAnimated(data.readInt() != 0, data.readInt() != 0);
                    return true;

                case TRANSACTION_hide:
                    data.enforceInterface(DESCRIPTOR);
                    hide();
                    return true;

                case TRANSACTION_reset:
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    return true;

                case TRANSACTION_expand:
                    data.enforceInterface(DESCRIPTOR);
                    expand();
                    return true;

                case TRANSACTION_collapse:
                    data.enforceInterface(DESCRIPTOR);
                    collapse();
                    return true;

                case TRANSACTION_dismiss:
                    data.enforceInterface(DESCRIPTOR);
                    dismiss();
                    return true;

                case TRANSACTION_addComponent:
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName componentName;
                    // Reads the presence flag; 0 means no ComponentName follows and null is passed
                    // on.
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName = null;
                    }
                    addComponent(componentName);
                    return true;

                case TRANSACTION_removeComponent:
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName componentName2;
                    if (data.readInt() != 0) {
                        componentName2 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName2 = null;
                    }
                    removeComponent(componentName2);
                    return true;

                case TRANSACTION_toggleComponent:
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName componentName3;
                    if (data.readInt() != 0) {
                        componentName3 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName3 = null;
                    }
                    toggleComponent(componentName3);
                    return true;

                case TRANSACTION_setLocked:
                    data.enforceInterface(DESCRIPTOR);
                    setLocked(data.readInt() != 0);
                    return true;

                case TRANSACTION_setTiming:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads durationMillis first, then delayMillis, matching the parameter order.
                    setTiming(data.readLong(), data.readLong());
                    return true;

                case TRANSACTION_setDimensions:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads handleSize first, then padding.
                    setDimensions(data.readInt(), data.readInt());
                    return true;

                case TRANSACTION_setOptions:
                    Bundle bundle;
                    data.enforceInterface(DESCRIPTOR);
                    // The key int comes before the Bundle's presence flag, so the sender must
                    // write them in that order.
                    int key = data.readInt();
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    setOptions(key, bundle);
                    return true;

                case TRANSACTION_setAction:
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null if the sender wrote a null string.
                    setAction(data.readString());
                    return true;

                case TRANSACTION_dispatchMotionEvent:
                    MotionEvent motionEvent;
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag delivers a null MotionEvent to the implementation.
                    if (data.readInt() != 0) {
                        motionEvent = MotionEvent.CREATOR.createFromParcel(data);
                    } else {
                        motionEvent = null;
                    }
                    dispatchMotionEvent(motionEvent);
                    return true;

                case TRANSACTION_registerSystemUi:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder is passed on as null. A binder from another process becomes an
                    // ISystemUIService proxy.
                    registerSystemUi(ISystemUIService.Stub.asInterface(data.readStrongBinder()));
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * registerSystemUi uses FIRST_CALL_TRANSACTION (1) and dispatchMotionEvent uses +22 (23).
         * Senders must use these same values, or calls reach the wrong method or fall through.
         */
        static final int TRANSACTION_addComponent = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_collapse = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_dismiss = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_dispatchMotionEvent = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_expand = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_hide = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerSystemUi = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removeComponent = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setAction = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_setDimensions = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setEnabledAnimated = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setExpandedAnimated = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setLocked = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_setLockedAnimated = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setMode = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setOptions = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_setTiming = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setVisible = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setVisibleAnimated = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_show = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_toggleComponent = (IBinder.FIRST_CALL_TRANSACTION + 16);

    }

}
