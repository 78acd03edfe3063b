/*
 * Stores voice recording records in one SQLite table, where each row has an autoincrement id and
 * is looked up by a pair of user_id and sub_ppt_id. create builds the table and upgrade rebuilds
 * it, both on a handle passed in, while every other method gets its handle from
 * DBHelperUtil.getDatabase(context). The write methods are static synchronized, so they lock on
 * the class and never interleave with one another, but the queries take no lock. Each row maps to
 * one VoiceInfo, one column per field, in both directions.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.garlalin.doctor.bean.VoiceInfo;
import com.garlalin.doctor.log.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceDBHelper {

    /**
     * Name joined into every statement in the class, including the drop in upgrade.
     */
    private static String TableName = "VoiceTable";

    /**
     * IF NOT EXISTS leaves an existing table and its rows alone, and a null handle does nothing.
     * The column order here is the positional order the INSERT statements rely on.
     */
    public static void create(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " voice_Path VARCHAR, " +
                    "is_upload VARCHAR, " +
                    "recording_time VARCHAR, " +
                    "file_size VARCHAR, " +
                    "user_id INTEGER, " +
                    "sub_ppt_id VARCHAR, " +
                    "recording_time_length VARCHAR " +
                    ") ");
        }
    }

    /**
     * Any row with the same user_id and sub_ppt_id means an update, otherwise a new row is
     * inserted. Saving user 7 with sub_ppt_id "a" twice gives one row, then rewrites it.
     * Exceptions are printed and not rethrown, so the caller cannot tell that the write failed.
     */
    public static synchronized void insertOrUpdate(VoiceInfo info, Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        Cursor c = null;
        try {
            // user_id is bound as text, and the INTEGER affinity of the column makes '7' compare
            // equal to a stored 7.
            c = sqlitedatabase.rawQuery("SELECT * FROM " + TableName + " where user_id = ? and sub_ppt_id = ?", new String[]{String.valueOf(info.getUser_id()), info.getSub_ppt_id()});
            if (c != null) {
                if (c.getCount() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("voice_Path", info.getVoice_Path());
                    cv.put("recording_time", info.getRecording_time());
                    cv.put("is_upload", info.getIs_upload());
                    cv.put("recording_time_length", info.getRecording_time_length());
                    // Only these four columns change, and file_size keeps its first value. The
                    // where clause names sub_ppt_id first, so the argument order is swapped
                    // compared with the SELECT above.
                    sqlitedatabase.update(TableName, cv, "sub_ppt_id=? and user_id=?", new String[]{String.valueOf(info.getSub_ppt_id()), String.valueOf(info.getUser_id())});
                } else {
                    // The null goes into id so that AUTOINCREMENT assigns it, and the seven values
                    // follow the column order set in create.
                    sqlitedatabase.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?,?,?,?,?)", new Object[]{info.getVoice_Path(), info.getIs_upload(), info.getRecording_time(), info.getFile_size(), info.getUser_id(), info.getSub_ppt_id(), info.getRecording_time_length()});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor whether the update, the insert or an exception
            // ended the try.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Inserts without checking first, so two calls for the same user and sub_ppt_id leave two
     * rows, and queryInfo then sees only the first.
     */
    public static synchronized void add(VoiceInfo info, Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        if (sqlitedatabase != null) {
            sqlitedatabase.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?,?,?,?,?)", new Object[]{info.getVoice_Path(), info.getIs_upload(), info.getRecording_time(), info.getFile_size(), info.getUser_id(), info.getSub_ppt_id(), info.getRecording_time_length()});
        }
    }

    /**
     * Matches on the primary key, so the VoiceInfo needs the id a query read back; an id matching
     * no row deletes nothing.
     */
    public static synchronized void delete(VoiceInfo voiceInfo, Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        if (sqlitedatabase != null) {
            sqlitedatabase.delete(TableName, "id = ?", new String[]{String.valueOf(voiceInfo.getId())});
        }
    }

    /**
     * Runs one delete statement per element with no transaction around them, so an exception
     * partway through keeps the deletions already made. An empty list deletes nothing.
     */
    public static synchronized void delete(List<VoiceInfo> voiceInfos, Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        if (sqlitedatabase != null) {
            for (VoiceInfo voiceInfo : voiceInfos) {
                sqlitedatabase.delete(TableName, "id = ?", new String[]{String.valueOf(voiceInfo.getId())});
            }
        }
    }

    @Deprecated
    public static synchronized void delete(Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        if (sqlitedatabase != null) {
            // A null where clause removes every row in the table.
            sqlitedatabase.delete(TableName, null, null);
        }
    }

    /**
     * Changes only is_upload, on the row with this id.
     */
    public static synchronized void update(VoiceInfo info, Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        if (sqlitedatabase != null) {
            ContentValues cv = new ContentValues();
            cv.put("is_upload", info.getIs_upload());
            sqlitedatabase.update(TableName, cv, "id=?", new String[]{String.valueOf(info.getId())});
        }
    }

    /**
     * Reads every row into a list and logs it as Gson JSON. It returns null only when rawQuery
     * gives no cursor, and after a read error it returns the rows collected before the error.
     */
    @Deprecated
    public static List<VoiceInfo> query(Context context) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        Cursor c = null;
        List<VoiceInfo> voiceInfos = new ArrayList<VoiceInfo>();
        try {
            c = sqlitedatabase.rawQuery("SELECT * FROM " + TableName, null);
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                VoiceInfo voiceInfo = new VoiceInfo();
                voiceInfo.setId(c.getInt(c.getColumnIndex(("id"))));
                voiceInfo.setVoice_Path(c.getString(c.getColumnIndex(("voice_Path"))));
                voiceInfo.setIs_upload(c.getInt(c.getColumnIndex(("is_upload"))));
                voiceInfo.setRecording_time((c.getString(c.getColumnIndex(("recording_time")))));
                voiceInfo.setFile_size(c.getString(c.getColumnIndex(("file_size"))));
                voiceInfo.setUser_id(c.getInt(c.getColumnIndex(("user_id"))));
                voiceInfo.setSub_ppt_id(c.getString(c.getColumnIndex(("sub_ppt_id"))));
                voiceInfo.setRecording_time_length(c.getString(c.getColumnIndex(("recording_time_length"))));
                voiceInfos.add(voiceInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        Log.e("TAG", new Gson().toJson(voiceInfos));
        return voiceInfos;
    }

    /**
     * Uses the same mapping as the unfiltered query, limited to one user_id and sub_ppt_id. A null
     * handle gives an empty list, not null.
     */
    public static List<VoiceInfo> query(Context context, VoiceInfo info) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        Cursor c = null;
        List<VoiceInfo> voiceInfos = new ArrayList<VoiceInfo>();
        if (sqlitedatabase != null) {
            try {
                c = sqlitedatabase.rawQuery("SELECT * FROM " + TableName + " where user_id = ? and sub_ppt_id = ?", new String[]{String.valueOf(info.getUser_id()), info.getSub_ppt_id()});
                if (c == null) {
                    return null;
                }
                while (c.moveToNext()) {
                    VoiceInfo voiceInfo = new VoiceInfo();
                    voiceInfo.setId(c.getInt(c.getColumnIndex(("id"))));
                    voiceInfo.setVoice_Path(c.getString(c.getColumnIndex(("voice_Path"))));
                    voiceInfo.setIs_upload(c.getInt(c.getColumnIndex(("is_upload"))));
                    voiceInfo.setRecording_time((c.getString(c.getColumnIndex(("recording_time")))));
                    voiceInfo.setFile_size(c.getString(c.getColumnIndex(("file_size"))));
                    voiceInfo.setUser_id(c.getInt(c.getColumnIndex(("user_id"))));
                    voiceInfo.setSub_ppt_id(c.getString(c.getColumnIndex(("sub_ppt_id"))));
                    voiceInfo.setRecording_time_length(c.getString(c.getColumnIndex(("recording_time_length"))));
                    voiceInfos.add(voiceInfo);
                }
                Log.e("TAG", new Gson().toJson(voiceInfos));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return voiceInfos;
    }

    // Returns the first matching row, or null when there is none.
    public static VoiceInfo queryInfo(Context context, VoiceInfo info) {
        SQLiteDatabase sqlitedatabase = DBHelperUtil.getDatabase(context);
        Cursor c = null;
        VoiceInfo voiceInfo = null;
        if (sqlitedatabase != null) {
            try {
                c = sqlitedatabase.rawQuery("SELECT * FROM " + TableName + " where user_id = ? and sub_ppt_id = ?", new String[]{String.valueOf(info.getUser_id()), info.getSub_ppt_id()});
                if (c == null) {
                    return null;
                }
                while (c.moveToNext()) {
                    voiceInfo = new VoiceInfo();
                    voiceInfo.setId(c.getInt(c.getColumnIndex(("id"))));
                    voiceInfo.setVoice_Path(c.getString(c.getColumnIndex(("voice_Path"))));
                    voiceInfo.setIs_upload(c.getInt(c.getColumnIndex(("is_upload"))));
                    voiceInfo.setRecording_time((c.getString(c.getColumnIndex(("recording_time")))));
                    voiceInfo.setFile_size(c.getString(c.getColumnIndex(("file_size"))));
                    voiceInfo.setUser_id(c.getInt(c.getColumnIndex(("user_id"))));
                    voiceInfo.setSub_ppt_id(c.getString(c.getColumnIndex(("sub_ppt_id"))));
                    voiceInfo.setRecording_time_length(c.getString(c.getColumnIndex(("recording_time_length"))));
                    // Returning inside the loop reads only the first row, and finally still closes
                    // the cursor before the value is handed back.
                    return voiceInfo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return voiceInfo;
    }

    /**
     * A database older than version 9 loses all its voice rows, because the table is dropped and
     * then built again with the current schema. For example, 8→10 rebuilds the table, while 9→10
     * leaves it as it is.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            db.execSQL("drop table if exists " + TableName);
            create(db);
        }
    }
}
