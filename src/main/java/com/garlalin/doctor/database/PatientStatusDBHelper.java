/*
 * Stores per-patient status values in a SQLite table keyed by the triple patient_id, my and
 * status_type, each row also carrying the time it was last written. create and upgrade build or
 * extend the table from a database they are given, while the other methods fetch the database
 * through DBHelperUtil.getDatabase from a Context. addPatientStatus updates the rows of an
 * existing key or inserts a new one, and deletePatientStatus removes a key. The three readers
 * return the newest row for a key, all rows for a patient, or the comma-joined status types.
 * Failures are printed and turned into an empty or null result instead of being thrown.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.PatientStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class PatientStatusDBHelper {
	/**
	 * Table name shared by every statement in this class; the positional INSERT in
	 * addPatientStatus relies on the column order built in create.
	 */
	private static String TableName = "PatientStatusTable";

	/**
	 * create TABLE
	 * 
	 * @param db
	 */
	public static void create(SQLiteDatabase db) {
		// A null database makes create a no-op rather than throwing.
		if (db == null)
			return;
		StringBuilder sql = new StringBuilder();
		// IF NOT EXISTS lets upgrade call create on a database that may already hold the table.
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TableName).append("(");
		sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("patient_id INTEGER, ");
		sql.append("my VARCHAR, ");
		sql.append("status_type VARCHAR, ");
		sql.append("status_value VARCHAR, ");
		sql.append("updated_at long)");
		db.execSQL(sql.toString());
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Versions below 5 get the whole table, which already includes updated_at, and versions 5
		// to 11 only gain the updated_at column. From 12 on nothing changes. Because of the
		// else-if, only one branch runs per upgrade.
		if (oldVersion < 5) {
			create(db);
		} else if (oldVersion < 12) {
			db.execSQL(" ALTER TABLE " + TableName + " ADD COLUMN updated_at long ");
		}

	}

	/**
	 * 获取状态
	 * 
	 * @param my
	 * @param patient_id
	 * @param status_type
	 * @param context
	 * @return
	 */
	public static PatientStatusInfo getPatientStatus(String my, int patient_id, String status_type, Context context) {

		// A blank or whitespace-only status_type, a null my or a non-positive patient_id returns
		// null without touching the database.
		if (my == null || patient_id <= 0 || status_type == null || "".equals(status_type.trim())) {
			return null;
		}

		PatientStatusInfo status = null;

		Cursor cursor = null;

		try {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			if (db == null) {
				return null;
			}
			StringBuilder sql = new StringBuilder();
			// Sorting newest first means the single moveToNext below picks the most recently
			// written row when several rows share the key.
			sql.append("SELECT * FROM ").append(TableName).append(" where patient_id = ? and my = ?  and status_type = ?  order by updated_at desc");
			String[] args = new String[] { String.valueOf(patient_id), my, status_type };
			cursor = db.rawQuery(sql.toString(), args);
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToNext()) {
				status = new PatientStatusInfo();
				// Only patient_id, status_type and status_value are copied; my and updated_at are
				// not read back.
				status.setPatient_id(cursor.getInt(cursor.getColumnIndex("patient_id")));
				status.setStatus_type(cursor.getString(cursor.getColumnIndex("status_type")));
				status.setStatus_value(cursor.getString(cursor.getColumnIndex("status_value")));
			}
		} catch (Exception e) {
			// Errors are swallowed, so the caller sees null just as when no row matches.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	/**
	 * 获取状态
	 * 
	 * @param my
	 * @param patient_id
	 * @param context
	 * @return
	 */
	public static List<PatientStatusInfo> getPatientStatuss(String my, int patient_id, Context context) {

		List<PatientStatusInfo> status_list = new ArrayList<PatientStatusInfo>();

		// Invalid input gives an empty list rather than null.
		if (my == null || patient_id <= 0) {
			return status_list;
		}

		Cursor cursor = null;

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db == null) {
			return status_list;
		}
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ").append(TableName).append(" where patient_id = ? and my = ? order by updated_at desc");
			String[] args = new String[] { String.valueOf(patient_id), my };
			cursor = db.rawQuery(sql.toString(), args);
			if (cursor == null) {
				return null;
			}
			// Rows come out newest first across every status type stored for this patient and my.
			while (cursor.moveToNext()) {
				PatientStatusInfo status = new PatientStatusInfo();
				status.setPatient_id(cursor.getInt(cursor.getColumnIndex("patient_id")));
				status.setStatus_type(cursor.getString(cursor.getColumnIndex("status_type")));
				status.setStatus_value(cursor.getString(cursor.getColumnIndex("status_value")));
				status_list.add(status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status_list;
	}

	/**
	 * 获取状态
	 * 
	 * @param my
	 * @param patient_id
	 * @param context
	 * @return
	 */
	public static String getPatientStatus(String my, int patient_id, Context context) {

		if (my == null || patient_id <= 0) {
			return "";
		}

		String status_types = "";

		Cursor cursor = null;

		try {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			if (db == null) {
				return "";
			}
			StringBuilder builder = new StringBuilder();
			// group_concat joins the status_type of every matching row with commas, so rows a and
			// b give "a,b". With no rows it yields NULL, which the return turns into an empty
			// string.
			builder.append("SELECT group_concat(status_type) status_types  FROM ");
			builder.append("(select  * from ");
			builder.append(TableName);
			builder.append(" where patient_id = ? and my = ? order by updated_at desc");
			builder.append(")");
			String sql = builder.toString();
			String[] args = new String[] { String.valueOf(patient_id), my };
			cursor = db.rawQuery(sql, args);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					status_types = cursor.getString(cursor.getColumnIndex("status_types"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status_types == null ? "" : status_types;
	}

	public synchronized static void addPatientStatus(String my, int patient_id, String status_type, String status_value, Context context) {

		// status_value must be non-empty as well, but unlike status_type it is not trimmed, so a
		// value made only of spaces is stored.
		if (my == null || patient_id <= 0 || status_type == null || "".equals(status_type.trim()) || status_value == null || "".equals(status_value)) {
			return;
		}

		Cursor cursor = null;
		try {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			if (db == null)
				return;
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ");
			sql.append(TableName);
			sql.append(" where patient_id = ?  and my = ? and status_type = ? ");
			String str = sql.toString();
			String[] values = { String.valueOf(patient_id), my, status_type };
			cursor = db.rawQuery(str, values);

			// For a key that already exists status_value and updated_at are refreshed. Otherwise a
			// new row is inserted.
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					ContentValues cv = new ContentValues();
					cv.put("status_value", status_value);
					cv.put("updated_at", System.currentTimeMillis());
					// The update rewrites every row with this key and stamps it with the current
					// time in milliseconds.
					db.update(TableName, cv, " patient_id = ?  and my = ? and status_type = ? ", values);
				}else {
					sql = new StringBuilder();
					sql.append("INSERT INTO ");
					sql.append(TableName);
					sql.append(" VALUES(null,?,?,?,?,?)");
					// VALUES(null, ...) lets AUTOINCREMENT assign id, and the five bound values
					// follow the column order patient_id, my, status_type, status_value,
					// updated_at.
					db.execSQL(sql.toString(), new Object[] { patient_id, my, status_type, status_value, System.currentTimeMillis() });
				}
			} else {
				sql = new StringBuilder();
				sql.append("INSERT INTO ");
				sql.append(TableName);
				sql.append(" VALUES(null,?,?,?,?,?)");
				db.execSQL(sql.toString(), new Object[] { patient_id, my, status_type, status_value, System.currentTimeMillis() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized static void deletePatientStatus(String my, int patient_id, String status_type, Context context) {

		if (my == null || patient_id <= 0 || status_type == null || "".equals(status_type.trim())) {
			return;
		}

			SQLiteDatabase db;
			try {
				db = DBHelperUtil.getDatabase(context);
				if (db == null)
					return;
				String whereClause = " patient_id = ? and my = ? and status_type = ?";
				String[] selectionArgs = new String[]{String.valueOf(patient_id),my,status_type};
				
				// Removes every row with this key; a blank status_type was already rejected above,
				// so nothing is deleted in that case.
				db.delete(TableName, whereClause, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}

	}
}
