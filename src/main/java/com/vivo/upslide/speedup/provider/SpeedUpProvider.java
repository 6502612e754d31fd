/*
 * A ContentProvider over the whitelist table, reached at the table URI or at table/<id>. query,
 * delete and update first check the projection and selection text and return null or 0 on a bad
 * value. They then act on the UriMatcher code, and each write that changes rows notifies observers
 * of the table URI. The database comes from the shared helper, which shutdown closes.
 */
package com.vivo.upslide.speedup.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.vivo.upslide.speedup.provider.SpeedUpDbOpenHelper.WhitelistColumns;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.Arrays;
import java.util.HashMap;

public class SpeedUpProvider extends ContentProvider {

	private static final String TAG = "SpeedUpProvider";
	private static final String AUTHORITY = "com.vivo.upslide.speedup.provider";
	private static final int WHITELIST_MATCH_CODE = 1;
	private static final int WHITELIST_ID_MATCH_CODE = 2;

	/**
	 * Single-column projection that delete uses to collect matching row ids.
	 */
	private static String[] idProjection = new String[]{WhitelistColumns._ID};

	private static final UriMatcher uriMatcher;
	/**
	 * Maps each of the four column names to itself for the query builder.
	 */
	private static final HashMap<String, String> projectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, WhitelistColumns.TABLE_NAME,
				WHITELIST_MATCH_CODE);
		uriMatcher.addURI(AUTHORITY, WhitelistColumns.TABLE_NAME + "/#",
				WHITELIST_ID_MATCH_CODE);

		projectionMap = new HashMap<String, String>();
		projectionMap.put(WhitelistColumns._ID, WhitelistColumns._ID);
		projectionMap.put(WhitelistColumns.COLUMN_PKG_NAME, WhitelistColumns.COLUMN_PKG_NAME);
		projectionMap.put(WhitelistColumns.COLUMN_PRO_NAME, WhitelistColumns.COLUMN_PRO_NAME);
		projectionMap.put(WhitelistColumns.COLUMN_APP_TYPE, WhitelistColumns.COLUMN_APP_TYPE);
	}

	private SpeedUpDbOpenHelper dbHelper;
	private ContentResolver resolver;

	@Override
	public boolean onCreate() {
		UpSlideLog.logDebug(TAG, "onCreate");
		// Only the helper is obtained here; the database is opened on the first
		// getWritableDatabase call.
		dbHelper = SpeedUpDbOpenHelper.getInstance(getContext());
		resolver = getContext().getContentResolver();
		return true;
	}

	@Override
	public void shutdown() {
		UpSlideLog.logDebug(TAG, "shutdown");
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		UpSlideLog.logDebug(TAG, "query >>> Call From: " + getCallingPackage()
				+ " Uri: " + uri
				+ " Projection: " + Arrays.toString(projection)
				+ " Selection: " + selection
				+ " SelectionArgs: " + Arrays.toString(selectionArgs));
		// Every requested column must be letters only: "pkgname" passes, but "_id" or "app_type"
		// makes the query return null.
		if (projection != null && projection.length >= 1) {
			for (String proStr : projection) {
				if (!proStr.matches("^[A-Za-z]+$")) {
					return null;
				}
			}
		}
		// Selection may hold only letters, digits, '_', spaces, '=' and '?' and at most 100 chars:
		// "pkgname=? AND app_type=?" and "app_type=0" pass, while quotes or brackets return null.
		if (selection != null && (!selection.matches("^[A-Za-z0-9_=? ]+$") || selection.length() > 100)) {
			return null;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(WhitelistColumns.TABLE_NAME);
		qb.setProjectionMap(projectionMap);
		String[] selArgs;
		switch (uriMatcher.match(uri)) {
			case WHITELIST_ID_MATCH_CODE:
				// The id's "?" comes first in the built WHERE, so the id is put first: ".../5"
				// with args {"a"} becomes {"5","a"}.
				selArgs = prependArg(selectionArgs, uri.getPathSegments().get(1));
				qb.appendWhere(WhitelistColumns._ID + "=?");
				break;
			case WHITELIST_MATCH_CODE:
			// An unmatched URI is queried against the whole table, like the table URI.
			default:
				selArgs = selectionArgs;
				break;
		}
		Cursor c = qb.query(db, projection, selection, selArgs, null, null, sortOrder, null);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		UpSlideLog.logDebug(TAG, "insert >>> Call From: " + getCallingPackage()
				+ " Uri: " + uri
				+ " Values: " + values);
		// The insert runs only for the table URI, and the caller's URI comes back whatever rowId
		// is; only rowId > 0 notifies.
		long rowId = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
			case WHITELIST_MATCH_CODE:
				rowId = db.insert(WhitelistColumns.TABLE_NAME, null, values);
				break;
			default:
				return null;
		}

		if (rowId > 0) {
			notifyChange();
		}

		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		UpSlideLog.logDebug(TAG, "delete >>> Call From: " + getCallingPackage()
				+ " Uri: " + uri
				+ " Selection: " + selection
				+ " SelectionArgs: " + Arrays.toString(selectionArgs));
		int deleted = 0;
		// The same selection check as query applies; a rejected selection deletes nothing and
		// returns 0.
		if (selection != null && (!selection.matches("^[A-Za-z0-9_=? ]+$") || selection.length() > 100)) {
			return deleted;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case WHITELIST_ID_MATCH_CODE:
				deleted = db.delete(WhitelistColumns.TABLE_NAME,
						WhitelistColumns._ID + "=?",
						new String[]{String.valueOf(ContentUris.parseId(uri))});
				break;
			case WHITELIST_MATCH_CODE:
				// Ids matching the selection are collected first, then each row is deleted by id
				// and the counts summed; on an exception the count so far is kept.
				Cursor cursor = db.query(WhitelistColumns.TABLE_NAME, idProjection, selection,
						selectionArgs, null, null, null);
				try {
					if (cursor != null) {
						while (cursor.moveToNext()) {
							long id = cursor.getLong(0);
							int rows = db.delete(WhitelistColumns.TABLE_NAME,
									WhitelistColumns._ID + "=?", new String[]{String.valueOf(id)});
							deleted += rows;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				break;
			// An unmatched URI deletes nothing and sends no notification.
			default:
				break;
		}
		if (deleted > 0) {
			notifyChange();
		}
		return deleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		UpSlideLog.logDebug(TAG, "update >>> Call From: " + getCallingPackage()
				+ " Uri: " + uri
				+ "Values = " + values
				+ " Selection: " + selection
				+ " SelectionArgs: " + Arrays.toString(selectionArgs));
		int rowsUpdated = 0;
		if (selection != null && (!selection.matches("^[A-Za-z0-9_=? ]+$") || selection.length() > 100)) {
			return rowsUpdated;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case WHITELIST_MATCH_CODE:
				rowsUpdated = db.update(WhitelistColumns.TABLE_NAME, values, selection, selectionArgs);
				break;
			case WHITELIST_ID_MATCH_CODE:
				// parseId takes the last path segment as the row id, and any selection passed in
				// is ignored.
				rowsUpdated = db.update(WhitelistColumns.TABLE_NAME, values, WhitelistColumns._ID + "=?",
						new String[]{String.valueOf(ContentUris.parseId(uri))});
				break;
			default:
				return rowsUpdated;
		}

		if (rowsUpdated > 0) {
			notifyChange();
		}

		return rowsUpdated;
	}

	private void notifyChange() {
		// A null observer means every registered observer of the table URI is told, the caller
		// included.
		resolver.notifyChange(WhitelistColumns.contentUri, null);
	}

	/**
	 * null with "5" gives {"5"}; {"a","b"} with "5" gives {"5","a","b"}.
	 */
	private String[] prependArg(String[] origArgs, String arg) {
		if (origArgs == null) {
			return new String[]{arg};
		} else {
			String[] newArgs = new String[origArgs.length + 1];
			newArgs[0] = arg;
			System.arraycopy(origArgs, 0, newArgs, 1, origArgs.length);
			return newArgs;
		}
	}
}
