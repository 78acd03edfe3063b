/*
 * Caches a doctor's project list in SQLite, each row tagged with doctor_id and an isAdd flag that
 * separates joined projects (1) from recommended ones (anything else). insertAllProjects and
 * insertProjects empty the table and refill it, and insertProject adds one row if it is not
 * already there. getAllProjects, getKindProjects and getProjectssNum read rows back for a single
 * doctor_id. The write methods are synchronized on the class, and the methods other than create
 * and upgrade get the database through DBHelperUtil.getDatabase. Exceptions are printed and mapped
 * to an empty result, zero or false.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.InvitationInfo;
import com.garlalin.doctor.bean.TotalProject;

import java.util.ArrayList;
import java.util.List;

public class ProjectDBHelper {

	private static String TableName = "ProjectInfoTable";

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
		// _id is the local AUTOINCREMENT key, separate from id, which stores
		// InvitationInfo.getId().
		sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("doctor_id INTEGER,");
		sql.append("id INTEGER,");
		sql.append("logo_url VARCHAR,");
		sql.append("name VARCHAR,");
		sql.append("url VARCHAR,");
		// isAdd is 1 for joined projects; insertAllProjects writes 0 for recommended ones, and
		// insertProject and insertProjects leave it NULL.
		sql.append("isAdd INTEGER)");
		db.execSQL(sql.toString());
	}

	/**
	 * 获取全部项目（已加入的和推荐的）
	 * 
	 * @param context
	 * @return
	 */
	public static TotalProject getAllProjects(int doctor_id, Context context) {
		Cursor cursor = null;
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		TotalProject all = new TotalProject();
		try {
			if (db != null) {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TableName).append(" where doctor_id=?");
				String str = sql.toString();
				String[] values = { String.valueOf(doctor_id) };
				cursor = db.rawQuery(str, values);
				ArrayList<InvitationInfo> infos_add = new ArrayList<>();
				ArrayList<InvitationInfo> infos_recommend = new ArrayList<>();
				// With no rows the two setters below are not called, so the returned TotalProject
				// keeps whatever lists its constructor gives it.
				if (cursor != null && cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						// Rows with isAdd 1 go to the joined list and all others to the
						// recommended list, each keeping the query's order.
						if (cursor.getInt(cursor.getColumnIndex("isAdd")) == 1) {
							InvitationInfo info = new InvitationInfo();
							info.setId(cursor.getInt(cursor.getColumnIndex("id")));
							info.setName(cursor.getString(cursor.getColumnIndex("name")));
							info.setLogo_url(cursor.getString(cursor.getColumnIndex("logo_url")));
							info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
							infos_add.add(info);
						} else {
							InvitationInfo info = new InvitationInfo();
							info.setId(cursor.getInt(cursor.getColumnIndex("id")));
							info.setName(cursor.getString(cursor.getColumnIndex("name")));
							info.setLogo_url(cursor.getString(cursor.getColumnIndex("logo_url")));
							info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
							infos_recommend.add(info);
						}
					}
					all.setJoined_projects(infos_add);
					all.setRecommend_projects(infos_recommend);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return all;
	}

	public static int getProjectssNum(int doctor_id, Context context) {
		Cursor cursor = null;
		int num = 0;

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		try {
			StringBuilder sql = new StringBuilder();
			// count(_id) always yields one row, so num stays 0 only when the doctor has no rows or
			// the query fails.
			sql.append("SELECT count(_id) FROM ").append(TableName).append(" where doctor_id=?");
			String str = sql.toString();
			String[] values = new String[] { String.valueOf(doctor_id) };
			cursor = db.rawQuery(str, values);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					num = cursor.getInt(0);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return num;
	}

	public static ArrayList<InvitationInfo> getKindProjects(int doctor_id, Context context, boolean isAdd) {
		Cursor cursor = null;
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		ArrayList<InvitationInfo> infos = new ArrayList<>();
		try {
			if (db != null) {
				StringBuilder sql = new StringBuilder();
				// The isAdd filter is written into the SQL text; only doctor_id is a bound
				// argument.
				sql.append("SELECT * FROM ").append(TableName).append(" where doctor_id=? and ")
						.append(isAdd ? "isAdd=1" : "(isAdd IS NULL OR isAdd<>1)");
				String str = sql.toString();
				// As in getAllProjects, any isAdd other than 1 (NULL included) counts as recommended.
				String[] values = { String.valueOf(doctor_id) };
				cursor = db.rawQuery(str, values);
				if (cursor != null && cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						InvitationInfo info = new InvitationInfo();
						info.setId(cursor.getInt(cursor.getColumnIndex("id")));
						info.setName(cursor.getString(cursor.getColumnIndex("name")));
						info.setLogo_url(cursor.getString(cursor.getColumnIndex("logo_url")));
						info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
						infos.add(info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return infos;
	}

	/**
	 * Shorthand for the joined projects of the doctor.
	 */
	public synchronized static ArrayList<InvitationInfo> getKindProjects(int doctor_id, Context context) {
		return getKindProjects(doctor_id, context, true);
	}

	public static synchronized void delAll(Context context) {
		SQLiteDatabase db;
		try {
			db = DBHelperUtil.getDatabase(context);
			// The 1=1 clause deletes the rows of every doctor, not only one.
			db.delete(TableName, "1=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized boolean insertProject(InvitationInfo info, Context context, int doctor_id, int id) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		if (db != null) {
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TableName).append(" where doctor_id = ? and id=? ");
				// The id argument is used only for this lookup; the inserted row takes its id from
				// info.getId().
				cursor = db.rawQuery(sql.toString(), new String[] { doctor_id + "", id + "" });

				if (cursor != null) {
					if (cursor.moveToNext()) {
						// An existing row for this doctor_id and id leaves the table unchanged and
						// returns false; finally still closes the cursor.
						return false;

					} else if (info != null) {
						ContentValues cv = new ContentValues();
						cv.put("doctor_id", doctor_id);
						cv.put("id", info.getId());
						cv.put("logo_url", info.getLogo_url());
						// isAdd is not set, so it stays NULL and the row reads back as
						// recommended.
						cv.put("name", info.getName());

						if (info.getUrl() != null) {
							cv.put("url", info.getUrl());
						} else {
							// A null url is stored as an empty string.
							cv.put("url", "");
						}

						db.insert(TableName, null, cv);
						return true;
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

		return false;
	}

	public synchronized static boolean insertProjects(List<InvitationInfo> infos, Context context, int doctor_id) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {

				// The whole table is cleared before inserting, so rows of other doctors go too,
				// and a null or empty list leaves the table empty while still returning true.
				db.delete(TableName, "1=1", null);
				if (infos != null && infos.size() > 0) {
					for (InvitationInfo info : infos) {
						ContentValues cv = new ContentValues();
						cv.put("doctor_id", doctor_id);
						cv.put("id", info.getId());
						cv.put("logo_url", info.getLogo_url());
						cv.put("name", info.getName());

						if (info.getUrl() != null && !info.getUrl().equals("")) {
							cv.put("url", info.getUrl());
						} else {
							cv.put("url", "");
						}
						db.insert(TableName, null, cv);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	public synchronized static boolean insertAllProjects(TotalProject all, Context context, int doctor_id) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {
				// As in insertProjects the whole table is cleared first, so a null TotalProject
				// empties it and returns true.
				db.delete(TableName, "1=1", null);
				if (all == null) {
					return true;
				}
				List<InvitationInfo> joined_project = all.getJoined_projects();
				List<InvitationInfo> recommend_project = all.getRecommend_projects();
				if (joined_project != null && joined_project.size() > 0) {
					for (InvitationInfo info : joined_project) {
						ContentValues cv = new ContentValues();
						cv.put("doctor_id", doctor_id);
						cv.put("id", info.getId());
						cv.put("logo_url", info.getLogo_url());
						cv.put("name", info.getName());
						// Joined projects are written with isAdd 1 and recommended ones below with
						// isAdd 0, which is how getAllProjects tells them apart.
						cv.put("isAdd", 1);

						if (info.getUrl() != null && !info.getUrl().equals("")) {
							cv.put("url", info.getUrl());
						} else {
							cv.put("url", "");
						}
						db.insert(TableName, null, cv);
					}
				}
				// Missing recommendations still count as success once the joined rows are written.
				if (recommend_project == null || recommend_project.size() <= 0) {
					return true;
				}
				for (InvitationInfo info : recommend_project) {
					ContentValues cv = new ContentValues();
					cv.put("doctor_id", doctor_id);
					cv.put("id", info.getId());
					cv.put("logo_url", info.getLogo_url());
					cv.put("name", info.getName());
					cv.put("isAdd", 0);

					if (info.getUrl() != null && !info.getUrl().equals("")) {
						cv.put("url", info.getUrl());
					} else {
						cv.put("url", "");
					}
					db.insert(TableName, null, cv);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below version 11 the table is dropped and rebuilt, losing the cached rows, and the fresh
		// table already has isAdd. From 11 to 17 only the isAdd column is added.
		if (oldVersion < 11) {
			db.execSQL("drop table if exists " + TableName);
			create(db);
		} else if (oldVersion < 18) {
			db.execSQL(" ALTER TABLE " + TableName + " ADD COLUMN isAdd INTEGER ");
		}

	}
}
