/*
 * Owns the single SQLiteOpenHelper through which the table helpers of this package reach the
 * database. getDatabase builds the helper lazily on the application context and returns its
 * writable database. Opening that database runs onCreate on a fresh install, or onUpgrade when the
 * stored version is below DB_VERSION. onCreate asks each table helper to create its table, and
 * onUpgrade passes every helper the old and new versions so that each one migrates its own table.
 */
package com.garlalin.doctor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlalin.doctor.config.ConstSysConfig;

/**
 * The app's one database, shared by every helper of this package and never closed by them.
 */
public class DBHelperUtil {

	/**
	 * The highest version the helpers' upgrade methods know of.
	 */
	private static final int DB_VERSION = 29;

	/**
	 * Created once and then reused; getDatabase's class-level lock keeps two threads from building
	 * two helpers.
	 */
	private static DBOpenHelper helper;

	/**
	 * The writable database, or null when it cannot be opened.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		try {
			if (helper == null) {
				// The application context lets the helper, which lives as long as the process,
				// avoid holding on to an activity.
				helper = new DBOpenHelper(context.getApplicationContext());
			}
			// SQLiteOpenHelper caches the open database, so repeated calls return the same
			// connection; the first call may run onCreate or onUpgrade on the calling thread.
			return helper.getWritableDatabase();
		} catch (Exception e) {
			// Any failure, including one thrown from a create or upgrade step, ends in null, which
			// the callers in this package check before use.
			e.printStackTrace();
			return null;
		}
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Kept only for UserDBHelper.upgrade, the one upgrade step that takes a context.
		 */
		private Context context;

		DBOpenHelper(Context context) {
			super(context, ConstSysConfig.dbName, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper runs this inside its own transaction, so an exception from any step
			// leaves the database without a half-built schema at DB_VERSION.
			AdvertDBHelper.create(db);
			BankDBHelper.create(db);
			CiMemoDBHelper.create(db);
			DynamicGroupDBHelper.create(db);
			GroupDBHelper.create(db);
			GroupPatientDBHelper.create(db);
			MassGroupDBHelper.create(db);
			MassGroupMessageDBHelper.create(db);
			MessageBoardDBHelper.create(db);
			PatientDBHelper.create(db);
			PatientHotchpotchDBHelper.create(db);
			OnlinePatientLastDBHelper.create(db);
			PatientLastDBHelper.create(db);
			PatientStatusDBHelper.create(db);
			ProjectDBHelper.create(db);
			RegionDBHelper.create(db);
			ReplyDBHelper.create(db);
			SearchHistoryDBHelper.create(db);
			TipDBHelper.create(db);
			UserDBHelper.create(db);
			UserDao.create(db);
			UserDao.createFinal(db);
			UserDaoFriendAndGroups.create(db);
			VoiceDBHelper.create(db);
		}

		/**
		 * OnlinePatientLastDBHelper goes before PatientLastDBHelper, whose upgrade copies rows
		 * from the online table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step receives the same two versions and decides for itself what to change; the
			// helpers shown here only rerun their CREATE TABLE IF NOT EXISTS.
			AdvertDBHelper.upgrade(db, oldVersion, newVersion);
			BankDBHelper.upgrade(db, oldVersion, newVersion);
			CiMemoDBHelper.upgrade(db, oldVersion, newVersion);
			DynamicGroupDBHelper.upgrade(db, oldVersion, newVersion);
			GroupDBHelper.upgrade(db, oldVersion, newVersion);
			GroupPatientDBHelper.upgrade(db, oldVersion, newVersion);
			MassGroupDBHelper.upgrade(db, oldVersion, newVersion);
			MassGroupMessageDBHelper.upgrade(db, oldVersion, newVersion);
			MessageBoardDBHelper.upgrade(db, oldVersion, newVersion);
			PatientDBHelper.upgrade(db, oldVersion, newVersion);
			PatientHotchpotchDBHelper.upgrade(db, oldVersion, newVersion);
			OnlinePatientLastDBHelper.upgrade(db, oldVersion, newVersion);
			PatientLastDBHelper.upgrade(db, oldVersion, newVersion);
			PatientStatusDBHelper.upgrade(db, oldVersion, newVersion);
			ProjectDBHelper.upgrade(db, oldVersion, newVersion);
			RegionDBHelper.upgrade(db, oldVersion, newVersion);
			ReplyDBHelper.upgrade(db, oldVersion, newVersion);
			SearchHistoryDBHelper.upgrade(db, oldVersion, newVersion);
			TipDBHelper.upgrade(db, oldVersion, newVersion);
			UserDBHelper.upgrade(db, oldVersion, newVersion, context);
			UserDao.upgrade(db, oldVersion, newVersion);
			UserDaoFriendAndGroups.upgrade(db, oldVersion, newVersion);
			VoiceDBHelper.upgrade(db, oldVersion, newVersion);
		}
	}
}
