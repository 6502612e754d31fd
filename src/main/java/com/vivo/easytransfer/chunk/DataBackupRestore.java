/*
 * Gives every abstract operation of DataBackupBase a do-nothing default and defines the int codes
 * those operations take, so a subclass overrides only what it supports. The defaults report that
 * nothing happened: each boolean method returns false, getInfo returns null, onRead returns -1,
 * and the void methods have empty bodies. Info types, init modes and encryption selectors are
 * plain int constants, and each info type has a string key beside it.
 */
package com.vivo.easytransfer.chunk;

import android.content.Context;

public class DataBackupRestore extends DataBackupBase {

    /**
     * Each TYPE_ code is a distinct single bit, from 0x0001 up to 0x0100, and pairs by name with a
     * KEY_ string below; they are not listed in numeric order, so BREAK_POINT_INFO is 0x0002 even
     * though it appears after 0x0020.
     */
    public static final int TYPE_SDK_VERSION = 0x0001;
    public static final int TYPE_ENCRYPT_NOT_COUNT = 0x0004;
    public static final int TYPE_ENCRYPT_ONLY_COUNT = 0x0008;
    public static final int TYPE_DATA_TOTAL_SIZE = 0x0010;
    public static final int TYPE_DATA_TOTAL_COUNT = 0x0020;
    public static final int TYPE_BREAK_POINT_INFO = 0x0002;
    public static final int TYPE_NEED_REDOWNLOAD = 0x0080;
    public static final int TYPE_DOWNLOAD_FINISH = 0x0040;
    public static final int TYPE_EXTRA = 0x0100;

    public static final String KEY_SDK_VERSION = "version";
    public static final String KEY_ENCRYPT_NOT_COUNT = "encrypt_not_count";
    public static final String KEY_ENCRYPT_ONLY_COUNT = "encrypt_only_count";
    public static final String KEY_DATA_TOTAL_SIZE = "data_total_size";
    public static final String KEY_DATA_TOTAL_COUNT = "data_total_count";
    public static final String KEY_BREAK_POINT_INFO = "break_point";
    public static final String KEY_NEED_REDOWNLOAD = "need_redownload";
    public static final String KEY_DOWNLOAD_FINISH = "download_finish";
    public static final String KEY_EXTRA = "extra";

    /**
     * Mode values for onInit, numbered 0 to 5 in this order: get info, set info, data backup, data
     * restore, get data, set data.
     */
    public static final int MODE_GET_INFO = 0;
    public static final int MODE_SET_INFO = 1;
    public static final int MODE_DATA_BACKUP = 2;
    public static final int MODE_DATA_RESTORE = 3;
    public static final int MODE_GET_DATA = 4;
    public static final int MODE_SET_DATA = 5;

    /**
     * Selectors for the encryptType argument of the encrypt-aware onBackup and onRestore
     * overloads.
     */
    public static final int ENCRYPT_ONLY = 0x0001;
    public static final int ENCRYPT_NOT = 0x0002;
    /**
     * DATA_ALL is 0x0003, the bitwise OR of ENCRYPT_ONLY (0x0001) and ENCRYPT_NOT (0x0002), so it
     * covers both kinds.
     */
    public static final int DATA_ALL = 0x0003;

    @Override
    public boolean onInit(Context context, int mode) {
        return false;
    }

    @Override
    public String getInfo(int type) {
        return null;
    }

    @Override
    public boolean setInfo(int type, String value) {
        return false;
    }

    @Override
    public boolean onBackup(ProgressCallBack callBack) {
        return false;
    }

    @Override
    public boolean onBackup(ProgressCallBackWithEncrypt callBack, int encryptType) {
        return false;
    }

    @Override
    public boolean onRestore(ProgressCallBack callBack) {
        return false;
    }

    @Override
    public boolean onRestore(ProgressCallBackWithEncrypt callBack, int encryptType) {
        return false;
    }

    @Override
    public void onClose() {

    }

    @Override
    public int onRead(byte[] buf) {
        // Leaves buf untouched and returns -1, the usual end-of-data value for a read count.
        return -1;
    }

    @Override
    public void onReadFinish(int status) {

    }

    @Override
    public void onWrite(byte[] data, int offset, int length) {

    }

    @Override
    public void onWriteFinish(int status) {

    }
}
