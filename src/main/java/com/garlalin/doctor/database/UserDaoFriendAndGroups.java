/*
 * Caches user profiles per account in the groupmembers table, each flagged as friend or not.
 * Username is the primary key, so a username has at most one row across all myself_id values, and
 * saving an existing username replaces its row. Every read and write is a static synchronized
 * method that fetches the database through DBHelperUtil and skips its work when the database is
 * null or closed. Rows are written field by field from EaseUser getters and rebuilt into EaseUser
 * objects by getContactList and getEaseUser. create fails on an existing table, so it must run
 * only where the table is absent, as upgrade arranges by dropping it first.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.bean.EaseUser;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 好友信息
 * 群成员信息
 */
public class UserDaoFriendAndGroups {
    /**
     * Single table shared by every stored account; rows are told apart only by myself_id.
     */
    public static final String USERS_TABLE_NAME = "groupmembers";
    public static final String COLUMN_NAME_NICK = "nick";
    /**
     * Primary key, so a username can have only one row no matter which myself_id saved it.
     */
    public static final String COLUMN_NAME_ID = "username";
    public static final String COLUMN_NAME_AVATAR = "avatar";
    public static final String COLUMN_NAME_MYSELF_ID = "myself_id";
    public static final String COLUMN_NAME_HOSPITA = "hospital";
    public static final String COLUMN_NAME_DEPARTMENT = "department";
    public static final String COLUMN_NAME_LEVEL = "level";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_SPECIALITY = "speciality";
    /**
     * Stored as 1 or 0; getContactList keeps only rows with 1.
     */
    public static final String COLUMN_NAME_ISFRIEND = "isFriend";
    public static final String COLUMN_NAME_PROJECT_URL = "project_url";
    /**
     * 群成员列表
     */
    private static final String USERNAME_TABLE_CREATE = "CREATE TABLE "
            + USERS_TABLE_NAME + " ("
            + COLUMN_NAME_NICK + " TEXT, "
            + COLUMN_NAME_AVATAR + " TEXT, "
            + COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
            + COLUMN_NAME_MYSELF_ID + " TEXT, "
            + COLUMN_NAME_HOSPITA + " TEXT, "
            + COLUMN_NAME_DEPARTMENT + " TEXT, "
            + COLUMN_NAME_LEVEL + " TEXT, "
            + COLUMN_NAME_DESCRIPTION + " TEXT, "
            + COLUMN_NAME_SPECIALITY + " TEXT, "
            + COLUMN_NAME_ISFRIEND + " INTEGER, "
            + COLUMN_NAME_PROJECT_URL + " TEXT);";

    /**
     * Plain CREATE TABLE without IF NOT EXISTS: execSQL throws SQLException when the table already
     * exists, so call it only on a fresh database or after the drop in upgrade. A null database is
     * ignored.
     */
    public static void create(SQLiteDatabase db) {
        if (db != null)
            db.execSQL(USERNAME_TABLE_CREATE);
    }

