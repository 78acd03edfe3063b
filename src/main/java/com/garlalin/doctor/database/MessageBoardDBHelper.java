/*
 * Keeps a cached leave message per doctor in a local SQLite table, keyed by the doctor_id column.
 * insertLastMessage overwrites the doctor's existing rows or inserts a first one, getLastMessage
 * reads a row back as a LeaveMessage, and deleteLastMessage removes all of that doctor's rows.
 * Each of these gets the database from DBHelperUtil.getDatabase(context), while create and upgrade
 * receive it directly and build the table.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.LeaveMessage;

public class MessageBoardDBHelper {
    /**
     * The table name is the same string as the class name, and every statement and upgrade use
     * this value.
     */
    private static String TableName = "MessageBoardDBHelper";

    /**
     * _id is the local AUTOINCREMENT key, separate from the id column copied from
     * LeaveMessage.getId. A failing CREATE here is not caught and reaches the caller.
     */
    public static void create(SQLiteDatabase db) {
        if (db != null) {
            String sql = "CREATE TABLE IF NOT EXISTS "
                    + TableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,patient_id INTEGER,status" +
                    "  VARCHAR,comment VARCHAR,nickname VARCHAR,thumburl VARCHAR,created_at long,deleted_at long,doctor_id INTEGER)";
            db.execSQL(sql);
        }
    }

    /**
     * 获取最后一条留言
     */
    public static LeaveMessage getLastMessage(int doctorId, Context context) {
        // No ORDER BY is given, so when the doctor has several rows, the first row SQLite returns
        // is the one mapped and the break stops after it. No row gives null, and _id is never
        // copied into the result.
        SQLiteDatabase db = DBHelperUtil.getDatabase(context);
        String sql = "SELECT * FROM " + TableName + " where doctor_id="
                + "?";
        Cursor cursor = db.rawQuery(
                sql,
                new String[]{String.valueOf(doctorId)});
        LeaveMessage info = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        info = new LeaveMessage();
                        info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        info.setPatient_id(cursor.getInt(cursor.getColumnIndex("patient_id")));
                        info.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                        info.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                        info.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                        info.setThumburl(cursor.getString(cursor.getColumnIndex("thumburl")));
                        info.setCreated_at(cursor.getLong(cursor.getColumnIndex("created_at")));
                        info.setDeleted_at(cursor.getLong(cursor.getColumnIndex("deleted_at")));
                        info.setDoctor_id(cursor.getInt(cursor.getColumnIndex("doctor_id")));
                        break;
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
        return info;
    }


    /**
     * 增加一条留言信息 或者更新最后一条留言
     */
    public synchronized static void insertLastMessage(LeaveMessage messageBoardInfo, Context context, int doctorId) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(context);
        Cursor cursor = null;
        if (db != null) {
            try {
                String sql = "SELECT * FROM " + TableName + " where doctor_id = ?";
                cursor = db.rawQuery(
                        sql,
                        new String[]{String.valueOf(doctorId)});
                // With any existing row for the doctor, info is non-null after the loop, so the
                // update branch runs; only an empty result reaches the insert in the outer else.
                if (cursor != null && cursor.getCount() > 0) {
                    LeaveMessage info = null;
                    while (cursor.moveToNext()) {
                        info = new LeaveMessage();
                    }
                    if (info != null) {
                        //假如存在则更新
                        ContentValues cv = new ContentValues();
                        cv.put("doctor_id", doctorId);
                        cv.put("id", messageBoardInfo.getId());
                        cv.put("patient_id", messageBoardInfo.getPatient_id());
                        cv.put("status", messageBoardInfo.getStatus());
                        cv.put("comment", messageBoardInfo.getComment());
                        cv.put("nickname", messageBoardInfo.getNickname());
                        cv.put("thumburl", messageBoardInfo.getThumburl());
                        cv.put("created_at", messageBoardInfo.getCreated_at());
                        cv.put("deleted_at", messageBoardInfo.getDeleted_at());
                        // Updates every row with this doctor_id while keeping each row's _id, so
                        // the doctor's row count stays the same and getLastMessage sees the new
                        // values.
                        db.update(TableName, cv, "doctor_id=? ", new String[]{String.valueOf(doctorId)});

                    } else {
                        //否则 则直接插入
                        String sql1 = "INSERT INTO " + TableName + " VALUES (null,?,?,?,?,?,?,?,?,?)";
                        Object[] args = new Object[]{
                                messageBoardInfo.getId(),
                                messageBoardInfo.getPatient_id(),
                                messageBoardInfo.getStatus(),
                                messageBoardInfo.getComment(),
                                messageBoardInfo.getNickname(),
                                messageBoardInfo.getThumburl(),
                                messageBoardInfo.getCreated_at(),
                                messageBoardInfo.getDeleted_at(),
                                doctorId
                        };
                        db.execSQL(sql1, args);
                    }
                } else {
                    //没有记录直接插入
                    String sql1 = "INSERT INTO " + TableName + " VALUES (null,?,?,?,?,?,?,?,?,?)";
                    Object[] args = new Object[]{
                            messageBoardInfo.getId(),
                            messageBoardInfo.getPatient_id(),
                            messageBoardInfo.getStatus(),
                            messageBoardInfo.getComment(),
                            messageBoardInfo.getNickname(),
                            messageBoardInfo.getThumburl(),
                            messageBoardInfo.getCreated_at(),
                            messageBoardInfo.getDeleted_at(),
                            doctorId
                    };
                    db.execSQL(sql1, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Because the catch prints and does not rethrow, this line is reached after an exception
        // as well, so the lookup cursor is closed on every path that opened it.
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Deletes all rows for the doctor, after which getLastMessage returns null for that id; errors
     * from delete are not caught here.
     */
    public synchronized static void deleteLastMessage(Context context, int docotor_id) {
        Cursor cursor = null;
        SQLiteDatabase db = DBHelperUtil.getDatabase(context);
        if (db != null) {
            db.delete(TableName, "doctor_id=? ", new String[]{String.valueOf(docotor_id)});
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Versions below 22 only run create, which adds the table if it is absent and leaves an
     * existing table and its rows as they are.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 22) {// 某一个版本更新方法
            create(db);
        }
    }
}
