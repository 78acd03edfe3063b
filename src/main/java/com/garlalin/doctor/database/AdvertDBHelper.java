/*
 * Stores advert records in one SQLite table reached through DBHelperUtil.getDatabase, with static
 * methods to create and upgrade the table, replace its whole contents, delete rows and read them
 * back. Reads filter by user id, and in two of them also by type, and sort by order_ ascending,
 * copying each row into an AdvertInfo. Writes are synchronized on the class and reads are not.
 * Failures inside the try blocks are caught and printed, so callers get an empty, partial or null
 * result instead of an exception.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garlalin.doctor.bean.AdvertInfo;

import java.util.ArrayList;
import java.util.List;

public class AdvertDBHelper {

	/**
	 * Shared by every statement below; the schema in create() and the positional INSERT in
	 * insert() must agree on column order.
	 */
	private static String TableName = "AdvertTable";

	public static void create(SQLiteDatabase db) {
		try{
			if (db != null) {
	
				// IF NOT EXISTS makes a repeated call harmless, and upgrade() calls this right
				// after dropping the table.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName
						+ "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "image_url VARCHAR, " + "duration INTEGER, "
						+ "order_ INTEGER, " + "detail_url VARCHAR, "
						+ "cycle INTEGER, " + "type VARCHAR, "
						+ "user_id INTEGER " + ") ");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole table with the given list: every existing row is deleted first, then one
	 * row is inserted per advert in list order.
	 */
	public static synchronized void insert(List<AdvertInfo> data, Context c) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
			try {
				db.delete(TableName, null, null);
				for(AdvertInfo advert:data){
					// The null first value lets AUTOINCREMENT assign id, and the seven
					// placeholders follow the column order from create(). If one insert throws,
					// the loop stops and only the adverts before it remain stored.
					db.execSQL("INSERT INTO " + TableName
							+ " VALUES(null,?,?,?,?,?,?,?)",
							new Object[] { advert.getImage_url(),
									advert.getDuration(), 
									advert.getOrder(),
									advert.getDetail_url(), 
									advert.getCycle(),
									advert.getType(),
									advert.getUser_id()});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static synchronized void delete(AdvertInfo advert, Context c){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
				try {
					// Matches on the stored id, so advert should come from query() or
					// queryInfo(), which read id back.
					db.delete(TableName, "id = ?", new String[]{String.valueOf(advert.getId())});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Empties the table but keeps its schema; SQLite's AUTOINCREMENT counter is not reset, so new
	 * ids continue after the old ones.
	 */
	public static synchronized void deleteAll(Context c){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		if (db != null) {
				try {
					db.delete(TableName, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Returns the adverts matching queryInfo's type and user id, sorted by order_, with id read
	 * back. It returns null without querying when queryInfo is null or its type is empty, and also
	 * when the database is unavailable.
	 */
	public static List<AdvertInfo> query(Context c, AdvertInfo queryInfo){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		Cursor cursor = null;
		List<AdvertInfo> adverts = null;
		if(queryInfo!=null && !TextUtils.isEmpty(String.valueOf(queryInfo.getUser_id()))
				&& !TextUtils.isEmpty(queryInfo.getType())){
			if (db != null) {
				try {
					// The list exists before the query runs, so an exception while reading rows
					// returns whatever was collected up to that point rather than null.
					adverts = new ArrayList<AdvertInfo>();
					
					cursor = db.rawQuery("SELECT * FROM " + TableName
							+ " where type = ? and user_id = ? ORDER BY order_ ASC", new String[] {String.valueOf(queryInfo.getType()),String.valueOf(queryInfo.getUser_id())});
					if (cursor != null) {
						while (cursor.moveToNext()) {
							AdvertInfo advert = new AdvertInfo();
							advert.setId(cursor.getInt(cursor.getColumnIndex("id")));
							advert.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
							advert.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
							advert.setOrder(cursor.getInt(cursor.getColumnIndex("order_")));
							advert.setDetail_url(cursor.getString(cursor.getColumnIndex("detail_url")));
							advert.setCycle(cursor.getInt(cursor.getColumnIndex("cycle")));
							advert.setType(cursor.getString(cursor.getColumnIndex("type")));
							advert.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
							adverts.add(advert);
						}
					} else {
						adverts = null;
					}
					return adverts;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return adverts;
	}
	/**
	 * Returns every advert of one user, across all types, sorted by order_. Unlike query(), it
	 * does not copy the id column. It returns an empty list, not null, when nothing matches or the
	 * database is unavailable.
	 */
	public static List<AdvertInfo> queryUserInfos(Context c, int user_id){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		Cursor cursor = null;
		List<AdvertInfo> adverts = new ArrayList<AdvertInfo>();
		if (db != null) {
			try {
				cursor = db.rawQuery("SELECT * FROM " + TableName
						+ " where user_id = ? ORDER BY order_ ASC", new String[] {String.valueOf(user_id)});
				if (cursor != null) {
					while (cursor.moveToNext()) {
						AdvertInfo advert = new AdvertInfo();
						advert.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
						advert.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
						advert.setOrder(cursor.getInt(cursor.getColumnIndex("order_")));
						advert.setDetail_url(cursor.getString(cursor.getColumnIndex("detail_url")));
						advert.setCycle(cursor.getInt(cursor.getColumnIndex("cycle")));
						advert.setType(cursor.getString(cursor.getColumnIndex("type")));
						advert.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
						adverts.add(advert);
					}
				} else {
					adverts = null;
				}
				return adverts;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return adverts;
	}
	
	/**
	 * Looks up one advert by type and user id. The loop overwrites the same object for each row,
	 * so with rows whose order_ is 1, 2 and 3 the result holds the row with order_ 3. With no
	 * match it returns a fresh AdvertInfo whose fields were never set, not null.
	 */
	public static AdvertInfo queryInfo(Context c, AdvertInfo queryInfo){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		Cursor cursor = null;
		AdvertInfo advert = new AdvertInfo();
		if (db != null) {
			try {
				cursor = db.rawQuery("SELECT * FROM " + TableName
						+ " where type = ? and user_id = ? ORDER BY order_ ASC", new String[] {String.valueOf(queryInfo.getType()),String.valueOf(queryInfo.getUser_id())});
				if (cursor != null) {
					while (cursor.moveToNext()) {
						advert.setId(cursor.getInt(cursor.getColumnIndex("id")));
						advert.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
						advert.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
						advert.setOrder(cursor.getInt(cursor.getColumnIndex("order_")));
						advert.setDetail_url(cursor.getString(cursor.getColumnIndex("detail_url")));
						advert.setCycle(cursor.getInt(cursor.getColumnIndex("cycle")));
						advert.setType(cursor.getString(cursor.getColumnIndex("type")));
						advert.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
					}
				} else {
					advert = null;
				}
				return advert;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return advert;
	}

	/**
	 * Versions below 12 drop and recreate the table, discarding stored adverts: upgrading from 11
	 * rebuilds it, while from 12 onward it is left as it is.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		if (oldVersion < 12) {
			db.execSQL("drop table if exists " + TableName);
			create(db);
		}
	}
}