    /**
     * Replaces the stored list. Only rows of this myself_id are cleared first. Duplicate usernames
     * within the list overwrite each other, and the last one wins.
     */
    public static synchronized void saveContactList(String myself_id, List<EaseUser> contactList) {
        // A username already stored under a different myself_id also collides on the primary key,
        // so replace deletes that row and the user moves to this account. There is no catch; a
        // null list throws once the delete has run.
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        if (db != null && db.isOpen()) {
            db.delete(USERS_TABLE_NAME, COLUMN_NAME_MYSELF_ID + " = ?", new String[]{myself_id});
            for (EaseUser user : contactList) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_ID, user.getUsername());
                values.put(COLUMN_NAME_MYSELF_ID, myself_id);
                if (user.getNick() != null)
                    values.put(COLUMN_NAME_NICK, user.getNick());
                if (user.getAvatar() != null)
                    values.put(COLUMN_NAME_AVATAR, user.getAvatar());
                if (user.getHospital() != null)
                    values.put(COLUMN_NAME_HOSPITA, user.getHospital());
                if (user.getDepartment() != null)
                    values.put(COLUMN_NAME_DEPARTMENT, user.getDepartment());
                if (user.getLevel() != null)
                    values.put(COLUMN_NAME_LEVEL, user.getLevel());
                if (user.getDescription() != null)
                    values.put(COLUMN_NAME_DESCRIPTION, user.getDescription());
                if (user.getSpeciality() != null)
                    values.put(COLUMN_NAME_SPECIALITY, user.getSpeciality());
                if (user.isFriend())
                    values.put(COLUMN_NAME_ISFRIEND, 1);
                else
                    values.put(COLUMN_NAME_ISFRIEND, 0);
                if (user.getProject_url() != null)
                    values.put(COLUMN_NAME_PROJECT_URL, user.getProject_url());
                // INSERT OR REPLACE removes the conflicting row before inserting, so a field
                // skipped above as null ends up NULL instead of keeping its old value.
                db.replace(USERS_TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Builds a map of this account's friends, leaving out usernames that start with s. SQLite's
     * LIKE ignores ASCII case by default, so 's100' and 'S100' are both skipped while 'a100' is
     * kept. The map is empty when the database is missing or closed; null comes back only when
     * rawQuery returns no cursor.
     */
    public static synchronized Map<String, EaseUser> getContactList(String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        Map<String, EaseUser> users = new Hashtable<String, EaseUser>();
        Cursor cursor = null;
        try {
            if (db != null && db.isOpen()) {
                cursor = db.rawQuery("select * from " + USERS_TABLE_NAME + " where " + COLUMN_NAME_ISFRIEND + "=1 and " + COLUMN_NAME_ID + " not like 's%' and " + COLUMN_NAME_MYSELF_ID + " = ? ", new String[]{myself_id});
                if (cursor == null) {
                    return null;
                }
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
                    String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK));
                    String avatar = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AVATAR));
                    String hospital = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HOSPITA));
                    String department = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEPARTMENT));
                    String level = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL));
                    String description = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION));
                    String speciality = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SPECIALITY));
                    boolean isFriend = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ISFRIEND)) == 1;
                    String project_url = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PROJECT_URL));
                    EaseUser user = new EaseUser(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setHospital(hospital);
                    user.setDepartment(department);
                    user.setLevel(level);
                    user.setDescription(description);
                    user.setSpeciality(speciality);
                    user.setFriend(isFriend);
                    user.setProject_url(project_url);
                    users.put(username, user);
                }
            }
        } catch (Exception e) {
            // Rows read before the failure stay in the map, so a partial result is returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * The primary key allows at most one match, so the loop runs once or not at all. Null means no
     * row, no usable database, or a printed exception.
     */
    public static synchronized EaseUser getEaseUser(String easemob_account, String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        EaseUser user = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("select * from " + USERS_TABLE_NAME + " where " + COLUMN_NAME_ID + " = ? and " + COLUMN_NAME_MYSELF_ID + " = ?", new String[]{easemob_account, myself_id});
                if (cursor == null) {
                    return null;
                }
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
                    String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK));
                    String avatar = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AVATAR));
                    String hospital = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HOSPITA));
                    String department = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEPARTMENT));
                    String level = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL));
                    String description = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION));
                    String speciality = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SPECIALITY));
                    boolean isFriend = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ISFRIEND)) == 1;
                    String project_url = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PROJECT_URL));
                    user = new EaseUser(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setHospital(hospital);
                    user.setDepartment(department);
                    user.setLevel(level);
                    user.setDescription(description);
                    user.setSpeciality(speciality);
                    user.setFriend(isFriend);
                    user.setProject_url(project_url);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Removes the row only when both username and myself_id match; with no catch here, a database
     * error reaches the caller.
     */
    public static synchronized void deleteContact(String easemob_account, String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        if (db != null && db.isOpen()) {
            db.delete(USERS_TABLE_NAME, COLUMN_NAME_ID + " = ? and " + COLUMN_NAME_MYSELF_ID + " = ?", new String[]{easemob_account, myself_id});
        }
    }

    /**
     * Writes or overwrites the row for this username through replace, so columns whose field is
     * null are cleared, and the row changes owner if another myself_id held it. A null user throws
     * to the caller, as there is no catch.
     */
    public static synchronized void saveContact(EaseUser user, String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        if (db != null) {
            ContentValues values = new ContentValues();
            if (user.getUsername() != null)
                values.put(COLUMN_NAME_ID, user.getUsername());
            // With a null myself_id the column stays NULL, and since NULL equals nothing, no query
            // filtered on myself_id will return the row.
            if (myself_id != null)
                values.put(COLUMN_NAME_MYSELF_ID, myself_id);
            if (user.getNick() != null)
                values.put(COLUMN_NAME_NICK, user.getNick());
            if (user.getAvatar() != null)
                values.put(COLUMN_NAME_AVATAR, user.getAvatar());
            if (user.getHospital() != null)
                values.put(COLUMN_NAME_HOSPITA, user.getHospital());
            if (user.getDepartment() != null)
                values.put(COLUMN_NAME_DEPARTMENT, user.getDepartment());
            if (user.getLevel() != null)
                values.put(COLUMN_NAME_LEVEL, user.getLevel());
            if (user.getDescription() != null)
                values.put(COLUMN_NAME_DESCRIPTION, user.getDescription());
            if (user.getSpeciality() != null)
                values.put(COLUMN_NAME_SPECIALITY, user.getSpeciality());
            if (user.isFriend())
                values.put(COLUMN_NAME_ISFRIEND, 1);
            else
                values.put(COLUMN_NAME_ISFRIEND, 0);
            if (user.getProject_url() != null)
                values.put(COLUMN_NAME_PROJECT_URL, user.getProject_url());
            // A closed database leaves the values unused and writes nothing.
            if (db.isOpen()) {
                db.replace(USERS_TABLE_NAME, null, values);
            }
        }
    }


    // 更新数据库版本
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 26 lose every cached row here, because the table is dropped
        // and rebuilt empty; version 26 and later keep the table as it is.
        if (oldVersion < 26) {
            // The drop must come first because create has no IF NOT EXISTS and would throw on an
            // existing table.
            db.execSQL("drop table if exists " + USERS_TABLE_NAME);
            create(db);
        }
    }
}
