/*
 * Stores, for each doctor account "my", a row per chat partner with the partner's uid, name,
 * account, unread and fail counts, last message, time, type and will_end_at. Writers replace a
 * partner's row by deleting on (my, easemob_account) and then inserting a fresh one, so repeated
 * updates for the same pair keep a single row. Readers map rows into UserMsgSm through readRow.
 * Every method fetches the shared database from DBHelperUtil and skips the work when it is null.
 * Exceptions are logged and swallowed, so a failure shows up as an empty result or an unchanged
 * row.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;

/**
 * The last message of each online-consultation patient, per doctor ("my"). Same columns and rows
 * as PatientLastDBHelper, in a table of its own.
 */
public class OnlinePatientLastDBHelper {

	/**
	 * Concatenated into every statement below, so renaming it would make existing installs read a
	 * new, empty table.
	 */
	static String TableName = "OnlinePatientTable";

	public static void create(SQLiteDatabase sqlitedatabase) {
		if (sqlitedatabase != null) {
			// updateLastUser inserts by column position, so a new column must be added here and to
			// its VALUES list together; id is passed as null there so that SQLite assigns it.
			sqlitedatabase
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ TableName
							+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, my VARCHAR, name VARCHAR, easemob_account VARCHAR, gender VARCHAR, unread INTEGER, fail INTEGER, lastmessage VARCHAR, avatar_url VARCHAR, last_time long, msg_type VARCHAR, will_end_at long )");
		}
	}

	/**
	 * The table must exist before PatientLastDBHelper.upgrade copies from it.
	 */
	public static void upgrade(SQLiteDatabase sqlitedatabase, int old_version,
			int new_version) {
		create(sqlitedatabase);
	}

	/**
	 * Most recent first; rows without a last message are left out.
	 */
	public static ArrayList<UserMsgSm> getLastUser(String my, Context context) {
		Cursor cursor = null;
		ArrayList<UserMsgSm> infos = new ArrayList<UserMsgSm>();
		try {
			SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				// Rows for every partner are fetched and then filtered in Java; a row whose
				// lastmessage is null or empty by StringUtils.isEmpty is skipped.
				cursor = sqlitedatabase.rawQuery("SELECT * FROM " + TableName
						+ " where my = ? order by last_time desc", new String[] { my });
				while (cursor.moveToNext()) {
					UserMsgSm info = readRow(cursor);
					if (!StringUtils.isEmpty(info.getLastmessage())) {
						infos.add(info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return infos;
	}

	public static UserMsgSm getLastUser(String my, String easemob_account, Context context) {
		Cursor cursor = null;
		UserMsgSm info = null;
		try {
			SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				cursor = sqlitedatabase.rawQuery("SELECT * FROM " + TableName
						+ " where my = ? and easemob_account = ? ", new String[] { my, easemob_account });
				// Only the first matching row is read; null is returned when there is none or when
				// the database could not be opened.
				if (cursor.moveToNext()) {
					info = readRow(cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return info;
	}

	public synchronized static UserMsgSm updateLastUser(String my, UserMsgSm info, Context context) {
		try {
			SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				// Deleting before inserting replaces any old row for this partner, and the new row
				// gets a new id. The class-level lock shared by all writers here keeps another
				// write from running between the delete and the insert.
				sqlitedatabase.delete(TableName, " my = ? and easemob_account = ? ",
						new String[] { my, info.getEasemob_account() });
				sqlitedatabase.execSQL("INSERT INTO " + TableName
						+ " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { info.getId(), my, info.getName(),
								info.getEasemob_account(), info.getGender(),
								info.getUnread(), info.getFail(),
								info.getLastmessage(), info.getAvatar_url(),
								info.getLast_time(), info.getMsg_type(),
								info.getWill_end_at() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the same object that was passed in, whether or not the write succeeded.
		return info;
	}

	public synchronized static void clearUnread(String my, UserMsgSm info, Context context) {
		try {
			SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				ContentValues cv = new ContentValues();
				// Zeroes only the count; the last message, time and other columns stay as they
				// were.
				cv.put("unread", 0);
				sqlitedatabase.update(TableName, cv, " my = ? and easemob_account = ? ",
						new String[] { my, info.getEasemob_account() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void deleteMessage(String my, UserMsgSm info, Context context) {
		try {
			SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (info != null && sqlitedatabase != null) {
				// Mass entries are matched by uid instead of account: an entry whose id is 12
				// removes every row of this doctor whose uid is 12.
				if ("mass".equals(info.getMsg_type())) {
					sqlitedatabase.delete(TableName, " my = ? and uid = ? ",
							new String[] { my, String.valueOf(info.getId()) });
				} else {
					sqlitedatabase.delete(TableName, " my = ? and easemob_account = ? ",
							new String[] { my, info.getEasemob_account() });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static UserMsgSm readRow(Cursor cursor) {
		UserMsgSm info = new UserMsgSm();
		// The table's uid column becomes the bean's id; the row's own autoincrement id is never
		// read.
		info.setId(cursor.getInt(cursor.getColumnIndex("uid")));
		info.setName(cursor.getString(cursor.getColumnIndex("name")));
		info.setEasemob_account(cursor.getString(cursor.getColumnIndex("easemob_account")));
		info.setGender(cursor.getString(cursor.getColumnIndex("gender")));
		info.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
		info.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
		info.setFail(cursor.getInt(cursor.getColumnIndex("fail")));
		info.setLastmessage(cursor.getString(cursor.getColumnIndex("lastmessage")));
		info.setLast_time(cursor.getLong(cursor.getColumnIndex("last_time")));
		info.setMsg_type(cursor.getString(cursor.getColumnIndex("msg_type")));
		info.setWill_end_at(cursor.getLong(cursor.getColumnIndex("will_end_at")));
		return info;
	}
}
