/*
 * Holds the logged-in doctor's profile and extends UserInfo for the role; it carries account
 * fields, clinic data, counters, rates, link strings and nested objects. It moves through an
 * Android Parcel in one fixed field sequence and reaches the inherited role through getRole and
 * setRole. Nested Parcelables are written whole and lists element by element, while the assistants
 * and the board message go as Gson JSON strings. Two setter overloads rebuild enabled_modules and
 * the assistants from JSON text, and getBoardMessage and getAnnouncements fall back on
 * enabled_modules when their own field is null.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class UserProfileInfo extends UserInfo implements Parcelable {

	/**
	 * The clinic message board shown on the home page; only its title is read.
	 */
	public static class BoardMessage {
		/**
		 * Gson reads and writes this class by its fields, so any field added to BoardMessage is
		 * carried through the parcel's JSON string with no further changes.
		 */
		private String name;

		public String getName() {
			return name;
		}
	}

	private int id;
	private String mobile_num;
	private String authentication_token;
	private String easemob_key;
	private String easemob_account;
	private String easemob_password;
	private String avatar_url;
	private String name;
	private String hospital;
	private String title;
	private String department;
	private String qrcode_md5;
	private String state;
	private String description;
	private int clinic_id;
	private int clinic_new_msg_num;
	private int has_corp;
	private String speciality;
	private int tweets_count;
	private int following_doctors_count;
	private int count_doctor_followers;
	private String live_rooms_url;
	private String follow_ups_url;
	private String doctor_live_rooms_url;
	private int writings_count;
	private int patients_count;
	private int monthly_patients_count;
	private int active_patients_count;
	private float monthly_satisfied_glucose_records_rate;
	private float monthly_satisfied_hypertension_records_rate;
	private String monthly_satisfied_glucose_records_rate_url;
	private String monthly_satisfied_hypertension_records_rate_url;
	private ToolTips tooltips;
	private AuthInfo auth_info;
	/**
	 * Filled either directly or from JSON by setEnabled_modules. getBoardMessage and
	 * getAnnouncements look for module names in it, so a null list turns off both fallbacks.
	 */
	private List<String> enabled_modules;
	private AssistantsInfo cloudoc_assistants;
	private BankCardInfo bank_card;
	private List<TagsInfo> favourite_queries;
	private List<DashboardInfo> dashboard_banners;
	private List<InvitationInfo> joined_projects;
	private List<InvitationInfo> recommend_projects;
	/**
	 * Stays null unless set by Gson or read from a parcel; getBoardMessage can report a board even
	 * when this field is null.
	 */
	private BoardMessage boardMessage;
	/**
	 * Typed Object, so whatever value arrives is kept as it is. It crosses the parcel through
	 * writeValue and must be a type Parcel can write.
	 */
	private Object announcements;

	public UserProfileInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMobile_num() {
		return mobile_num;
	}

	public void setMobile_num(String mobile_num) {
		this.mobile_num = mobile_num;
	}

	public String getAuthentication_token() {
		return authentication_token;
	}

	public void setAuthentication_token(String authentication_token) {
		this.authentication_token = authentication_token;
	}

	public String getEasemob_key() {
		return easemob_key;
	}

	public void setEasemob_key(String easemob_key) {
		this.easemob_key = easemob_key;
	}

	public String getEasemob_account() {
		return easemob_account;
	}

	public void setEasemob_account(String easemob_account) {
		this.easemob_account = easemob_account;
	}

	public String getEasemob_password() {
		return easemob_password;
	}

	public void setEasemob_password(String easemob_password) {
		this.easemob_password = easemob_password;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getQrcode_md5() {
		return qrcode_md5;
	}

	public void setQrcode_md5(String qrcode_md5) {
		this.qrcode_md5 = qrcode_md5;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getClinic_id() {
		return clinic_id;
	}

	public void setClinic_id(int clinic_id) {
		this.clinic_id = clinic_id;
	}

	public int getClinic_new_msg_num() {
		return clinic_new_msg_num;
	}

	public void setClinic_new_msg_num(int clinic_new_msg_num) {
		this.clinic_new_msg_num = clinic_new_msg_num;
	}

	public int getHas_corp() {
		return has_corp;
	}

	public void setHas_corp(int has_corp) {
		this.has_corp = has_corp;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public int getTweets_count() {
		return tweets_count;
	}

	public void setTweets_count(int tweets_count) {
		this.tweets_count = tweets_count;
	}

	public int getFollowing_doctors_count() {
		return following_doctors_count;
	}

	public void setFollowing_doctors_count(int following_doctors_count) {
		this.following_doctors_count = following_doctors_count;
	}

	public int getCount_doctor_followers() {
		return count_doctor_followers;
	}

	public void setCount_doctor_followers(int count_doctor_followers) {
		this.count_doctor_followers = count_doctor_followers;
	}

	public String getLive_rooms_url() {
		return live_rooms_url;
	}

	public void setLive_room_url(String live_rooms_url) {
		this.live_rooms_url = live_rooms_url;
	}

	public String getFollow_ups_url() {
		return follow_ups_url;
	}

	public void setFollow_ups_url(String follow_ups_url) {
		this.follow_ups_url = follow_ups_url;
	}

	public String getDoctor_live_rooms_url() {
		return doctor_live_rooms_url;
	}

	public void setDoctor_live_rooms_url(String doctor_live_rooms_url) {
		this.doctor_live_rooms_url = doctor_live_rooms_url;
	}

	public int getWritings_count() {
		return writings_count;
	}

	public void setWritings_count(int writings_count) {
		this.writings_count = writings_count;
	}

	public int getPatients_count() {
		return patients_count;
	}

	public void setPatients_count(int patients_count) {
		this.patients_count = patients_count;
	}

	public int getMonthly_patients_count() {
		return monthly_patients_count;
	}

	public void setMonthly_patients_count(int monthly_patients_count) {
		this.monthly_patients_count = monthly_patients_count;
	}

	public int getActive_patients_count() {
		return active_patients_count;
	}

	public void setActive_patients_count(int active_patients_count) {
		this.active_patients_count = active_patients_count;
	}

	public float getMonthly_satisfied_glucose_records_rate() {
		return monthly_satisfied_glucose_records_rate;
	}

	public void setMonthly_satisfied_glucose_records_rate(float monthly_satisfied_glucose_records_rate) {
		this.monthly_satisfied_glucose_records_rate = monthly_satisfied_glucose_records_rate;
	}

	public float getMonthly_satisfied_hypertension_records_rate() {
		return monthly_satisfied_hypertension_records_rate;
	}

	public void setMonthly_satisfied_hypertension_records_rate(float monthly_satisfied_hypertension_records_rate) {
		this.monthly_satisfied_hypertension_records_rate = monthly_satisfied_hypertension_records_rate;
	}

	public String getMonthly_satisfied_glucose_records_rate_url() {
		return monthly_satisfied_glucose_records_rate_url;
	}

	public void setMonthly_satisfied_glucose_records_rate_url(String monthly_satisfied_glucose_records_rate_url) {
		this.monthly_satisfied_glucose_records_rate_url = monthly_satisfied_glucose_records_rate_url;
	}

	public String getMonthly_satisfied_hypertension_records_rate_url() {
		return monthly_satisfied_hypertension_records_rate_url;
	}

	public void setMonthly_satisfied_hypertension_records_rate_url(String monthly_satisfied_hypertension_records_rate_url) {
		this.monthly_satisfied_hypertension_records_rate_url = monthly_satisfied_hypertension_records_rate_url;
	}

	public ToolTips getTooltips() {
		return tooltips;
	}

	public void setTooltips(ToolTips tooltips) {
		this.tooltips = tooltips;
	}

	public AuthInfo getAuth_info() {
		return auth_info;
	}

	public void setAuth_info(AuthInfo auth_info) {
		this.auth_info = auth_info;
	}

	public List<String> getEnabled_modules() {
		return enabled_modules;
	}

	/**
	 * Restores the list from the JSON that UserDBHelper stored with Gson.toJson.
	 */
	public void setEnabled_modules(String json) {
		// The anonymous TypeToken subclass keeps the element type String at run time, which
		// List.class alone could not. A null json gives a null list, and malformed text throws
		// JsonSyntaxException before the field changes, leaving the old list in place.
		this.enabled_modules = new Gson().fromJson(json, new TypeToken<List<String>>() {
		}.getType());
	}

	public AssistantsInfo getCloudoc_assistants() {
		return cloudoc_assistants;
	}

	public void setCloudoc_assistants(AssistantsInfo cloudoc_assistants) {
		this.cloudoc_assistants = cloudoc_assistants;
	}

	/**
	 * Restores the assistants from the JSON that UserDBHelper stored with Gson.toJson.
	 */
	public void setCloudoc_assistants(String json) {
		// Follows the same rules as setEnabled_modules: null json sets null, and bad JSON throws
		// before the field changes. Because two one-argument overloads exist, a call that passes a
		// bare null does not compile; cast it to pick one.
		this.cloudoc_assistants = new Gson().fromJson(json, AssistantsInfo.class);
	}

	public BankCardInfo getBank_card() {
		return bank_card;
	}

	public void setBank_card(BankCardInfo bank_card) {
		this.bank_card = bank_card;
	}

	public List<TagsInfo> getFavourite_queries() {
		return favourite_queries;
	}

	public void setFavourite_queries(List<TagsInfo> favourite_queries) {
		this.favourite_queries = favourite_queries;
	}

	public List<DashboardInfo> getDashboard_banners() {
		return dashboard_banners;
	}

	public void setDashboard_banners(List<DashboardInfo> dashboard_banners) {
		this.dashboard_banners = dashboard_banners;
	}

	public List<InvitationInfo> getJoined_projects() {
		return joined_projects;
	}

	public List<InvitationInfo> getRecommend_projects() {
		return recommend_projects;
	}

	/**
	 * The local profile row keeps only enabled_modules, so a board enabled there stands for one.
	 */
	public BoardMessage getBoardMessage() {
		// There are three cases. A stored board is returned as it is. With no board but
		// board_messages in enabled_modules, a fresh empty BoardMessage is made on every call and
		// not kept, so its getName is null and two calls give different objects. Otherwise the
		// result is null. For example, enabled_modules of ["board_messages"] with no board gives a
		// new board, and a null list gives null.
		if (boardMessage == null && enabled_modules != null && enabled_modules.contains("board_messages")) {
			return new BoardMessage();
		}
		return boardMessage;
	}

	/**
	 * Likewise a clinic with the "announcements" module enabled has a bulletin board.
	 */
	public Object getAnnouncements() {
		// When announcements is null and enabled_modules names announcements, the enabled_modules
		// list itself is returned, so callers should only test the result for null and not read it
		// as announcement content. For example, ["announcements", "board_messages"] with no
		// announcements returns that two-item list; without that name the result is null.
		if (announcements == null && enabled_modules != null && enabled_modules.contains("announcements")) {
			return enabled_modules;
		}
		return announcements;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.id);
		dest.writeString(this.mobile_num);
		dest.writeString(this.authentication_token);
		dest.writeString(this.easemob_key);
		dest.writeString(this.easemob_account);
		dest.writeString(this.easemob_password);
		dest.writeString(this.avatar_url);
		dest.writeString(this.name);
		dest.writeString(this.hospital);
		dest.writeString(this.title);
		dest.writeString(this.department);
		dest.writeString(this.qrcode_md5);
		dest.writeString(this.state);
		dest.writeString(this.description);
		dest.writeInt(this.clinic_id);
		// role is a private field of UserInfo, so it is written here through getRole and restored
		// with setRole at the matching position in the constructor.
		dest.writeString(getRole());
		dest.writeInt(this.clinic_new_msg_num);
		dest.writeInt(this.has_corp);
		dest.writeString(this.speciality);
		dest.writeInt(this.tweets_count);
		dest.writeInt(this.following_doctors_count);
		dest.writeInt(this.count_doctor_followers);
		dest.writeString(this.live_rooms_url);
		dest.writeString(this.follow_ups_url);
		dest.writeString(this.doctor_live_rooms_url);
		dest.writeInt(this.writings_count);
		dest.writeInt(this.patients_count);
		dest.writeInt(this.monthly_patients_count);
		dest.writeInt(this.active_patients_count);
		dest.writeFloat(this.monthly_satisfied_glucose_records_rate);
		dest.writeFloat(this.monthly_satisfied_hypertension_records_rate);
		dest.writeString(this.monthly_satisfied_glucose_records_rate_url);
		dest.writeString(this.monthly_satisfied_hypertension_records_rate_url);
		// writeParcelable stores the concrete class name before the contents; a null writes only a
		// marker, which readParcelable turns back into null.
		dest.writeParcelable(this.tooltips, flags);
		dest.writeParcelable(this.auth_info, flags);
		// Each module name goes as a String element; a null list is written as a marker and reads
		// back as null.
		dest.writeList(this.enabled_modules);
		// The assistants cross as Gson JSON text rather than as a Parcelable. A null object is
		// written as a null string, which Gson reads back as null.
		dest.writeString(this.cloudoc_assistants == null ? null : new Gson().toJson(this.cloudoc_assistants));
		dest.writeParcelable(this.bank_card, flags);
		dest.writeList(this.favourite_queries);
		dest.writeList(this.dashboard_banners);
		dest.writeList(this.joined_projects);
		dest.writeList(this.recommend_projects);
		// The board travels the same way as the assistants, as JSON text built by Gson or a null
		// string when there is none. The raw field is written, not the value that getBoardMessage
		// would return.
		dest.writeString(this.boardMessage == null ? null : new Gson().toJson(this.boardMessage));
		// writeValue tags the runtime type of announcements, so null or any type Parcel supports
		// round-trips and other types throw here. The field is written, not the getAnnouncements
		// result.
		dest.writeValue(this.announcements);
	}

	/**
	 * Android looks this field up by the name CREATOR to rebuild a profile, for example from an
	 * Intent extra; newArray gives typed arrays.
	 */
	public static final Creator<UserProfileInfo> CREATOR = new Creator<UserProfileInfo>() {
		@Override
		public UserProfileInfo createFromParcel(Parcel in) {
			return new UserProfileInfo(in);
		}

		@Override
		public UserProfileInfo[] newArray(int size) {
			return new UserProfileInfo[size];
		}
	};

	/**
	 * Reached only through CREATOR. Every read must sit at the same position as its write, because
	 * with dozens of mixed ints, strings and floats one shifted read misaligns everything after
	 * it, often without an exception.
	 */
	private UserProfileInfo(Parcel in) {
		this.id = in.readInt();
		this.mobile_num = in.readString();
		this.authentication_token = in.readString();
		this.easemob_key = in.readString();
		this.easemob_account = in.readString();
		this.easemob_password = in.readString();
		this.avatar_url = in.readString();
		this.name = in.readString();
		this.hospital = in.readString();
		this.title = in.readString();
		this.department = in.readString();
		this.qrcode_md5 = in.readString();
		this.state = in.readString();
		this.description = in.readString();
		this.clinic_id = in.readInt();
		// Role is restored through the inherited setter, between clinic_id and clinic_new_msg_num,
		// as it was written.
		setRole(in.readString());
		this.clinic_new_msg_num = in.readInt();
		this.has_corp = in.readInt();
		this.speciality = in.readString();
		this.tweets_count = in.readInt();
		this.following_doctors_count = in.readInt();
		this.count_doctor_followers = in.readInt();
		this.live_rooms_url = in.readString();
		this.follow_ups_url = in.readString();
		this.doctor_live_rooms_url = in.readString();
		this.writings_count = in.readInt();
		this.patients_count = in.readInt();
		this.monthly_patients_count = in.readInt();
		this.active_patients_count = in.readInt();
		this.monthly_satisfied_glucose_records_rate = in.readFloat();
		this.monthly_satisfied_hypertension_records_rate = in.readFloat();
		this.monthly_satisfied_glucose_records_rate_url = in.readString();
		this.monthly_satisfied_hypertension_records_rate_url = in.readString();
		// Each nested Parcelable is resolved with its own class's loader, and a null written
		// earlier comes back as null.
		this.tooltips = in.readParcelable(ToolTips.class.getClassLoader());
		this.auth_info = in.readParcelable(AuthInfo.class.getClassLoader());
		// readArrayList returns a raw ArrayList, which is assigned to the typed field without a
		// check; its elements are whatever was written, here Strings.
		this.enabled_modules = in.readArrayList(String.class.getClassLoader());
		// Gson turns the JSON text back into an AssistantsInfo, and a null string gives null,
		// matching the null case in writeToParcel.
		this.cloudoc_assistants = new Gson().fromJson(in.readString(), AssistantsInfo.class);
		this.bank_card = in.readParcelable(BankCardInfo.class.getClassLoader());
		this.favourite_queries = in.readArrayList(TagsInfo.class.getClassLoader());
		this.dashboard_banners = in.readArrayList(DashboardInfo.class.getClassLoader());
		this.joined_projects = in.readArrayList(InvitationInfo.class.getClassLoader());
		this.recommend_projects = in.readArrayList(InvitationInfo.class.getClassLoader());
		// Rebuilds the stored board from JSON, or null when none was written, so a board that
		// getBoardMessage created on the fly is never restored as a stored one.
		this.boardMessage = new Gson().fromJson(in.readString(), BoardMessage.class);
		// The loader of this object's runtime class resolves any Parcelable class named in the
		// announcements value.
		this.announcements = in.readValue(getClass().getClassLoader());
	}
}
