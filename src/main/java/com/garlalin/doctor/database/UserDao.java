/*
 * Keeps a per-account local cache of user profiles in SQLite, and every row is tagged with the
 * myself_id of the account that stored it, so accounts sharing one database see only their own
 * rows. Every read and write goes to the newusers table. Its own auto-increment id is the key, so
 * one username may appear in several rows. In this class the uers table is only created, and read
 * once when upgrade copies it into newusers. Every read and write method is static synchronized,
 * so they serialize on the class. Each fetches the database through DBHelperUtil and does nothing,
 * or returns an empty or null result, when it is missing or closed. saveContact stamps
 * invited_time so getAllContactList can list the newest users first.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.easeui.EaseCommonUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 非好友和群成员
 */
public class UserDao {
    /**
     * Table that every read and write in this class uses; its rows are keyed by the auto-increment
     * id, not by username.
     */
    public static final String USERS_NEW_TABLE_NAME = "newusers";
    /**
     * Filled in only by SQLite: no write here supplies a value, and upgrade inserts NULL so a
     * fresh id is assigned.
     */
    public static final String COLUMN_NAME_AUTOINCREMENT_ID = "id";
    public static final String COLUMN_NAME_NICK = "nick";
    public static final String COLUMN_NAME_ID = "username";
    public static final String COLUMN_NAME_AVATAR = "avatar";
    /**
     * Account that stored the row; every query, update and delete filters on it.
     */
    public static final String COLUMN_NAME_MYSELF_ID = "myself_id";
    public static final String COLUMN_NAME_HOSPITA = "hospital";
    public static final String COLUMN_NAME_DEPARTMENT = "department";
    public static final String COLUMN_NAME_LEVEL = "level";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_SPECIALITY = "speciality";
    /**
     * Written by saveContact as System.currentTimeMillis(); getAllContactList sorts on it, newest
     * first.
     */
    public static final String COLUMN_NAME_INVITED_TIME = "invited_time";
    public static final String COLUMN_NAME_ISFRIEND = "isFriend";
    public static final String COLUMN_NAME_PROJECT_URL = "project_url";

    /**
     * Older table whose username is the primary key; upgrade copies its rows into newusers when
     * the old version is 26.
     */
    public static final String USERS_TABLE_NAME = "uers";
    /**
     * 非好友和群成员
     */
    private static final String USERNAME_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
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
            + COLUMN_NAME_INVITED_TIME + " long, "
            + COLUMN_NAME_ISFRIEND + " INTEGER, "
            + COLUMN_NAME_PROJECT_URL + " TEXT);";

    /**
     * Username has no unique constraint here, so replace on this table never meets a conflict and
     * always adds a row; this is why saveContact deletes matching rows before it writes.
     */
    private static final String USERNAME_TABLE_FINAL_CREATE = "CREATE TABLE IF NOT EXISTS "
            + USERS_NEW_TABLE_NAME + " ("
            + COLUMN_NAME_AUTOINCREMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_NICK + " TEXT, "
            + COLUMN_NAME_AVATAR + " TEXT, "
            + COLUMN_NAME_ID + " TEXT, "
            + COLUMN_NAME_MYSELF_ID + " TEXT, "
            + COLUMN_NAME_HOSPITA + " TEXT, "
            + COLUMN_NAME_DEPARTMENT + " TEXT, "
            + COLUMN_NAME_LEVEL + " TEXT, "
            + COLUMN_NAME_DESCRIPTION + " TEXT, "
            + COLUMN_NAME_SPECIALITY + " TEXT, "
            + COLUMN_NAME_INVITED_TIME + " long, "
            + COLUMN_NAME_ISFRIEND + " INTEGER, "
            + COLUMN_NAME_PROJECT_URL + " TEXT);";

    /**
     * Builds the older uers table; IF NOT EXISTS leaves an existing table and its rows untouched,
     * and a null database is ignored.
     */
    public static void create(SQLiteDatabase db) {
        if (db != null)
            db.execSQL(USERNAME_TABLE_CREATE);
    }

    /**
     * Builds newusers the same way; upgrade calls it on every path, and repeat calls leave an
     * existing table as it is.
     */
    public static void createFinal(SQLiteDatabase db) {
        if (db != null)
            db.execSQL(USERNAME_TABLE_FINAL_CREATE);
    }

