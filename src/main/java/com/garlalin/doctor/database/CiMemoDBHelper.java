/*
 * Stores one memo text and its change log per doctor id in SQLite. getCiMemo reads the first row
 * for a doctor. insertCiMemo writes by doctor id, updating when a row is found and inserting when
 * none is. Both open the database through DBHelperUtil.getDatabase.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.CiMemo;

public class CiMemoDBHelper {
	private static String TableName = "CiMemoTable";
	
	public static void create(SQLiteDatabase db) {
		if (db != null) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS " + TableName +
					"(" + 
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"doctor_id INTEGER," +
					"ci_memo VARCHAR," +
					"ci_memo_change_log VARCHAR" +
					")"
					);
		}
	}
	
	/**
	 * Returns null when no row exists for doctor_id or reading fails; only the memo and change log
	 * are copied, not id or doctor_id.
	 */
	public static CiMemo getCiMemo(int doctor_id, Context c){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		Cursor cursor = null;
		CiMemo info = null;
		
		if (db != null) {
			try {
				cursor = db.rawQuery(
						"SELECT * FROM " + TableName + " where doctor_id=?",
						new String[] { String.valueOf(doctor_id)});
				if (cursor!=null && cursor.getCount() > 0) {
					
					if(cursor.moveToNext()){
						info = new CiMemo();
						info.setCi_memo(cursor.getString(cursor.getColumnIndex("ci_memo")));
						info.setCi_memo_change_log(cursor.getString(cursor.getColumnIndex("ci_memo_change_log")));
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		return info;
	}
	
	/**
	 * Works as an upsert keyed on doctor_id: the lookup decides between update and insert, and the
	 * class lock stops two calls of this method from both inserting for the same doctor.
	 */
	public static synchronized void insertCiMemo(CiMemo ciMemo, Context c, int doctor_id){
		SQLiteDatabase db = DBHelperUtil.getDatabase(c);
		
		Cursor cursor = null;
		if (db != null) {
			cursor = db.rawQuery("SELECT * FROM " + TableName+ " where doctor_id = ?",new String[]{String.valueOf(doctor_id)});
			
			if(cursor != null && cursor.getCount()>0){
				CiMemo ciMemo_db = null;
				
				if(cursor.moveToNext()){
					ciMemo_db = new CiMemo();
					ciMemo_db.setCi_memo(cursor.getString(cursor.getColumnIndex("ci_memo")));
					ciMemo_db.setCi_memo_change_log(cursor.getString(cursor.getColumnIndex("ci_memo_change_log")));
				}
				
				if(ciMemo_db != null){
					ContentValues values=new ContentValues();
				 	   values.put("doctor_id", doctor_id);
				 	   values.put("ci_memo", ciMemo.getCi_memo());  
				 	   values.put("ci_memo_change_log", ciMemo.getCi_memo_change_log());
					// The where clause matches every row with this doctor_id, so all such rows
					// receive the new memo and log.
					db.update(TableName, values, "doctor_id=? ", new String[] {String.valueOf(doctor_id)});
				}else{
					db.execSQL(
							"INSERT INTO " + TableName + " VALUES(null,?,?,?)",
							new Object[] { 
									doctor_id,
									ciMemo.getCi_memo(),
									ciMemo.getCi_memo_change_log()
									}
							);
				}
				
				
			}else {
				// There is no row yet for this doctor; the null first value lets AUTOINCREMENT
				// assign id.
				db.execSQL(
						"INSERT INTO " + TableName + " VALUES(null,?,?,?)",
						new Object[] { 
								doctor_id,
								ciMemo.getCi_memo(),
								ciMemo.getCi_memo_change_log()
								}
						);
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}
	
	/**
	 * Versions below 12 only create the table when it is missing; nothing is dropped, so existing
	 * memos survive.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		if (oldVersion < 12) {
			create(db);
		}
	}
}
