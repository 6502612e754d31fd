/*
 * Opens the SQLite file "speedup.db" at schema version 1, with one whitelist table created on
 * first open. A single helper is shared through getInstance. WhitelistColumns gives the table,
 * column names and content URI that the provider and its clients share.
 */
package com.vivo.upslide.speedup.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.vivo.upslide.utils.UpSlideLog;

public class SpeedUpDbOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "SpeedUpDbOpenHelper";

	/**
	 * Built lazily, and only the context passed on the first call is used.
	 */
	private static SpeedUpDbOpenHelper instance;

	public static SpeedUpDbOpenHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (SpeedUpDbOpenHelper.class) {
				if (instance == null) {
					instance = new SpeedUpDbOpenHelper(context);
				}
			}
		}
		return instance;
	}

	private SpeedUpDbOpenHelper(Context context) {
		// A null factory gives default cursors; onUpgrade runs only if the version is raised above
		// 1.
		super(context, "speedup.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		UpSlideLog.logDebug(TAG, "CREATE TABLE " + WhitelistColumns.TABLE_NAME);
		// Each row has an auto id, a package name and process name that may not be null, and an
		// app type that defaults to 0.
		final String createSpeedupTableSql = "CREATE TABLE " + WhitelistColumns.TABLE_NAME + " ("
				+ WhitelistColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ WhitelistColumns.COLUMN_PKG_NAME + " TEXT NOT NULL,"
				+ WhitelistColumns.COLUMN_PRO_NAME + " TEXT NOT NULL,"
				+ WhitelistColumns.COLUMN_APP_TYPE + " INTEGER DEFAULT 0"
				+ ");";
		db.execSQL(createSpeedupTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 数据库表列
	 */
	public static class WhitelistColumns implements BaseColumns {

		public static final String TABLE_NAME = "speedupwhitelist";      // 数据库表名

		public static final String COLUMN_PKG_NAME = "pkgname";

		public static final String COLUMN_PRO_NAME = "proname";

		public static final String COLUMN_APP_TYPE = "app_type";

		// 根据URI构造Content URI
		public static final Uri contentUri =
				Uri.parse("content://com.vivo.upslide.speedup.provider/" + WhitelistColumns.TABLE_NAME);

	}
}