    /**
     * Adds one row per list element after the delete below. invited_time is left NULL, and SQLite
     * sorts NULL below any number, so these rows come after stamped ones in getAllContactList.
     * There is no catch: a null list throws after the delete has already run, and database errors
     * reach the caller.
     */
    public static synchronized void saveContactList(String myself_id, List<EaseUser> contactList) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        if (db != null && db.isOpen()) {
            // Only rows saved under this myself_id are removed.
            db.delete(USERS_NEW_TABLE_NAME, COLUMN_NAME_MYSELF_ID + " = ?", new String[]{myself_id});
            for (EaseUser user : contactList) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_ID, user.getUsername());
                values.put(COLUMN_NAME_MYSELF_ID, myself_id);
                // Null fields are left out of the values, so those columns stay NULL in the new
                // row.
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
                // Written as 1 or 0 because every read compares the column with 1.
                if (user.isFriend())
                    values.put(COLUMN_NAME_ISFRIEND, 1);
                else
                    values.put(COLUMN_NAME_ISFRIEND, 0);
                if (user.getProject_url() != null)
                    values.put(COLUMN_NAME_PROJECT_URL, user.getProject_url());

                // With no id in the values this is a plain insert; for example, saving the list
                // [a, b, a] leaves three rows for this myself_id.
                db.replace(USERS_NEW_TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Builds a map of this account's friend rows keyed by username; when two rows share a
     * username, the one read later overwrites the earlier entry. The map is empty when the
     * database is missing or closed, and the method returns null only when rawQuery hands back no
     * cursor.
     */
    public static synchronized Map<String, EaseUser> getContactList(String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        Map<String, EaseUser> users = new Hashtable<String, EaseUser>();
        if (db != null && db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + USERS_NEW_TABLE_NAME + " where " + COLUMN_NAME_ISFRIEND + "=1 and " + COLUMN_NAME_MYSELF_ID + " = ? ", new String[]{myself_id});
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
                EaseCommonUtils.setUserInitialLetter(user);
                users.put(username, user);
            }
            cursor.close();
        }
        return users;
    }

    /**
     * Returns every row of this account, friend or not, newest invited_time first. Rows stamped
     * 2000 and 1000 come out in that order, and rows with a NULL time (from saveContactList) come
     * last. An empty list comes back when the database is missing or closed or the query yields no
     * cursor.
     */
    public static synchronized List<EaseUser> getAllContactList(String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        List<EaseUser> users = new ArrayList<EaseUser>();
        Cursor cursor = null;
        try {
            if (db != null && db.isOpen()) {
                cursor = db.rawQuery("select * from " + USERS_NEW_TABLE_NAME + " where " + COLUMN_NAME_MYSELF_ID + " = ? order by " + COLUMN_NAME_INVITED_TIME + " desc ", new String[]{myself_id});
                if (cursor == null) {
                    return users;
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
                    EaseCommonUtils.setUserInitialLetter(user);
                    users.add(user);
                }
            }
        } catch (Exception e) {
            // A failure while reading keeps the users already added, so the caller may receive a
            // partial list rather than an error.
            e.printStackTrace();
        } finally {
            // Runs on every exit, the early return included, so any cursor that was opened gets
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Looks up one account's row for this myself_id. When several rows match, the loop overwrites
     * user each time, so the last row the cursor yields wins. Null is returned when none match,
     * when the database is unavailable, or when an exception is printed.
     */
    public static synchronized EaseUser getEaseUser(String easemob_account, String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        EaseUser user = null;
        Cursor cursor = null;
        try {
            if (db != null && db.isOpen()) {
                cursor = db.rawQuery("select * from " + USERS_NEW_TABLE_NAME + " where " + COLUMN_NAME_ID + " = ? and " + COLUMN_NAME_MYSELF_ID + " = ? ", new String[]{easemob_account, myself_id});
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
                    EaseCommonUtils.setUserInitialLetter(user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    //删除非好友
    public static synchronized void deleteContact(String easemob_account, String myself_id) {
        // Removes every row for this username and myself_id, duplicates included; saveContact
        // relies on this to keep one row per pair.
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        try {
            // A null database makes this call throw; the catch prints it and nothing is deleted.
            if (db.isOpen()) {
                db.delete(USERS_NEW_TABLE_NAME, COLUMN_NAME_ID + " = ? and " + COLUMN_NAME_MYSELF_ID + " = ?", new String[]{easemob_account, myself_id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores a row stamped with the current time, replacing earlier rows for the same account and
     * myself_id, so it sorts first in getAllContactList. Exceptions
     * are printed and dropped, including the one a null user causes.
     */
    public static synchronized void saveContact(EaseUser user, String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                if (user.getUsername() != null)
                    values.put(COLUMN_NAME_ID, user.getUsername());
                // myself_id is written only when a username is, so a user without a username gets
                // a row that no myself_id query can find.
                if (user.getUsername() != null)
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
                // The stamp is refreshed on each save, so saving the same user again moves it back
                // to the top.
                values.put(COLUMN_NAME_INVITED_TIME, System.currentTimeMillis());
                if (user.isFriend())
                    values.put(COLUMN_NAME_ISFRIEND, 1);
                else
                    values.put(COLUMN_NAME_ISFRIEND, 0);
                if (user.getProject_url() != null)
                    values.put(COLUMN_NAME_PROJECT_URL, user.getProject_url());

                // When the database is closed the values are built but nothing is written.
                if (db.isOpen()) {
                    // deleteContact locks the same class monitor, which this thread already holds;
                    // Java monitors are reentrant, so the nested call runs without blocking. It
                    // prints its own failures, so replace still runs after one.
                    deleteContact(user.getUsername(), myself_id);
                    db.replace(USERS_NEW_TABLE_NAME, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the pair as a friend in every matching row; no row is inserted when none exists, so
     * the user must already be saved for the change to show.
     */
    public static synchronized void updateFriendState(String easeMobAccount, String myself_id) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(GarlalinDoctorApplication.getInstance());
        if (db != null) {
            try {
                if (db.isOpen()) {
                    ContentValues cv = new ContentValues();
                    // Android binds a Boolean as the integer 1 or 0, so this stores the 1 that
                    // getContactList filters on.
                    cv.put(COLUMN_NAME_ISFRIEND, true);
                    db.update(USERS_NEW_TABLE_NAME, cv, COLUMN_NAME_ID + " = ? and " + COLUMN_NAME_MYSELF_ID + " = ? ", new String[]{easeMobAccount, myself_id});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 更新数据库版本
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only a database at old version 26 has its uers rows copied; every other version just
        // gets newusers created if it is absent.
        if (oldVersion == 26) {
            createFinal(db);
            // Copies every column except the id. The Java null concatenates to the text null, so
            // the SQL selects NULL into the auto-increment id and SQLite assigns a fresh id to
            // each row. The uers table is left in place.
            db.execSQL("insert into " + USERS_NEW_TABLE_NAME + " (" +
                    COLUMN_NAME_AUTOINCREMENT_ID + "," +
                    COLUMN_NAME_NICK + "," +
                    COLUMN_NAME_AVATAR + "," +
                    COLUMN_NAME_ID + "," +
                    COLUMN_NAME_MYSELF_ID + "," +
                    COLUMN_NAME_HOSPITA + "," +
                    COLUMN_NAME_DEPARTMENT + "," +
                    COLUMN_NAME_LEVEL + "," +
                    COLUMN_NAME_DESCRIPTION + "," +
                    COLUMN_NAME_SPECIALITY + "," +
                    COLUMN_NAME_INVITED_TIME + "," +
                    COLUMN_NAME_ISFRIEND + "," +
                    COLUMN_NAME_PROJECT_URL + ")" +
                    " select " + null + "," +
                    COLUMN_NAME_NICK + "," +
                    COLUMN_NAME_AVATAR + "," +
                    COLUMN_NAME_ID + "," +
                    COLUMN_NAME_MYSELF_ID + "," +
                    COLUMN_NAME_HOSPITA + "," +
                    COLUMN_NAME_DEPARTMENT + "," +
                    COLUMN_NAME_LEVEL + "," +
                    COLUMN_NAME_DESCRIPTION + "," +
                    COLUMN_NAME_SPECIALITY + "," +
                    COLUMN_NAME_INVITED_TIME + "," +
                    COLUMN_NAME_ISFRIEND + "," +
                    COLUMN_NAME_PROJECT_URL +
                    " from " + USERS_TABLE_NAME);
        } else {
            createFinal(db);
        }
    }
}
