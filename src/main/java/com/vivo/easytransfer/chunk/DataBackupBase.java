/*
 * Declares, with no implementation, what a backup-and-restore module must provide: setup from a
 * context and a mode, getting and setting string info by an int type, backup and restore with a
 * progress callback (optionally with an encryption type), reads and writes of byte chunks with a
 * finish status for each, and closing.
 */
package com.vivo.easytransfer.chunk;

import android.content.Context;

public abstract class DataBackupBase {

    public abstract boolean onInit(Context context, int mode);

    public abstract String getInfo(int type);

    public abstract boolean setInfo(int type, String value);

    public abstract boolean onBackup(ProgressCallBack callBack);

    public abstract boolean onBackup(ProgressCallBackWithEncrypt callBack, int encryptType);

    public abstract boolean onRestore(ProgressCallBack callBack);

    public abstract boolean onRestore(ProgressCallBackWithEncrypt callBack, int encryptType);

    public abstract void onClose();

    public abstract int onRead(byte[] buf);

    public abstract void onReadFinish(int status);

    public abstract void onWrite(byte[] data, int offset, int length);

    public abstract void onWriteFinish(int status);
}
