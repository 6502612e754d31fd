/*
 * Copies whitelist rows from another app's provider into this app's provider, and can then empty
 * the source table. migrateFromSecure reads pkgname, proname and app_type for each source row and
 * inserts it through insertEntry. clearSecureWhitelist deletes source rows one _id at a time.
 * Nothing checks for rows already present, so a second migration inserts them again, and clearing
 * before migrating leaves nothing to copy.
 */
package com.vivo.upslide.speedup.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vivo.upslide.utils.UpSlideLog;

public class WhitelistMigrator {

	private static final String TAG = "UpgradeCompatibility";

	public static final Uri secureWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
	/**
	 * Same authority and table as WhitelistColumns.contentUri.
	 */
	private static final Uri whitelistUri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");

	private Context context;

	public WhitelistMigrator(Context context) {
		this.context = context;
	}

	public void migrateFromSecure() {
		Cursor cursor = null;
		// Any exception is only logged, and rows inserted before it remain.
		try {
			ContentResolver resolver = context.getContentResolver();
			String[] projection = new String[] {"pkgname", "proname", "app_type"};
			cursor = resolver.query(secureWhitelistUri,
					projection,
					null,
					null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String pkgname = cursor.getString(cursor.getColumnIndex("pkgname"));
					String proname = cursor.getString(cursor.getColumnIndex("proname"));
					int appType = cursor.getInt(cursor.getColumnIndex("app_type"));
					insertEntry(pkgname, proname, appType);
				}
			} else {
				UpSlideLog.logDebug(TAG, "moveDatabasesIfNeeded >> cursor is null.");
			}
		} catch (Exception e) {
			UpSlideLog.logDebug(TAG, "moveDatabasesIfNeeded >> Occurs an error.");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void clearSecureWhitelist() {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try{
			cursor = resolver.query(secureWhitelistUri, new String[]{"_id"}, null, null, null);
			if(cursor != null){
				while(cursor.moveToNext()){
					// Each id is deleted with its own call; an exception stops the loop and leaves
					// the remaining rows.
					int id = cursor.getInt(0);
					resolver.delete(secureWhitelistUri,  "_id=?", new String[]{id + ""});
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns true when the resolver gives back a non-null URI, which this app's provider does for
	 * any insert on the table URI; migrateFromSecure ignores the result.
	 */
	private boolean insertEntry(String pkgName, String proName, int appType) {
		boolean result = false;
		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		values.put("pkgname", pkgName);
		values.put("proname", proName);
		values.put("app_type", appType);
		Uri insert = resolver.insert(whitelistUri, values);
		if (insert != null) {
			result = true;
		}
		UpSlideLog.logDebug(TAG, "insertToSpeedUpWhiteListDatabase >>> "
				+ "pkgName = " + pkgName + ", "
				+ "success = " + result);
		return result;
	}
}
