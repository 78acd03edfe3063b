/*
 * Stores per-user tab badge flags, a new-version flag and a clinic message count in one SQLite
 * table, using the handle from DBHelperUtil.getDatabase. create builds the table, and upgrade
 * calls it for stores older than version 3. insertTip clears every row before writing one, so the
 * table holds one row right after each insert; getTip reads that row back by user name, and
 * updateTip rewrites the row matching the TipInfo's user name. Flags are stored as INTEGER 1 or 0
 * and read back as true only when the column equals 1.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.TipInfo;

public class TipDBHelper {

	/**
	 * Every statement in this class builds its SQL from this name; because create uses IF NOT
	 * EXISTS, a different name would create a new empty table and leave the old one in place.
	 */
	private static String TableName = "TipTable";

	/**
	 * With a null handle this does nothing; IF NOT EXISTS makes repeated calls harmless, which
	 * upgrade relies on.
	 */
	public static void create(SQLiteDatabase db) {
		if (null != db)
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TableName
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, user_name VARCHAR, second_tab_tip INTEGER, three_tab_tip INTEGER, four_tab_tip INTEGER, new_version INTEGER, clinic_new_msg_num INTEGER )");
	}

	/**
	 * The "1=1" clause matches every row; exceptions are printed and swallowed, so the caller gets
	 * no sign of failure.
	 */
	public static synchronized void delAll(Context contex) {
		try {
			SQLiteDatabase db = DBHelperUtil.getDatabase(contex);
			db.delete(TableName, "1=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the database is unavailable, the cursor is null, no row has this user
	 * name, or the query throws; otherwise a TipInfo built from the stored columns.
	 */
	public static TipInfo getTip(String userName, Context context) {
		TipInfo tipInfo = null;
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db == null) {
			return tipInfo;
		}
		try {
			Cursor cursor = db
					.rawQuery("SELECT * FROM " + TableName
							+ " where user_name = ? ",
							new String[] { userName });
			if (cursor == null) {
				return tipInfo;
			}
			// only the first matching row is read
			if (cursor.moveToNext()) {
				tipInfo = new TipInfo();
				tipInfo.setUser_name(cursor.getString(cursor
						.getColumnIndex("user_name")));
				// Any stored value other than 1, for example 0 or 2, becomes false.
				tipInfo.setSecond_tab_tip(cursor.getInt(cursor
						.getColumnIndex("second_tab_tip")) == 1);
				tipInfo.setThree_tab_tip(cursor.getInt(cursor
						.getColumnIndex("three_tab_tip")) == 1);
				tipInfo.setFour_tab_tip(cursor.getInt(cursor
						.getColumnIndex("four_tab_tip")) == 1);
				tipInfo.setNew_version(cursor.getInt(cursor
						.getColumnIndex("new_version")) == 1);
				tipInfo.setClinic_new_msg_num(cursor.getInt(cursor
						.getColumnIndex("clinic_new_msg_num")));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tipInfo;
	}

	/**
	 * Every existing row is removed first, so tips stored under other user names are lost. Values
	 * are bound in the table's column order after id, and the null id lets AUTOINCREMENT assign
	 * one; for example second tab on, the rest off and count 5 gives (null, name, 1, 0, 0, 0, 5).
	 */
	public static synchronized void insertTip(TipInfo tipInfo, Context context) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		db.delete(TableName, "1=1", null);
		if (db != null) {
			db.execSQL(
					"INSERT INTO "
							+ TableName
							+ " VALUES(null, ?,?,?,?,?,?)",
					new Object[] {
							tipInfo.getUser_name(),
							tipInfo.isSecond_tab_tip() ? 1 : 0,
							tipInfo.isThree_tab_tip() ? 1 : 0,
							tipInfo.isFour_tab_tip() ? 1 : 0,
							tipInfo.isNew_version() ? 1 : 0,
							tipInfo.getClinic_new_msg_num() });
		}
	}

	/**
	 * Matches on the TipInfo's own user name; if no such row exists the update changes nothing, so
	 * insertTip must have written the row first.
	 */
	public static synchronized void updateTip(TipInfo tipInfo, Context context) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			ContentValues cv = new ContentValues();
			cv.put("user_name", tipInfo.getUser_name());
			cv.put("second_tab_tip", tipInfo.isSecond_tab_tip() ? 1 : 0);
			cv.put("three_tab_tip", tipInfo.isThree_tab_tip() ? 1 : 0);
			cv.put("four_tab_tip", tipInfo.isFour_tab_tip() ? 1 : 0);
			cv.put("new_version", tipInfo.isNew_version() ? 1 : 0);
			cv.put("clinic_new_msg_num", tipInfo.getClinic_new_msg_num());

			db.update(TableName, cv, "user_name=? ",
					new String[] { tipInfo.getUser_name() });
		}
	}

	/**
	 * Stores below version 3 get the table created; from version 3 on nothing runs. For example,
	 * an upgrade from 2 to 5 creates it, and one from 3 to 5 does not.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			create(db);
		}
	}

}
