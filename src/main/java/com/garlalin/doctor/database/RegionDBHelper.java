/*
 * Keeps one SQLite table of regions arranged as a tree, where each row points to its parent
 * through parent_id, using static methods only. create, or upgrade from an old version, builds the
 * table and fills it through initRegionDB. getRegionList reads one level of that tree and
 * insertRegion adds rows; both get the database from DBHelperUtil.getDatabase.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.RegionInfo;

import java.util.ArrayList;
import java.util.List;

public class RegionDBHelper {
    private static String TableName = "RegionTable";

    /**
     * Seeding runs right after the CREATE statement on every call where db is non-null; a null db
     * does nothing.
     */
    public static void create(SQLiteDatabase db) {
        if (db != null) {
            String sql = "CREATE TABLE IF NOT EXISTS " + TableName + "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " parent_id INTEGER," +
                    " region_name VARCHAR," +
                    " region_type INTEGER," +
                    " agency_id INTEGER" +
                    " )";
            db.execSQL(sql);
            initRegionDB(db);
        }
    }

    public static List<RegionInfo> getRegionList(int parent_id, Context context) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(context);
        // Returns only direct children, so reading a full path takes one call per level, such as 1
        // for the provinces and then a province id for its cities.
        String sql = "SELECT * FROM " + TableName + " where parent_id = " + parent_id;
        Cursor cursor = db.rawQuery(sql, null);
        List<RegionInfo> regionInfolist = new ArrayList<RegionInfo>();
        // A parent with no children leaves the loop at once and yields an empty list.
        while (cursor.moveToNext()) {
            RegionInfo m = new RegionInfo();
            m.setRegion_id(cursor.getInt(cursor.getColumnIndex("id")));
            m.setParent_id(cursor.getInt(cursor.getColumnIndex("parent_id")));
            m.setRegion_name(cursor.getString(cursor.getColumnIndex("region_name")));
            m.setRegion_type(cursor.getInt(cursor.getColumnIndex("region_type")));
            m.setAgency_id(cursor.getInt(cursor.getColumnIndex("agency_id")));
            regionInfolist.add(m);
        }
        if (cursor != null) {
            cursor.close();
        }
        return regionInfolist;
    }

    /**
     * The class-level lock serialises concurrent inserts, and rows keep the ids already on each
     * RegionInfo rather than letting AUTOINCREMENT choose them.
     */
    public static synchronized void insertRegion(List<RegionInfo> regionList, Context context) {
        SQLiteDatabase db = DBHelperUtil.getDatabase(context);
        if (db != null) {
            for (int i = 0; i < regionList.size(); i++) {
                RegionInfo m = regionList.get(i);
                String sql = "INSERT INTO " + TableName + " VALUES(?,?,?,?,?)";
                db.execSQL(sql, new Object[]{m.getRegion_id(), m.getParent_id(), m.getRegion_name(), m.getRegion_type(),
                        m.getAgency_id()});
            }
        }
    }

    public static synchronized void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases already at version 3 or later have the table, so only older ones create and
        // seed it here.
        if (oldVersion >= 3) {
            return;
        }
        if (db != null) {
            String sql = "CREATE TABLE IF NOT EXISTS " + TableName + "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " parent_id INTEGER," +
                    " region_name VARCHAR," +
                    " region_type INTEGER," +
                    " agency_id INTEGER" +
                    " )";
            db.execSQL(sql);
            initRegionDB(db);
        }
    }

    /**
     * Seeds the picker's regions: id 1 is the country, its children (parent_id 1) the provinces,
     * and each province's children its cities.
     */
    private static void initRegionDB(SQLiteDatabase db) {
        String[][] regions = {
                {"北京", "北京"}, {"上海", "上海"}, {"天津", "天津"}, {"重庆", "重庆"},
                {"广东", "广州", "深圳", "珠海", "佛山", "东莞"},
                {"江苏", "南京", "苏州", "无锡", "常州"},
                {"浙江", "杭州", "宁波", "温州", "绍兴"},
                {"山东", "济南", "青岛", "烟台"},
                {"四川", "成都", "绵阳"},
                {"湖北", "武汉", "宜昌"},
                {"湖南", "长沙", "株洲"},
                {"河南", "郑州", "洛阳"},
                {"福建", "福州", "厦门"},
                {"辽宁", "沈阳", "大连"},
                {"陕西", "西安", "宝鸡"}};
        String sql = "INSERT INTO " + TableName + " VALUES(?,?,?,?,?)";
        db.execSQL(sql, new Object[]{1, 0, "中国", 0, 0});
        // Ids are handed out in array order: the country is 1, province 北京 gets 2 and its city 3,
        // then 上海 4 and 5, and so on until 广东 gets 10 and its cities 11 to 15.
        int id = 1;
        for (String[] province : regions) {
            int provinceId = ++id;
            // region_type marks the level, with 0 for the country, 1 for provinces and 2 for
            // cities; agency_id is 0 for every seeded row.
            db.execSQL(sql, new Object[]{provinceId, 1, province[0], 1, 0});
            for (int i = 1; i < province.length; i++) {
                db.execSQL(sql, new Object[]{++id, provinceId, province[i], 2, 0});
            }
        }
    }

}
