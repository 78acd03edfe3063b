/*
 * Keeps one text value per combination of user name, patient id and type in a single SQLite table.
 * create and upgrade build the table, the insertContent methods replace the value for a key, and
 * getContent reads it back. Reads and writes come in two forms: one takes an open database, the
 * other takes a Context and gets the database from DBHelperUtil. Exceptions are printed and
 * swallowed, so a failure shows up only as a null result or an unchanged table.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PatientHotchpotchDBHelper {

	/**
	 * Every query in this class uses this table name; the user name goes in the column called my.
	 */
	private static String TableName = "HotchpotchTable";

	public static void create(SQLiteDatabase sqlitedatabase) {
		if (sqlitedatabase != null) {
			sqlitedatabase
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ TableName
							+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, my VARCHAR, patient_id INTEGER, type VARCHAR, content VARCHAR  )");
		}
	}

	public static void upgrade(SQLiteDatabase sqlitedatabase, int old_version,
			int new_version) {
		// Databases older than version 11 lack this table, so upgrading from 10 to 12 creates it,
		// while upgrading from 11 or later does nothing; IF NOT EXISTS makes a repeat call
		// harmless.
		if (old_version < 11) {
			create(sqlitedatabase);
		}
	}

	public synchronized static String getContent(SQLiteDatabase sqdb,
			String user_name, int patient_id, String type) {
		Cursor cursor = null;
		String content = null;
		try {
			if (sqdb != null) {
				// patient_id is bound as text; the column's INTEGER affinity converts it so it
				// still matches the stored integers.
				cursor = sqdb.rawQuery("SELECT * FROM " + TableName
						+ " where my = ? and patient_id = ? and type = ?",
						new String[] { user_name,
								String.valueOf(patient_id), type });
				if (cursor == null) {
				} else {
					// Only the first matching row is read; insertContent deletes before inserting,
					// so a key normally has one row.
					if (cursor.moveToNext()) {
						content = cursor.getString(cursor
								.getColumnIndex("content"));
					}
					if (cursor != null)
						cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Null means no database, no matching row, or a failed query.
		return content;
	}

	public synchronized static void delContent(SQLiteDatabase sqdb,
			String user_name, int patient_id, String type) {
		try {
			if (sqdb != null) {
				sqdb.delete(
						TableName,
						"my = ? and patient_id = ? and type = ?",
						new String[] { user_name, String.valueOf(patient_id),
								type });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void insertContent(String user_name,
			int patient_id, String type, String content, Context context) {
		SQLiteDatabase sqdb = DBHelperUtil.getDatabase(context);
		try {
			if (sqdb != null) {
				sqdb.beginTransaction();
				try {
				// Deleting and then inserting in one transaction replaces the value; if the insert
				// fails, endTransaction rolls the delete back, so the old row is kept.
				sqdb.delete(
						TableName,
						"my = ? and patient_id = ? and type = ?",
						new String[] { user_name, String.valueOf(patient_id),
								type });
				// Passing null as id lets AUTOINCREMENT assign it; the other values follow the
				// column order my, patient_id, type, content.
				sqdb.execSQL("INSERT INTO " + TableName
						+ " VALUES(null, ?,?,?,?)", new Object[] { user_name,
						patient_id, type, content });
				sqdb.setTransactionSuccessful();
				} finally {
					sqdb.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void insertContent(SQLiteDatabase sqdb,
			String user_name, int patient_id, String type, String content) {
		try {
			if (sqdb != null) {
				sqdb.beginTransaction();
				try {
				sqdb.delete(
						TableName,
						"my = ? and patient_id = ? and type = ?",
						new String[] { user_name, String.valueOf(patient_id),
								type });
				sqdb.execSQL("INSERT INTO " + TableName
						+ " VALUES(null, ?,?,?,?)", new Object[] { user_name,
						patient_id, type, content });
				sqdb.setTransactionSuccessful();
				} finally {
					sqdb.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the overload that takes a database, this one is not synchronized.
	 */
	public static String getContent(String user_name,
			int patient_id, String type, Context context) {
		SQLiteDatabase sqdb = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		String content = null;
		try {
			if (sqdb != null) {
				cursor = sqdb.rawQuery("SELECT * FROM " + TableName
						+ " where my = ? and patient_id = ? and type = ?",
						new String[] { user_name,
								String.valueOf(patient_id), type });
				if (cursor == null) {
				} else {
					if (cursor.moveToNext()) {
						content = cursor.getString(cursor
								.getColumnIndex("content"));
					}
					if (cursor != null)
						cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return content;
	}

}
