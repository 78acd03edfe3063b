/*
 * Keeps a per-user search history in SQLite, one row per my and key_word, with a use count and the
 * time in milliseconds of the last search. insertSearchHistory looks the keyword up and either
 * raises its count and timestamp or inserts it with count 1. getSearchHistoryInfo lists a user's
 * entries newest first, and delAll removes them. All three get the database from
 * DBHelperUtil.getDatabase and print any exception instead of throwing it.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.SearchHistoryInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDBHelper {
	private static String TableName = "SearchHistoryTable";

	/**
	 * create TABLE
	 * 
	 * @param db
	 */
	public static void create(SQLiteDatabase db) {
		if (db == null)
			return;

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TableName).append("(");
		sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("my VARCHAR, ");
		sql.append("key_word VARCHAR, ");
		sql.append("frequency INTEGER, ");
		// The positional INSERT in insertSearchHistory follows this column order: id, my,
		// key_word, frequency, updated_at.
		sql.append("updated_at long )");
		db.execSQL(sql.toString());
	}

	public static void upgrade(SQLiteDatabase db, int oldv, int newv) {
		// Databases older than version 11 gain the table; IF NOT EXISTS in create means the call
		// does nothing if the table is already there.
		if (oldv < 11) {
			create(db);
		}
	}

	public synchronized static void delAll(String my, Context context) {
		SQLiteDatabase db;
		try {
			db = DBHelperUtil.getDatabase(context);
			String tp = "my = ? ";
			// Only the given user's rows are removed.
			db.delete(TableName, tp, new String[]{my});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized List<SearchHistoryInfo> getSearchHistoryInfo(
			String my, Context context) {
		List<SearchHistoryInfo> history = new ArrayList<SearchHistoryInfo>();
		Cursor cursor = null;
		// A null my returns null, while a user with no history gets an empty list.
		if (my == null) {
			return null;
		}
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TableName)
						.append(" where my = ?   order by updated_at desc ");
				cursor = db.rawQuery(sql.toString(), new String[] { my });
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					SearchHistoryInfo stored = new SearchHistoryInfo();
					stored.setKeyWord(cursor.getString(cursor
							.getColumnIndex("key_word")));
					stored.setFrequency(cursor.getInt(cursor
							.getColumnIndex("frequency")));
					stored.setUpdated_at(cursor.getLong(cursor
							.getColumnIndex("updated_at")));
					history.add(stored);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return history;
	}

	public synchronized static void insertSearchHistory(String my,
			SearchHistoryInfo info, Context context) {

		if(info ==null || info.getKeyWord() == null || "".equals(info.getKeyWord().trim())){
			return;
		}
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		try {
			if (db != null) {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TableName)
						.append(" where my = ? and key_word = ? ");
				// The keyword is matched as given, not trimmed, so " flu" and "flu" are kept as
				// separate entries.
				cursor = db.rawQuery(sql.toString(), new String[] { my, info.getKeyWord() });
				SearchHistoryInfo stored  = null;

				if (cursor != null && cursor.getCount() > 0) {
					
					if (cursor.moveToNext()) {
						stored = new SearchHistoryInfo();
						stored.setKeyWord(cursor.getString(cursor
								.getColumnIndex("key_word")));
						stored.setFrequency(cursor.getInt(cursor
								.getColumnIndex("frequency")));
						stored.setUpdated_at(cursor.getLong(cursor
								.getColumnIndex("updated_at")));
					}
					// The caller's info is changed too: its frequency becomes the stored count plus
					// one, so 3 becomes 4.
					if(stored != null){
						//记录存在，修改频率
						info.setFrequency(stored.getFrequency() + 1);
						ContentValues cv = new ContentValues();
						cv.put("my", my);
						cv.put("key_word", info.getKeyWord());
						cv.put("frequency", info.getFrequency());
						cv.put("updated_at", System.currentTimeMillis());
						// The new timestamp moves this entry to the front of the order used by
						// getSearchHistoryInfo.
						db.update(TableName, cv, " my = ? and key_word = ? ", new String[] { my, info.getKeyWord() });
					}else{
						//记录不存在,增加新纪录，频率为1
						sql = new StringBuilder();
						sql.append("INSERT INTO ").append(TableName)
						.append(" VALUES(null,?,?,?,?)");
						// New entries always start at frequency 1, whatever frequency info carries.
						db.execSQL(sql.toString(),new Object[] { my, info.getKeyWord(), 1 , System.currentTimeMillis() });
					}
				} else{
					//记录不存在,增加新纪录，频率为1
					sql = new StringBuilder();
					sql.append("INSERT INTO ").append(TableName)
					.append(" VALUES(null,?,?,?,?)");
					db.execSQL(sql.toString(),new Object[] { my, info.getKeyWord(), 1 , System.currentTimeMillis() });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
