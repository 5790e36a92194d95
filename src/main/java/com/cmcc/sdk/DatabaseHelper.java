/*
 * Opens the version-1 SQLite file that StatisticsDbAdapter works on; it creates no tables itself,
 * because the adapter builds its own table after opening.
 */
package com.cmcc.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "cmccdatastatisticsdatabase.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Runs only when DATABASE_VERSION rises above the stored version; onCreate adds nothing back
	 * afterwards.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS notes");
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

	}

}
