/*
 * Declares the callbacks a caller can deliver to this service, along with the server-side Stub
 * that unpacks incoming Binder transactions into them. Code 1 hands over an IFloatingBallService
 * binder, which gives the implementation a channel back to the caller. Codes 2 to 9 deliver slide,
 * drag, fling, drag-enable and pause/resume events, and only setDragEnabled carries an argument.
 * Implementations extend UpSlideStub and supply the nine methods.
 */
package com.vivo.floatingball.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpSlideServiceForFloatingBall extends IInterface {
    void onDragEnd();

    void onDragStart();

    void onFling();

    void onPause();

    void onResume();

    void onSlideDown();

    void onSlideUp();

    void setDragEnabled(boolean z);

    void setFloatingBallService(IFloatingBallService iFloatingBallService);

    abstract class UpSlideStub extends Binder implements IUpSlideServiceForFloatingBall {
        /**
         * Attaching under the descriptor lets queryLocalInterface on this binder return the object
         * itself for callers in the same process.
         */
        public UpSlideStub() {
            attachInterface(this, "com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    // The received binder is wrapped by IFloatingBallService.Stub.asInterface. A
                    // null binder therefore reaches setFloatingBallService as null, and one from
                    // another process arrives as a Proxy.
                    setFloatingBallService(IFloatingBallService.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 2:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onSlideUp();
                    break;
                case 3:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onSlideDown();
                    break;
                case 4:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onDragStart();
                    break;
                case 5:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onDragEnd();
                    break;
                case 6:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onFling();
                    break;
                case 7:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    // A nonzero int means true.
                    setDragEnabled(parcel.readInt() != 0);
                    break;
                case 8:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onPause();
                    break;
                case 9:
                    parcel.enforceInterface("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    onResume();
                    break;
                case 1598968902:
                    parcel2.writeString("com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall");
                    break;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
            // Every handled code, including the descriptor query, reports true; only the default
            // branch defers to Binder.
            return true;
        }
    }
}
