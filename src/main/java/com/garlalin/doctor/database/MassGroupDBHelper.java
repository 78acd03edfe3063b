/*
 * Persists mass-message groups (name, owner `my`, updated_at) in their own table and keeps each
 * group's patients as links in GroupPatientDBHelper under GroupDBHelper.group_type_mass. Reads
 * build a MassGroupInfo from a row and then fetch its patient ids on the same database handle.
 * insertMassGroup first looks for an existing group of the owner with the same patients and
 * returns its id instead of adding another. Deleting removes the row and then its links.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.doctor.bean.MassGroupInfo;

import java.util.ArrayList;

public class MassGroupDBHelper {

    private static String TableName="MassGroupInfoTable";

    public static void create(SQLiteDatabase db){
        if(db!=null){
            // Column order matches the insert below, VALUES(null, name, my, updated_at); unlike
            // the link table's create, an exception here is not caught.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + "(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, my VARCHAR, updated_at long  )");
        }
    }

    /**
     * Returns null when id is 0 or less or no row matches; the handle is used without a null
     * check.
     */
    public static MassGroupInfo getMassGroup(String my, int id, Context context){
        MassGroupInfo massGroupInfo=null;
        if(id>0){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            Cursor c = db.rawQuery("SELECT * FROM "+TableName+" where id = ? and my = ? "
                    ,new String[]{String.valueOf(id),my});
            if(c==null){
                if(c!=null){
                    c.close();
                }
                return null;
            }
            try{
                // id is the primary key, so at most one row matches and the loop stops after it.
                while(c.moveToNext()){
                    massGroupInfo=new MassGroupInfo();
                    massGroupInfo.setId(c.getInt(c.getColumnIndex("id")));
                    massGroupInfo.setName(c.getString(c.getColumnIndex("name")));
                    massGroupInfo.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));

                    // Reuses the open handle so the link lookup runs while this cursor is still
                    // open.
                    ArrayList<Integer> patient_ids=GroupPatientDBHelper.getGroupPatients(db, my,
                            massGroupInfo.getId(), GroupDBHelper.group_type_mass, context);
                    massGroupInfo.setPatient_ids(patient_ids);
                    break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(c!=null){
                    c.close();
                }
            }
        }
        return massGroupInfo;
    }

    /**
     * Returns null when my is null; groups come newest first by updated_at, each with its patient
     * ids attached.
     */
    public static ArrayList<MassGroupInfo> getMassGroups(String my, Context context){
        ArrayList<MassGroupInfo> massGroupInfos=null;
        if(my!=null){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            massGroupInfos=new ArrayList<MassGroupInfo>();
            Cursor c = db.rawQuery("SELECT * FROM "+TableName+" where my = ?   " +
                            " order by updated_at desc"
                    ,new String[]{my});
            if(c==null){
                if(c!=null){
                    c.close();
                }
                return null;
            }
            try{
                MassGroupInfo massGroupInfo;
                while(c.moveToNext()){
                    massGroupInfo=new MassGroupInfo();
                    massGroupInfo.setId(c.getInt(c.getColumnIndex("id")));
                    massGroupInfo.setName(c.getString(c.getColumnIndex("name")));
                    massGroupInfo.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));

                    ArrayList<Integer> patient_ids=GroupPatientDBHelper.getGroupPatients(db, my,
                            massGroupInfo.getId(), GroupDBHelper.group_type_mass, context);
                    massGroupInfo.setPatient_ids(patient_ids);

                    massGroupInfos.add(massGroupInfo);
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(c!=null){
                    c.close();
                }
            }
        }
        return massGroupInfos;
    }

    /**
     * Returns the id of an existing group whose stored patients equal the given list (positional
     * match in descending patient_id order, see equalPatients), otherwise the new row's id, and 0
     * when arguments or the database are missing or anything fails. Example: group 12 holds [9,
     * 4]; passing [9, 4] returns 12 with no insert, passing [4, 9] inserts a new group.
     */
    public synchronized static int insertMassGroup(String my, MassGroupInfo massGroupInfo, Context context){
        int id=0;
        if(my != null && massGroupInfo != null){
            try {
                SQLiteDatabase db= DBHelperUtil.getDatabase(context);
                if(db==null){
                    return id;
                }

                //防止重复创建群发当前有什么群
                ArrayList<MassGroupInfo> massGroupInfos = new ArrayList<MassGroupInfo>();
                Cursor c = db.rawQuery("SELECT * FROM "+TableName+" where my = ?   "
                        +" order by updated_at desc",new String[]{my});
                if(c==null){
                    return id;
                }
                try {
                    while(c.moveToNext()){
                        MassGroupInfo info = new MassGroupInfo();
                        info.setId(c.getInt(c.getColumnIndex("id")));
                        info.setName(c.getString(c.getColumnIndex("name")));
                        massGroupInfos.add(info);
                    }
                } finally {
                    c.close();
                }
                if(massGroupInfos!=null&&massGroupInfos.size()>0){
                    for (MassGroupInfo info:massGroupInfos){
                        if(GroupPatientDBHelper.equalPatients(db,my,info.getId(),GroupDBHelper.group_type_mass,massGroupInfo.getPatient_ids(),context)){//患者一样时
                            return info.getId();
                        }
                    }
                }


                db.execSQL("INSERT INTO "+TableName+" VALUES(null," +
                                "?,?,?)"
                        ,new Object[]{massGroupInfo.getName(),my, massGroupInfo.getUpdated_at()});
                // last_insert_rowid() on the same connection yields the id of the row just
                // inserted; links are written only when it is positive.
                Cursor cursor = db.rawQuery("select last_insert_rowid()", null);
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(0);
                    }

                    if(id>0){
                        // A null or empty patient list is skipped inside addRelationship, leaving
                        // the new group row with no links.
                        GroupPatientDBHelper.addRelationship(db,my,id, GroupDBHelper.group_type_mass,massGroupInfo.getPatient_ids(),context);
                    }
                } finally {
                    if (cursor!=null){
                        cursor.close();
                    }
                }

                if(c!=null){
                    c.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return id;
    }

    public synchronized static void deleteMassGroup(String my, MassGroupInfo massGroupInfo, Context context){
        if(my != null && massGroupInfo != null){
            SQLiteDatabase db= DBHelperUtil.getDatabase(context);
            if(db!=null){
                try {
                    // The row and its links are removed by separate statements without a
                    // transaction, so a failure after the first leaves the links in place.
                    db.delete(TableName," id = ? and my = ? ", new String[]{String.valueOf(massGroupInfo.getId()), my});
                    GroupPatientDBHelper.deleteRelationship(db,my,massGroupInfo.getId(),GroupDBHelper.group_type_mass,context);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public static void upgrade(SQLiteDatabase db,int oldVersion,int newVersion){        //数据库表结构变化时执行失败,需要在相应版本之前的各个版本都重建表
        // This threshold is separate from the link table's, so an upgrade from version 8 or 9
        // clears mass groups while keeping their links.
        if(oldVersion<10){
            db.execSQL("drop table if exists "+TableName);
            MassGroupDBHelper.create(db);
        }
    }
}
