/*
 * Stores each user's groups in one SQLite table keyed by owner (my), group_id and type, and keeps
 * the patient relationship table in step through GroupPatientDBHelper. Readers build GroupingInfo
 * objects from rows and attach the patient id list and count fetched for each group. Writers
 * either delete a group together with its relationships, or write the group row and then pass the
 * patient ids to the relationship helper. Every query is filtered by my, so one owner's rows are
 * never mixed with another's. The write methods are synchronized on the class and never run
 * concurrently with each other, but the readers are not synchronized. Exceptions are printed and
 * swallowed, so callers see null, an empty list or no change instead of an error.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garlalin.doctor.bean.GroupingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组信息表
 */

public class GroupDBHelper
{

	/**
	 * Shared by every statement here and joined into the SQL text rather than bound, because
	 * SQLite cannot bind table names.
	 */
	private static String TableName = "GroupInfoTable"; // 分组信息表

	/**
	 * Values stored in the type column; type is part of the unique key, so one owner can hold the
	 * same group_id once per type.
	 */
	public static String group_type_doctor = "doctor";
	public static String group_type_group = "group";
	public static String group_type_mass = "mass";

	/**
	 * 表不存在，则创建。
	 */
	public static void create(SQLiteDatabase db)
	{
		if (db == null)
		{
			return;
		}

		try
		{
			// The id column is only a local row number; callers identify a group by group_id. The
			// UNIQUE constraint on (group_id, my, type) allows at most one row per group, owner
			// and type. The lookups rely on this when they read only the first row, and
			// replaceGroups relies on it so REPLACE overwrites a row instead of duplicating it.
			String SQL = "CREATE TABLE IF NOT EXISTS " + TableName
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "group_id INTEGER , "
					+ "name VARCHAR, "
					+ "my VARCHAR, "
					+ "type VARCHAR, "
					+ "updated_at long, "
					+ " CONSTRAINT name UNIQUE (group_id,my,type))";

			db.execSQL(SQL);
		}
		catch (Exception e)
		{
			// Failures are only printed, so the method returns normally whether or not the table
			// now exists.
			e.printStackTrace();
		}
	}

