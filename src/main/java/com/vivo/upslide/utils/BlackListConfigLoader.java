/*
 * Queries a content provider with a project id, app version and file identifier, walks the
 * returned rows and, at the first row whose identifier column is "ProhibitedMenus", parses that
 * row's blob as an XML package-name list through PackageNamesParser. A null cursor, an empty
 * cursor, no matching row and any exception all end in null. The cursor is closed in the finally
 * block on every path, including the early return.
 */
package com.vivo.upslide.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 名单加载类。
 */

public class BlackListConfigLoader {
    /**
     * 查询包名名单文件。
     *
     * @param context                  context
     * @param SWITCHER_BLACK_LIST_AUTH 名单认证authority
     * @param projectId                名单id
     * @param appVersion               版本号
     * @param fileIdentifier           文件标记
     * @return 包名名单
     */
    public static List<String> queryConfigList(Context context, String SWITCHER_BLACK_LIST_AUTH,
                                               String projectId, String appVersion, String fileIdentifier) {
        // Declared outside the try so the finally block can close it.
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        final String[] selectionArgs = new String[]{
                projectId, appVersion, fileIdentifier
        };
        try {
            // 此处读取到是bytes数据
            cursor = resolver.query(Uri.parse(SWITCHER_BLACK_LIST_AUTH),
                    null, null, selectionArgs, null);
            if (cursor != null) {
                // On an empty cursor moveToFirst returns false, and the count check below sends
                // that case to the "no data" log.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    // Each row's id, identifier and version are logged before the identifier is
                    // checked, so skipped rows still show up in the debug log.
                    while (!cursor.isAfterLast()) {
                        int index = cursor.getColumnIndex("id");
                        String fileId = cursor.getString(index);
                        int index_identifier = cursor.getColumnIndex("identifier");
                        String targetIdentifier = cursor.getString(index_identifier);
                        int index_fileVersion = cursor.getColumnIndex("fileversion");
                        String fileVersion = cursor.getString(index_fileVersion);
                        int index_fileContent = cursor.getColumnIndex("filecontent");
                        byte[] fileConents = cursor.getBlob(index_fileContent);
                        UpSlideLog.logDebug("SwitcherBlackListUtils",
                                "getConfig >>> fileId = " + fileId
                                        + " fileVersion = " + fileVersion
                                        + " targetIdentifier = " + targetIdentifier);
                        // Rows with any other identifier are skipped; only the first matching row
                        // is parsed, even if more follow.
                        if ("ProhibitedMenus"
                                .equals(targetIdentifier)) {
                            InputStream inputStream = new ByteArrayInputStream(fileConents);
                            // Returning here leaves the loop with the cursor still open; the
                            // finally block closes it after the parsed list is handed back.
                            return PackageNamesParser.parsePackageNames(inputStream);
                        }
                        cursor.moveToNext();
                    }
                } else {
                    UpSlideLog.logDebug("SwitcherBlackListUtils",
                            "getConfig >>> no data!");
                }
            } else {
                UpSlideLog.logDebug("SwitcherBlackListUtils",
                        "getConfig >>> Cursor is null!");
            }
        } catch (Exception e) {
            UpSlideLog.logDebug("SwitcherBlackListUtils",
                    "getConfig >>> Error!");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null, not an empty list, marks "nothing found", so callers must check for null.
        return null;
    }
}
