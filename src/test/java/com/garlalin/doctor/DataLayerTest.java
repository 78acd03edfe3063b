/*
 * Checks the database helpers by writing users, patients, groups and search keywords through them
 * and reading each back in the app context from the base class. Sign-in, preferences and the seed
 * mobile number come from AppTestBase. The small builders at the end make beans with only the
 * fields each check needs.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.SearchHistoryInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.DBHelperUtil;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientHotchpotchDBHelper;
import com.garlalin.doctor.database.SearchHistoryDBHelper;
import com.garlalin.doctor.database.UserDBHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the data layer's jobs rest on, through the first commit's DB helpers. */
public class DataLayerTest extends AppTestBase {

	@Test
	public void userSavedAtSignInReadsBackByMobile() {
		// Sign-in saves the seed user, so the token read back should equal the one kept in
		// preferences.
		signIn();
		UserProfileInfo user = UserDBHelper.getUser(SEED_MOBILE, app());
		assertEquals(SEED_MOBILE, user.getMobile_num());
		assertEquals(prefs().getString("token", ""), user.getAuthentication_token());
		assertEquals(1, user.getDashboard_banners().size());
		// A number that was never saved gives null, not an empty profile.
		assertNull(UserDBHelper.getUser("13800000001", app()));
		// The dashboard banners are read even where no favourite queries are stored.
		PatientHotchpotchDBHelper.delContent(DBHelperUtil.getDatabase(app()), SEED_MOBILE, 0,
				"user_favourite_queries_type");
		// The seed user's favourite-queries content was just deleted, so this read has no
		// favourite queries but must still return the one banner.
		user = UserDBHelper.getUser(SEED_MOBILE, app());
		assertNull(user.getFavourite_queries());
		assertNotNull(user.getDashboard_banners());
		assertEquals(1, user.getDashboard_banners().size());
	}

	@Test
	public void patientSyncTimeIsTheNewestUpdateOfThatDoctor() {
		// With no rows stored for "me", the sync time is 0.
		assertEquals(0, PatientDBHelper.getLastTime("me", app()));
		PatientDBHelper.insertPatients("me", Arrays.asList(patient(1, 100), patient(2, 250)), app());
		PatientDBHelper.insertPatients("other", Arrays.asList(patient(3, 900)), app());
		// 250 is the larger of 100 and 250 for "me"; the 900 row belongs to "other" and is left
		// out, so the time is per doctor.
		assertEquals(250, PatientDBHelper.getLastTime("me", app()));
		// A new list replaces the cached one.
		PatientDBHelper.insertPatients("me", Arrays.asList(patient(1, 120)), app());
		// Only uid 1 at 120 remains after the replacement, so the maximum falls from 250 to 120
		// and the count is 1.
		assertEquals(120, PatientDBHelper.getLastTime("me", app()));
		assertEquals(1, PatientDBHelper.getPatientsNum("me", app()));
	}

	@Test
	public void profileWithAvatarButNoAuthInfoIsSaved() {
		UserProfileInfo user = new UserProfileInfo();
		user.setMobile_num("13800000009");
		user.setAvatar_url("http://img/a.png");
		// Only the mobile number and avatar are set; no token or other auth fields.
		UserDBHelper.insertUser(user, app());
		assertEquals("http://img/a.png", UserDBHelper.getUser("13800000009", app()).getAvatar_url());
	}

	@Test
	public void patientUpdateFindsTheRowByUidAndKeepsTheWeight() {
		PatientInfo p = patient(1, 100);
		p.setEasemob_account("p_old");
		p.setWeight(65.5);
		PatientDBHelper.insertOrUpdatePatient("doctor9", p, app());
		// Doubles are compared with a 0.001 tolerance.
		assertEquals(65.5, PatientDBHelper.getPatient("doctor9", 1, app()).getWeight(), 0.001);
		p.setEasemob_account("p_new");
		p.setName("新名字");
		// The easemob account has changed, so the row must be found by doctor and uid 1 for the
		// new name to read back.
		PatientDBHelper.insertOrUpdatePatient("doctor9", p, app());
		assertEquals("新名字", PatientDBHelper.getPatient("doctor9", 1, app()).getName());
	}

	@Test
	public void savingOneOfTwoSameIdGroupsKeepsItsType() {
		// Groups of both types share id 1; the third save should rename only the one of group
		// type.
		GroupDBHelper.insertOrUpdateGroup("doctor9", group(1, GroupDBHelper.group_type_doctor, "医生组"), app());
		GroupDBHelper.insertOrUpdateGroup("doctor9", group(1, GroupDBHelper.group_type_group, "患者组"), app());
		GroupDBHelper.insertOrUpdateGroup("doctor9", group(1, GroupDBHelper.group_type_group, "改名"), app());
		assertEquals("改名", GroupDBHelper.getGroup("doctor9", 1, GroupDBHelper.group_type_group, app()).getName());
		assertEquals("医生组", GroupDBHelper.getGroup("doctor9", 1, GroupDBHelper.group_type_doctor, app()).getName());
		// asked for by its own type, the patient group is listed once
		assertEquals(1, GroupDBHelper.getGroups("doctor9", GroupDBHelper.group_type_group, app(), true).size());
	}

	/**
	 * Each group lists patient 5, in a list that can be changed later.
	 */
	private GroupingInfo group(int id, String type, String name) {
		GroupingInfo g = new GroupingInfo();
		g.setId(id);
		g.setType(type);
		g.setName(name);
		g.setPatient_ids(new ArrayList<Integer>(Arrays.asList(5)));
		return g;
	}

	@Test
	public void searchHistoryCountsRepeatsNewestFirst() throws Exception {
		tip("me", "糖尿病");
		tip("me", "张三");
		// A keyword of only a space is not kept, so "me" ends with two entries: the two diabetes
		// searches count as one entry, and "other" has its own list.
		tip("me", " ");
		tip("other", "血压");
		tip("me", "糖尿病");
		List<SearchHistoryInfo> history = SearchHistoryDBHelper.getSearchHistoryInfo("me", app());
		assertEquals(2, history.size());
		// The repeated keyword was searched last, so it comes first, with frequency 2.
		assertEquals("糖尿病", history.get(0).getKeyWord());
		assertEquals(2, history.get(0).getFrequency());
		assertEquals(1, history.get(1).getFrequency());
	}

	private void tip(String my, String word) throws InterruptedException {
		SearchHistoryInfo info = new SearchHistoryInfo();
		info.setKeyWord(word);
		SearchHistoryDBHelper.insertSearchHistory(my, info, app());
		// The 5 ms pause makes each save happen later than the one before, so newest-first order
		// is well defined.
		Thread.sleep(5);
	}

	/**
	 * The yyid and name are built from the uid; updatedAt feeds getLastTime.
	 */
	private PatientInfo patient(int uid, long updatedAt) {
		PatientInfo p = new PatientInfo();
		p.setUid(uid);
		p.setYyid("yy" + uid);
		p.setName("患者" + uid);
		p.setService_level("general");
		p.setUpdated_at(updatedAt);
		return p;
	}
}
