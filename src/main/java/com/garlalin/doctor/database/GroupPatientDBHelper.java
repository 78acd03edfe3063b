/*
 * Stores links between a group (a group_id plus a type string) and patient ids in one SQLite
 * table, with every row scoped to an owner string `my`. Reads return the patient ids of a group,
 * or the group records of a patient by looking each group up through GroupDBHelper. Writes delete
 * matching rows before inserting, so repeating an add leaves one row per link. Overloads that take
 * a SQLiteDatabase work on the caller's handle, while the others fetch one from DBHelperUtil. Most
 * methods are static synchronized, so they run one at a time against each other but not against
 * create, upgrade or the first getGroupPatients.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupPatientDBHelper {

    /**
     * The name is concatenated into each SQL string rather than bound, because SQLite parameters
     * cannot stand for table names.
     */
    private static String TableName="GroupPatientInfoTable";

    public static void create(SQLiteDatabase db){
        if(db!=null){
            try {
                // The column order (id, group_id, type, my, patient_id) is what every INSERT below
                // relies on with VALUES(null, group_id, type, my, patient_id); errors are printed
                // and swallowed, so a failed create is silent.
                db.execSQL("CREATE TABLE IF NOT EXISTS "+TableName+"(id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, type VARCHAR, my VARCHAR, patient_id INTEGER )");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when group_id is 0 or less, and an empty list when the database is unavailable;
     * a failure partway through the cursor returns the ids read so far. With no ORDER BY, rows
     * come in table order, e.g. links to patients 3 and 7 give [3, 7].
     */
    public static ArrayList<Integer> getGroupPatients(String my, int group_id,
                                                      String group_type, Context context){
        ArrayList<Integer> ids=null;
        if(group_id>0){
            ids=new ArrayList<Integer>();
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            Cursor c = null;
            if(db!=null){
                try{
                    // group_id is bound as text; the INTEGER affinity of the column makes SQLite
                    // compare '5' equal to the stored 5.
                    c=db.rawQuery("SELECT * FROM "+TableName+" where my = ? and group_id = ?  and type = ? "
                            ,new String[]{my,String.valueOf(group_id),group_type});
                    int patient_id;
                    while(c.moveToNext()){
                        patient_id=c.getInt(c.getColumnIndex("patient_id"));
                        ids.add(patient_id);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    if(c!=null){
                        c.close();
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Same read on the caller's handle, so it can run while the caller still holds its own cursor.
     * Returns null if db is null or group_id is 0 or less; an exception from rawQuery itself is
     * not caught here and reaches the caller.
     */
    public synchronized static ArrayList<Integer> getGroupPatients(SQLiteDatabase db, String my, int group_id,
                                                      String group_type, Context context){
        ArrayList<Integer> ids=null;
        if(db!=null&&group_id>0){
            ids=new ArrayList<Integer>();
            Cursor c = db.rawQuery("SELECT * FROM "+TableName+" where my = ? and group_id = ?  and type = ? "
                    ,new String[]{my,String.valueOf(group_id),group_type});
            if(c==null){
                if(c!=null){
                    c.close();
                }
                return null;
            }
            try{
                int patient_id;
                while(c.moveToNext()){
                    patient_id=c.getInt(c.getColumnIndex("patient_id"));
                    ids.add(patient_id);
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(c!=null){
                    c.close();
                }
            }
        }
        return ids;
    }

    /**
     * Only rows whose type is the literal "group" are returned, so links of other types such as
     * mass groups are left out. Each row with a positive group_id is resolved through
     * GroupDBHelper.getGroup on the same handle, and whatever that returns is added without a
     * check.
     */
    public synchronized static ArrayList<GroupingInfo> getPatientGroups(String my, int patient_id, Context context){
        SQLiteDatabase db= DBHelperUtil.getDatabase(context);
        ArrayList<GroupingInfo> groupingInfos=null;
        if(db!=null&&patient_id>0){
            groupingInfos=new ArrayList<GroupingInfo>();
            Cursor c = db.rawQuery("SELECT * FROM "+TableName+" where my = ? and patient_id = ?  and type = ? "
                    ,new String[]{my,String.valueOf(patient_id),"group"});
            if(c==null){
                if(c!=null){
                    c.close();
                }
                return null;
            }
            try{
                int group_id;
                String group_type;
                while(c.moveToNext()){
                    group_id=c.getInt(c.getColumnIndex("group_id"));
                    group_type=c.getString(c.getColumnIndex("type"));
                    if(group_id>0){
                        GroupingInfo groupingInfo= GroupDBHelper.getGroup(db,my,group_id,group_type,context);
                        groupingInfos.add(groupingInfo);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(c!=null){
                    c.close();
                }
            }
        }
        return groupingInfos;
    }

    /**
     * Delete-then-insert acts as an upsert: calling twice with the same arguments still leaves one
     * row. No id is range-checked, so zero or negative ids are stored as given.
     */
    public synchronized static void addRelationship(String my, int group_id, String group_type, int patient_id, Context context){
        SQLiteDatabase db= DBHelperUtil.getDatabase(context);
        if(db!=null){
            try{
                db.delete(TableName," my = ? and group_id = ? and type = ? and patient_id = ?",
                        new String[]{
                                my,
                                String.valueOf(group_id),
                                group_type,
                                String.valueOf(patient_id)
                        });
                db.execSQL("INSERT INTO "+TableName+" VALUES(null, ?,?,?,?)",
                        new Object[]{group_id,group_type,my,patient_id});
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each patient gets its own delete and insert with no surrounding transaction, so every
     * statement commits alone; an exception on the third id leaves the first two linked and the
     * rest not.
     */
    public synchronized static void addRelationship(String my, int group_id, String group_type,
                                                    ArrayList<Integer> patient_ids, Context context){
        if(group_id>0&&patient_ids!=null&&patient_ids.size()>0){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            if(db!=null){
                try{
                    for (int patient_id:patient_ids){
                        db.delete(TableName, " my = ? and group_id = ? and type = ? and patient_id = ?",
                                new String[]{
                                        my,
                                        String.valueOf(group_id),
                                        group_type,
                                        String.valueOf(patient_id)
                                });
                        db.execSQL("INSERT INTO "+TableName+" VALUES(null, ?,?,?,?)",
                                new Object[]{group_id,group_type,my,patient_id});
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the group's whole membership: every row for (my, group_id, type) is deleted, then
     * each listed id is inserted. Without a transaction, a failure midway leaves only the ids
     * inserted so far, and a duplicate id in the list yields a duplicate row.
     */
    public synchronized static void addRelationshipT(SQLiteDatabase db, String my, int group_id, String group_type,
                                                    ArrayList<Integer> patient_ids, Context context){
        if(db!=null&&group_id>0&&patient_ids!=null&&patient_ids.size()>0){
            try{
                db.delete(TableName, " my = ? and group_id = ? and type = ? ",
                        new String[]{
                                my,
                                String.valueOf(group_id),
                                group_type
                        });
                String sql = "INSERT INTO "+TableName+" VALUES(null, ?,?,?,?)";
                // One compiled statement is reused for all rows; all four parameters are rebound
                // each pass so no value carries over, and the finally releases it even if an
                // insert throws.
                SQLiteStatement st = db.compileStatement(sql);
                try{
                for (int patient_id:patient_ids){
                    st.bindLong(1, group_id);
                    st.bindString(2, group_type);
                    st.bindString(3, my);
                    st.bindLong(4, patient_id);
                    st.executeInsert();
                }
                }finally{
                    st.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace as addRelationshipT, but the inserts run inside a transaction. The delete runs
     * before beginTransaction and commits by itself, so if an insert fails the inserts roll back
     * and the group is left with no links. Example: group 2 holding [1], called with [4, 9], ends
     * holding 4 and 9.
     */
    public synchronized static void addRelationship(SQLiteDatabase db, String my, int group_id, String group_type,
                                                                 ArrayList<Integer> patient_ids, Context context){
        if(db!=null&&group_id>0&&patient_ids!=null&&patient_ids.size()>0){
            try{
                db.delete(TableName, " my = ? and group_id = ? and type = ? ",
                        new String[]{
                                my,
                                String.valueOf(group_id),
                                group_type
                        });
                String sql = "INSERT INTO "+TableName+" VALUES(null, ?,?,?,?)";
                SQLiteStatement st = db.compileStatement(sql);
                try{
                //事务操作,关闭自动提交
                db.beginTransaction();
                try{
                for (int uid:patient_ids){
                    st.bindLong(1, group_id);
                    st.bindString(2, group_type);
                    st.bindString(3, my);
                    st.bindLong(4, uid);
                    st.executeInsert();
                }
                //提交事务
                db.setTransactionSuccessful();
                }finally{
                    // Reached without setTransactionSuccessful when an insert throws, which rolls
                    // back every insert from the loop.
                    db.endTransaction();
                }
                }finally{
                    st.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Clears every link of each listed group, not particular patients. The handle is used without
     * a null check and nothing is caught here, so errors reach the caller.
     */
    public synchronized static void deletePatientsFromGroups(String my, List<GroupingInfo> groups, Context context){
        if(my!=null&&groups!=null&&groups.size()>0){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            for (GroupingInfo group:groups){
                db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{
                        my, String.valueOf(group.getId()),group.getType()
                });
            }
        }
    }

    /**
     * Removes the whole membership of one group for this owner.
     */
    public synchronized static void deleteRelationship(String my, int group_id,
                                                       String group_type, Context context){
        if(my!=null&&group_id>0){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            if(db!=null){
                try {
                    db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{
                            my, String.valueOf(group_id),group_type
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same delete on the caller's handle, used when a mass group is removed; db is used without a
     * null check, and an exception from it is caught below and only printed.
     */
    public synchronized static void deleteRelationship( SQLiteDatabase db, String my, int group_id,
                                                       String group_type, Context context){
        if(my!=null&&group_id>0){
            try {
                db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{
                        my, String.valueOf(group_id),group_type
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes a single link; nothing happens unless my is non-null and both ids are positive.
     */
    public synchronized static void deleteRelationship(String my, int group_id,
                                                       String group_type, int patient_id, Context context){
        if(my!=null&&group_id>0&&patient_id>0){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            if(db!=null){
                try {
                    db.delete(TableName, " my = ? and group_id = ? and type = ? and patient_id = ?", new String[]{
                            my, String.valueOf(group_id),group_type, String.valueOf(patient_id)
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the patient from every group of every type owned by `my`.
     */
    public synchronized static void deleteRelationship(String my, int patient_id, Context context){
        if(my!=null&&patient_id>0){
            try {
                SQLiteDatabase db= DBHelperUtil.getDatabase(context);
                db.delete(TableName, " my = ? and patient_id = ?", new String[]{
                        my, String.valueOf(patient_id)
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Removes only the listed patients, matching each on patient_id = getUid().
     */
    public synchronized static void deleteRelationship(String my, int group_id,
                                                       String group_type, List<PatientInfo> patients, Context context){
        if(my!=null&&group_id>0&&patients!=null&&patients.size()>0){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            if(db!=null){
                try {
                    for (PatientInfo patient:patients){
                        db.delete(TableName, " my = ? and group_id = ? and type = ? and patient_id = ?", new String[]{
                                my, String.valueOf(group_id),group_type, String.valueOf(patient.getUid())
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stored ids are read in descending patient_id order and compared position by position, so the
     * given list must be sorted the same way to match. Example: stored {3, 7} read as [7, 3];
     * given [7, 3] returns true, given [3, 7] returns false. An empty list on either side returns
     * false, so two empty groups never compare equal.
     */
    public synchronized static boolean equalPatients(SQLiteDatabase db, String my, int group_id, String group_type,
                                                     ArrayList<Integer> patient_ids, Context context){
        ArrayList<Integer> oldIds=new ArrayList<Integer>();
        Cursor c = db.rawQuery("SELECT * FROM "+TableName+" where my = ? and group_id = ?  and type = ?  order by patient_id desc"
                ,new String[]{my,String.valueOf(group_id),group_type});
        if(c==null){
            if(c!=null){
                c.close();
            }
            return false;
        }
        try{
            int patient_id;
            while(c.moveToNext()){
                patient_id=c.getInt(c.getColumnIndex("patient_id"));
                oldIds.add(patient_id);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(c!=null){
                c.close();
            }
        }
        if(patient_ids!=null&&oldIds!=null&&patient_ids.size()>0&&oldIds.size()>0&&patient_ids.size()==oldIds.size()){
            for (int i = 0; i < patient_ids.size(); i++) {
                // equals compares the boxed values; == would compare Integer identity and fail for
                // ids outside the small-value cache.
                if(!oldIds.get(i).equals(patient_ids.get(i))){
                    return false;
                }
            }
            return true;
        }else{
            return false;
        }
    }

    public static void upgrade(SQLiteDatabase db,int oldVersion,int newVersion){        //数据库表结构变化时执行失败,需要在相应版本之前的各个版本都重建表
        // Coming from any version below 8, the table is dropped and recreated, so every stored
        // link is discarded.
        if(oldVersion<8){
            db.execSQL("drop table if exists "+TableName);
            GroupPatientDBHelper.create(db);
        }
    }
}