	/**
	 * 获取分组信息
	 * @param id
	 * @param context
	 * @return
	 */
	public static GroupingInfo getGroup(String my, int id, String group_type, Context context)
	{
		GroupingInfo info = null;
		// The cursor is closed in finally on every path, including the early return when the
		// cursor is null.
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		try
		{
			// A non-positive id skips the query, and the method returns null, the same result as
			// for a group that is not stored.
			if (id > 0 )
			{
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ? and group_id = ?  and type = ? ", new String[]{my, String.valueOf(id), group_type});
				if (cursor == null)
					return info;
				// The unique key lets at most one row match, so only the first row is read; getId
				// on the result is group_id, not the row id.
				if(cursor.moveToNext()){
					info = new GroupingInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex("group_id")));
					info.setName(cursor.getString(cursor.getColumnIndex("name")));
					info.setType(cursor.getString(cursor.getColumnIndex("type")));
					info.setUpdated_at(cursor.getLong(cursor.getColumnIndex("updated_at")));

					// Patient ids come from the relationship table through the same database
					// handle. A null or empty list gives a count of 0, and ids [3, 9] give
					// patients_num 2.
					ArrayList<Integer> ids = GroupPatientDBHelper.getGroupPatients(db,my, id, group_type ,context);
					info.setPatient_ids(ids);
					if(ids != null && ids.size() > 0)
					{
						info.setPatients_num(ids.size());
					}
					else
					{
						info.setPatients_num(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		// Null here means no stored group, a non-positive id, or a swallowed failure.
		return info;
	}

	/**
	 * 获取分组信息
	 * @param id
	 * @param context
	 * @return
	 */
	public static GroupingInfo getGroup(SQLiteDatabase db, String my, int id, String group_type, Context context)
	{
		GroupingInfo info = null;
		Cursor cursor = null;
		try
		{
			// Same lookup as the Context overload, but it uses the caller's open database, and a
			// null db returns null without running the query.
			if (id > 0 && db != null)
			{
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ? and group_id = ?  and type = ? ", new String[]{my, String.valueOf(id), group_type});
				if(cursor.moveToNext()){
					info = new GroupingInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex("group_id")));
					info.setName(cursor.getString(cursor.getColumnIndex("name")));
					info.setType(cursor.getString(cursor.getColumnIndex("type")));
					info.setUpdated_at(cursor.getLong(cursor.getColumnIndex("updated_at")));

					ArrayList<Integer> ids = GroupPatientDBHelper.getGroupPatients(db,my, id, group_type ,context);
					info.setPatient_ids(ids);
					if(ids != null && ids.size() > 0)
					{
						info.setPatients_num(ids.size());
					}
					else
					{
						info.setPatients_num(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return info;
	}

	/**
	 * 获取全部分组信息 增加 患者数目
	 * isAll 为 false 时 空分组 不返回
	 * @param context
	 * @return
	 */
	public static ArrayList<GroupingInfo> getGroups(String my, String group_type, Context context, boolean isAll)
	{

		ArrayList<GroupingInfo> reList = new ArrayList<GroupingInfo>();
		// No owner can match nothing, so an empty list is returned here rather than null.
		if(my == null) // 获取不到 当前登录 用户
		{
			return reList;
		}
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		try
		{
			//获取个人群组
			if(db != null )
			{
				// First pass: only groups of the requested type, newest first.
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ?  and type = ?  order by updated_at desc", new String[]{my, group_type});
				if(cursor == null)
				{
					// This exit returns null, while the exit for a null owner returns an empty
					// list, so callers must handle both.
					return null;
				}
				while (cursor.moveToNext())
				{
					GroupingInfo item = new GroupingInfo();
					item.setId(cursor.getInt(cursor.getColumnIndex("group_id")));
					item.setName(cursor.getString(cursor.getColumnIndex("name")));
					item.setType(cursor.getString(cursor.getColumnIndex("type")));
					item.setUpdated_at(cursor.getLong(cursor.getColumnIndex("updated_at")));

					ArrayList<Integer> ids = GroupPatientDBHelper.getGroupPatients(db, my, item.getId(), item.getType(), context);
					item.setPatient_ids(ids);
					if(ids != null && ids.size() > 0)
					{
						item.setPatients_num(ids.size());
					}
					else
					{
						item.setPatients_num(0);
					}
					// With isAll false, a group whose patient list is null or empty is dropped, so
					// a group with 0 patients appears only when isAll is true.
					if(isAll || item.getPatients_num() > 0 )
					{
						reList.add(item);
					}
				}
			}

			//获取群组
			if(db != null )
			{
				// The first cursor must be closed before the variable is reused, because finally
				// closes only the last cursor.
				if(cursor != null)
					cursor.close();
				// This second pass adds every type except "doctor" and group_type, which the first
				// pass added. With group_type "doctor" the list holds doctor groups first, then the
				// others. Each block is sorted newest first on its own, not merged.
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ?  and type <> ? and type <> ? order by updated_at desc", new String[]{my, "doctor", group_type});
				if(cursor != null)
				{
					// Rows from the second pass get the same patient lookup and the same isAll
					// filter as rows from the first pass.
					while (cursor.moveToNext())
					{
						GroupingInfo item = new GroupingInfo();
						item.setId(cursor.getInt(cursor.getColumnIndex("group_id")));
						item.setName(cursor.getString(cursor.getColumnIndex("name")));
						item.setType(cursor.getString(cursor.getColumnIndex("type")));
						item.setUpdated_at(cursor.getLong(cursor.getColumnIndex("updated_at")));

						ArrayList<Integer> ids = GroupPatientDBHelper.getGroupPatients(db, my, item.getId(), item.getType(), context);
						item.setPatient_ids(ids);
						if(ids != null && ids.size() > 0)
						{
							item.setPatients_num(ids.size());
						}
						else
						{
							item.setPatients_num(0);
						}
						if(isAll || item.getPatients_num() > 0 )//isAll参数控制 空群组 不参与显示
						{
							reList.add(item);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return reList;
	}


	/**
	 * 获取全部分组信息 增加 患者数目
	 * @param context
	 * @return
	 */
	public static ArrayList<GroupingInfo> getEditGroups(String my,String group_type, Context context)
	{

		// Maps rows like the first pass of getGroups, but it keeps empty groups and appends no
		// other types.
		ArrayList<GroupingInfo> reList = new ArrayList<GroupingInfo>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			// A null owner skips all work and returns the empty list.
			if(my != null)
			{
				db = DBHelperUtil.getDatabase(context);

				cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ?  and type = ? order by updated_at desc", new String[]{my, group_type});
				if(cursor != null)
				{
					while (cursor.moveToNext())
					{
						GroupingInfo item = new GroupingInfo();
						item.setId(cursor.getInt(cursor.getColumnIndex("group_id")));
						item.setName(cursor.getString(cursor.getColumnIndex("name")));
						item.setType(cursor.getString(cursor.getColumnIndex("type")));
						item.setUpdated_at(cursor.getLong(cursor.getColumnIndex("updated_at")));

						ArrayList<Integer> ids = GroupPatientDBHelper.getGroupPatients(db, my, item.getId(), item.getType(), context);
						item.setPatient_ids(ids);
						if(ids != null && ids.size() > 0)
						{
							item.setPatients_num(ids.size());
						}
						else
						{
							item.setPatients_num(0);
						}
						reList.add(item);
					}
				}
				else
				{
					// Only a null cursor turns the result into null; a query with no matching rows
					// still returns an empty list.
					reList = null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return reList;
	}
	/**
	 * 插入或者修改 分组信息  同时 处理 分组里面的 病人信息
	 * @param info
	 * @param context
	 */
	public static synchronized void insertOrUpdateGroup(String my, GroupingInfo info, Context context)
	{
		if (my == null)
		{
			 return;
		}
		if (info ==null)
		{
			 return;
		}

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		try
		{
			// A deleted flag removes the row and its patient relationships; every other field of
			// info, such as the name or the patient list, is ignored.
			if (info.isIs_deleted())
			{
				db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]
						{ my, String.valueOf(info.getId()), info.getType() });
				GroupPatientDBHelper.deleteRelationship(db, my, info.getId(), info.getType(), context);
			}
			else if (db != null)
			{
				cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ? and group_id = ? and type = ? ", new String[]{my, String.valueOf(info.getId()), info.getType()});
				// Existence is tested by a count on the unique key. An existing row is updated in
				// place and keeps its row id; otherwise a new row is inserted.
				if(cursor!= null && cursor.getCount() >0)
				{
					cursor.moveToNext();
					ContentValues values = new ContentValues();
					values.put("group_id", info.getId());
					values.put("name", info.getName());
					values.put("my", my);
					values.put("type", info.getType());
					values.put("updated_at", info.getUpdated_at());
					db.update(TableName, values, " my = ? and group_id = ? and type = ? ", new String[]{my, String.valueOf(info.getId()), info.getType()});
				}
				else
				{
					// null lets SQLite assign the AUTOINCREMENT id; the other values must follow
					// the column order from create: group_id, name, my, type, updated_at.
					db.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?,?,?)",
							new Object[]{info.getId(), info.getName(), my, info.getType(), info.getUpdated_at()});
				}
				//统一处理分组关联表
				GroupPatientDBHelper.addRelationship(db, my, info.getId(), info.getType(), info.getPatient_ids(), context);

			}
		}
		catch (Exception e)
		{
			// No transaction wraps the group row and the relationship call, so a failure in the
			// relationship step leaves the row already written.
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * 批量插入或删除 分组信息
	 * @param infos
	 * @param my
	 * @param context
	 */
	public synchronized static void insertGroups(String my, List<GroupingInfo> infos, Context context)
	{
		try
		{
			if(my != null && infos != null && infos.size() > 0)
			{
				//prepare data
				SQLiteDatabase db = DBHelperUtil.getDatabase(context);
				// Items are split into two lists so that every delete runs first, one by one and
				// outside any transaction, and the batched inserts run afterward.
				List<GroupingInfo> deletes = new ArrayList<GroupingInfo>();//需删除的分组信息
				List<GroupingInfo> adds = new ArrayList<GroupingInfo>();//需插入的分组信息

				//筛选出需要删除的
				for(GroupingInfo item : infos)
				{
					if(item.isIs_deleted())
					{
						deletes.add(item);
					}
					else
					{
						adds.add(item);
					}
				}
				//批量处理需要删除的内容
				if(db != null && deletes != null && deletes.size() > 0)
				{
					for(GroupingInfo info : deletes)
					{
						//删除分组信息
						db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{ my, String.valueOf(info.getId()), info.getType() } );
						// 处理分组关联表
						GroupPatientDBHelper.deleteRelationship(db, my, info.getId(), info.getType(), context);
					}
				}

				//批量处理需要插入的内容

				if(db != null  && adds != null && adds.size() > 0)
				{
					// This is a plain INSERT. An item whose (group_id, my, type) is already stored
					// breaks the unique constraint, and executeInsert throws. endTransaction then
					// runs without success, so everything done on db inside the transaction is
					// rolled back, and the outer catch prints the error. Deletes done earlier stay
					// applied.
					String sql = "INSERT INTO " + TableName + " VALUES(null,?,?,?,?,?)";
					// The compiled statement is reused for each item; all five parameters are
					// bound again each time, so no value carries over from the previous item.
					SQLiteStatement state = db.compileStatement(sql); // 采用预编译的方式
					db.beginTransaction();
					try
					{
					for (GroupingInfo info : adds )
					{
						//插入分组信息
						state.bindLong(1, info.getId());
						// SQLiteStatement.bindString throws IllegalArgumentException on null, so a
						// null name or type aborts the batch and rolls it back.
						state.bindString(2, info.getName());
						state.bindString(3, my);
						state.bindString(4, info.getType());
						state.bindLong(5, info.getUpdated_at());
						//处理分组关联表
						GroupPatientDBHelper.addRelationshipT(db, my, info.getId(), info.getType(), info.getPatient_ids(), context);

						// Here the relationships are written before the group row, the reverse of
						// replaceGroups; both writes happen inside the same transaction.
						state.executeInsert();
					}
					db.setTransactionSuccessful();
					}
					finally
					{
						// endTransaction commits only if setTransactionSuccessful was reached, and
						// the statement is closed in every case.
						db.endTransaction();
						state.close();
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same split as insertGroups, but items that are not deleted go through REPLACE, so
	 * an already stored group is overwritten instead of making the batch fail.
	 */
	public synchronized static void replaceGroups(String my, List<GroupingInfo> infos, Context context)
	{
		try
		{
			if(my != null && infos != null && infos.size() > 0)
			{
				//prepare data
				SQLiteDatabase db = DBHelperUtil.getDatabase(context);
				List<GroupingInfo> deletes = new ArrayList<GroupingInfo>();//需删除的分组信息
				List<GroupingInfo> updates = new ArrayList<GroupingInfo>();//需插入或更新的分组信息

				//筛选出需要删除的
				for(GroupingInfo item : infos)
				{
					if(item.isIs_deleted())
					{
						deletes.add(item);
					}
					else
					{
						updates.add(item);
					}
				}
				//批量处理需要删除的内容
				if(deletes != null && deletes.size() > 0)
				{
					for(GroupingInfo info : deletes)
					{
						//删除分组信息
						db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{ my, String.valueOf(info.getId()), info.getType() } );
						// 处理分组关联表
						GroupPatientDBHelper.deleteRelationship(db, my, info.getId(), info.getType(), context);
					}
				}

				//批量处理需要更新的内容

				if(updates != null && updates.size() > 0 && db != null)
				{
					// REPLACE resolves a clash on the unique (group_id, my, type) key by deleting
					// the old row and inserting a new one, so the group gets a new AUTOINCREMENT
					// id. The id column is left out of the list so that SQLite assigns it.
					String sql = "REPLACE INTO " + TableName + "(group_id,name,my,type,updated_at) VALUES(?,?,?,?,?)";
					SQLiteStatement state = db.compileStatement(sql); // 采用预编译的方式
					db.beginTransaction();
					try
					{
					for (GroupingInfo info : updates )
					{
						//插入分组信息
						state.bindLong(1, info.getId());
						state.bindString(2, info.getName());
						state.bindString(3, my);
						state.bindString(4, info.getType());
						state.bindLong(5, info.getUpdated_at());

						// The group row is written first and its relationships afterward, all
						// inside the one transaction committed below.
						state.executeInsert();
						// 处理分组关联表
						GroupPatientDBHelper.addRelationshipT(db, my, info.getId(), info.getType(), info.getPatient_ids(), context);
					}
					db.setTransactionSuccessful();
					}
					finally
					{
						db.endTransaction();
						state.close();
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 批量插入或者修改 分组信息
	 * @param context
	 */
	public static synchronized void insertOrUpdateGroups(String my, List<GroupingInfo> infos, Context context)
	{
		if (my == null)
		{
			 return;
		}
		if (infos == null || infos.size() <= 0)
		{
			 return;
		}

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		try
		{
			if (db != null)
			{
				for(GroupingInfo item : infos)
				{
					// Null items and items with non-positive ids are skipped without notice,
					// including items flagged as deleted.
					if(item == null || item.getId() <= 0)
					{
						continue;
					}
					if(item.getPatient_ids() != null && item.getPatient_ids().size() > 0)
					{
						// patients_num is set on the caller's own object; the table has no column
						// for it, so it matters only to code that reads the list afterward.
						item.setPatients_num(item.getPatient_ids().size());
					}
					else
					{
						item.setPatients_num(0);
					}

					if (item.isIs_deleted())
					{
						db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{ my, String.valueOf(item.getId()), item.getType() } );
						GroupPatientDBHelper.deleteRelationship(db, my, item.getId(), item.getType(), context);
					}
					else
					{
						// The cursor from the previous item is closed before the next query, and
						// finally closes the last cursor.
						if(cursor != null)
							cursor.close();
						cursor = db.rawQuery("SELECT * FROM " + TableName + " where my = ? and group_id = ? and type = ? ", new String[]{my, String.valueOf(item.getId()), item.getType()});
						if(cursor!= null && cursor.getCount() >0)
						{
							cursor.moveToNext();
							ContentValues values = new ContentValues();
							values.put("group_id", item.getId());
							values.put("name", item.getName());
							values.put("my", my);
							values.put("type", item.getType());
							values.put("updated_at", item.getUpdated_at());
							db.update(TableName, values, " my = ? and group_id = ? and type = ?", new String[]{my, String.valueOf(item.getId()), item.getType()});
						}
						else
						{
							db.execSQL("INSERT INTO " + TableName + " VALUES(null,?,?,?,?,?)",
									new Object[]{item.getId(), item.getName(), my, item.getType(), item.getUpdated_at()});
						}
						//统一处理分组关联表
						GroupPatientDBHelper.addRelationship(db, my, item.getId(), item.getType(), item.getPatient_ids(), context);
					}
				}
			}
		}
		catch (Exception e)
		{
			// No transaction wraps the loop, so an exception skips the remaining items while the
			// items already processed stay written.
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	/**
	 * 删除分组信息 同时需要 处理 分 组关系表 信息
	 * @param context
	 */
	public synchronized static void deleteGroup(String my, GroupingInfo info, Context context)
	{
		if (my == null)
		{
			 return;
		}
		if (info ==null)
		{
			 return;
		}

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);

		if (db != null)
		{
			try
			{
				// The id is not checked here, so any group_id, 0 included, is passed to both
				// deletes.
				db.delete(TableName, " my = ? and group_id = ? and type = ?", new String[]{my, String.valueOf(info.getId()), info.getType()});
				// 处理分组关联表
				GroupPatientDBHelper.deleteRelationship(db, my, info.getId(), info.getType(), context);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除分组信息 同时需要 处理 分 组关系表 信息
	 * @param context
	 */
	public synchronized static void deleteGroups(String my, List<GroupingInfo> infos, Context context)
	{
		if (my == null)
		{
			return;
		}
		if (infos == null || infos.size() <= 0)
		{
			return;
		}

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);

		if (db != null)
		{
			try
			{
				// Each item is deleted on its own, so an exception ends the loop with the earlier
				// deletes already applied.
				for(GroupingInfo info : infos)
				{
					db.delete(TableName, " my = ? and group_id = ? and type = ? ", new String[]{my, String.valueOf(info.getId()), info.getType()});
					// 处理分组关联表
					GroupPatientDBHelper.deleteRelationship(db, my, info.getId(), info.getType(), context);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/*
	 * 获取群组  最近更新时间
	 */
	public static long getLastTime(String my, Context context)
	{
		long time = 0 ;
		if(my == null) // 获取不到 当前登录 用户
		{
			return time;
		}
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		try
		{
			// The maximum covers every type for this owner. An aggregate with no matching rows
			// still returns one row, so moveToFirst succeeds even when the owner has no groups.
			cursor = db.rawQuery("select max(updated_at) updated_at from " + TableName + " where my = ? ", new String[]{my});
			if(cursor == null)
			{
				return time;
			}
			if (cursor.moveToFirst())
			{
				time = cursor.getLong(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		// 0 is returned for a null owner or after a swallowed failure.
		return time;
	}

	/**
	 * 升级表
	 * 更新规则：若旧版本号小于 8，删除并重建表。
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only oldVersion is checked. Upgrading from version 7 drops the table, with every stored
		// group, and recreates it empty; upgrading from 8 or later changes nothing. newVersion is
		// not used.
		if (oldVersion < 8)
		{
			db.execSQL("drop table if exists " + TableName);
			create(db);
		}
	}

}
