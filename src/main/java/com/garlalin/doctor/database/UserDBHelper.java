/*
 * Caches the signed-in doctor's profile in one SQLite table, with three list or object parts kept
 * as JSON through PatientHotchpotchDBHelper under the mobile number, 0 and a type key. insertUser
 * empties the table and writes one row. Tooltips, auth info, enabled modules and assistants go
 * into the row as Gson output, while bank card, favourite queries and dashboard banners go to the
 * side store; getUser reads both back and parses the JSON with Gson. updateUser rewrites every row
 * column for the matching mobile number, and updateSpecialty, updateClinicNewMsgNum and
 * updateDynamicData change only some columns. insertUser and updateUser first run saveAuthPic,
 * which may write an image file and swap the auth image data for a local path before it is stored.
 */
package com.garlalin.doctor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.bean.AuthInfo;
import com.garlalin.doctor.bean.BankCardInfo;
import com.garlalin.doctor.bean.DashboardInfo;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.bean.ToolTips;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstSysConfig;
import com.garlalin.doctor.tool.Base64;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.StringUtils;

import java.io.File;
import java.util.List;

public class UserDBHelper {

	/**
	 * Every statement here builds its SQL from this name, and upgrade drops the table by it.
	 */
	private static String TableName = "UserTable";

	/**
	 * The table has 36 columns after id, and insertUser binds its values by position in exactly
	 * this order, so adding or moving a column here means changing that VALUES list too.
	 */
	public static void create(SQLiteDatabase db) {
		if (null != db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " mobile_num VARCHAR," + " authentication_token VARCHAR,"
					+ " easemob_key VARCHAR," + " easemob_account VARCHAR,"
					+ " easemob_password VARCHAR," + " avatar_url VARCHAR,"
					+ " name VARCHAR," + " hospital VARCHAR," + " title VARCHAR,"
					+ " department VARCHAR," + "qrcode_md5 VARCHAR," + " state  VARCHAR,"
					+ " description  VARCHAR," + " clinic_id INTEGER," + " role VARCHAR,"
					+ " clinic_new_msg_num INTEGER," + " has_corp  INTEGER," + "speciality VARCHAR,"
					+ " tweets_count  INTEGER," + " following_doctors_count INTEGER,"
					+ " count_doctor_followers INTEGER," + " live_rooms_url VARCHAR,"
					+ " follow_ups_url  VARCHAR," + " doctor_live_rooms_url VARCHAR,"
					+ " writings_count  INTEGER," + " patients_count INTEGER,"
					+ " monthly_patients_count INTEGER," + " active_patients_count INTEGER,"
					+ " monthly_satisfied_glucose_records_rate  REAL," + " monthly_satisfied_hypertension_records_rate REAL,"
					+ " monthly_satisfied_glucose_records_rate_url VARCHAR," + " monthly_satisfied_hypertension_records_rate_url VARCHAR,"
					+ " tooltips VARCHAR," + " auth_info TEXT," + " enabled_modules," + " cloudoc_assistants)");
		}
	}

	/**
	 * The "1=1" clause removes every row; exceptions are printed and swallowed. Side-store entries
	 * are not touched here.
	 */
	public static synchronized void delAll(Context contex) {
		try {
			SQLiteDatabase db = DBHelperUtil.getDatabase(contex);
			db.delete(TableName, "1=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an empty name or a null cursor, and also when no row matches. If parsing
	 * throws, the exception is printed and whatever object has been built so far is returned.
	 */
	public static UserProfileInfo getUser(String userName, Context context) {
		UserProfileInfo userProfileInfo = null;
		if (TextUtils.isEmpty(userName))
			return userProfileInfo;
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		Cursor cursor = null;
		if (db != null) {
			cursor = db.rawQuery(
					"SELECT * FROM " + TableName
									+ " where mobile_num = ? ",
					new String[] { userName });
		}
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
			return null;
		}
		try {
			Gson gson;
			String bankCardGsonString;
			String tagsInfoString;
			// Each matching row replaces the object built from the row before, so the last row
			// wins; insertUser keeps only one row, so normally there is one.
			while (cursor.moveToNext()) {
				userProfileInfo = new UserProfileInfo();
				userProfileInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
				userProfileInfo.setMobile_num(cursor.getString(cursor.getColumnIndex("mobile_num")));
				userProfileInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
				userProfileInfo.setAuthentication_token(cursor.getString(cursor.getColumnIndex("authentication_token")));
				userProfileInfo.setEasemob_key(cursor.getString(cursor.getColumnIndex("easemob_key")));
				userProfileInfo.setEasemob_account(cursor.getString(cursor.getColumnIndex("easemob_account")));
				userProfileInfo.setEasemob_password(cursor.getString(cursor.getColumnIndex("easemob_password")));
				userProfileInfo.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
				userProfileInfo.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
				userProfileInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				userProfileInfo.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
				userProfileInfo.setQrcode_md5(cursor.getString(cursor.getColumnIndex("qrcode_md5")));
				userProfileInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
				userProfileInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				userProfileInfo.setClinic_id(cursor.getInt(cursor.getColumnIndex("clinic_id")));
				userProfileInfo.setRole(cursor.getString(cursor.getColumnIndex("role")));
				userProfileInfo.setClinic_new_msg_num(cursor.getInt(cursor.getColumnIndex("clinic_new_msg_num")));
				userProfileInfo.setHas_corp(cursor.getInt(cursor.getColumnIndex("has_corp")));
				userProfileInfo.setSpeciality(cursor.getString(cursor.getColumnIndex("speciality")));
				userProfileInfo.setTweets_count(cursor.getInt(cursor.getColumnIndex("tweets_count")));
				userProfileInfo.setFollowing_doctors_count(cursor.getInt(cursor.getColumnIndex("following_doctors_count")));
				userProfileInfo.setCount_doctor_followers(cursor.getInt(cursor.getColumnIndex("count_doctor_followers")));
				userProfileInfo.setLive_room_url(cursor.getString(cursor.getColumnIndex("live_rooms_url")));
				userProfileInfo.setFollow_ups_url(cursor.getString(cursor.getColumnIndex("follow_ups_url")));
				userProfileInfo.setDoctor_live_rooms_url(cursor.getString(cursor.getColumnIndex("doctor_live_rooms_url")));
				userProfileInfo.setWritings_count(cursor.getInt(cursor.getColumnIndex("writings_count")));
				userProfileInfo.setPatients_count(cursor.getInt(cursor.getColumnIndex("patients_count")));
				userProfileInfo.setMonthly_patients_count(cursor.getInt(cursor.getColumnIndex("monthly_patients_count")));
				userProfileInfo.setActive_patients_count(cursor.getInt(cursor.getColumnIndex("active_patients_count")));
				userProfileInfo.setMonthly_satisfied_glucose_records_rate(cursor.getFloat(cursor.getColumnIndex("monthly_satisfied_glucose_records_rate")));
				userProfileInfo.setMonthly_satisfied_hypertension_records_rate(cursor.getFloat(cursor.getColumnIndex("monthly_satisfied_hypertension_records_rate")));
				userProfileInfo.setMonthly_satisfied_glucose_records_rate_url(cursor.getString(cursor.getColumnIndex("monthly_satisfied_glucose_records_rate_url")));
				userProfileInfo.setMonthly_satisfied_hypertension_records_rate_url(cursor.getString(cursor.getColumnIndex("monthly_satisfied_hypertension_records_rate_url")));
				userProfileInfo.setEnabled_modules(cursor.getString(cursor.getColumnIndex("enabled_modules")));
				userProfileInfo.setCloudoc_assistants(cursor.getString(cursor.getColumnIndex("cloudoc_assistants")));

				// One Gson instance is shared by the five JSON parses of this row.
				gson = new Gson();

//				bank card
				bankCardGsonString = PatientHotchpotchDBHelper.getContent(db, userName, 0,
						"user_bank_card_type");
				// The lookup uses the same key triple that insertUser writes (mobile number, 0,
				// "user_bank_card_type"), so the two must stay in step; a null result leaves the
				// bank card unset.
				if (bankCardGsonString != null) {
					BankCardInfo bankCardInfo = gson.fromJson(bankCardGsonString,
							new TypeToken<BankCardInfo>() {
							}.getType());
					userProfileInfo.setBank_card(bankCardInfo);
				}

//				favourite_queries
				tagsInfoString = PatientHotchpotchDBHelper.getContent(db, userName, 0,
						"user_favourite_queries_type");
				if (tagsInfoString != null) {
					// The anonymous TypeToken keeps the List element type, so Gson builds TagsInfo
					// objects rather than generic maps.
					List<TagsInfo> tagsInfoList = gson.fromJson(tagsInfoString,
							new TypeToken<List<TagsInfo>>() {
							}.getType());
					userProfileInfo.setFavourite_queries(tagsInfoList);
				}

				// dashboard items
				String dashboardString = PatientHotchpotchDBHelper.getContent(db, userName, 0,
						"dashboard_banners");
				// Same keying as the bank card, with "dashboard_banners" as the type key.
				if (dashboardString != null) {
					List<DashboardInfo> dashboardBanners = gson.fromJson(dashboardString,
							new TypeToken<List<DashboardInfo>>() {
							}.getType());
					userProfileInfo.setDashboard_banners(dashboardBanners);
				}

				// tooltips
				String tip = cursor.getString(cursor.getColumnIndex("tooltips"));
				// The column holds Gson output written by insertUser or updateUser; a stored
				// "null" string parses back to a null ToolTips.
				if (tip != null) {
					ToolTips tooltips = gson.fromJson(tip,
							new TypeToken<ToolTips>() {
							}.getType());
					userProfileInfo.setTooltips(tooltips);
				}

				// AuthInfo
				String auth = cursor.getString(cursor.getColumnIndex("auth_info"));
				// After saveAuthPic has run on write, auth_image inside this JSON holds the local
				// file path, not base64 data.
				if (auth != null) {
					AuthInfo authInfo = gson.fromJson(auth,
							new TypeToken<AuthInfo>() {
							}.getType());
					userProfileInfo.setAuth_info(authInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor on both the normal and the exception path.
			if (cursor != null) {
				cursor.close();
			}
		}
		return userProfileInfo;
	}

	// 保存认证图片，并将auth_image替换为本地图片路径
	private static void saveAuthPic(UserProfileInfo userProfileInfo) {
		// 如果头像地址与认证信息中的头像不一致，以头像地址为准
		if (userProfileInfo.getAvatar_url() != null
				&& userProfileInfo.getAuth_info() != null
				&& !userProfileInfo.getAvatar_url().equals(
        userProfileInfo.getAuth_info().getAvatar())) {
			// The avatar URL is copied into the auth info only when both are present and differ.
			userProfileInfo.getAuth_info().setAvatar(
          userProfileInfo.getAvatar_url());
		}
		// 如果AuthInfo.auth_image是base64图片数据，说明有最新图片需要保存到本地
		AuthInfo authInfo = userProfileInfo.getAuth_info();
		if (authInfo != null && !StringUtils.isEmpty(authInfo.getAuth_image())) {
			// The prefix is found with contains, but substring removes its length from the start
			// of the string, so the value is expected to begin with it; for example
			// "data:image/png;base64,XYZ" leaves "XYZ".
			if (authInfo.getAuth_image().contains("data:image/png;base64,")) {
				// The prefix is 22 characters long.
				String image = authInfo.getAuth_image().substring(
						"data:image/png;base64,".length());
				byte[] data = Base64.decode(image);
				// The directory is created before saving so the bitmap has a parent folder to go
				// into.
				File file = new File(ConstSysConfig.DOCTOR_AUTH_PICDIR);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Each save goes to the same fixed path, so a newer image overwrites the older
				// one.
				FileService.saveBitmap(ImageUtil.getPicFromBytes(data),
						ConstSysConfig.DOCTOR_AUTH_PICPATH);
				// Once replaced, auth_image holds the path, so a later call with the same object
				// no longer finds the prefix and skips decoding; the stored auth_info JSON then
				// carries the path.
				authInfo.setAuth_image(ConstSysConfig.DOCTOR_AUTH_PICPATH);
				userProfileInfo.setAuth_info(authInfo);
			}
		}
	}

	/**
	 * saveAuthPic runs before the database check, so the image file may be written even when no
	 * row is stored.
	 */
	public static synchronized void insertUser(UserProfileInfo userProfileInfo,
			Context context) {

		saveAuthPic(userProfileInfo);

		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {

				// Clearing first leaves at most one profile row, so after this getUser for any
				// other mobile number returns null.
				db.delete(TableName, "1=1", null);
				// The values follow create's column order one for one; a null speciality is stored
				// as "", and the four trailing objects are stored as Gson JSON strings.
				db.execSQL(
						"INSERT INTO "
								+ TableName
								+ " VALUES(null, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { userProfileInfo.getMobile_num(),
								userProfileInfo.getAuthentication_token(),
								userProfileInfo.getEasemob_key(),
								userProfileInfo.getEasemob_account(),
								userProfileInfo.getEasemob_password(),
								userProfileInfo.getAvatar_url(),
								userProfileInfo.getName(),
								userProfileInfo.getHospital(),
								userProfileInfo.getTitle(),
								userProfileInfo.getDepartment(),
								userProfileInfo.getQrcode_md5(),
								userProfileInfo.getState(),
								userProfileInfo.getDescription(),
								userProfileInfo.getClinic_id(),
								userProfileInfo.getRole(),
								userProfileInfo.getClinic_new_msg_num(),
								userProfileInfo.getHas_corp(),
								userProfileInfo.getSpeciality() == null ? "" : userProfileInfo.getSpeciality(),
								userProfileInfo.getTweets_count(),
								userProfileInfo.getFollowing_doctors_count(),
								userProfileInfo.getCount_doctor_followers(),
								userProfileInfo.getLive_rooms_url(),
								userProfileInfo.getFollow_ups_url(),
								userProfileInfo.getDoctor_live_rooms_url(),
								userProfileInfo.getWritings_count(),
								userProfileInfo.getPatients_count(),
								userProfileInfo.getMonthly_patients_count(),
								userProfileInfo.getActive_patients_count(),
                userProfileInfo.getMonthly_satisfied_glucose_records_rate(),
                userProfileInfo.getMonthly_satisfied_hypertension_records_rate(),
                userProfileInfo.getMonthly_satisfied_glucose_records_rate_url(),
                userProfileInfo.getMonthly_satisfied_hypertension_records_rate_url(),
                new Gson().toJson(userProfileInfo.getTooltips()),
                new Gson().toJson(userProfileInfo.getAuth_info()),
                new Gson().toJson(userProfileInfo.getEnabled_modules()),
                new Gson().toJson(userProfileInfo.getCloudoc_assistants()) });
				// bank card
				String bankCardGsonString;
				// The bank card is written only when present, unlike the two lists below, which
				// are written every time.
				if (userProfileInfo.getBank_card() != null) {
					bankCardGsonString = new Gson().toJson(userProfileInfo.getBank_card());
					PatientHotchpotchDBHelper.insertContent(db,
							userProfileInfo.getMobile_num(), 0,
							"user_bank_card_type", bankCardGsonString);
				}
				// favourite queries
				// When the list is null, Gson writes "null", which getUser parses back to null.
				String favouriteQueriesJson = new Gson().toJson(userProfileInfo.getFavourite_queries());
				// The same open handle is passed on, and the key is the mobile number with 0,
				// matching what getUser reads.
				PatientHotchpotchDBHelper.insertContent(db,
						userProfileInfo.getMobile_num(), 0,
						"user_favourite_queries_type",
						favouriteQueriesJson);
				// dashboard items
				String dashboardJson = new Gson().toJson(userProfileInfo.getDashboard_banners());
				PatientHotchpotchDBHelper.insertContent(db,
						userProfileInfo.getMobile_num(), 0,
						"dashboard_banners",
						dashboardJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches on mobile_num; if no row has it, nothing changes. Bank card, favourite queries and
	 * dashboard banners in the side store are not written here, so they keep whatever insertUser
	 * stored.
	 */
	public static synchronized void updateUser(UserProfileInfo userProfileInfo,
			Context context) {
		saveAuthPic(userProfileInfo);
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("mobile_num", userProfileInfo.getMobile_num());
				cv.put("authentication_token", userProfileInfo.getAuthentication_token());
				cv.put("easemob_key", userProfileInfo.getEasemob_key());
				cv.put("easemob_account", userProfileInfo.getEasemob_account());
				cv.put("easemob_password", userProfileInfo.getEasemob_password());
				cv.put("avatar_url", userProfileInfo.getAvatar_url());
				cv.put("name", userProfileInfo.getName());
				cv.put("hospital", userProfileInfo.getHospital());
				cv.put("title", userProfileInfo.getTitle());
				cv.put("department", userProfileInfo.getDepartment());
				cv.put("qrcode_md5", userProfileInfo.getQrcode_md5());
				cv.put("state", userProfileInfo.getState());
				cv.put("description", userProfileInfo.getDescription());
				cv.put("clinic_id", userProfileInfo.getClinic_id());
				cv.put("role", userProfileInfo.getRole());
				cv.put("clinic_new_msg_num", userProfileInfo.getClinic_new_msg_num());
				cv.put("has_corp", userProfileInfo.getHas_corp());
				// As in insertUser, null becomes "", so getUser returns an empty string rather
				// than null.
				cv.put("speciality", userProfileInfo.getSpeciality() == null ? "" : userProfileInfo.getSpeciality());
				cv.put("tweets_count", userProfileInfo.getTweets_count());
				cv.put("following_doctors_count", userProfileInfo.getFollowing_doctors_count());
				cv.put("count_doctor_followers", userProfileInfo.getCount_doctor_followers());
				cv.put("live_rooms_url", userProfileInfo.getLive_rooms_url());
				cv.put("follow_ups_url", userProfileInfo.getFollow_ups_url());
				cv.put("doctor_live_rooms_url", userProfileInfo.getDoctor_live_rooms_url());
				cv.put("writings_count", userProfileInfo.getWritings_count());
				cv.put("patients_count", userProfileInfo.getPatients_count());
				cv.put("monthly_patients_count", userProfileInfo.getMonthly_patients_count());
				cv.put("active_patients_count", userProfileInfo.getActive_patients_count());
				cv.put("monthly_satisfied_glucose_records_rate", userProfileInfo.getMonthly_satisfied_glucose_records_rate());
				cv.put("monthly_satisfied_hypertension_records_rate", userProfileInfo.getMonthly_satisfied_hypertension_records_rate());
				cv.put("monthly_satisfied_glucose_records_rate_url", userProfileInfo.getMonthly_satisfied_glucose_records_rate_url());
				cv.put("monthly_satisfied_hypertension_records_rate_url", userProfileInfo.getMonthly_satisfied_hypertension_records_rate_url());
				// These four columns receive Gson output, matching how getUser and insertUser
				// treat them.
				cv.put("tooltips", new Gson().toJson(userProfileInfo.getTooltips()));
				cv.put("auth_info", new Gson().toJson(userProfileInfo.getAuth_info()));
				cv.put("enabled_modules", new Gson().toJson(userProfileInfo.getEnabled_modules()));
				cv.put("cloudoc_assistants", new Gson().toJson(userProfileInfo.getCloudoc_assistants()));
				db.update(TableName, cv, "mobile_num=? ", new String[] { userProfileInfo.getMobile_num() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Unlike insertUser and updateUser, a null specialty is stored as given and not turned into
	 * "".
	 */
	public static synchronized void updateSpecialty(String mobile, String specialty,
			Context context) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("speciality", specialty);
				db.update(TableName, cv, " mobile_num = ? ",
						new String[] { mobile });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes only the clinic message count of the row with this mobile number; all other columns
	 * stay as they are.
	 */
	public static synchronized void updateClinicNewMsgNum(String mobile, int num,
			Context context) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("clinic_new_msg_num", num);
		db.update(TableName, cv, " mobile_num = ? ", new String[] { mobile });
	}

	/**
	 * Writes only six counter columns; active_patients_count and the monthly rates change only
	 * through insertUser or updateUser.
	 */
	public static synchronized void updateDynamicData(UserProfileInfo userProfileInfo,
			Context context) {
		SQLiteDatabase db = DBHelperUtil.getDatabase(context);
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("count_doctor_followers", userProfileInfo.getCount_doctor_followers());
				cv.put("following_doctors_count", userProfileInfo.getFollowing_doctors_count());
				cv.put("tweets_count", userProfileInfo.getTweets_count());
				cv.put("writings_count", userProfileInfo.getWritings_count());
				cv.put("patients_count", userProfileInfo.getPatients_count());
				cv.put("monthly_patients_count", userProfileInfo.getMonthly_patients_count());
				db.update(TableName, cv, " mobile_num = ? ", new String[] { userProfileInfo.getMobile_num() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The branches form an else-if chain, so only the first one that matches runs. Below 18 the
	 * table is dropped and rebuilt with every current column, which loses the cached profile.
	 * Versions 18 to 21 get two added columns, and 22 or 23 get one; for example oldVersion 20
	 * takes the second branch only.
	 */
	public static void upgrade(
			SQLiteDatabase db,
			int oldVersion,
			int newVersion,
			Context context) {
		String sql;
		if (oldVersion < 18) {
			sql = "drop table if exists " + TableName;
			db.execSQL(sql);
			create(db);
		}else if (oldVersion < 22){
			// Before the columns are added, "person_info_update" is set to 0 in the
			// "androidClient" preferences; commit writes it synchronously.
			SharedPreferences sharedPreferences = context.getSharedPreferences("androidClient", Context.MODE_PRIVATE);
			sharedPreferences.edit().putLong("person_info_update", 0).commit();
			sql = " ALTER TABLE " + TableName + " ADD COLUMN enabled_modules VARCHAR ";
			db.execSQL(sql);
			sql = " ALTER TABLE " + TableName + " ADD COLUMN cloudoc_assistants VARCHAR ";
			db.execSQL(sql);
		}else if (oldVersion < 24){
			// Same preference reset as the branch above, followed by a single added column.
			SharedPreferences sharedPreferences = context.getSharedPreferences("androidClient", Context.MODE_PRIVATE);
			sharedPreferences.edit().putLong("person_info_update", 0).commit();
			sql = " ALTER TABLE " + TableName + " ADD COLUMN cloudoc_assistants VARCHAR ";
			db.execSQL(sql);
		}
	}
}
