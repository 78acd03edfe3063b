/*
 * Stores mass-send group messages in a local SQLite table and reads them back as GroupMessageInfo
 * objects. create and upgrade set up the table schema, while insert, delete and the three query
 * methods each get the database from DBHelperUtil.getDatabase(context). Every query maps each
 * row's columns onto a GroupMessageInfo, then fills its recipient list by calling
 * GroupPatientDBHelper.getGroupPatients with the same database, the caller's my value, the row's
 * group id and the fixed type "mass". Rows are scoped by the my column on insert, delete and the
 * list queries, but the single-message lookup matches on id alone. Errors are printed and
 * swallowed rather than thrown.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.GroupMessageInfo;

import java.util.ArrayList;

/**
 * 群发分组消息
 */
public class MassGroupMessageDBHelper {

    /**
     * Table name used by every SQL statement below; upgrade drops and recreates the table under
     * this name.
     */
    private static String TableName = "GroupMessageTable";
    /**
     * Type value passed to every GroupPatientDBHelper.getGroupPatients call, so member lookups
     * read the mass-send memberships.
     */
    private static final String patient_type = "mass";

    /**
     * Creates the table if it is missing and does nothing for a null database; a failing statement
     * is printed instead of thrown. The column order here is the order that the positional VALUES
     * list in insertGroupMessage relies on.
     */
    public static void create(SQLiteDatabase db) {
        if (db != null) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS "
                        + TableName
                        + "(id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER , "
                        + "type VARCHAR, message VARCHAR, extra VARCHAR, filePath VARCHAR, " +
                        "width INTEGER , height INTEGER , length INTEGER , file_length INTEGER , " +
                        "my VARCHAR, updated_at long  )";
                db.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 获取指定消息
     */
    public static GroupMessageInfo getGroupMessage(String my, int groupMsgId, Context context) {
        GroupMessageInfo groupMessageInfo = null;
        SQLiteDatabase db = null;
        String sql;
        Cursor cursor = null;
        // AUTOINCREMENT ids start at 1, so a zero or negative id skips the query, leaves cursor
        // null and returns null without opening the database.
        if (groupMsgId > 0) {
            db = DBHelperUtil.getDatabase(context);
            // Matches on the primary key only; my is not part of the filter and is used only for
            // the member lookup.
            sql = "SELECT * FROM " + TableName + " where id = ? ";
            String[] args = new String[]{String.valueOf(groupMsgId)};
            cursor = db.rawQuery(sql, args);
        }

        if (cursor != null) {
            try {
                // At most one row can match the primary key, and the break below stops after
                // mapping it; no matching row leaves the result null.
                while (cursor.moveToNext()) {
                    groupMessageInfo = new GroupMessageInfo();
                    groupMessageInfo.setMsgId(cursor.getInt(cursor.getColumnIndex("id")));
                    groupMessageInfo.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
                    groupMessageInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
                    groupMessageInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                    groupMessageInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                    groupMessageInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    groupMessageInfo.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                    groupMessageInfo.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                    groupMessageInfo.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                    groupMessageInfo.setFile_length(cursor.getInt(cursor.getColumnIndex("file_length")));
                    groupMessageInfo.setMsgTime(cursor.getLong(cursor.getColumnIndex("updated_at")));
                    //获取改分组的成员
                    ArrayList<Integer> groupPatient = GroupPatientDBHelper.getGroupPatients(db, my, groupMessageInfo.getGroupId(), patient_type, context);
                    // Each mapped message costs one extra query to GroupPatientDBHelper, whose
                    // member ids become the message's recipients.
                    groupMessageInfo.setTo(groupPatient);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return groupMessageInfo;
    }


    /**
     * 查询当前所有组消息
     */
    public static ArrayList<GroupMessageInfo> getAllGroupsMessages(
            String my, int groupId, Context context) {
        // Stays null when my is null, so callers must tell null (no user) apart from an empty list
        // (no messages).
        ArrayList<GroupMessageInfo> groupMessageInfos = null;
        if (my != null) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            groupMessageInfos = new ArrayList<>();
            // Rows come newest first by updated_at and are filtered by groupId, so each row's own
            // group_id, which equals groupId, drives the member lookup.
            Cursor cursor =
                    db.rawQuery("SELECT * FROM " + TableName
                            + " where my = ? and group_id = ?  order by " +
                            "updated_at desc", new String[]{my, String.valueOf(groupId)});
            if (cursor != null) {
                try {
                    // A failure partway through the loop is printed, and the list keeps the
                    // messages already added.
                    while (cursor.moveToNext()) {
                        GroupMessageInfo groupMessageInfo = new GroupMessageInfo();
                        groupMessageInfo.setMsgId(cursor.getInt(cursor.getColumnIndex("id")));
                        groupMessageInfo.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
                        groupMessageInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
                        groupMessageInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                        groupMessageInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                        groupMessageInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                        groupMessageInfo.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                        groupMessageInfo.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                        groupMessageInfo.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                        groupMessageInfo.setFile_length(cursor.getInt(cursor.getColumnIndex("file_length")));
                        groupMessageInfo.setMsgTime(cursor.getLong(cursor.getColumnIndex("updated_at")));
                        //获取改分组的成员
                        ArrayList<Integer> groupPatient = GroupPatientDBHelper.getGroupPatients(db, my, groupMessageInfo.getGroupId(), patient_type, context);
                        groupMessageInfo.setTo(groupPatient);
                        groupMessageInfos.add(groupMessageInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Reached only if rawQuery returned null, so the caller gets null just as for a
                // missing my.
                groupMessageInfos = null;
            }
        }
        return groupMessageInfos;
    }


    /**
     * 查询当前组消息
     */
    public static ArrayList<GroupMessageInfo> getGroupsMessages(String my, int groupId, int page, int limit, Context context) {
        ArrayList<GroupMessageInfo> groupMessageInfos = null;
        int offset;
        if (my != null) {
            // Pages are 1-based: page 3 with limit 20 gives offset (3-1)*20 = 40, so rows 41 to 60
            // in newest-first order are returned.
            offset = (page - 1) * limit;
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            groupMessageInfos = new ArrayList<>();
            // LIMIT and OFFSET are bound as string arguments after my and groupId, matching the
            // order of the placeholders.
            Cursor cursor =
                    db.rawQuery("SELECT * FROM " + TableName
                            + " where my = ?  and group_id = ?  order by updated_at desc  " +
                            " LIMIT ? offset ? ", new String[]{my, String.valueOf(groupId),
                            String.valueOf(limit), String.valueOf(offset)});
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        GroupMessageInfo groupMessageInfo = new GroupMessageInfo();
                        groupMessageInfo.setMsgId(cursor.getInt(cursor.getColumnIndex("id")));
                        groupMessageInfo.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
                        groupMessageInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
                        groupMessageInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                        groupMessageInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                        groupMessageInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                        groupMessageInfo.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                        groupMessageInfo.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                        groupMessageInfo.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                        groupMessageInfo.setFile_length(cursor.getInt(cursor.getColumnIndex("file_length")));
                        groupMessageInfo.setMsgTime(cursor.getLong(cursor.getColumnIndex("updated_at")));
                        //获取改分组的成员
                        ArrayList<Integer> groupPatient = GroupPatientDBHelper.getGroupPatients(db, my, groupMessageInfo.getGroupId(), patient_type, context);
                        groupMessageInfo.setTo(groupPatient);
                        groupMessageInfos.add(groupMessageInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                groupMessageInfos = null;
            }
        }
        return groupMessageInfos;
    }


    /**
     * 增加一条新的群组消息
     */
    public static synchronized int insertGroupMessage(String my, GroupMessageInfo groupMessageInfo, Context context) {
        SQLiteDatabase db;
        Cursor cursor = null;
        // Stays 0 when my or the message is null, the database is unavailable, or the insert
        // fails; AUTOINCREMENT ids start at 1, so 0 never names a real row.
        int last_insert_id = 0;
        if (my != null && groupMessageInfo != null) {
            //增加组消息
            db = DBHelperUtil.getDatabase(context);
            if (db != null) {
                // The leading null lets AUTOINCREMENT pick id, and the eleven placeholders must
                // follow the column order in create: group_id, type, message, extra, filePath,
                // width, height, length, file_length, my, updated_at.
                String sql = "INSERT INTO " + TableName
                        + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?)";
                Object[] args = new Object[]{
                        groupMessageInfo.getGroupId(),
                        groupMessageInfo.getType(),
                        groupMessageInfo.getMessage(),
                        groupMessageInfo.getExtra(),
                        groupMessageInfo.getFilePath(),
                        groupMessageInfo.getWidth(),
                        groupMessageInfo.getHeight(),
                        groupMessageInfo.getLength(),
                        groupMessageInfo.getFile_length(),
                        my,
                        groupMessageInfo.getMsgTime()
                };
                try {
                    db.execSQL(sql, args);
                    // last_insert_rowid() reports the last insert on this connection, and the
                    // method is synchronized so two calls of it cannot interleave between the
                    // insert and this read.
                    cursor = db.rawQuery("select last_insert_rowid()", null);
                    if (cursor.moveToFirst()) {
                        last_insert_id = cursor.getInt(0);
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
        return last_insert_id;
    }


    /**
     * 删除组消息
     */
    public static synchronized void deleteGroupMessage(String my, GroupMessageInfo groupMessageInfo, Context context) {
        SQLiteDatabase db;
        if (my != null && groupMessageInfo != null) {
            //群消息
            db = DBHelperUtil.getDatabase(context);
            if (db != null) {
                try {
                    // Both my and the message id must match, so a message saved under a different
                    // my is left in place; only getMsgId is read from the message.
                    db.delete(TableName, " my = ? and id = ? ", new String[]{my, String.valueOf(groupMessageInfo.getMsgId())});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * An upgrade from any version below 10 drops the table with all its rows and recreates it
     * empty with the current schema; from version 10 on the table is kept as is.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            db.execSQL("drop table if exists " + TableName);
            create(db);
        }
    }


}
