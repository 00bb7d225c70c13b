/*
 * Defines the SQLite schema for stored meteo reports: the database file name and version, the
 * reports table, its column names and the column order used by queries. SQLiteOpenHelper calls
 * onCreate the first time the database is opened, and calls onUpgrade when DATABASE_VERSION is
 * higher than the stored version.
 */
package com.fenbera.w2u.reporter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenbera.w2u.utils.AppLog;

public class DatabaseMeteoReporterHelper extends SQLiteOpenHelper {

	// Logcat tag
	private static final String logTag = DatabaseMeteoReporterHelper.class
			.getName();

	public static final String TABLE_REPORTS = "reports";
	
	public static final String KEY_ID = "id";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_MODIFIED_AT = "modified_at";
	public static final String KEY_LOCATION_ID = "location_id";
	public static final String KEY_LOCATION_NAME = "location_name";
	public static final String KEY_FOR_HOUR = "for_hour";
	public static final String KEY_REPORTED_TIME = "reported_time";
	public static final String KEY_REPORTER = "reporter";
	public static final String KEY_WEATHER_ICON = "weather_icon";
	public static final String KEY_TEMPERATURE = "temp";
	public static final String KEY_TEXT = "text";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_IS_TRUE = "is_true";
	public static final String KEY_IS_FALSE = "is_false";
	public static final String KEY_COMMENTS_NUMBER = "comments_number";

	// Database version
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "reporter.db";
	
	/**
	 * Order matters: DAOMeteoReporter.getAllReports reads cursor columns by index in exactly this
	 * sequence, so id is 0 and comments_number is 14.
	 */
	public static final String[] allReportColumns = { KEY_ID, KEY_CREATED_AT,
			KEY_MODIFIED_AT, KEY_LOCATION_ID, KEY_LOCATION_NAME, KEY_FOR_HOUR,
			KEY_REPORTED_TIME, KEY_REPORTER, KEY_WEATHER_ICON, KEY_TEMPERATURE,
			KEY_TEXT, KEY_IMAGE, KEY_IS_TRUE, KEY_IS_FALSE, KEY_COMMENTS_NUMBER };

	public DatabaseMeteoReporterHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		AppLog.d(logTag, "Creating table " + TABLE_REPORTS);
		// id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and rejects a second row with
		// the same id; columns declared NOT NULL DEFAULT 0 get 0 when no value is given.
		String DATABASE_CREATE = "CREATE TABLE " + TABLE_REPORTS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_CREATED_AT + " INTEGER NOT NULL DEFAULT 0,"
				+ KEY_MODIFIED_AT + " DATETIME," + KEY_LOCATION_ID
				+ " INTEGER NOT NULL," + KEY_LOCATION_NAME + " TEXT,"
				+ KEY_FOR_HOUR + " INTEGER," + KEY_REPORTED_TIME + " TEXT,"
				+ KEY_REPORTER + " TEXT," + KEY_WEATHER_ICON + " INTEGER,"
				+ KEY_TEMPERATURE + " INTEGER," + KEY_TEXT + " TEXT,"
				+ KEY_IMAGE + " TEXT," + KEY_IS_TRUE
				+ " INTEGER NOT NULL DEFAULT 0," + KEY_IS_FALSE
				+ " INTEGER NOT NULL DEFAULT 0," + KEY_COMMENTS_NUMBER
				+ " INTEGER NOT NULL DEFAULT 0" + ")";
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		AppLog.d(logTag, "Upgrading database " + DATABASE_NAME);
		// Upgrading drops the table and recreates it, so every stored report is lost on a version
		// change.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		onCreate(database);
	}
	
}
