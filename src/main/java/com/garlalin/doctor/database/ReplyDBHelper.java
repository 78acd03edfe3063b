/*
 * Keeps quick-reply texts in ReplyTable, each tagged with the owning user_id and an update_at
 * time. query returns one user's replies ordered by the autoincrement id. insert, update and
 * delete write through the shared database from DBHelperUtil. The writers lock on the class, and
 * every method does nothing when the database cannot be opened, logging any exception it meets.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.ReplyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Each doctor's quick replies, kept in insertion order.
 */
public class ReplyDBHelper {

	private static String TableName = "ReplyTable";

	public static void create(SQLiteDatabase db) {
		try {
			if (db != null) {
				// After id the column order is content, update_at, user_id, which both insert
				// methods bind by position.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName
						+ "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "content VARCHAR, " + "update_at long, "
						+ "user_id INTEGER " + ") ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The replies of filter's user_id; an empty list, never null, when there are none.
	 */
	public static List<ReplyInfo> query(Context c, ReplyInfo filter) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		List<ReplyInfo> replyInfos = new ArrayList<ReplyInfo>();
		Cursor cursor = null;
		if (db != null && filter != null) {
			try {
				// Matches on user_id only and ignores the filter's other fields; a null filter or
				// a missing database skips the query and returns the empty list.
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where user_id = ? ORDER BY id ASC",
						new String[] { String.valueOf(filter.getUser_id()) });
				while (cursor.moveToNext()) {
					ReplyInfo info = new ReplyInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex("id")));
					info.setContent(cursor.getString(cursor.getColumnIndex("content")));
					info.setUpdate_at(cursor.getLong(cursor.getColumnIndex("update_at")));
					info.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
					replyInfos.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return replyInfos;
	}

	public static synchronized void insert(ReplyInfo info, Context c) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
			try {
				// id is passed as null so that AUTOINCREMENT assigns a value larger than any used
				// before, which is the order query sorts by.
				db.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?)",
						new Object[] { info.getContent(), info.getUpdate_at(), info.getUser_id() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized void insert(List<ReplyInfo> infos, Context c) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
			try {
				// One transaction for the whole batch: either all rows are stored or, on any
				// failure, none are. An empty list commits nothing.
				db.beginTransaction();
				for (ReplyInfo info : infos) {
					db.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?)",
							new Object[] { info.getContent(), info.getUpdate_at(), info.getUser_id() });
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Always runs; without setTransactionSuccessful it rolls back the inserts made so
				// far.
				db.endTransaction();
			}
		}
	}

	public static synchronized void update(ReplyInfo info, Context c) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("content", info.getContent());
				cv.put("update_at", info.getUpdate_at());
				// user_id is left unchanged and the row is found by id alone, so an info whose id
				// matches no row updates nothing.
				db.update(TableName, cv, "id = ?", new String[] { String.valueOf(info.getId()) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized void delete(ReplyInfo info, Context c) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
			try {
				// Deletes by id alone, whatever user_id the info carries.
				db.delete(TableName, "id = ?", new String[] { String.valueOf(info.getId()) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the table to a database from a version without it; an existing one is kept.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		create(db);
	}
}
