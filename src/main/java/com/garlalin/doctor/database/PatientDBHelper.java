/*
 * Stores and reads per-user patient records in one SQLite table, where every row belongs to the
 * account passed as my and the pair (uid, my) is unique. Each single-record or list read runs a
 * SQL query, walks the Cursor and copies the same columns into PatientInfo objects, splitting the
 * comma-joined disease text back into a list. Several of these reads also attach a status_types
 * string built from PatientStatusTable, and the lookup by uid also pulls a JSON tag list stored
 * through PatientHotchpotchDBHelper. Writes either upsert one patient, swap out all of a user's
 * rows inside one transaction, or REPLACE rows on their unique key. Every method taking a Context
 * gets its handle from DBHelperUtil.getDatabase, and create (or upgrade) has to have run before
 * any query can find the table.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.TagsInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static methods and one static table name, so no instance is needed and all callers
 * share one table; the writers and searchPatients are synchronized on the class, while the other
 * readers are not.
 */
public class PatientDBHelper {
    /**
     * Table name spliced into every SQL string here; create, upgrade and every query must agree on
     * it, and it is concatenated because a bound SQL parameter cannot stand for a table name.
     */
    private static String TableName = "PatientInfoTable";

    /**
     * 建表
     * @param database
     */
    public static void create(SQLiteDatabase database) {
        // A null database skips creation without any error, so the caller gets no sign that the
        // table is absent.
        if (database != null) {
            try {
                StringBuilder sql = new StringBuilder();
                // Column order is part of the contract: insertOrUpdatePatient and insertPatients
                // insert positionally with VALUES(null followed by 18 placeholders), so id takes
                // the null and the rest must line up from uid through service_level. UNIQUE(uid,
                // my) lets a patient uid appear once per logged-in user, and it is the key that
                // REPLACE INTO in replacePatients collides on.
                sql.append("CREATE TABLE IF NOT EXISTS ").append(TableName)
                        .append("(id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                        .append("uid INTEGER , ")
                        .append("yyid VARCHAR, ")
                        .append("name VARCHAR, ")
                        .append("my VARCHAR, ")
                        .append("doctor_id INTEGER , ")
                        .append("avatar_url VARCHAR, ")
                        .append("gender VARCHAR, ")
                        .append("easemob_account VARCHAR, ")
                        .append("height INTEGER, ")
                        .append("weight double, ")
                        .append("comment VARCHAR, ")
                        .append("bingcheng INTEGER, ")
                        .append("level INTEGER, ")
                        .append("age INTEGER, ")
                        .append("disease VARCHAR, ")
                        .append("updated_at long, ")
                        .append("last_time long,")
                        .append("service_level VARCHAR, ")
                        .append("CONSTRAINT my_uid UNIQUE (uid,my)) ");
                // IF NOT EXISTS makes a repeated call harmless, and upgrade depends on this when
                // it calls create right after dropping the table.
                database.execSQL(sql.toString());
            } catch (Exception ex) {
                // Errors are only printed, so a failed creation shows up later as failing queries
                // rather than here.
                ex.printStackTrace();
            }

        }
    }

    /**
     * 通过patient_id   获取病人基本数据
     * @param my 当前登陆的用户名
     * @param patient_id 病人id
     * @param context 上下文
     * @return
     */
    public static PatientInfo getPatient(String my, int patient_id, Context context) {
        // Stays null unless a matching row is read, so null covers a non-positive id, no database,
        // no row and a caught exception alike.
        PatientInfo info = null;
        // Ids of zero or below are treated as no patient and skip the query entirely.
        if (patient_id > 0) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            Cursor c = null;
            if (db != null) {
                try {
                    // Both values are bound as text; the id becomes for example "42", and the
                    // INTEGER affinity of the uid column lets SQLite compare it with the stored
                    // 42.
                    c = db.rawQuery("SELECT * FROM " + TableName + " where my = ? and uid = ?  ", new String[] { my, String.valueOf(patient_id) });
                    if (c == null) {
                        return info;
                    }
                    // The UNIQUE(uid, my) constraint leaves at most one matching row, and the
                    // break at the end of the body stops after the first one in any case.
                    while (c.moveToNext()) {
                        info = new PatientInfo();
                        // Columns are looked up by name, so the reads do not depend on the column
                        // positions that SELECT * returns; a name missing from the result gives
                        // index -1 and the typed getter then fails.
                        info.setUid(c.getInt(c.getColumnIndex("uid")));
                        info.setYyid(c.getString(c.getColumnIndex("yyid")));
                        info.setName(c.getString(c.getColumnIndex("name")));
                        info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                        info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                        info.setGender(c.getString(c.getColumnIndex("gender")));
                        info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                        info.setHeight(c.getInt(c.getColumnIndex("height")));
                        info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                        info.setComment(c.getString(c.getColumnIndex("comment")));
                        info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                        info.setLevel(c.getInt(c.getColumnIndex("level")));
                        info.setAge(c.getInt(c.getColumnIndex("age")));
                        // disease is stored as one comma-joined string. Splitting "a,b" gives [a,
                        // b], while a stored empty string gives a one-element list holding an
                        // empty string rather than an empty list. The list from Arrays.asList is
                        // fixed-size, so callers cannot add to it.
                        String disease = c.getString(c.getColumnIndex("disease"));
                        if (disease != null) {
                            info.setDisease(Arrays.asList(disease.split(",")));
                        }
                        info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                        info.setService_level(c.getString(c.getColumnIndex("service_level")));
                        // 读取保存的病人标签（JSON）
                        Gson gson = new Gson();
                        // Tags are kept outside this table as JSON under the key patient_tag_type
                        // through PatientHotchpotchDBHelper, using the same db handle.
                        // insertOrUpdatePatient writes that entry, and in this class only this
                        // method reads it back.
                        String content = PatientHotchpotchDBHelper.getContent(db, my, patient_id, "patient_tag_type");
                        if(content != null){
                            // The anonymous TypeToken subclass keeps the generic List<TagsInfo>
                            // type at runtime, so Gson builds TagsInfo elements instead of untyped
                            // maps.
                            Type type = new TypeToken<List<TagsInfo>>(){}.getType();
                            List<TagsInfo> tags_list = gson.fromJson(content, type);
                            info.setTags(tags_list);
                        }
                        // Leaves after the first row; together with the unique key, this yields
                        // exactly one record when the patient exists.
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Closing in finally releases the cursor even when a column read or the JSON
                    // parse throws.
                    if (c != null) {
                        c.close();
                    }
                }

            }

        }
        // The tags field is set only when a tag entry exists for this patient; otherwise it keeps
        // whatever PatientInfo defaults to.
        return info;
    }

	/**
	 * 获取病人基本数据，包括病人当前状态描述
	 * @param my
	 * @param patient_id
	 * @param context
	 * @return
	 */
	public static PatientInfo getPatientIncludeStatus(String my, int patient_id, Context context){
		// Null here means the same as in getPatient by id: non-positive id, no database, no row or
		// a caught exception.
		PatientInfo info = null;
		if (patient_id > 0) {
            Cursor c = null;
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			if (db != null) {
				try {
                    // The correlated subquery group_concats every status_type in
                    // PatientStatusTable for this patient and user into one comma-separated text
                    // column named status_types; for example, two statuses give text like "2,5",
                    // and no status rows give NULL. The four bound values follow the order of the
                    // placeholders in the text: patient id and my for the subquery, then my and id
                    // for the outer filter.
                    c = db.rawQuery("SELECT tt.uid,tt.yyid,tt.name,tt.doctor_id,tt.avatar_url,tt.gender,tt.easemob_account,tt.height,tt.weight,tt.comment,tt.bingcheng,tt.level,tt.age,tt.disease,tt.updated_at,tt.service_level," +
							"(select group_concat(yy.status_type) from (select * from PatientStatusTable ss where ss.patient_id = ? and my = ? ) yy)  status_types FROM " + TableName + " tt  where tt.my = ?  and tt.uid = ? ", new String[] { String.valueOf(patient_id), my, my, String.valueOf(patient_id) });
					if (c == null) {
						return info;
					}
					// There is no break here, but the unique key on (uid, my) still allows at most
					// one row, so the loop body runs at most once.
					while (c.moveToNext()) {
						info = new PatientInfo();
						info.setUid(c.getInt(c.getColumnIndex("uid")));
						info.setYyid(c.getString(c.getColumnIndex("yyid")));
						info.setName(c.getString(c.getColumnIndex("name")));
						info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
						info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
						info.setGender(c.getString(c.getColumnIndex("gender")));
						info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
						info.setHeight(c.getInt(c.getColumnIndex("height")));
						info.setWeight(c.getDouble(c.getColumnIndex("weight")));
						info.setComment(c.getString(c.getColumnIndex("comment")));
						info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
						info.setLevel(c.getInt(c.getColumnIndex("level")));
						info.setAge(c.getInt(c.getColumnIndex("age")));
						String disease = c.getString(c.getColumnIndex("disease"));
						if(disease != null){
							info.setDisease(Arrays.asList(disease.split(",")));
						}
						info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
						info.setService_level(c.getString(c.getColumnIndex("service_level")));
						// status_types stays the raw comma-joined text; unlike disease, it is not
						// split into a list.
						info.setStatus_types(c.getString(c.getColumnIndex("status_types")));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally{
					if(c != null){
						c.close();
					}
				}

			}

		}
		return info;
	}


    /**
     * 通过 easemob_account 获取病人基本数据
     * @param my 当前登陆的用户名
     * @param easemob_account 病人环信账号
     * @param context 上下文
     * @return
     */
    public static PatientInfo getPatient(String my, String easemob_account, Context context) {
        PatientInfo info = null;
        // Looks up by the easemob_account column instead of uid; a null, empty or whitespace-only
        // account returns null without touching the database.
        if (easemob_account != null && !easemob_account.trim().equals("")) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            if (db != null) {
                // The query is issued before the try, so an exception from rawQuery itself is not
                // caught in this method and reaches the caller.
                Cursor c = db.rawQuery("SELECT * FROM " + TableName
                        + " where my = ? and easemob_account = ? ", new String[]{my,
                        easemob_account});
                if (c == null) {
                    return info;
                }
                try {
                    // easemob_account has no unique constraint, so when several rows match, the
                    // break keeps whichever row the query yields first, with no ORDER BY deciding
                    // which.
                    while (c.moveToNext()) {
                        info = new PatientInfo();
                        info.setUid(c.getInt(c.getColumnIndex("uid")));
                        info.setYyid(c.getString(c.getColumnIndex("yyid")));
                        info.setName(c.getString(c.getColumnIndex("name")));
                        info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                        info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                        info.setGender(c.getString(c.getColumnIndex("gender")));
                        info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                        info.setHeight(c.getInt(c.getColumnIndex("height")));
                        info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                        info.setComment(c.getString(c.getColumnIndex("comment")));
                        info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                        info.setLevel(c.getInt(c.getColumnIndex("level")));
                        info.setAge(c.getInt(c.getColumnIndex("age")));
                        String disease = c.getString(c.getColumnIndex("disease"));
                        if (disease != null) {
                            info.setDisease(Arrays.asList(disease.split(",")));
                        }
                        info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                        info.setService_level(c.getString(c.getColumnIndex("service_level")));
                        // Unlike the lookup by id, this path does not read the stored tags, so the
                        // tags field of the result is not set here.
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            }
        }
        return info;
    }

    /**
     * 获取我的所有病人
     * @param my 当前登陆的用户名
     * @param context
     * @return
     */
    public static ArrayList<PatientInfo> getAllPatients(String my, Context context) {
        // Returns null when my is null or the cursor is null, an empty list when no database is
        // available, and otherwise every row stored for my.
        ArrayList<PatientInfo> list = null;
        if (my != null) {
            try {
                // The list is created before the database is fetched, which is why a missing
                // database yields an empty list rather than null.
                list = new ArrayList<PatientInfo>();
                SQLiteDatabase db = DBHelperUtil.getDatabase(context);
                if (db != null) {
                    Cursor c = db.rawQuery("SELECT * FROM " + TableName
                            + " where my = ?   order by last_time desc ", new String[] { my });
                    if (c == null) {
                        return null;
                    }

                    while (c.moveToNext()) {
                        PatientInfo info = new PatientInfo();
                        info.setUid(c.getInt(c.getColumnIndex("uid")));
                        info.setYyid(c.getString(c.getColumnIndex("yyid")));
                        info.setName(c.getString(c.getColumnIndex("name")));
                        info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                        info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                        info.setGender(c.getString(c.getColumnIndex("gender")));
                        info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                        info.setHeight(c.getInt(c.getColumnIndex("height")));
                        info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                        info.setComment(c.getString(c.getColumnIndex("comment")));
                        info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                        info.setLevel(c.getInt(c.getColumnIndex("level")));
                        info.setAge(c.getInt(c.getColumnIndex("age")));
                        String disease = c.getString(c.getColumnIndex("disease"));
                        if (disease != null) {
                            info.setDisease(Arrays.asList(disease.split(",")));
                        }
                        info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                        info.setService_level(c.getString(c.getColumnIndex("service_level")));
                        list.add(info);
                    }
                    // The cursor is closed only on the normal path; if a read inside the loop
                    // throws, the catch prints it and the partly filled list is still returned.
                    if (c != null) {
                        c.close();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 获取我的病人的分页显示
     * @param my 当前登陆的用户名
     * @param context
     * @param page 页数
     * @param page_size 每页的个数
     * @return
     */
    public static ArrayList<PatientInfo> getPatients(String my, Context context, int page, int page_size) {
        // Converts a 1-based page number into a row offset: page 3 with page_size 20 gives start
        // 40, so LIMIT 20 OFFSET 40 returns rows 41 to 60, and page 1 gives offset 0.
        int start = (page - 1) * page_size;
        ArrayList<PatientInfo> list = null;
        if (my != null) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            // Allocated before the database check, so a missing database gives an empty list while
            // a null cursor gives null.
            list = new ArrayList<PatientInfo>();
            if (db != null) {
                Cursor c = db.rawQuery("SELECT * FROM " + TableName
                        + " where my = ?   order by last_time desc  LIMIT ? offset ? ", new String[] { my, String.valueOf(page_size), String.valueOf(start) });
                if (c == null) {
                    return null;
                }
                // No try block surrounds this method, so any exception while reading propagates to
                // the caller.
                while (c.moveToNext()) {
                    PatientInfo info = new PatientInfo();
                    info.setUid(c.getInt(c.getColumnIndex("uid")));
                    info.setYyid(c.getString(c.getColumnIndex("yyid")));
                    info.setName(c.getString(c.getColumnIndex("name")));
                    info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                    info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                    info.setGender(c.getString(c.getColumnIndex("gender")));
                    info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                    info.setHeight(c.getInt(c.getColumnIndex("height")));
                    info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                    info.setComment(c.getString(c.getColumnIndex("comment")));
                    info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                    info.setLevel(c.getInt(c.getColumnIndex("level")));
                    info.setAge(c.getInt(c.getColumnIndex("age")));
                    String disease = c.getString(c.getColumnIndex("disease"));
                    if(disease != null){
                        info.setDisease(Arrays.asList(disease.split(",")));
                    }
                    info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                    info.setService_level(c.getString(c.getColumnIndex("service_level")));
                    list.add(info);
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * 获取病人的分页排序显示 （按首字母 or 最近添加）
     * @param my 个人ID
     * @param sort 排序（1:按首字母    2:最近添加）
     * @param context 上下文
     * @param page 页数
     * @param page_size 每页的个数
     * @return
     */
    public static ArrayList<PatientInfo> getSortPatients(String my, int sort, Context context, int page, int page_size) {
        // Same 1-based paging as getPatients: page 2 with page_size 10 gives offset 10, the
        // eleventh row onward.
        int start = (page - 1) * page_size;
        ArrayList<PatientInfo> list = null;
        if (my != null) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            Cursor c = null;
            // sort 1 orders by name with the LOCALIZED collation that Android registers, which
            // compares text by the device locale; any other value, not only 2, falls through to
            // last_time descending.
            if (sort == 1) {
                // The inner subquery sorts each patient's status rows by updated_at descending
                // before group_concat joins their status_type values into status_types, which is
                // NULL for a patient with no status rows. Bound values in order: my for the
                // subquery, my for the outer filter, then page_size and start.
                c = db.rawQuery("SELECT tt.uid,tt.yyid,tt.name,tt.doctor_id,tt.avatar_url,tt.gender,tt.easemob_account,tt.height,tt.weight,tt.comment,tt.bingcheng,tt.level,tt.age,tt.disease,tt.updated_at,tt.service_level," +
                        "(select group_concat(yy.status_type) from (select * from PatientStatusTable ss where ss.patient_id = tt.uid and my = ? order by ss.updated_at desc) yy) " +
                        "status_types FROM " + TableName + " tt " +
                        " where tt.my = ?  order by tt.name COLLATE LOCALIZED  LIMIT ? offset ? ", new String[] { my, my, String.valueOf(page_size), String.valueOf(start) });
            } else {
                c = db.rawQuery("SELECT tt.uid,tt.yyid,tt.name,tt.doctor_id,tt.avatar_url,tt.gender,tt.easemob_account,tt.height,tt.weight,tt.comment,tt.bingcheng,tt.level,tt.age,tt.disease,tt.updated_at,tt.service_level," +
                        "(select group_concat(yy.status_type) from (select * from PatientStatusTable ss where ss.patient_id = tt.uid and my = ?  order by ss.updated_at desc) yy) " +
                        "status_types FROM " + TableName + " tt " +
                        " where tt.my = ? " +
                        "  order by tt.last_time desc  LIMIT ? offset ? ", new String[] { my, my, String.valueOf(page_size), String.valueOf(start) });
            }
            // The list is created only after the query, so it is null only when my is null; a null
            // cursor gives an empty list because the loop condition checks c.
            list = new ArrayList<PatientInfo>();

            while (c != null && c.moveToNext()) {
                PatientInfo info = new PatientInfo();
                info.setUid(c.getInt(c.getColumnIndex("uid")));
                info.setYyid(c.getString(c.getColumnIndex("yyid")));
                info.setName(c.getString(c.getColumnIndex("name")));
                info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                info.setGender(c.getString(c.getColumnIndex("gender")));
                info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                info.setHeight(c.getInt(c.getColumnIndex("height")));
                info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                info.setComment(c.getString(c.getColumnIndex("comment")));
                info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                info.setLevel(c.getInt(c.getColumnIndex("level")));
                info.setAge(c.getInt(c.getColumnIndex("age")));
                String disease = c.getString(c.getColumnIndex("disease"));
                if(disease != null){
                    info.setDisease(Arrays.asList(disease.split(",")));
                }
                info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                info.setService_level(c.getString(c.getColumnIndex("service_level")));
                // status_types can be read here because this query selects it explicitly; the
                // SELECT * queries elsewhere in the class have no such column.
                info.setStatus_types(c.getString(c.getColumnIndex("status_types")));
                list.add(info);
            }

            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * 获取分组+排序后的病人列表
     * @param my 当前登陆的用户名
     * @param sort 排序条件 (1:按首字母排序    2:按接诊时间排序)
     * @param context
     * @param doctor_id 分组的条件（签约医生id）
     * @param page 分页的页数
     * @param page_size 分页的每页数量
     * @return
     */
	public static ArrayList<PatientInfo> getSortPatients(String my, int sort, Context context, int doctor_id, int page, int page_size) {
		// Same paging arithmetic as the other page readers: page 2 with page_size 15 gives offset
		// 15.
		int start = (page - 1) * page_size;
		ArrayList<PatientInfo> list = null;
		if (my != null) {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			Cursor c = null;
			// Same two orderings as the five-argument overload, narrowed to rows whose doctor_id
			// equals the given id; the five bound values are my, my, doctor_id, page_size and
			// start, in that order.
			if (sort == 1) {
				c = db.rawQuery("SELECT tt.uid,tt.yyid,tt.name,tt.doctor_id,tt.avatar_url,tt.gender,tt.easemob_account,tt.height,tt.weight,tt.comment,tt.bingcheng,tt.level,tt.age,tt.disease,tt.updated_at,tt.service_level," +
						"(select group_concat(yy.status_type) from (select * from PatientStatusTable ss where ss.patient_id = tt.uid and my = ? order by ss.updated_at desc) yy) " +
						" status_types FROM " + TableName + " tt  where tt.my = ?  and tt.doctor_id = ?  order by tt.name COLLATE LOCALIZED  LIMIT ? offset ? ", new String[]{my, my, String.valueOf(doctor_id), String.valueOf(page_size), String.valueOf(start)});
			} else {
				c = db.rawQuery("SELECT tt.uid,tt.yyid,tt.name,tt.doctor_id,tt.avatar_url,tt.gender,tt.easemob_account,tt.height,tt.weight,tt.comment,tt.bingcheng,tt.level,tt.age,tt.disease,tt.updated_at,tt.service_level," +
						"(select group_concat(yy.status_type) from (select * from PatientStatusTable ss where ss.patient_id = tt.uid and my = ? order by ss.updated_at desc) yy) " +
						"status_types FROM " + TableName + " tt  where tt.my = ?  and tt.doctor_id = ?  order by tt.last_time desc  LIMIT ? offset ? ", new String[]{my, my, String.valueOf(doctor_id), String.valueOf(page_size), String.valueOf(start)});
			}
			// As in the overload, the list is null only when my is null, and a null cursor leaves
			// it empty.
			list = new ArrayList<PatientInfo>();
			while (c != null && c.moveToNext()) {
				PatientInfo info = new PatientInfo();
				info.setUid(c.getInt(c.getColumnIndex("uid")));
				info.setYyid(c.getString(c.getColumnIndex("yyid")));
				info.setName(c.getString(c.getColumnIndex("name")));
				info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
				info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
				info.setGender(c.getString(c.getColumnIndex("gender")));
				info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
				info.setHeight(c.getInt(c.getColumnIndex("height")));
				info.setWeight(c.getDouble(c.getColumnIndex("weight")));
				info.setComment(c.getString(c.getColumnIndex("comment")));
				info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
				info.setLevel(c.getInt(c.getColumnIndex("level")));
				info.setAge(c.getInt(c.getColumnIndex("age")));
				String disease = c.getString(c.getColumnIndex("disease"));
				if (disease != null) {
					info.setDisease(Arrays.asList(disease.split(",")));
				}
				info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
				info.setService_level(c.getString(c.getColumnIndex("service_level")));
				info.setStatus_types(c.getString(c.getColumnIndex("status_types")));
				list.add(info);
			}
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * 根据关键字搜搜病人
	 * 
	 * @param my 个人id
	 * @param key 关键字
	 * @param context 上下文
	 * @return 符合关键字进行模糊查询的病人列表
	 */
    public synchronized static ArrayList<PatientInfo> searchPatients(String my, String key, Context context) {
        // Declared synchronized, so searches take the same class lock as the synchronized writers
        // and never run alongside them.
        ArrayList<PatientInfo> list = null;
        if (my != null) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            // The key is wrapped as %key% and bound, so it matches names containing it anywhere;
            // key "an" matches any name with "an" in it. Matches come back newest last_time first.
            Cursor c = db.rawQuery("SELECT * FROM " + TableName
                    + " where my = ?  and name like ? order by last_time desc  ", new String[] { my,
                    "%" + key + "%" });
            list = new ArrayList<PatientInfo>();
            // A null cursor ends the loop at once and leaves an empty list.
            while (c != null && c.moveToNext()) {
                PatientInfo info = new PatientInfo();
                info.setUid(c.getInt(c.getColumnIndex("uid")));
                info.setYyid(c.getString(c.getColumnIndex("yyid")));
                info.setName(c.getString(c.getColumnIndex("name")));
                info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                info.setGender(c.getString(c.getColumnIndex("gender")));
                info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                info.setHeight(c.getInt(c.getColumnIndex("height")));
                info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                info.setComment(c.getString(c.getColumnIndex("comment")));
                info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                info.setLevel(c.getInt(c.getColumnIndex("level")));
                info.setAge(c.getInt(c.getColumnIndex("age")));
                String disease = c.getString(c.getColumnIndex("disease"));
                if(disease != null){
                    info.setDisease(Arrays.asList(disease.split(",")));
                }
                info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                info.setService_level(c.getString(c.getColumnIndex("service_level")));
                list.add(info);
            }
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * 获取指定的病人列表
     * @param my 个人id
     * @param patient_ids 病人id列表
     * @param context
     * @return
     */
    public static ArrayList<PatientInfo> getPatients(String my, ArrayList<Integer> patient_ids, Context context) {
        ArrayList<PatientInfo> list = null;
        // Comma-joined id list spliced into the SQL text, because an IN list cannot be bound as a
        // single parameter: [3, 7, 9] becomes "3,7,9".
        String ids = "";
        if (my != null) {
            if (patient_ids != null && patient_ids.size() > 0) {
                // Appends every id but the last with a trailing comma, then the last id alone, so
                // no trailing comma remains; a null or empty list leaves ids empty.
                for (int i = 0; i < patient_ids.size() - 1; i++) {
                    ids = ids + String.valueOf(patient_ids.get(i)) + ",";
                }
                ids = ids + String.valueOf(patient_ids.get(patient_ids.size() - 1));
            }
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            // Created before the query, so no database or no cursor still gives an empty list;
            // only a null my gives null.
            list = new ArrayList<PatientInfo>();
            try {
                if (db != null) {
                    // Orders by last_time ascending, oldest first, the reverse of the other list
                    // readers. With ids empty the clause reads uid in (), which SQLite accepts and
                    // which matches no rows.
                    Cursor c = db.rawQuery("SELECT * FROM " + TableName
                            + " where my = ?  and uid in (" + ids + ") order by last_time  ",
                            new String[] { my });
                    // A null cursor leaves the list empty instead of returning null, unlike
                    // getUnPatients.
                    if (c != null) {
                        while (c.moveToNext()) {
                            PatientInfo info = new PatientInfo();
                            info.setUid(c.getInt(c.getColumnIndex("uid")));
                            info.setYyid(c.getString(c.getColumnIndex("yyid")));
                            info.setName(c.getString(c.getColumnIndex("name")));
                            info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                            info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                            info.setGender(c.getString(c.getColumnIndex("gender")));
                            info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                            info.setHeight(c.getInt(c.getColumnIndex("height")));
                            info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                            info.setComment(c.getString(c.getColumnIndex("comment")));
                            info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                            info.setLevel(c.getInt(c.getColumnIndex("level")));
                            info.setAge(c.getInt(c.getColumnIndex("age")));
                            String disease = c.getString(c.getColumnIndex("disease"));
                            if(disease != null){
                                info.setDisease(Arrays.asList(disease.split(",")));
                            }
                            info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                            info.setService_level(c.getString(c.getColumnIndex("service_level")));
                            list.add(info);
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 非指定病人列表  分页显示
     * @param my 个人id
     * @param patient_ids 指定病人列表
     * @param context
     * @param page 页数
     * @param page_size 每页的个数
     * @return
     */
    public static ArrayList<PatientInfo> getUnPatients(String my, ArrayList<Integer> patient_ids, Context context, int page, int page_size) {
        // Offset for the 1-based page, computed as in the other page readers: page 1 gives 0.
        int start = (page - 1) * page_size;
        ArrayList<PatientInfo> list = null;
        String ids = "";
        if (my != null) {
            // Builds the same comma-joined id text as getPatients, for example [5, 8] giving
            // "5,8".
            if (patient_ids != null && patient_ids.size() > 0) {
                for (int i = 0; i < patient_ids.size() - 1; i++) {
                    ids = ids + String.valueOf(patient_ids.get(i)) + ",";
                }
                ids = ids + String.valueOf(patient_ids.get(patient_ids.size() - 1));
            }
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            list = new ArrayList<PatientInfo>();
            try {
                if (db != null) {
                    // The inverse filter: rows of my whose uid is not in ids, paged newest
                    // last_time first. With an empty ids list nothing is excluded, so this pages
                    // through all of my's patients.
                    Cursor c = db.rawQuery("SELECT * FROM " + TableName
                            + " where my = ?  and uid not in (" + ids
                            + ") order by last_time desc  LIMIT ? offset ? ", new String[] { my, String.valueOf(page_size), String.valueOf(start) });
                    if (c == null) {
                        // A null cursor returns null, whereas a missing database returns the empty
                        // list allocated above.
                        return null;
                    }
                    while (c.moveToNext()) {
                        PatientInfo info = new PatientInfo();
                        info.setUid(c.getInt(c.getColumnIndex("uid")));
                        info.setYyid(c.getString(c.getColumnIndex("yyid")));
                        info.setName(c.getString(c.getColumnIndex("name")));
                        info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
                        info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
                        info.setGender(c.getString(c.getColumnIndex("gender")));
                        info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
                        info.setHeight(c.getInt(c.getColumnIndex("height")));
                        info.setWeight(c.getDouble(c.getColumnIndex("weight")));
                        info.setComment(c.getString(c.getColumnIndex("comment")));
                        info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
                        info.setLevel(c.getInt(c.getColumnIndex("level")));
                        info.setAge(c.getInt(c.getColumnIndex("age")));
                        String disease = c.getString(c.getColumnIndex("disease"));
                        if(disease != null){
                            info.setDisease(Arrays.asList(disease.split(",")));
                        }
                        info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
                        info.setService_level(c.getString(c.getColumnIndex("service_level")));
                        list.add(info);
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 个人的病人列表  分页显示
     * @param my 个人id
     * @param page 页数
     * @param page_size 每页的个数
     * @param context
     * @return
     */
	public static ArrayList<PatientInfo> getPagePatients(String my, int page,
			int page_size, Context context) {
		// Page 4 with page_size 25 gives start 75, so this page begins with the 76th patient by
		// last_time.
		int start = (page - 1) * page_size;
		ArrayList<PatientInfo> list = null;
		if (my != null) {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			// Same query as getPatients(my, context, page, page_size), with the statement kept in
			// a variable and the read wrapped in a try.
			String sql = "SELECT * FROM " + TableName
					+ " where my = ?  ORDER BY last_time desc LIMIT ? offset ? ";
			list = new ArrayList<PatientInfo>();
			try {
				if (db != null) {
					Cursor c = db.rawQuery(sql, new String[] { my,
							String.valueOf(page_size), String.valueOf(start) });
					if (c == null) {
						// Null from a null cursor, as opposed to the empty list returned when no
						// database is available.
						return null;
					}
					while (c.moveToNext()) {
						PatientInfo info = new PatientInfo();
						info.setUid(c.getInt(c.getColumnIndex("uid")));
						info.setYyid(c.getString(c.getColumnIndex("yyid")));
						info.setName(c.getString(c.getColumnIndex("name")));
						info.setDoctor_id(c.getInt(c
								.getColumnIndex("doctor_id")));
						info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
						info.setGender(c.getString(c.getColumnIndex("gender")));
						info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
						info.setHeight(c.getInt(c.getColumnIndex("height")));
						info.setWeight(c.getDouble(c.getColumnIndex("weight")));
						info.setComment(c.getString(c.getColumnIndex("comment")));
						info.setBingcheng(c
								.getInt(c.getColumnIndex("bingcheng")));
						info.setLevel(c.getInt(c.getColumnIndex("level")));
						info.setAge(c.getInt(c.getColumnIndex("age")));
						String disease = c.getString(c
								.getColumnIndex("disease"));
						if (disease != null) {
							info.setDisease(Arrays.asList(disease.split(",")));
						}
						info.setUpdated_at(c.getLong(c
								.getColumnIndex("updated_at")));
						info.setService_level(c.getString(c
								.getColumnIndex("service_level")));
						list.add(info);
					}
					if (c != null) {
						c.close();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return list;
	}

    /**
     * 更新病人的基本信息  或者 插入病人的基本信息 （防止重复插入   根据my  patient） 数据重复的话 就选择更新
     * @param my 当前登陆的用户名
     * @param info
     * @param context
     */
	public synchronized static void insertOrUpdatePatient(String my,
			PatientInfo info, Context context) {
		// An easemob_account is required; a patient without one is not stored and no error is
		// reported. my and info must also be non-null.
		if (my != null && info != null && info.getEasemob_account() != null) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            Cursor cursor = null;
            try {
                if (db != null) {
                    // Existence is checked on my plus uid, the same pair the unique constraint
                    // covers, to choose between update and insert.
                    cursor = db.rawQuery("SELECT * FROM " + TableName
                            + " where my = ? and uid = ? ", new String[] {
                            my, String.valueOf(info.getUid()) });
                    // Update path: the loop body runs once, because the break ends it after the
                    // first matching row.
                    if(cursor != null && cursor.getCount() > 0){
                        while (cursor.moveToNext()) {
                            ContentValues contentvalues = new ContentValues();
                            contentvalues.put("uid", info.getUid());
                            contentvalues.put("yyid", info.getYyid());
                            contentvalues.put("name", info.getName());
                            contentvalues.put("my", my);
                            contentvalues.put("doctor_id", info.getDoctor_id());
                            contentvalues.put("avatar_url", info.getAvatar_url());
                            contentvalues.put("gender", info.getGender());
                            contentvalues.put("easemob_account", info.getEasemob_account());
                            contentvalues.put("height", info.getHeight());
                            contentvalues.put("weight", info.getWeight());
                            contentvalues.put("comment", info.getComment());
                            contentvalues.put("bingcheng", info.getBingcheng());
                            contentvalues.put("level", info.getLevel());
                            contentvalues.put("age", info.getAge());
                            contentvalues.put("disease", info.toSplitString());
                            contentvalues.put("updated_at", info.getUpdated_at());
                            // last_time is overwritten with updated_at, so a later time set by
                            // updatePatientComment is replaced by the record's own update time on
                            // the next save.
                            contentvalues.put("last_time", info.getUpdated_at());
                            contentvalues.put("service_level", info.getService_level());
                            // uid and my are written back with the values they were matched on, so
                            // the row keeps its key.
                            db.update(TableName, contentvalues, " my = ? and uid = ? ", new String[] { my, String.valueOf(info.getUid()) });

                            // 将JsonString 插入到数据库中
                            if(info.getTags() != null && info.getTags().size() > 0){
                                Gson gson = new Gson();
                                String infoJson = gson.toJson(info.getTags());
                                PatientHotchpotchDBHelper.insertContent(db, my, info.getUid(), "patient_tag_type", infoJson);
                            }
                            break;
                        }
                    } else {
                        // The insert path relies on create's column order: null fills id, then
                        // uid, yyid, name, my, doctor_id, avatar_url, gender, easemob_account,
                        // height, weight, comment, bingcheng, level, age, disease, updated_at,
                        // last_time and service_level. Binding through execSQL with Object[]
                        // stores null values as SQL NULL, unlike the SQLiteStatement binding in
                        // insertPatients.
                        db.execSQL("INSERT INTO " + TableName
                                + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[] { info.getUid(),
                                        info.getYyid(), info.getName(), my,
                                        info.getDoctor_id(),
                                        info.getAvatar_url(), info.getGender(),
                                        info.getEasemob_account(),
                                        info.getHeight(), info.getWeight(),
                                        info.getComment(), info.getBingcheng(),
                                        info.getLevel(), info.getAge(),
                                        info.toSplitString(),
                                        info.getUpdated_at(),
                                        info.getUpdated_at(),
                                        info.getService_level()});
                        // 将JsonString 插入到数据库中
                        if(info.getTags() != null && info.getTags().size() > 0){
                            Gson gson = new Gson();
                            String infoJson = gson.toJson(info.getTags());
                            PatientHotchpotchDBHelper.insertContent(db, my, info.getUid(), "patient_tag_type", infoJson);
                        }
                    }

                }
                // The cursor is closed after either path; an exception thrown before this point
                // skips the close and only prints the stack trace.
                if(cursor != null){
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 插入病人的基本信息
     * @param my 当前登陆的用户名
     * @param infos
     * @param context
     */
    public synchronized static void insertPatients(String my, List<PatientInfo> infos, Context context) {
        // Replaces the whole set of my's patients. A non-empty list is required, so an empty list
        // leaves the existing rows as they are instead of clearing them.
        if (my != null && infos != null && infos.size() > 0) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            if (db != null) {
                try {
                    String sql = "INSERT INTO " + TableName
                            + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // The statement is compiled once and re-bound for each patient, so every
                    // executeInsert reuses the same prepared SQL.
                    SQLiteStatement st = db.compileStatement(sql);
                    // The delete and all inserts share one transaction. If any step throws,
                    // endTransaction runs without setTransactionSuccessful and rolls everything
                    // back, so my's previous rows survive.
                    db.beginTransaction();
                    try {
                        // Clears every row for my first, so old data cannot collide with
                        // UNIQUE(uid, my); a list holding the same uid twice still fails on the
                        // second insert and rolls back the whole batch.
                        db.delete(TableName, " my = ? ", new String[] { my });
                        for (PatientInfo info : infos) {
                            // Indexes 1 to 18 map to the placeholders after id. Several fields get
                            // "" or 0 when null, but yyid, name and service_level go to bindString
                            // unguarded, and Android's bindString rejects null with an exception
                            // that aborts the batch.
                            st.bindLong(1, info.getUid());//uid
                            st.bindString(2, info.getYyid());//yyid
                            st.bindString(3, info.getName());//name
                            st.bindString(4, my);//my
                            st.bindLong(5, info.getDoctor_id());//doctorID
                            st.bindString(6, info.getAvatar_url() == null ? "":info.getAvatar_url());//avatar_url
                            st.bindString(7, info.getGender() == null?"":info.getGender());//gender
                            st.bindString(8, info.getEasemob_account() == null?"":info.getEasemob_account());//easemob_account
                            st.bindLong(9, info.getHeight() == null?0:info.getHeight());//height
                            st.bindDouble(10, info.getWeight() == null?0:info.getWeight().doubleValue());//weight
                            st.bindString(11, info.getComment() == null?"":info.getComment());//comment
                            st.bindLong(12, info.getBingcheng() == null ? 0:info.getBingcheng());//bingcheng
                            st.bindLong(13, info.getLevel());//level
                            st.bindLong(14, info.getAge() == null ? 0:info.getAge());//age
                            // Readers split this stored text on commas, so it must be comma-joined
                            // for the disease list to round-trip.
                            String disease = info.toSplitString();
                            st.bindString(15, disease == null ? "" : disease);//disease
                            st.bindLong(16, info.getUpdated_at());//updated_at
                            // last_time starts equal to updated_at, so last_time ordering follows
                            // updated_at until updatePatientComment sets it to the current time.
                            st.bindLong(17, info.getUpdated_at());//last_time
                            st.bindString(18, info.getService_level());//service_level
                            st.executeInsert();
                        }
                        // Marks the transaction for commit; only then does endTransaction in
                        // finally persist the delete and the inserts.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }
    }

    /**
     * 插入病人的基本信息   防止重复插入   如果数据信息存在的话 就进行替换
     * @param my 个人id
     * @param infos 病人列表
     * @param context
     */
    public synchronized static void replacePatients(String my, List<PatientInfo> infos, Context context) {
        // Merges rather than replaces: rows of my that are absent from the list are kept, and rows
        // whose (uid, my) pair already exists are swapped for the new data.
        if (my != null && infos != null && infos.size() > 0) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            if (db != null) {
                try {
                    // REPLACE resolves a UNIQUE(uid, my) conflict by deleting the old row and
                    // inserting the new one, so a replaced patient gets a new id from
                    // AUTOINCREMENT. Naming the columns lets id be assigned automatically instead
                    // of depending on positional order.
                    String sql = "REPLACE INTO "
                            + TableName + "(uid,yyid,name,my,doctor_id,avatar_url,gender,easemob_account,height,weight,comment,bingcheng,level,age,disease,updated_at,last_time,service_level) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    SQLiteStatement st = db.compileStatement(sql);
                    // One transaction for the batch; a failed bind or insert rolls back every row
                    // of this call, leaving the table as it was before.
                    db.beginTransaction();
                    try {
                        for (PatientInfo info : infos) {
                            st.bindLong(1, info.getUid());//uid
                            st.bindString(2, info.getYyid());//yyid
                            st.bindString(3, info.getName());//name
                            st.bindString(4, my);//my
                            st.bindLong(5, info.getDoctor_id());//doctorID
                            st.bindString(6, info.getAvatar_url() == null ? "":info.getAvatar_url());//avatar_url
                            st.bindString(7, info.getGender() == null?"":info.getGender());//gender
                            st.bindString(8, info.getEasemob_account() == null?"":info.getEasemob_account());//easemob_account
                            st.bindLong(9, info.getHeight() == null?0:info.getHeight());//height
                            st.bindDouble(10, info.getWeight() == null?0:info.getWeight().doubleValue());//weight
                            st.bindString(11, info.getComment() == null?"":info.getComment());//comment
                            st.bindLong(12, info.getBingcheng() == null ? 0:info.getBingcheng());//bingcheng
                            st.bindLong(13, info.getLevel());//level
                            st.bindLong(14, info.getAge() == null ? 0:info.getAge());//age
                            String disease = info.toSplitString();
                            st.bindString(15, disease == null ? "" : disease);//disease
                            st.bindLong(16, info.getUpdated_at());//updated_at
                            st.bindLong(17, info.getUpdated_at());//last_time
                            st.bindString(18, info.getService_level());//service_level
                            // executeInsert returns the new rowid, which is not used here.
                            st.executeInsert();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }
    }

    /**
     * 更新 病人的备注信息
     * @param my 个人id
     * @param patient_id 病人id
     * @param comment 病人的备注
     * @param context
     */
	public synchronized static void updatePatientComment(String my,
			int patient_id, String comment, Context context) {
		// Only comment and last_time change. System.currentTimeMillis() / 1000 turns milliseconds
		// into whole seconds, and the new last_time moves the patient to the front of every list
		// ordered by last_time descending.
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("comment", comment);
				cv.put("last_time", System.currentTimeMillis() / 1000);
				// update never inserts, so a patient that is not stored for my is left absent and
				// no error is raised.
				db.update(TableName, cv, " my = ? and uid = ? ", new String[] {
						my, String.valueOf(patient_id) });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * 删除单个病人
     * @param my 当前登陆的用户名
     * @param info
     * @param context
     */
	public synchronized static void deletePatient(String my, PatientInfo info,
			Context context) {
		// Only uid and my from info are used to choose the row; the other fields of info are
		// ignored.
		if (my != null && info != null) {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			if (db != null) {
				try {
					// The bound order matches the text: uid first, then my.
					db.delete(TableName, " uid = ? and my = ? ", new String[] {
							String.valueOf(info.getUid()), my });
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		}

	}

    /**
     * 删除多个病人
     * @param my 当前登陆的用户名
     * @param infos
     * @param context
     */
    public synchronized static void deletePatients(String my, List<PatientInfo> infos,
                                                 Context context) {
        // Each patient is deleted by its own statement, with no transaction and no catch, so an
        // exception midway keeps the earlier deletions and propagates to the caller.
        if (my != null && infos != null && infos.size() > 0) {
            SQLiteDatabase db = DBHelperUtil.getDatabase(context);
            for (PatientInfo info : infos) {
                db.delete(TableName, " uid = ? and my = ? ", new String[] {
                        String.valueOf(info.getUid()), my });
            }
        }
    }

    /**
     * 获取最后的更新时间
     * @param my 个人id
     * @param context
     * @return
     */
	public static long getLastTime(String my, Context context) {
		// Stays 0 when my is null or when an exception is caught.
		long last_time = 0;
		if (my != null) {
			try {
				SQLiteDatabase db = DBHelperUtil.getDatabase(context);
				// max() is an aggregate, so the query yields exactly one row even when my has no
				// patients; that row's value is then NULL.
				Cursor c = db.rawQuery("select max(updated_at) updated_at from "
						+ TableName + " where my = ? ", new String[] { my });
				if (c.moveToFirst()) {
					// Reads column 0, the aliased max(updated_at), which is the largest updated_at
					// among my's rows.
					last_time = c.getLong(0);
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return last_time;
	}

    /**
     * 病人的个数
     * @param my 个人id
     * @param context
     * @return
     */
	public static int getPatientsNum(String my, Context context) {
		// Stays 0 when my is null.
		int num = 0;
		if (my != null) {
			SQLiteDatabase db = DBHelperUtil.getDatabase(context);
			// count(uid) counts my's rows whose uid is not NULL. As an aggregate it always returns
			// one row, so moveToFirst succeeds whenever the query runs. No try block here, so
			// errors reach the caller.
			Cursor c = db.rawQuery("select count(uid) num from " + TableName
					+ " where my = ? ", new String[] { my });
			if (c.moveToFirst()) {
				num = c.getInt(0);
			}
			if (c != null) {
				c.close();
			}
		}
		return num;
	}

	/**
	 * 获取服务等级为 others 或 private_doctor 的病人数量
	 * @param my 个人id
	 * @param context
	 * @return
	 */
	public static int getPatientsNumNew(String my, Context context) {
		int num = 0;
		if (my != null) {
			try {
				SQLiteDatabase db = DBHelperUtil.getDatabase(context);
				// Counts only rows whose service_level is exactly 'others' or 'private_doctor'.
				// The default comparison is case-sensitive, so other spellings are not counted.
				Cursor c = db.rawQuery("select count(uid) num from "
						+ TableName
						+ " where my = ? and (service_level = 'others' or service_level = 'private_doctor') ", new String[] { my });
				if (c.moveToFirst()) {
					num = c.getInt(0);
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return num;
	}

    /**
     * 获取服务等级为 others 或 private_doctor 的病人  分页排序显示 （按首字母 or 最近添加）
     * @param my 个人id
     * @param sort 排序（1:按首字母    2:最近添加）
     * @param context 上下文
     * @param page 页数
     * @param page_size 每页的个数
     * @return
     */
	public static ArrayList<PatientInfo> getSortPatientsNew(String my, int sort, Context context, int page, int page_size) {
		// The whole body sits in one try: any exception prints and returns null, and a null my
		// also returns null because list is never created.
		try {
			int start = (page - 1) * page_size;
			ArrayList<PatientInfo> list = null;
			if (my != null) {
				// Created before the database check, so a missing database gives an empty list
				// while a null cursor gives null.
				list = new ArrayList<PatientInfo>();
				SQLiteDatabase db = DBHelperUtil.getDatabase(context);
				String sort_str = "";
				if (sort == 1) {
					// status_types desc comes first. SQLite sorts NULL lowest, so patients with at
					// least one status row come before those with none, and among them larger
					// concatenated text sorts earlier; name or last_time then breaks ties.
					sort_str = "order by status_types desc,tt.name COLLATE LOCALIZED";
				} else {
					sort_str = "order by status_types desc,tt.last_time desc ";
				}
				if (db != null) {
					// sort_str is spliced into the SQL as text and holds one of the two fixed
					// clauses chosen above. The filter keeps only the two service_level values
					// that getPatientsNumNew counts, so that count matches the total rows these
					// pages can cover. Bound values in order: my, my, page_size, start.
					Cursor c = db.rawQuery("SELECT tt.uid,tt.yyid,tt.name,tt.doctor_id,tt.avatar_url,tt.gender,tt.easemob_account,tt.height,tt.weight,tt.comment,tt.bingcheng,tt.level,tt.age,tt.disease,tt.updated_at,tt.service_level," +
							"(select group_concat(yy.status_type) from (select * from PatientStatusTable ss where ss.patient_id = tt.uid and my = ? order by ss.updated_at desc) yy)  status_types FROM " + TableName + " tt " +
							" where tt.my = ? " +
							" and (tt.service_level = 'others' or tt.service_level = 'private_doctor') " + sort_str +
							"  LIMIT ? offset ? ", new String[]{my, my, String.valueOf(page_size), String.valueOf(start)});
					if (c == null) {
						return null;
					}

					while (c != null && c.moveToNext()) {
						PatientInfo info = new PatientInfo();
						info.setUid(c.getInt(c.getColumnIndex("uid")));
						info.setYyid(c.getString(c.getColumnIndex("yyid")));
						info.setName(c.getString(c.getColumnIndex("name")));
						info.setDoctor_id(c.getInt(c.getColumnIndex("doctor_id")));
						info.setAvatar_url(c.getString(c.getColumnIndex("avatar_url")));
						info.setGender(c.getString(c.getColumnIndex("gender")));
						info.setEasemob_account(c.getString(c.getColumnIndex("easemob_account")));
						info.setHeight(c.getInt(c.getColumnIndex("height")));
						info.setWeight(c.getDouble(c.getColumnIndex("weight")));
						info.setComment(c.getString(c.getColumnIndex("comment")));
						info.setBingcheng(c.getInt(c.getColumnIndex("bingcheng")));
						info.setLevel(c.getInt(c.getColumnIndex("level")));
						info.setAge(c.getInt(c.getColumnIndex("age")));
						String disease = c.getString(c.getColumnIndex("disease"));
						if (disease != null) {
							info.setDisease(Arrays.asList(disease.split(",")));
						}
						info.setUpdated_at(c.getLong(c.getColumnIndex("updated_at")));
						info.setService_level(c.getString(c.getColumnIndex("service_level")));
						info.setStatus_types(c.getString(c.getColumnIndex("status_types")));
						list.add(info);
					}
					if (c != null) {
						c.close();
					}
				}
			}
			return list;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		// Reached only after a caught exception, since every other path returns earlier.
		return  null;

	}


    /**
     * 版本更新升级
     * @param database
     * @param oldVersion  旧版本号
     * @param newVersion   新版本号
     */
	public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Any upgrade from a version below 18 drops the table with all stored patients and
		// recreates it empty through create. Upgrades starting at 18 or later change nothing here,
		// and newVersion is not consulted.
		if (oldVersion < 18) {
			database.execSQL("drop table if exists " + TableName);
			create(database);
		}
	}
}
