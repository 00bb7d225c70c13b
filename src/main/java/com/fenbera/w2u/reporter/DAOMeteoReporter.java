/*
 * Reads and writes MeteoReport rows in the reports table through a SQLiteDatabase obtained from
 * DatabaseMeteoReporterHelper. Callers must call open before any other method, because the
 * database field stays null until then, and call close when done. createReport stores a report by
 * trying an insert first and falling back to an update keyed by the report id. toContentValues
 * maps every report field to its column, and getAllReports maps the columns back by position.
 */
package com.fenbera.w2u.reporter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fenbera.w2u.utils.AppLog;

import java.util.ArrayList;

public class DAOMeteoReporter {
	
	// Database fields
	private SQLiteDatabase database;
	/**
	 * The helper owns the connection; calling close on it also closes the database handed out by
	 * open.
	 */
	private DatabaseMeteoReporterHelper helper;

	public DAOMeteoReporter(Context context) {
		AppLog.i("DAOMeteoReporter", "[DAOMeteoReporter()]");
		helper = new DatabaseMeteoReporterHelper(context);
	}

	public void open() throws SQLException {
		AppLog.i("DAOMeteoReporter", "[open()]");
		database = helper.getWritableDatabase();
	}

	public void close() {
		AppLog.i("DAOMeteoReporter", "[close()]");
		helper.close();
	}

	/**
	 * Returns true when the row was inserted or an existing row with the same id was updated.
	 * Example: a new id 42 inserts and yields 42, so the result is true; a second call with id 42
	 * gets -1 from the ignored insert, then the update changes 1 row, so the result is again true.
	 */
	public boolean createReport(MeteoReport report) {
		AppLog.i("DAOMeteoReporter", "[createReport()]");
		long id = insertReport(report);
		
		int ids = (int) id;

		if (ids < 0) {
			ids = updateReport(report);
		}
		return ids > 0;
	}

	// CREATE
	public long insertReport(MeteoReport report) {
		AppLog.i("DAOMeteoReporter", "[insertReport()]");
		ContentValues values = toContentValues(report);
		// CONFLICT_IGNORE makes a duplicate primary key return -1 instead of throwing, which is
		// the signal createReport uses to switch to update. Because id is INTEGER PRIMARY KEY, the
		// returned row id equals the report id.
		long insertId = database.insertWithOnConflict(
				DatabaseMeteoReporterHelper.TABLE_REPORTS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);

		return insertId;
	}

	// UPDATE
	public int updateReport(MeteoReport report) {
		AppLog.i("DAOMeteoReporter", "[updateReport()]");
		ContentValues values = toContentValues(report);
		// Rewrites every column of the row whose id matches, created_at included; returns 0 when
		// no such row exists.
		int updatedRows = database.update(
				DatabaseMeteoReporterHelper.TABLE_REPORTS, values,
				DatabaseMeteoReporterHelper.KEY_ID + " = ?",
				new String[] { String.valueOf(report.getId()) });

		return updatedRows;
	}

	// DELETE
	public void deleteReport(long id) {
		AppLog.i("DAOMeteoReporter", "[deleteReport()]");
		// Deleting an id that is not present affects no rows and raises no error.
		database.delete(DatabaseMeteoReporterHelper.TABLE_REPORTS,
				DatabaseMeteoReporterHelper.KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public int getCount() {
		AppLog.i("DAOMeteoReporter", "[getCount()]");
		String countQuery = "SELECT  * FROM "
				+ DatabaseMeteoReporterHelper.TABLE_REPORTS;
		// Counts by loading every row into a cursor and reading its size, so the cost grows with
		// the table; the cursor is closed before returning.
		Cursor cursor = database.rawQuery(countQuery, null);
		int result = cursor.getCount();
		cursor.close();
		// return count
		return result;
	}

	public ArrayList<MeteoReport> getAllReports() {
		AppLog.i("DAOMeteoReporter", "[getAllReports()]");
		ArrayList<MeteoReport> contents = new ArrayList<MeteoReport>();

		// 1. build the query
		Cursor cursor = database.query(DatabaseMeteoReporterHelper.TABLE_REPORTS,
				DatabaseMeteoReporterHelper.allReportColumns, // a. select columns
				null, // b. columns for the WHERE clause
				null, // c. values for the WHERE clause
				null, // d. don't group the rows
				null, // e. don't filter by row groups
				null); // f. The sort order

		// 2. go over each row
		if (cursor.moveToFirst()) {
			// Reached only when moveToFirst found a row; an empty table skips the loop and an
			// empty list is returned.
			do {
				MeteoReport report = new MeteoReport();

				// Positions 0 to 14 follow allReportColumns; reordering that array without
				// changing these indices would put values into the wrong fields.
				report.setId(cursor.getLong(0));
				report.setCreatedAt(cursor.getLong(1));
				report.setModifiedAt(cursor.getString(2));
				report.setLocationId(cursor.getInt(3));
				report.setLocationName(cursor.getString(4));
				report.setForHour(cursor.getInt(5));
				report.setReportedTime(cursor.getString(6));
				report.setReporter(cursor.getString(7));
				report.setWeatherIcon(cursor.getInt(8));
				report.setTemp(cursor.getInt(9));
				report.setText(cursor.getString(10));
				report.setImage(cursor.getString(11));
				report.setIsTrue(cursor.getInt(12));
				report.setIsFalse(cursor.getInt(13));
				report.setCommentsNumber(cursor.getInt(14));

				// Add report to ArrayList
				contents.add(report);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return reports
		return contents;
	}

	// convert from report to content values
	private static ContentValues toContentValues(MeteoReport report) {
		ContentValues values = new ContentValues();
		values.put(DatabaseMeteoReporterHelper.KEY_ID, report.getId());
		// Goes through getCreatedAt, which yields the current time in seconds when createdAt is
		// still 0, so an unset report still gets a non-zero created_at.
		values.put(DatabaseMeteoReporterHelper.KEY_CREATED_AT,
				report.getCreatedAt());
		values.put(DatabaseMeteoReporterHelper.KEY_MODIFIED_AT,
				report.getModifiedAt());
		values.put(DatabaseMeteoReporterHelper.KEY_LOCATION_ID,
				report.getLocationId());
		values.put(DatabaseMeteoReporterHelper.KEY_LOCATION_NAME,
				report.getLocationName());
		values.put(DatabaseMeteoReporterHelper.KEY_FOR_HOUR, report.getForHour());
		values.put(DatabaseMeteoReporterHelper.KEY_REPORTED_TIME,
				report.getReportedTime());
		values.put(DatabaseMeteoReporterHelper.KEY_REPORTER, report.getReporter());
		values.put(DatabaseMeteoReporterHelper.KEY_WEATHER_ICON,
				report.getWeatherIcon());
		values.put(DatabaseMeteoReporterHelper.KEY_TEMPERATURE, report.getTemp());
		values.put(DatabaseMeteoReporterHelper.KEY_TEXT, report.getText());
		values.put(DatabaseMeteoReporterHelper.KEY_IMAGE, report.getImage());
		values.put(DatabaseMeteoReporterHelper.KEY_IS_TRUE, report.getIsTrue());
		values.put(DatabaseMeteoReporterHelper.KEY_IS_FALSE, report.getIsFalse());
		values.put(DatabaseMeteoReporterHelper.KEY_COMMENTS_NUMBER,
				report.getCommentsNumber());

		return values;
	}

}
