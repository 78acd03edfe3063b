/*
 * Caches group dynamic posts in a local SQLite table, with one row per post keyed by its server id
 * in dynamic_id. Every method except create and upgrade gets its handle from
 * DBHelperUtil.getDatabase(context), and most of them skip their work when that handle is null.
 * The reads rebuild GroupDynamicInfo objects column by column, while the writes flatten them:
 * booleans become 1 or 0, and the image list becomes a Gson JSON string. The bulk insert clears
 * the table before filling it, so the page reads see only the latest list.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.bean.GroupDynamicInfo;

import java.util.ArrayList;
import java.util.List;

public class DynamicGroupDBHelper {

    /**
     * Table name that is concatenated into every SQL statement and delete call in this class.
     */
    public static String TableName = "DynamicGroupTable";

    /**
     * Builds the table with an autoincrement row id ahead of fifteen data columns, whose order the
     * positional INSERT below depends on. IF NOT EXISTS makes repeated calls harmless, and any SQL
     * error is printed and swallowed.
     */
    public static void create(SQLiteDatabase db) {
        if (null != db) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ", dynamic_id INTEGER, author_id INTEGER, author_hospital VARCHAR, author_level VARCHAR, author_department VARCHAR, content VARCHAR, avatar_url VARCHAR" +
                        ",  name VARCHAR, share_count INTEGER" +
                        ",  comments_count INTEGER, cached_votes_up INTEGER," +
                        " timestamp Long, liked INTEGER, following INTEGER," +
                        " images VARCHAR )");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one page of cached posts. Returns null when no database is available, and an empty
     * list when the page has no rows.
     */
    public static List<GroupDynamicInfo> getDynamicInfo(int page, int page_size, Context context) {
        List<GroupDynamicInfo> info = null;
        // Page numbers start at 1. For example, page 3 with page_size 10 gives offset 20, so LIMIT
        // 20, 10 returns the 21st through 30th rows.
        int start = (page - 1) * page_size;
        SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
        if (sqLiteDatabase != null) {
            info = new ArrayList<GroupDynamicInfo>();
            GroupDynamicInfo groupDynamicInfo = null;
            // offset, row count
            Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TableName + " LIMIT ?, ?",
                    new String[]{String.valueOf(start), String.valueOf(page_size)});
            while (c.moveToNext()) {
                groupDynamicInfo = new GroupDynamicInfo();
                groupDynamicInfo.setId(c.getInt(c.getColumnIndex("dynamic_id")));
                groupDynamicInfo.setAuthor_id(c.getInt(c.getColumnIndex("author_id")));
                groupDynamicInfo.setName(c.getString(c.getColumnIndex("name")));
                groupDynamicInfo.setAuthor_level(c.getString(c.getColumnIndex("author_level")));
                groupDynamicInfo.setAuthor_department(c.getString(c.getColumnIndex("author_department")));
                groupDynamicInfo.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                groupDynamicInfo.setContent(c.getString(c.getColumnIndex("content")));
                groupDynamicInfo.setShare_count(c.getInt(c.getColumnIndex("share_count")));
                groupDynamicInfo.setComments_count(c.getInt(c.getColumnIndex("comments_count")));
                groupDynamicInfo.setCached_votes_up(c.getInt(c.getColumnIndex("cached_votes_up")));
                groupDynamicInfo.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
                // Flags are stored as integers, so any value other than 1 reads back as false.
                groupDynamicInfo.setLiked(c.getInt(c.getColumnIndex("liked")) == 1 ? true : false);
                groupDynamicInfo.setFollowing(c.getInt(c.getColumnIndex("following")) == 1 ? true : false);
                // Images hold the Gson JSON text written by the inserts. A null list is written as
                // the text "null", and Gson parses that back to null, so the post gets no image
                // list.
                String imgs = c.getString(c.getColumnIndex("images"));
                if (imgs != null) {
                    // The anonymous TypeToken subclass keeps the generic element type, which lets
                    // Gson build GroupDynamicImage objects rather than untyped maps.
                    List<GroupDynamicImage> groupDynamicImages = new Gson().fromJson(imgs, new TypeToken<List<GroupDynamicImage>>() {
                    }.getType());
                    groupDynamicInfo.setImages(groupDynamicImages);
                }
                info.add(groupDynamicInfo);
            }
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    /**
     * Looks up a single post by its server id. When several rows share that id, only the first one
     * the cursor returns is used. Returns null when there is no database or no matching row.
     */
    public static GroupDynamicInfo getDynamicInfo(int dynamicId, Context context) {
        GroupDynamicInfo groupDynamicInfo = null;
        SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
        if (sqLiteDatabase != null) {
            Cursor c = sqLiteDatabase.rawQuery(
                    "SELECT * FROM " + TableName + " where dynamic_id = ? ",
                    new String[]{String.valueOf(dynamicId)});
            // moveToNext on a fresh cursor moves to the first row, so an empty result leaves
            // groupDynamicInfo null.
            if (c.moveToNext()) {
                groupDynamicInfo = new GroupDynamicInfo();
                groupDynamicInfo.setId(c.getInt(c.getColumnIndex("dynamic_id")));
                groupDynamicInfo.setAuthor_id(c.getInt(c.getColumnIndex("author_id")));
                groupDynamicInfo.setName(c.getString(c.getColumnIndex("name")));
                groupDynamicInfo.setAuthor_hospital(c.getString(c.getColumnIndex("author_hospital")));
                groupDynamicInfo.setAuthor_level(c.getString(c.getColumnIndex("author_level")));
                groupDynamicInfo.setAuthor_department(c.getString(c.getColumnIndex("author_department")));
                groupDynamicInfo.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                groupDynamicInfo.setContent(c.getString(c.getColumnIndex("content")));
                groupDynamicInfo.setShare_count(c.getInt(c.getColumnIndex("share_count")));
                groupDynamicInfo.setComments_count(c.getInt(c.getColumnIndex("comments_count")));
                groupDynamicInfo.setCached_votes_up(c.getInt(c.getColumnIndex("cached_votes_up")));
                groupDynamicInfo.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
                groupDynamicInfo.setLiked(c.getInt(c.getColumnIndex("liked")) == 1 ? true : false);
                groupDynamicInfo.setFollowing(c.getInt(c.getColumnIndex("following")) == 1 ? true : false);
                String imgs = c.getString(c.getColumnIndex("images"));
                if (imgs != null) {
                    List<GroupDynamicImage> groupDynamicImages = new Gson().fromJson(imgs, new TypeToken<List<GroupDynamicImage>>() {
                    }.getType());
                    groupDynamicInfo.setImages(groupDynamicImages);
                }
            }
            if (c != null) {
                c.close();
            }
        }
        return groupDynamicInfo;
    }

    /**
     * Appends one post without clearing the table. Unlike the bulk and update paths, a null
     * avatar_url is bound as null here instead of an empty string.
     */
    public static void insertDynamicInfo(GroupDynamicInfo info, Context context) {
        SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
        if (sqLiteDatabase != null) {
            // The leading null lets AUTOINCREMENT assign the row id. The fifteen placeholders must
            // stay in the same order as the columns in create, because this statement names no
            // columns.
            sqLiteDatabase.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{info.getId(), info.getAuthor_id(), info.getAuthor_hospital(), info.getAuthor_level(), info.getAuthor_department(), info.getContent(), info.getAvatar_url(),
                            info.getName(), info.getShare_count(), info.getComments_count(),
                            info.getCached_votes_up(),
                            info.getTimestamp(), info.isLiked() ? 1 : 0,
                            info.isFollowing() ? 1 : 0,
                            new Gson().toJson(info.getImages())});
        }

    }

    /**
     * Replaces the whole cache with the given list. Every row is deleted first, so a null or empty
     * list leaves the table empty.
     */
    public static void insertDynamicInfo(List<GroupDynamicInfo> infos, Context context) {
        SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
        if (sqLiteDatabase != null) {
            // The always-true "1=1" where clause matches every row.
            sqLiteDatabase.delete(TableName, "1=1", null);
            if (infos != null && infos.size() > 0) {
                for (GroupDynamicInfo groupDynamicInfo : infos) {
                    ContentValues values = new ContentValues();
                    values.put("dynamic_id", groupDynamicInfo.getId());
                    values.put("name", groupDynamicInfo.getName());
                    values.put("author_id", groupDynamicInfo.getAuthor_id());
                    values.put("author_hospital", groupDynamicInfo.getAuthor_hospital());
                    values.put("author_level", groupDynamicInfo.getAuthor_level());
                    values.put("author_department", groupDynamicInfo.getAuthor_department());

                    // A null avatar is stored as an empty string, so reads return "" and not null
                    // for this column.
                    if (groupDynamicInfo.getAvatar_url() != null) {
                        values.put("avatar_url", groupDynamicInfo.getAvatar_url());
                    } else {
                        values.put("avatar_url", "");
                    }
                    values.put("content", groupDynamicInfo.getContent());
                    values.put("share_count", groupDynamicInfo.getShare_count());
                    values.put("comments_count", groupDynamicInfo.getComments_count());
                    values.put("cached_votes_up", groupDynamicInfo.getCached_votes_up());
                    values.put("timestamp", groupDynamicInfo.getTimestamp());
                    values.put("liked", groupDynamicInfo.isLiked() ? 1 : 0);
                    values.put("following", groupDynamicInfo.isFollowing() ? 1 : 0);
                    // Serialises the image list to JSON text for the VARCHAR column, and
                    // getDynamicInfo parses it back.
                    values.put("images", new Gson().toJson(groupDynamicInfo.getImages()));
                    // insert fills the row id itself because the values leave out the id column.
                    sqLiteDatabase.insert(TableName, null, values);
                }
            }
        }
    }

    /**
     * Overwrites every data column of the rows whose dynamic_id matches info.getId(). When no row
     * matches, nothing changes and no row is added. synchronized locks on the class, so this
     * method and the two delete methods exclude each other, but the reads and inserts are not
     * locked.
     */
    public synchronized static void updateDynamicInfo(GroupDynamicInfo info, Context context) {
        SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
        if (sqLiteDatabase != null) {
            ContentValues values = new ContentValues();
            values.put("dynamic_id", info.getId());
            values.put("name", info.getName());
            values.put("author_id", info.getAuthor_id());
            values.put("author_hospital", info.getAuthor_hospital());
            values.put("author_level", info.getAuthor_level());
            values.put("author_department", info.getAuthor_department());
            if (info.getAvatar_url() != null) {
                values.put("avatar_url", info.getAvatar_url());
            } else {
                values.put("avatar_url", "");
            }
            values.put("content", info.getContent());
            values.put("share_count", info.getShare_count());
            values.put("comments_count", info.getComments_count());
            values.put("cached_votes_up", info.getCached_votes_up());
            values.put("timestamp", info.getTimestamp());
            values.put("liked", info.isLiked() ? 1 : 0);
            values.put("following", info.isFollowing() ? 1 : 0);
            values.put("images", new Gson().toJson(info.getImages()));
            // dynamic_id is also written back, with the same value it was matched on.
            sqLiteDatabase.update(TableName, values, "dynamic_id = ?", new String[]{String.valueOf(info.getId())});
        }
    }

    /**
     * Deletes each listed post by its own id. gid is only checked for null and is not used in the
     * delete.
     */
    public synchronized static void deleteDynamicInfo(String gid, List<GroupDynamicInfo> info, Context context) {
        if (gid != null && info != null && info.size() > 0) {
            SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
            for (GroupDynamicInfo groupDynamicInfo : info) {
                sqLiteDatabase.delete(TableName, "dynamic_id = ?", new String[]{String.valueOf(groupDynamicInfo.getId())});
            }
        }
    }

    /**
     * Deletes the rows whose dynamic_id equals the gid string. info is only checked for null, and
     * its id is not used.
     */
    public synchronized static void deleteDynamicInfo(String gid, GroupDynamicInfo info, Context context) {
        if (gid != null && info != null) {
            SQLiteDatabase sqLiteDatabase = DBHelperUtil.getDatabase(context);
            sqLiteDatabase.delete(TableName, "dynamic_id = ?", new String[]{gid});
        }
    }

    /**
     * For any old schema version below 18, the table is dropped and rebuilt empty, which discards
     * all cached posts. Versions 18 and above are left untouched.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 18) {
            db.execSQL("drop table if exists " + TableName);
            create(db);
        }
    }

}
