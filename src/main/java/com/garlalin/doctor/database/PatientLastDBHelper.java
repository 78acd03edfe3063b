package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PatientLastDBHelper {

	private static String TableName = "PatientTable";

	public static void create(SQLiteDatabase sqlitedatabase) {
		if (sqlitedatabase != null) {
			sqlitedatabase
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ TableName
							+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, my VARCHAR, name VARCHAR, easemob_account VARCHAR, gender VARCHAR, unread INTEGER, fail INTEGER, lastmessage VARCHAR, avatar_url VARCHAR, last_time long, msg_type VARCHAR, will_end_at long )");
		}
	}

	public static void upgrade(SQLiteDatabase sqlitedatabase, int old_version,
			int new_version) {
		if (old_version < 10) {
			sqlitedatabase.execSQL(" ALTER TABLE " + TableName
					+ " ADD COLUMN msg_type VARCHAR ");
			sqlitedatabase.execSQL(" ALTER TABLE " + TableName
					+ " ADD COLUMN will_end_at long ");
		} else if (old_version < 29) {
			sqlitedatabase.execSQL(" ALTER TABLE " + TableName
					+ " ADD COLUMN will_end_at long ");
			if (old_version != 10 && old_version != 11 && old_version != 12) {
				sqlitedatabase
						.execSQL(" insert into "
								+ TableName
								+ " (id,uid,my,name,easemob_account,gender,unread,fail,lastmessage,avatar_url,last_time,msg_type,will_end_at) select null,uid,my,name,easemob_account,gender,unread,fail,lastmessage,avatar_url,last_time,msg_type,will_end_at from "
								+ OnlinePatientLastDBHelper.TableName);
			}
		}
	}

	public static int getUnreadMsgNum(String my, Context context) {
		SQLiteDatabase sqlitedatabase;
		int result = 0;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				Cursor cursor = sqlitedatabase.rawQuery("SELECT sum(unread) "
						+ "unreadMsg" + " FROM " + TableName + " where my = ? ",
						new String[] { my });
				if (cursor != null && cursor.moveToNext()) {
					result = cursor.getInt(cursor.getColumnIndex("unreadMsg"));
				}
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static UserMsgSm getLastUser(String my,
			String easemob_account, Context context) {
		SQLiteDatabase sqlitedatabase;
		Cursor cursor = null;
		UserMsgSm info = null;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				cursor = sqlitedatabase.rawQuery("SELECT * FROM " + TableName
						+ " where my = ? "+" and easemob_account = ? ",
						new String[] { my, easemob_account });
				if (cursor == null) {
					info = null;
				} else {
					if (cursor.moveToNext()) {
						info = new UserMsgSm();
						info.setId(cursor.getInt(cursor.getColumnIndex("uid")));
						info.setName(cursor.getString(cursor
								.getColumnIndex("name")));
						info.setEasemob_account(cursor
								.getString(cursor
										.getColumnIndex("easemob_account")));
						info.setGender(cursor.getString(cursor
								.getColumnIndex("gender")));
						info.setAvatar_url(cursor.getString(cursor
								.getColumnIndex("avatar_url")));
						info.setUnread(cursor.getInt(cursor
								.getColumnIndex("unread")));
						info.setFail(cursor.getInt(cursor
								.getColumnIndex("fail")));
						info.setLastmessage(cursor.getString(cursor
								.getColumnIndex("lastmessage")));
						info.setLast_time(cursor.getLong(cursor
								.getColumnIndex("last_time")));
						info.setMsg_type(cursor.getString(cursor
								.getColumnIndex("msg_type")));
						info.setWill_end_at(cursor.getLong(cursor
								.getColumnIndex("will_end_at")));
					}
				}
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return info;
	}

	public static ArrayList<UserMsgSm> getLastUser(String my,
			Context context) {
		SQLiteDatabase sqlitedatabase;
		Cursor cursor = null;
		ArrayList<UserMsgSm> infos = new ArrayList<UserMsgSm>();
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				cursor = sqlitedatabase
						.rawQuery(
								"SELECT * FROM "
										+ TableName
										+ " where my = ? and easemob_account = 'admin' order by last_time desc",
								new String[] { my });
				if (cursor == null) {
					return null;
				} else {
					while (cursor.moveToNext()) {
						UserMsgSm info = new UserMsgSm();
						info.setId(cursor.getInt(cursor.getColumnIndex("uid")));
						info.setName(cursor.getString(cursor
								.getColumnIndex("name")));
						info.setEasemob_account(cursor
								.getString(cursor
										.getColumnIndex("easemob_account")));
						info.setGender(cursor.getString(cursor
								.getColumnIndex("gender")));
						info.setAvatar_url(cursor.getString(cursor
								.getColumnIndex("avatar_url")));
						info.setUnread(cursor.getInt(cursor
								.getColumnIndex("unread")));
						info.setFail(cursor.getInt(cursor
								.getColumnIndex("fail")));
						info.setLastmessage(cursor.getString(cursor
								.getColumnIndex("lastmessage")));
						info.setLast_time(cursor.getLong(cursor
								.getColumnIndex("last_time")));
						info.setMsg_type(cursor.getString(cursor
								.getColumnIndex("msg_type")));
						info.setWill_end_at(cursor.getLong(cursor
								.getColumnIndex("will_end_at")));
						infos.add(info);
					}
					cursor.close();
					cursor = sqlitedatabase
							.rawQuery(
									"SELECT * FROM "
											+ TableName
											+ " where my = ? and easemob_account <> 'admin' order by last_time desc",
									new String[] { my });
					if (cursor != null) {
						while (cursor.moveToNext()) {
							UserMsgSm info = new UserMsgSm();
							info.setId(cursor.getInt(cursor
									.getColumnIndex("uid")));
							info.setName(cursor.getString(cursor
									.getColumnIndex("name")));
							info.setEasemob_account(cursor.getString(cursor
									.getColumnIndex("easemob_account")));
							info.setGender(cursor.getString(cursor
									.getColumnIndex("gender")));
							info.setAvatar_url(cursor.getString(cursor
									.getColumnIndex("avatar_url")));
							info.setUnread(cursor.getInt(cursor
									.getColumnIndex("unread")));
							info.setFail(cursor.getInt(cursor
									.getColumnIndex("fail")));
							info.setLastmessage(cursor.getString(cursor
									.getColumnIndex("lastmessage")));
							info.setLast_time(cursor.getLong(cursor
									.getColumnIndex("last_time")));
							info.setMsg_type(cursor.getString(cursor
									.getColumnIndex("msg_type")));
							info.setWill_end_at(cursor.getLong(cursor
									.getColumnIndex("will_end_at")));

							if (!StringUtils.isEmpty(info.getLastmessage()))
							{
								infos.add(info);
							}
						}
						return infos;
					}
					return null;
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

	public synchronized static UserMsgSm updateLastUser(String my, UserMsgSm info,
			Context context) {
		SQLiteDatabase sqlitedatabase;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				sqlitedatabase.delete(TableName, " my = ? "
						+ " and easemob_account = ? ", new String[] { my,
						info.getEasemob_account() });
				sqlitedatabase
						.execSQL(
								"INSERT INTO "
										+ TableName
										+ " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { info.getId(), my,
										info.getName(),
										info.getEasemob_account(),
										info.getGender(), info.getUnread(),
										info.getFail(), info.getLastmessage(),
										info.getAvatar_url(),
										info.getLast_time(), info.getMsg_type(),
										info.getWill_end_at() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public synchronized static void updateMassLastUser(String my, UserMsgSm info,
			Context context) {
		SQLiteDatabase sqlitedatabase;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				sqlitedatabase.delete(TableName, " my = ? " + " and uid = ? ",
						new String[] { my, String.valueOf(info.getId()) });
				sqlitedatabase
						.execSQL(
								"INSERT INTO "
										+ TableName
										+ " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { info.getId(), my,
										info.getName(),
										info.getEasemob_account(),
										info.getGender(), info.getUnread(),
										info.getFail(), info.getLastmessage(),
										info.getAvatar_url(),
										info.getLast_time(), info.getMsg_type(),
										info.getWill_end_at() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void updateLastUsers(String my,
			ArrayList<UserMsgSm> infos, Context context) {
		SQLiteDatabase sqlitedatabase;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				sqlitedatabase.beginTransaction();
				try {
				String delete_sql = "delete from " + PatientLastDBHelper.TableName
						+ " where my = ? and easemob_account = ? ";
				SQLiteStatement delete_st = sqlitedatabase.compileStatement(delete_sql);
				for (UserMsgSm info : infos) {
					delete_st.bindString(1, my);
					delete_st.bindString(2, info.getEasemob_account());
					delete_st.executeUpdateDelete();
				}
				String sql = "INSERT INTO "
						+ PatientLastDBHelper.TableName
						+ " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?)";
				SQLiteStatement st = sqlitedatabase.compileStatement(sql);
				for (UserMsgSm info : infos) {
					st.bindLong(1, info.getId());
					st.bindString(2, my);
					st.bindString(3, info.getName() == null ? "" : info.getName());
					st.bindString(4, info.getEasemob_account());
					st.bindString(5, info.getGender() == null ? "" : info
							.getGender());
					st.bindLong(6, info.getUnread());
					st.bindLong(7, info.getFail());
					st.bindString(8, info.getLastmessage() == null ? "" : info
							.getLastmessage());
					st.bindString(9, info.getAvatar_url() == null ? "" : info
							.getAvatar_url());
					st.bindLong(10, info.getLast_time());
					st.bindString(11, info.getMsg_type() == null ? "" : info
							.getMsg_type());
					st.bindLong(12, info.getWill_end_at());
					st.executeInsert();
				}
				sqlitedatabase.setTransactionSuccessful();
				} finally {
					sqlitedatabase.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void clearUnread(String my, UserMsgSm info,
			Context context) {
		SQLiteDatabase sqlitedatabase;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				ContentValues cv = new ContentValues();
				cv.put("unread", 0);
				sqlitedatabase.update(TableName, cv, " my = ? "
						+ " and easemob_account = ? ", new String[] { my,
						info.getEasemob_account() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void deleteMessage(String my, UserMsgSm info,
			Context context) {
		SQLiteDatabase sqlitedatabase;
		try {
			if (info != null) {
				if (info.getMsg_type() != null
						&& "mass".equals(info.getMsg_type())) {
					sqlitedatabase = DBHelperUtil.getDatabase(context);
					sqlitedatabase.delete(TableName, " my = ? " + " and uid = ? ",
							new String[] { my, String.valueOf(info.getId()) });
				} else {
					sqlitedatabase = DBHelperUtil.getDatabase(context);
					sqlitedatabase.delete(TableName, " my = ? " + " and easemob_account = ? ",
							new String[] { my, info.getEasemob_account() });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void deleteMessage(String my,
			String easemob_account, Context context) {
		SQLiteDatabase sqlitedatabase;
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				sqlitedatabase.delete(TableName, " my = ? " + " and easemob_account = ? ",
						new String[] { my, easemob_account });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void refreshName(List<PatientInfo> patients,
			Context context) {

		try {
			if (patients != null && patients.size() > 0) {

				SQLiteDatabase sqlitedatabase = DBHelperUtil
						.getDatabase(context);
				sqlitedatabase.beginTransaction();
				try {
				for (PatientInfo patient : patients) {
					ContentValues cv = new ContentValues();
					cv.put("avatar_url", patient.getAvatar_url());
					cv.put("name", patient.getName());
					sqlitedatabase.update(TableName, cv,
							" easemob_account = ? ",
							new String[] { patient.getEasemob_account() });
				}
				sqlitedatabase.setTransactionSuccessful();
				} finally {
					sqlitedatabase.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized static void refreshNameAndHead(PatientInfo info,
			Context context) {
		if (info != null) {
			try {
				SQLiteDatabase sqlitedatabase = DBHelperUtil
						.getDatabase(context);
				sqlitedatabase.beginTransaction();
				try {
				ContentValues cv = new ContentValues();
				cv.put("avatar_url", info.getAvatar_url());
				cv.put("name", info.getName());
				sqlitedatabase.update(TableName, cv, " easemob_account = ? ",
						new String[] { info.getEasemob_account() });
				sqlitedatabase.setTransactionSuccessful();
				} finally {
					sqlitedatabase.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static ArrayList<UserMsgSm> getSpecialPatients(String my,
			String type, Context context) {
		SQLiteDatabase sqlitedatabase;
		Cursor cursor = null;
		ArrayList<UserMsgSm> infos = new ArrayList<UserMsgSm>();
		try {
			sqlitedatabase = DBHelperUtil.getDatabase(context);
			if (sqlitedatabase != null) {
				cursor = sqlitedatabase.rawQuery("SELECT * FROM " + TableName
						+ " where my = ? and  msg_type = ?", new String[] { my,
						type });
				if (cursor == null) {
					return null;
				} else {
					while (cursor.moveToNext()) {
						UserMsgSm info = new UserMsgSm();
						info.setId(cursor.getInt(cursor.getColumnIndex("uid")));
						info.setName(cursor.getString(cursor
								.getColumnIndex("name")));
						info.setEasemob_account(cursor
								.getString(cursor
										.getColumnIndex("easemob_account")));
						info.setGender(cursor.getString(cursor
								.getColumnIndex("gender")));
						info.setAvatar_url(cursor.getString(cursor
								.getColumnIndex("avatar_url")));
						info.setUnread(cursor.getInt(cursor
								.getColumnIndex("unread")));
						info.setFail(cursor.getInt(cursor
								.getColumnIndex("fail")));
						info.setLastmessage(cursor.getString(cursor
								.getColumnIndex("lastmessage")));
						info.setLast_time(cursor.getLong(cursor
								.getColumnIndex("last_time")));
						info.setMsg_type(cursor.getString(cursor
								.getColumnIndex("msg_type")));
						info.setWill_end_at(cursor.getLong(cursor
								.getColumnIndex("will_end_at")));
						infos.add(info);
					}
					return infos;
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

}
