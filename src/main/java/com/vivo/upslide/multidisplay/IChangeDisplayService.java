/*
 * Binder interface whose Stub turns incoming transactions into calls on five abstract methods. For
 * each code, the Stub checks the interface token, reads the arguments, calls the method and writes
 * the reply. Codes 1 to 5 map in declaration order to changeDisplay, resetDisplay, isToolbarShown,
 * isSecondaryActive and changeDisplayWithOptions; other codes go to Binder's default handling. An
 * implementation supplies only the five methods.
 */
package com.vivo.upslide.multidisplay;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChangeDisplayService extends IInterface {
    abstract class Stub extends Binder implements IChangeDisplayService {
        public Stub() {
            // Registers this object as the local implementation for the descriptor, so
            // same-process callers get it back without marshalling.
            this.attachInterface(this, "com.vivo.upslide.multidisplay.IChangeDisplayService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the descriptor query Binder uses to identify the interface.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.vivo.upslide.multidisplay.IChangeDisplayService");
                    return true;

                case 1: {
                    // enforceInterface rejects parcels written for a different descriptor before
                    // any argument is read.
                    data.enforceInterface("com.vivo.upslide.multidisplay.IChangeDisplayService");
                    int _arg0;
                    _arg0 = data.readInt();
                    this.changeDisplay(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.vivo.upslide.multidisplay.IChangeDisplayService");
                    this.resetDisplay();
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.vivo.upslide.multidisplay.IChangeDisplayService");
                    // Booleans are written as ints, 1 for true and 0 for false, after the
                    // no-exception marker.
                    boolean _result = this.isToolbarShown();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.vivo.upslide.multidisplay.IChangeDisplayService");
                    boolean _result = this.isSecondaryActive();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.vivo.upslide.multidisplay.IChangeDisplayService");
                    final int arg0 = data.readInt();
                    // A leading int says whether a Bundle follows; 0 means null, so callers must
                    // write that flag even when passing no options.
                    final Bundle arg1 = (0 != data.readInt())
                            ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.changeDisplayWithOptions(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

    }

    public void changeDisplay(int display);

    public void resetDisplay();

    public boolean isToolbarShown();

    public boolean isSecondaryActive();

    public void changeDisplayWithOptions(int display, Bundle options);
}
