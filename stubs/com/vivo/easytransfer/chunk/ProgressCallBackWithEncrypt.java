package com.vivo.easytransfer.chunk;

/**
 * Stand-in for the backup SDK's progress callback for encrypted data
 * (com.vivo.easytransfer.chunk.ProgressCallBackWithEncrypt), handed to DataBackupBase.onBackup and
 * onRestore with an encryption type. The app calls none of its members.
 */
public interface ProgressCallBackWithEncrypt {
}
