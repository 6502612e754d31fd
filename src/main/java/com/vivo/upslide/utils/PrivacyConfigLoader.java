/*
 * Queries a content provider for configuration rows and returns the package-name list parsed from
 * the first row whose identifier column equals "PrivacyApplications". The three arguments are
 * passed as selection arguments with a null selection string, and rows are read in cursor order.
 * The matching row's blob is handed to PackageNamesParser. A null cursor, no rows, no match or any
 * exception all give null, and the outer finally closes the cursor on every path.
 */
package com.vivo.upslide.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.List;

public final class PrivacyConfigLoader {

    public static List<String> loadPrivacyConfig(Context context, String versionUri, String talgorithm, String selection, String identifier) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The selection string itself is null, so how these three values are applied is left
            // to the provider.
            String[] selectionArgs = new String[]{talgorithm, selection, identifier};
            try {
                cursor = contentResolver.query(Uri.parse(versionUri), null, null, selectionArgs, null);
                if (cursor != null) {
                    // With zero rows this move fails, so the count check below, not this call,
                    // decides which branch runs.
                    cursor.moveToFirst();
                    int count = cursor.getCount();
                    if (count > 0) {
                        while (!cursor.isAfterLast()) {
                            String fileId = cursor.getString(cursor.getColumnIndex("id"));
                            String targetIdentifier = cursor.getString(cursor.getColumnIndex("identifier"));
                            String fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                            byte[] fileContent = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                            UpSlideLog.logDebug("PrivacyAppsUtils", "getConfig >>> fileId = " + fileId + " fileVersion = " + fileVersion + " targetIdentifier = " + targetIdentifier);
                            // Only the first matching row is used; later rows, even with the same
                            // identifier, are never read.
                            if ("PrivacyApplications".equals(targetIdentifier)) {
                                List<String> mPrivacyPackageNames = PackageNamesParser.parsePackageNames(new ByteArrayInputStream(fileContent));
                                return mPrivacyPackageNames;
                            }
                            cursor.moveToNext();
                        }
                        // Reached after every row was read without a match.
                        return null;
                    } else {
                        UpSlideLog.logDebug("PrivacyAppsUtils", "getConfig >>> no data!");
                        return null;
                    }
                } else {
                    UpSlideLog.logDebug("PrivacyAppsUtils", "getConfig >>> Cursor is null!");
                    return null;
                }
            } catch (Exception exception) {
                UpSlideLog.logDebug("PrivacyAppsUtils", "getConfig >>> Error!");
                exception.printStackTrace();
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
