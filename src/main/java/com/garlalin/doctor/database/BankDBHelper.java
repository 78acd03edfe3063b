/*
 * Keeps a list of bank names in SQLite together with two columns derived through PinyinUtils, so a
 * name can be found by its text or by either pinyin form. insertBanks rebuilds the table from a
 * list and computes those columns once per name. getAllBanks and searchBanks return plain names
 * and turn an empty result into null.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.tool.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class BankDBHelper {
	private static String TableName = "BankTable";

	public static void create(SQLiteDatabase db) {
		try {
			if (db != null) {
				// name_pinyin and pinyin_header use NOCASE collation, so equality and ordering on
				// them ignore ASCII case.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName
						+ "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "bank_name VARCHAR, "
						+ "name_pinyin VARCHAR COLLATE NOCASE, "
						+ "pinyin_header VARCHAR COLLATE NOCASE )");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every stored bank name in table order, or null when the table is empty, the database
	 * is unavailable, or reading fails before any row is added.
	 */
	public static List<String> getAllBanks(Context c) {

		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		Cursor cursor = null;
		List<String> bankList = new ArrayList<String>();

		if (db != null) {
			try {
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where 1=1 ", null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor
								.getColumnIndex("bank_name"));
						bankList.add(name);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Every no-result case ends as null here, so callers test for null rather than for an
		// empty list.
		if (bankList.isEmpty()) {
			bankList = null;
		}
		return bankList;
	}

	/**
	 * 查询字符串
	 *
	 * @param query
	 *            查询字符
	 * @return 字符串集
	 */
	public static List<String> searchBanks(String query, Context c) {
		List<String> result = new ArrayList<String>();

		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		Cursor cursor = null;
		if (db != null) {
			try {
				// The query is wrapped in % on both sides and tested against all three columns, so
				// "gong" matches any row whose name, pinyin or pinyin header contains it anywhere.
				cursor = db.rawQuery("SELECT * FROM " + TableName
						+ " where 1=1 and (bank_name like ? or name_pinyin like ? or pinyin_header like ?) ",
						new String[]{"%"+query+"%","%"+query+"%","%"+query+"%"});

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor
								.getColumnIndex("bank_name"));
						result.add(name);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (result.isEmpty()) {
			result = null;
		}
		return result;
	}

	/**
	 * Clears the table before looking at the list, so a null or empty list leaves no banks stored.
	 */
	public static synchronized void insertBanks(List<String> bank_list, Context c) {
		
		delAll( c);
		if(null == bank_list || bank_list.isEmpty()){
			return;
		}
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
			try {
				for(String name:bank_list){
					db.execSQL("INSERT INTO " + TableName + " VALUES(null, ?, ?, ?)",
							new Object[] {
									name,
									PinyinUtils.getPingYin(name),
									PinyinUtils.getPinYinHeadChar(name)});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes every row; if getDatabase returns null, the resulting exception is caught and
	 * printed.
	 */
	public static synchronized void delAll(Context c) {
		try {
			final SQLiteDatabase db = DBHelperUtil.getDatabase(c);
			db.delete(TableName, "1=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Versions below 10 drop and recreate the table, so the bank list has to be inserted again
	 * afterwards.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion < 10) {
			db.execSQL("drop table if exists " + TableName);
			create(db);
		}
	}

}
