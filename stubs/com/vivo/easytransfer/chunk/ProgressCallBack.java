package com.vivo.easytransfer.chunk;

/**
 * Stand-in for the backup SDK's progress callback (com.vivo.easytransfer.chunk.ProgressCallBack),
 * handed to DataBackupBase.onBackup/onRestore. The app calls none of its members.
 */
public interface ProgressCallBack {
}
