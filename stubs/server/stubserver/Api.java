/*
 * Part of the stand-in clinic backend (see StubServer): the route table. A request's path is
 * turned into a key such as "GET patients/{}/detail" (numeric segments become {} and are kept in
 * order); the switch below, and the one in Feed, serve each key from the Store's collections.
 * Writes (POST, PUT, PATCH) share the key prefix "POST".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * Answers the app's API calls from the Store's in-memory collections, so no outside service is
 * reached. handle builds the route key and, unless the path is in OPEN, finds the caller by
 * comparing the x-doctor-mobilenum and x-doctor-token headers with a stored doctor. It then tries
 * route (which falls through to health and cases) and then Feed, all while holding the Store's
 * lock. A key no switch knows gets a 404 envelope, and a thrown Fail becomes a 200 envelope
 * carrying the Fail's code. Verification codes and reset tokens live only in this object's two
 * maps and last only as long as it does.
 */
final class Api {

	/** Returned by a switch that does not know the key. */
	static final Object NONE = new Object();
	private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("doctors/sign_in", "doctors/sign_up", "sms",
			"voice_verify", "doctors/password_resets/verify_mobile_num", "doctors/password_resets", "product/getCommentListByProductId",
			"servletlog/log"));
	private static final long DAY = 86400;
	/** Per-doctor lists in groups/list_with_doctors get ids above this, apart from custom group ids. */
	private static final long DOCTOR_GROUP = 100000;

	final Store s;
	private final Feed feed;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> resetTokens = new HashMap<String, String>();

	Api(Store store) {
		s = store;
		feed = new Feed(this);
	}

	/** A refusal: the envelope's success code and message. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One API call: the request, the path's numeric ids, the JSON body and the caller. */
	static final class Call {
		final Req r;
		final List<String> ids = new ArrayList<String>();
		JsonObject body = new JsonObject();
		JsonObject me;

		Call(Req r) {
			this.r = r;
		}

		long id(int i) {
			return Long.parseLong(ids.get(i));
		}

		String q(String k) {
			String v = r.query.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		int qi(String k, int def) {
			try {
				return Integer.parseInt(q(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		long ql(String k, long def) {
			try {
				return (long) Double.parseDouble(q(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		String b(String k) {
			return str(body, k);
		}

		JsonObject bo(String k) {
			return body.has(k) && body.get(k).isJsonObject() ? body.getAsJsonObject(k) : new JsonObject();
		}

		JsonArray ba(String k) {
			return body.has(k) && body.get(k).isJsonArray() ? body.getAsJsonArray(k) : new JsonArray();
		}

		Multipart.Part part(String name) {
			Multipart.Part p = r.parts.get(name);
			if (p == null || p.data == null || p.data.length == 0)
				throw new Fail(1001, "缺少上传文件 " + name);
			return p;
		}

		long meId() {
			return n(me, "id");
		}
	}

	Reply handle(Req r) {
		Call c = new Call(r);
		String path = r.path.replaceFirst("^clinic/doctors(\\d+)patients$", "clinic/doctors/$1/patients");
		String[] seg = path.split("/");
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < seg.length; i++) {
			String g = seg[i];
			boolean param = g.matches("-?\\d+") || (i == 2 && "doctors".equals(seg[0]) && "qrcode".equals(seg[1]))
					|| (i == 3 && "patients".equals(seg[0]) && "profiles".equals(seg[2]) && !"list".equals(g));
			if (param)
				c.ids.add(g);
			pattern.append(i > 0 ? "/" : "").append(param ? "{}" : g);
		}
		String method = "GET".equals(r.method) || "HEAD".equals(r.method) ? "GET" : "DELETE".equals(r.method) ? "DELETE" : "POST";
		String key = method + " " + pattern;
		if (r.parts.isEmpty() && r.body.length > 0) {
			try {
				JsonElement e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
				if (e.isJsonObject())
					c.body = e.getAsJsonObject();
			} catch (RuntimeException ignored) {
			}
		}
		try {
			Object result;
			synchronized (s) {
				if (!OPEN.contains(pattern.toString())) {
					c.me = caller(r);
					if (c.me == null)
						throw new Fail(2001, "登录已过期，请重新登录");
				}
				result = route(key, c);
				if (result == NONE)
					result = feed.route(key, c);
			}
			if (result == NONE)
				return Reply.json(404, envelope(404, "没有这个接口: " + key, null));
			if (result instanceof Reply)
				return (Reply) result;
			return Reply.json(200, envelope(0, "ok", (JsonElement) result));
		} catch (Fail f) {
			return Reply.json(200, envelope(f.code, f.getMessage(), null));
		}
	}

	static String envelope(int code, String message, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("success", code);
		o.addProperty("message", message);
		if (data != null)
			o.add("data", data);
		return o.toString();
	}

	private JsonObject caller(Req r) {
		String mobile = r.headers.get("x-doctor-mobilenum");
		String token = r.headers.get("x-doctor-token");
		if (mobile == null || token == null || token.isEmpty())
			return null;
		JsonObject d = doctorByMobile(mobile);
		return d != null && token.equals(str(d, "authentication_token")) ? d : null;
	}

	/** Web pages: article previews, a course's quality page, anything else a placeholder naming the page. */
	Reply page(Req r) {
		String title = r.path;
		String text = "";
		synchronized (s) {
			if (r.path.matches("/articles/\\d+")) {
				JsonObject a = s.get("articles", Long.parseLong(r.path.substring(10)));
				if (a != null) {
					title = str(a, "title");
					text = a.has("content") ? str(a, "content") : "<a href=\"" + str(a, "url") + "\">" + str(a, "url") + "</a>";
				}
			} else if (r.path.matches("/communities/properties/\\d+/quality")) {
				JsonObject k = s.get("courses", Long.parseLong(r.path.split("/")[3]));
				if (k != null) {
					title = str(k, "name");
					text = feed.state(k);
				}
			}
		}
		return Reply.text(200, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3><div>" + text + "</div><p>stand-in page of the stub server</p></body></html>");
	}

	private Object route(String key, Call c) {
		JsonObject me = c.me;
		switch (key) {
		// ---- A. account ----
		case "POST doctors/sign_in": {
			JsonObject in = c.bo("doctor");
			JsonObject d = doctorByMobile(str(in, "mobile_num"));
			if (d == null || !String.valueOf(str(d, "_password")).equals(str(in, "password")))
				throw new Fail(1001, "手机号或密码错误");
			d.addProperty("authentication_token", newToken());
			JsonObject env = obj("success", 0, "message", "登录成功", "doctor", profile(d));
			return Reply.json(200, env.toString());
		}
		case "POST doctors/sign_up": {
			String mobile = c.b("mobile_num");
			checkCode(mobile, c.b("code"));
			if (doctorByMobile(mobile) != null)
				throw new Fail(1003, "该手机号已注册");
			if (empty(c.b("password")))
				throw new Fail(1001, "请输入密码");
			JsonObject d = s.insert("doctors", obj("mobile_num", mobile, "_password", c.b("password"), "state", "init", "role", "member",
					"name", "", "hospital", "", "department", "", "title", "", "clinic_id", 0, "has_corp", 0, "created_at", Store.now()));
			long id = n(d, "id");
			put(d, "easemob_account", "doctor_" + id);
			put(d, "easemob_password", newToken().substring(0, 12));
			put(d, "qrcode_md5", Store.md5Hex("doctor-" + id));
			put(d, "avatar_url", s.base + "/img/doctor" + id + ".png");
			put(d, "authentication_token", newToken());
			smsCodes.remove(mobile);
			return profile(d);
		}
		case "POST sms":
		case "POST voice_verify": {
			String mobile = c.b("mobile_num");
			if (empty(mobile))
				throw new Fail(1001, "请输入手机号");
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(mobile, code);
			// No text or voice message is sent for either key. The six-digit code is only printed
			// to standard output, where a tester reads it before calling sign_up or
			// password_resets/verify_mobile_num.
			System.out.println("[stub-server] verification code for " + mobile + ": " + code);
			return obj();
		}
		case "POST doctors/password_resets/verify_mobile_num": {
			String mobile = c.b("mobile_num");
			if (doctorByMobile(mobile) == null)
				throw new Fail(1004, "该手机号未注册");
			checkCode(mobile, c.b("code"));
			smsCodes.remove(mobile);
			String token = newToken();
			resetTokens.put(token, mobile);
			return obj("reset_password_token", token);
		}
		case "POST doctors/password_resets": {
			String mobile = resetTokens.remove(String.valueOf(c.b("reset_password_token")));
			if (mobile == null)
				throw new Fail(1005, "重置密码已失效，请重新验证");
			return setPassword(doctorByMobile(mobile), c.b("password"));
		}
		case "POST doctors/password":
			return setPassword(me, c.b("password"));
		case "POST servletlog/log": {
			String log = String.valueOf(c.b("log"));
			s.insert("app_logs", obj("mobile_num", c.r.headers.get("x-doctor-mobilenum"), "log", log, "created_at", Store.now()));
			// The crash report goes nowhere else: it is kept as a row in app_logs, and only its
			// first line is printed to standard output.
			System.out.println("[stub-server] crash report " + log.split("\n")[0]);
			return obj();
		}

		// ---- B. own profile and settings ----
		case "POST doctors/base_info": {
			for (String k : new String[] { "name", "hospital", "department" })
				if (c.b(k) != null)
					put(me, k, c.b(k));
			if (c.b("level") != null) {
				put(me, "level_enum", c.b("level"));
				put(me, "title", pickName("levels", c.b("level")));
			}
			if ("init".equals(str(me, "state")))
				put(me, "state", "base_info_updated");
			return profile(me);
		}
		case "GET doctors/levels":
			return s.config.get("levels");
		case "GET doctors/departments":
			return s.config.get("departments");
		case "POST doctors/avatar":
			put(me, "avatar_url", upload(c, "avatar_file"));
			return obj("avatar", str(me, "avatar_url"));
		case "POST doctors/description":
			put(me, "description", c.b("description"));
			return profile(me);
		case "POST doctors/speciality":
			put(me, "speciality", c.b("speciality"));
			return profile(me);
		case "POST doctors/auth_images":
		case "POST feedback/images":
		case "POST illness_discourse_opinion_images":
			return obj("image_identifier", s.saveFile(c.part("image").data, c.part("image").type, c.part("image").filename));
		case "POST doctors/simple_auth": {
			JsonArray images = c.ba("auth_images");
			if (empty(c.b("id_number")) || images.size() == 0)
				throw new Fail(1001, "请填写身份证号并上传证件照片");
			put(me, "_id_number", c.b("id_number"));
			JsonObject auth = authInfo(me);
			put(auth, "auth_image", s.url(images.get(0).getAsString()));
			put(me, "state", "waiting_auth");
			return profile(me);
		}
		case "POST doctors/replenish_auth_requests": {
			JsonObject auth = authInfo(me);
			if (c.r.parts.containsKey("doctor_avatar"))
				put(auth, "avatar", upload(c, "doctor_avatar"));
			put(auth, "auth_image", upload(c, "doctor_auth_image"));
			put(auth, "can_update", false);
			return obj("auth_info", auth);
		}
		case "GET doctors/auth":
			return s.config.get("auth_status");
		case "GET doctors/qrcode/{}": {
			for (JsonObject d : s.table("doctors"))
				if (c.ids.get(0).equals(str(d, "qrcode_md5")))
					return obj("qrcode", Base64.getEncoder().encodeToString(Store.png("qr:" + c.ids.get(0), true)));
			throw new Fail(1004, "二维码不存在");
		}
		case "GET doctors/settings": {
			if (s.where("auto_replies", "doctor_id", c.meId()).isEmpty())
				for (JsonElement e : s.config.getAsJsonArray("auto_reply_defaults")) {
					JsonObject row = e.getAsJsonObject().deepCopy();
					row.remove("id");
					put(row, "doctor_id", c.meId());
					s.insert("auto_replies", row);
				}
			return views("out", s.where("auto_replies", "doctor_id", c.meId()));
		}
		case "POST doctors/settings": {
			JsonObject row = mine("auto_replies", n(c.body, "id"), me);
			if (c.b("content") != null)
				put(row, "content", c.b("content"));
			if (c.b("status") != null)
				put(row, "status", c.b("status"));
			return out(row);
		}
		case "GET doctors/quick_reply":
			return arr(me, "_quick_reply");
		case "POST doctors/quick_reply":
			me.add("_quick_reply", c.ba("quick_reply"));
			return obj();
		case "GET doctors/services_status":
			if (!me.has("_services"))
				me.add("_services", s.config.get("services").deepCopy());
			return arr(me, "_services");
		case "POST doctors/services_status":
			me.add("_services", c.ba("services"));
			return arr(me, "_services");
		case "GET doctors/price":
			return toArray(Arrays.asList(obj("type", "im", "price", price(me, "im")), obj("type", "phone", "price", price(me, "phone"))));
		case "POST doctors/price":
			me.add("_price", obj("im", n(c.body, "im"), "phone", n(c.body, "phone")));
			return me.get("_price");
		case "GET doctors/favourite_queries":
			return arr(me, "favourite_queries");
		case "GET bank_cards":
			return me.has("bank_card") ? me.get("bank_card") : obj();
		case "POST bank_cards":
			if (empty(c.b("card_number")) || empty(c.b("card_holder")))
				throw new Fail(1001, "请填写持卡人和卡号");
			me.add("bank_card", obj("card_holder", c.b("card_holder"), "id_number", c.b("id_number"), "deposit_bank", c.b("deposit_bank"),
					"card_number", c.b("card_number"), "bank_branch", c.b("bank_branch")));
			return obj();
		case "GET bank_cards/bank_lists":
			return s.config.get("banks");
		case "GET clinic/doctors/{}/ci_memo": {
			JsonObject d = need("doctors", c.id(0));
			return obj("ci_memo", str(d, "ci_memo"), "ci_memo_change_log", str(d, "ci_memo_change_log"));
		}
		case "POST clinic/doctors/{}/ci_memo": {
			if (c.id(0) != c.meId())
				throw new Fail(1007, "只能修改自己的出诊提示");
			put(me, "ci_memo", c.b("ci_memo"));
			put(me, "ci_memo_change_log", "最近修改于 " + Store.time(Store.now(), "yyyy-MM-dd HH:mm"));
			return obj("ci_memo", str(me, "ci_memo"), "ci_memo_change_log", str(me, "ci_memo_change_log"));
		}
		case "GET call_informations":
			return views("out", s.where("call_informations", "doctor_id", c.meId()));
		case "POST call_informations": {
			JsonObject row = c.bo("call_information").deepCopy();
			put(row, "doctor_id", c.meId());
			return obj("id", n(s.insert("call_informations", row), "id"));
		}
		case "POST call_informations/{}": {
			JsonObject row = mine("call_informations", c.id(0), me);
			for (Entry<String, JsonElement> e : c.bo("call_information").entrySet())
				row.add(e.getKey(), e.getValue());
			return obj("id", c.id(0));
		}
		case "DELETE call_informations/{}":
			s.remove("call_informations", n(mine("call_informations", c.id(0), me), "id"));
			return obj();

		// ---- C. other doctors, clinic groups, assistants ----
		case "GET doctors/{}/detail":
			return doctorDetail(need("doctors", c.id(0)), me);
		case "POST doctors/friend_info": {
			JsonObject d = null;
			if (c.b("easemob_account") != null)
				d = first(s.where("doctors", "easemob_account", c.b("easemob_account")));
			else if (c.b("busicard_sn") != null)
				d = first(s.where("doctors", "qrcode_md5", c.b("busicard_sn")));
			else if (c.b("doctor_id") != null)
				d = s.get("doctors", n(c.body, "doctor_id"));
			else
				return obj();
			if (d == null)
				throw new Fail(1004, "没有找到这位医生");
			return doctorDetail(d, me);
		}
		case "GET doctors/current":
			return profile(me);
		case "POST doctors/friend_infos": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : c.ba("easemob_accounts")) {
				JsonObject d = first(s.where("doctors", "easemob_account", e.getAsString()));
				if (d != null)
					rows.add(doctorDetail(d, me));
			}
			return rows;
		}
		case "POST doctors/{}/request_add_friend":
			need("doctors", c.id(0));
			s.insert("friend_requests", obj("from_id", c.meId(), "to_id", c.id(0), "created_at", Store.now()));
			return obj();
		case "POST doctors/general_search": {
			JsonArray groups = new JsonArray();
			for (String type : new String[] { "doctor_name", "clinic_name", "doctor_hospital" }) {
				List<JsonObject> hits = searchDoctors(type, c.q("q"), me);
				groups.add(obj("type", type, "total", hits.size(), "items", toArray(hits.subList(0, Math.min(3, hits.size())))));
			}
			return groups;
		}
		case "POST doctors/search_text": {
			List<JsonObject> hits = searchDoctors(c.b("type"), c.b("q"), me);
			return obj("type", c.b("type"), "total", hits.size(), "items", toArray(page(hits, (int) n(c.body, "page"), limit(c.body))));
		}
		case "GET clinic/doctors":
			return views("small", page(clinicDoctors(n(me, "clinic_id")), c.qi("page", 1), c.qi("limit", 10)));
		case "GET corporation/clinics/{}": {
			JsonObject clinic = need("clinics", c.id(0));
			JsonArray clinics = new JsonArray();
			for (JsonObject k : s.where("clinics", "corporation_id", n(clinic, "corporation_id"))) {
				JsonObject v = clinicView(k);
				clinics.add(obj("type", "clinic", "id", n(k, "id"), "name", str(k, "name"), "logo_url", str(k, "logo_url"),
						"doctors_count", n(v, "doctors_count"), "patient_count", n(v, "patients_count")));
			}
			JsonArray doctors = new JsonArray();
			for (JsonObject d : clinicDoctors(c.id(0)))
				doctors.add(obj("type", "doctor", "id", n(d, "id"), "name", str(d, "name"), "hospital", str(d, "hospital"), "level",
						str(d, "title"), "avatar_url", str(d, "avatar_url"), "patient_count", patientsOf(d).size()));
			JsonArray groups = new JsonArray();
			groups.add(obj("name", "集团诊所", "elements", clinics));
			groups.add(obj("name", str(clinic, "name") + "的医生", "elements", doctors));
			return groups;
		}
		case "GET corporation/clinics/{}/doctors":
			return views("expert", page(clinicDoctors(c.id(0)), c.qi("page", 1), c.qi("limit", 16)));
		case "GET clinic/cloudoc_assistants": {
			List<JsonObject> msgs = newest(s.where("assistant_messages", "clinic_id", n(me, "clinic_id")), "created");
			int week = 0, month = 0;
			for (JsonObject m : msgs) {
				week += n(m, "created") > Store.now() - 7 * DAY ? 1 : 0;
				month += n(m, "created") > Store.now() - 30 * DAY ? 1 : 0;
			}
			JsonArray doctors = new JsonArray();
			for (JsonObject a : s.where("assistants", "clinic_id", n(me, "clinic_id")))
				doctors.add(obj("id", n(a, "id"), "name", str(a, "name"), "level", str(a, "level"), "avatar_url", str(a, "avatar_url")));
			return obj("doctors", doctors, "im_all", msgs.size(), "im_month", month, "im_week", week, "messages",
					views("out", page(msgs, 1, 10)));
		}
		case "GET clinic/cloudoc_assistants/history":
			return obj("messages", views("out", page(newest(s.where("assistant_messages", "clinic_id", n(me, "clinic_id")), "created"),
					c.qi("page", 1), c.qi("limit", 10))));
		case "GET clinic/cloudoc_assistants/{}/detail":
			return out(need("assistants", c.id(0)));

		// ---- D. clinic, bulletins, patient message board ----
		case "GET clinic": {
			JsonObject clinic = s.get("clinics", n(me, "clinic_id"));
			return clinic == null ? obj() : clinicView(clinic);
		}
		case "POST clinic": {
			JsonObject clinic = myClinic(me);
			for (String k : new String[] { "name", "description" })
				if (c.b(k) != null)
					put(clinic, k, c.b(k));
			return clinicView(clinic);
		}
		case "POST clinic/logo": {
			JsonObject clinic = myClinic(me);
			put(clinic, "logo_url", upload(c, "image"));
			return clinicView(clinic);
		}
		case "GET clinic_board_messages":
			return views("bulletin", page(newest(s.where("bulletins", "clinic_id", n(me, "clinic_id")), "created_at"), c.qi("page", 1),
					c.qi("limit", 10)));
		case "POST clinic_board_messages": {
			String content = c.b("content");
			if (empty(content) || content.length() > 500)
				throw new Fail(1001, "公告内容应为1到500字");
			myClinic(me);
			return view("bulletin", s.insert("bulletins",
					obj("clinic_id", n(me, "clinic_id"), "doctor_id", c.meId(), "content", content, "created_at", Store.now())));
		}
		case "DELETE clinic_board_messages/{}":
			s.remove("bulletins", n(mine("bulletins", c.id(0), me), "id"));
			return obj();
		case "GET board_messages": {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject m : s.where("board_messages", "doctor_id", c.meId()))
				if (!"init".equals(c.q("filter")) || "init".equals(str(m, "status")))
					rows.add(m);
			return views("out", page(newest(rows, "created_at"), c.qi("page", 1), c.qi("limit", 10)));
		}
		case "POST board_messages/{}/reply": {
			JsonObject m = mine("board_messages", c.id(0), me);
			if (empty(c.b("comment")))
				throw new Fail(1001, "请输入回复内容");
			JsonArray replies = arr(m, "replies");
			long rid = 1;
			for (JsonElement e : replies)
				rid = Math.max(rid, n(e.getAsJsonObject(), "id") + 1);
			replies.add(obj("id", rid, "doctor_id", c.meId(), "name", str(me, "name"), "comment", c.b("comment"), "timestamp", Store.now()));
			put(m, "status", "replied");
			return out(m);
		}
		case "DELETE board_messages/{}/replies/{}": {
			JsonObject m = mine("board_messages", c.id(0), me);
			JsonArray replies = arr(m, "replies");
			for (int i = replies.size() - 1; i >= 0; i--)
				if (n(replies.get(i).getAsJsonObject(), "id") == c.id(1))
					replies.remove(i);
			if (replies.size() == 0)
				put(m, "status", "init");
			return obj();
		}

		// ---- E. patients ----
		case "GET patients": {
			long since = c.ql("since", 0);
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject p : patientsOf(me))
				if (n(p, "updated_at") > since)
					rows.add(p);
			return views("patient", oldest(rows, "updated_at"));
		}
		case "GET patients/{}/detail":
			return view("patient", patient(c.id(0)));
		case "GET corporation/doctors/{}/patients/{}": {
			JsonObject p = view("patient", patient(c.id(1)));
			return obj("base_info", p, "sources", p.get("sources"));
		}
		case "GET clinic/doctors/{}/patients":
		case "GET corporation/doctors/{}/patients":
			return views("patient", page(s.where("patients", "doctor_id", c.id(0)), c.qi("page", 1), c.qi("limit", 10)));
		case "POST patients/search": {
			List<JsonObject> hits = new ArrayList<JsonObject>();
			for (JsonObject p : patientsOf(me))
				if (matchesTags(p, c.ba("q")))
					hits.add(p);
			return obj("items", views("patient", page(hits, (int) n(c.body, "page"), limit(c.body))), "total", hits.size());
		}
		case "POST patients/search_text": {
			List<JsonObject> hits = searchPatients(c.b("type"), c.b("q"), me);
			return obj("type", c.b("type"), "total", hits.size(), "items", toArray(page(hits, (int) n(c.body, "page"), limit(c.body))));
		}
		case "POST patients/general_search": {
			JsonArray groups = new JsonArray();
			for (String type : new String[] { "patients_name", "comment", "disease_text", "doctors_name" }) {
				List<JsonObject> hits = searchPatients(type, c.b("q"), me);
				// the app's grouped list expects only groups with hits
				if (!hits.isEmpty())
					groups.add(obj("type", type, "total", hits.size(), "items", toArray(hits.subList(0, Math.min(3, hits.size())))));
			}
			return groups;
		}
		case "GET patients/filter":
			return obj("items", s.config.get("patient_filter"));
		case "POST patients/{}/comment": {
			JsonObject p = patient(c.id(0));
			put(p, "comment", c.b("comment"));
			touch(p);
			return obj();
		}
		case "POST patients/{}/update_groups": {
			JsonObject p = patient(c.id(0));
			for (JsonElement e : c.ba("data")) {
				JsonObject g = mine("groups", n(e.getAsJsonObject(), "id"), me);
				JsonArray ids = arr(g, "patient_ids");
				ids.remove(new com.google.gson.JsonPrimitive(n(p, "uid")));
				if (bool(e.getAsJsonObject(), "is_added"))
					ids.add(n(p, "uid"));
				touch(g);
			}
			return obj();
		}
		case "GET patients/{}/recommend_doctors": {
			JsonObject p = patient(c.id(0));
			List<JsonObject> following = new ArrayList<JsonObject>();
			for (JsonObject f : s.where("follows", "follower_id", c.meId()))
				if (s.get("doctors", n(f, "followee_id")) != null)
					following.add(s.get("doctors", n(f, "followee_id")));
			List<JsonObject> colleagues = new ArrayList<JsonObject>();
			for (JsonObject d : clinicDoctors(n(me, "clinic_id")))
				if (n(d, "id") != c.meId())
					colleagues.add(d);
			JsonArray groups = new JsonArray();
			String role = c.q("role") == null ? str(me, "role") : c.q("role");
			groups.add(obj("id", 1, "name", "本诊所医生", "category", "本诊所医生", "role", role, "doctors", members(colleagues, p)));
			groups.add(obj("id", 2, "name", "我关注的医生", "category", "我关注的医生", "role", role, "doctors", members(following, p)));
			return groups;
		}
		case "POST patients/{}/recommend_doctors": {
			JsonObject p = patient(c.id(0));
			JsonArray ids = new JsonArray();
			for (JsonElement e : c.ba("doctors"))
				ids.add(n(e.getAsJsonObject(), "id"));
			p.add("_recommended", ids);
			return obj();
		}
		case "POST patients/{}/call":
			s.insert("call_backs", obj("patient_id", n(patient(c.id(0)), "uid"), "doctor_id", c.meId(), "created_at", Store.now()));
			return obj("message", "稍后电话回拨");
		case "GET patients/{}/service_price": {
			JsonObject p = patient(c.id(0));
			JsonObject custom = p.has("_prices") ? p.getAsJsonObject("_prices") : new JsonObject();
			JsonArray rows = new JsonArray();
			String[] types = { "im", "phone" };
			for (int i = 0; i < types.length; i++) {
				boolean has = custom.has(types[i]);
				rows.add(obj("type", types[i], "price", has ? n(custom, types[i]) : price(me, types[i]), "good",
						obj("goods_id", has ? i + 1 : 0, "service_name", "im".equals(types[i]) ? "图文咨询" : "电话咨询", "original_price",
								price(me, types[i]), "custom_price", has ? n(custom, types[i]) : 0)));
			}
			return rows;
		}
		case "POST patients/{}/service_price": {
			JsonObject p = patient(c.id(0));
			if (!p.has("_prices"))
				p.add("_prices", new JsonObject());
			for (JsonElement e : c.ba("service")) {
				JsonObject row = e.getAsJsonObject();
				if ("delete".equals(str(row, "action")))
					p.getAsJsonObject("_prices").remove(str(row, "type"));
				else
					p.getAsJsonObject("_prices").addProperty(str(row, "type"), n(row, "price"));
			}
			return obj();
		}
		case "GET im_orders/air_flows": {
			JsonArray rows = new JsonArray();
			boolean consulting = "consulting".equals(c.q("state"));
			for (JsonObject o : consulting ? s.where("im_orders", "doctor_id", c.meId())
					: s.where("im_orders", "easemob_account", String.valueOf(c.q("easemob_account"))))
				if (n(o, "doctor_id") == c.meId() && (!consulting || n(o, "will_end_at") > Store.now()))
					rows.add(consultation(o));
			return rows;
		}
		case "POST im_orders/air_flows_easemob_accounts": {
			Set<String> wanted = new HashSet<String>();
			for (JsonElement e : c.ba("easemob_accounts"))
				wanted.add(e.getAsString());
			JsonArray rows = new JsonArray();
			for (JsonObject o : s.where("im_orders", "doctor_id", c.meId()))
				if (wanted.contains(str(o, "easemob_account")) && n(o, "will_end_at") > Store.now())
					rows.add(consultation(o));
			return rows;
		}

		// ---- F. patient groups ----
		case "GET groups/list_with_doctors": {
			long since = c.ql("since", 0);
			JsonArray rows = new JsonArray();
			for (JsonObject g : oldest(s.where("groups", "doctor_id", c.meId()), "updated_at"))
				if (n(g, "updated_at") > since)
					rows.add(view("group", g));
			Map<Long, JsonArray> byDoctor = new LinkedHashMap<Long, JsonArray>();
			Map<Long, Long> stamps = new HashMap<Long, Long>();
			for (JsonObject p : patientsOf(me)) {
				long did = n(p, "doctor_id");
				if (did == c.meId())
					continue;
				if (!byDoctor.containsKey(did))
					byDoctor.put(did, new JsonArray());
				byDoctor.get(did).add(n(p, "uid"));
				stamps.put(did, Math.max(n(p, "updated_at"), stamps.containsKey(did) ? stamps.get(did) : 0));
			}
			for (Entry<Long, JsonArray> e : byDoctor.entrySet()) {
				JsonObject d = s.get("doctors", e.getKey());
				if (d != null && stamps.get(e.getKey()) > since)
					rows.add(obj("id", DOCTOR_GROUP + e.getKey(), "name", str(d, "name"), "type", "doctor", "updated_at", stamps.get(e.getKey()), "patient_ids",
							e.getValue(), "patients_num", e.getValue().size(), "is_deleted", false, "avatar_url", str(d, "avatar_url"), "title",
							str(d, "title"), "hospital", str(d, "hospital"), "department", str(d, "department"), "qrcode_md5", str(d, "qrcode_md5")));
			}
			return rows;
		}
		case "POST groups": {
			if (empty(c.q("name")))
				throw new Fail(1001, "请输入分组名称");
			return view("group", s.insert("groups", obj("doctor_id", c.meId(), "name", c.q("name"), "type", "group", "patient_ids",
					new JsonArray(), "is_deleted", false, "updated_at", s.tick())));
		}
		case "POST groups/{}": {
			JsonObject g = mine("groups", c.id(0), me);
			if (!empty(c.b("name")))
				put(g, "name", c.b("name"));
			g.add("patient_ids", c.ba("patient_ids"));
			touch(g);
			return view("group", g);
		}
		case "POST groups/delete":
			for (JsonElement e : c.ba("group_ids")) {
				JsonObject g = mine("groups", e.getAsLong(), me);
				put(g, "is_deleted", true);
				touch(g);
			}
			return obj();
		}
		Object o = health(key, c);
		return o != NONE ? o : cases(key, c);
	}

	// ---- G. patient health data ----
	private Object health(String key, Call c) {
		switch (key) {
		case "GET patients/{}/blood_fats":
			return records("blood_fats", c, c.qi("limit", 10));
		case "POST patients/{}/blood_fats": {
			JsonObject in = c.bo("record");
			double hdlc = d(in, "hdlc");
			int level = hdlc < 1.0 ? 0 : hdlc > 2.0 ? 2 : 1;
			return out(s.insert("blood_fats", obj("patient_id", n(patient(c.id(0)), "uid"), "hdlc", hdlc, "level", level, "source", 1, "comment",
					str(in, "comment"), "timestamp", in.has("reported_time") ? n(in, "reported_time") : Store.now())));
		}
		case "DELETE patients/{}/blood_fats/{}": {
			JsonObject row = s.get("blood_fats", c.id(1));
			if (row == null || n(row, "patient_id") != c.id(0))
				throw new Fail(1004, "记录不存在");
			s.remove("blood_fats", c.id(1));
			return obj();
		}
		case "GET patients/{}/step_records":
			return records("steps", c, c.qi("limit", 10));
		case "GET patients/{}/records/new_list":
			return records("glucose", c, c.qi("limit", 10));
		case "GET patients/{}/records/chart": {
			int slot = c.qi("type", 0);
			JsonArray rows = new JsonArray();
			for (JsonObject g : between("glucose", c.id(0), c.ql("starttime", 0), c.ql("endtime", Long.MAX_VALUE)))
				if (slot <= 0 || n(g, "type") == slot - 1)
					rows.add(obj("timestamp", n(g, "timestamp"), "value", d(g, "value"), "level", n(g, "level")));
			return rows;
		}
		case "GET patients/{}/records": {
			Map<String, JsonObject> days = new LinkedHashMap<String, JsonObject>();
			for (JsonObject g : between("glucose", c.id(0), c.ql("startTime", 0), c.ql("endTime", Long.MAX_VALUE))) {
				String day = Store.date(n(g, "timestamp"));
				if (!days.containsKey(day)) {
					JsonArray slots = new JsonArray();
					for (int i = 0; i < 8; i++)
						slots.add(obj("time", startOfDay(n(g, "timestamp")), "value", 0));
					days.put(day, obj("date", day, "daily", slots));
				}
				int slot = (int) Math.max(0, Math.min(7, n(g, "type")));
				days.get(day).getAsJsonArray("daily").set(slot, obj("time", n(g, "timestamp"), "value", d(g, "value"), "level", n(g, "level")));
			}
			List<JsonObject> list = new ArrayList<JsonObject>(days.values());
			Collections.reverse(list);
			return toArray(list);
		}
		case "GET patients/{}/hypertensions/combined_chart": {
			// one entry a day (a month in the year), oldest first and today last: the latest reading, or 0s
			JsonObject chart = new JsonObject();
			for (String[] w : WINDOWS) {
				int size = "year".equals(w[0]) ? 12 : Integer.parseInt(w[1]);
				JsonArray rows = new JsonArray();
				for (int i = 0; i < size; i++)
					rows.add(obj("sbp", 0, "dbp", 0));
				for (JsonObject b : pressure(c, 100 * 365)) {
					int at = size - 1 - ago(w[0], n(b, "timestamp"));
					if (at >= 0 && at < size)
						rows.set(at, obj("sbp", n(b, "sbp"), "dbp", n(b, "dbp"), "level", n(b, "level"), "timestamp", n(b, "timestamp")));
				}
				chart.add(w[0], rows);
			}
			return chart;
		}
		case "GET patients/{}/hypertensions/dairy_redaction": {
			JsonObject out = new JsonObject();
			int all = pressure(c, 100 * 365).size();
			for (String[] w : WINDOWS) {
				List<JsonObject> rows = pressure(c, Long.parseLong(w[1]));
				long minS = Long.MAX_VALUE, maxS = 0, minD = Long.MAX_VALUE, maxD = 0, bad = 0;
				for (JsonObject b : rows) {
					minS = Math.min(minS, n(b, "sbp"));
					maxS = Math.max(maxS, n(b, "sbp"));
					minD = Math.min(minD, n(b, "dbp"));
					maxD = Math.max(maxD, n(b, "dbp"));
					bad += n(b, "level") != 4 ? 1 : 0;
				}
				boolean none = rows.isEmpty();
				out.add(w[0], obj("count", "" + rows.size(), "unsatisfy_count", "" + bad, "all_count", "" + all, "all_min", none ? "-" : "" + minS,
						"all_max", none ? "-" : "" + maxS, "min", none ? "-" : "" + minD, "max", none ? "-" : "" + maxD));
			}
			return out;
		}
		case "GET patients/{}/hypertensions/list_redaction":
			return records("hypertension", c, 10);
		case "GET patients/{}/respirators/records":
			return records("respirator", c, c.qi("limit", 10));
		case "GET patients/{}/respirators/charts": {
			String type = c.q("type") == null ? "ahi_avg" : c.q("type");
			JsonArray rows = new JsonArray();
			for (JsonObject r : oldest(s.where("respirator", "patient_id", c.id(0)), "start_time"))
				if (n(r, "start_time") >= c.ql("start_time", 0) && n(r, "start_time") <= c.ql("end_time", Long.MAX_VALUE))
					rows.add(obj("start_time", n(r, "start_time"), type, d(r, type)));
			return rows;
		}
		case "GET patients/{}/profiles/list": {
			patient(c.id(0));
			JsonArray rows = new JsonArray();
			for (JsonElement e : s.config.getAsJsonArray("profile_sections"))
				rows.add(obj("name", str(e.getAsJsonObject(), "title"), "target", "patients/" + c.id(0) + "/profiles/" + str(e.getAsJsonObject(), "name")));
			return rows;
		}
		case "GET patients/{}/profiles/{}": {
			JsonObject p = patient(c.id(0));
			JsonObject section = section(c.ids.get(1));
			JsonObject values = p.has("_profiles") && p.getAsJsonObject("_profiles").has(c.ids.get(1))
					? p.getAsJsonObject("_profiles").getAsJsonObject(c.ids.get(1)) : new JsonObject();
			return obj("name", str(section, "name"), "title", str(section, "title"), "items", fill(section.getAsJsonArray("items"), values));
		}
		case "POST patients/{}/profiles/{}": {
			JsonObject p = patient(c.id(0));
			section(c.ids.get(1));
			if (!p.has("_profiles"))
				p.add("_profiles", new JsonObject());
			JsonObject values = p.getAsJsonObject("_profiles").has(c.ids.get(1)) ? p.getAsJsonObject("_profiles").getAsJsonObject(c.ids.get(1))
					: new JsonObject();
			for (Entry<String, JsonElement> e : c.bo(c.ids.get(1)).entrySet())
				values.add(e.getKey(), e.getValue());
			p.getAsJsonObject("_profiles").add(c.ids.get(1), values);
			touch(p);
			return obj();
		}
		case "GET alerts": {
			long today = startOfDay(Store.now());
			int glucose = 0, pressure = 0;
			for (JsonObject p : patientsOf(c.me)) {
				// patients, not readings: the screen shows them as people
				boolean g = false, b = false;
				for (JsonObject r : s.where("glucose", "patient_id", n(p, "uid")))
					g |= n(r, "timestamp") >= today && abnormal("glucose", r);
				for (JsonObject r : s.where("hypertension", "patient_id", n(p, "uid")))
					b |= n(r, "timestamp") >= today && abnormal("hypertension", r);
				glucose += g ? 1 : 0;
				pressure += b ? 1 : 0;
			}
			return obj("today_hypertension_alerts", pressure, "today_glucose_alerts", glucose);
		}
		case "GET alerts/day_redaction": {
			String device = "glucose".equals(c.q("device")) ? "glucose" : "hypertension";
			String date = c.q("date") == null ? Store.date(Store.now()) : c.q("date");
			JsonArray rows = new JsonArray();
			for (JsonObject p : patientsOf(c.me)) {
				JsonArray recs = new JsonArray();
				for (JsonObject g : oldest(s.where(device, "patient_id", n(p, "uid")), "timestamp"))
					if (abnormal(device, g) && date.equals(Store.date(n(g, "timestamp"))))
						recs.add(obj("time", Store.time(n(g, "timestamp"), "HH:mm"), "unit", "glucose".equals(device) ? "mmol/L" : "mmHg", "level",
								n(g, "level"), "value", str(g, "value"), "sbp", str(g, "sbp"), "dbp", str(g, "dbp")));
				if (recs.size() > 0)
					rows.add(obj("id", n(p, "uid"), "name", str(p, "name"), "thumburl", str(p, "avatar_url"), "records", recs));
			}
			return rows;
		}
		case "GET alerts/history_redaction": {
			String device = "glucose".equals(c.q("device")) ? "glucose" : "hypertension";
			Set<String> dates = new java.util.TreeSet<String>(Collections.reverseOrder());
			for (JsonObject p : patientsOf(c.me))
				for (JsonObject g : s.where(device, "patient_id", n(p, "uid")))
					if (abnormal(device, g))
						dates.add(Store.date(n(g, "timestamp")));
			JsonArray rows = new JsonArray();
			for (String d : dates)
				rows.add(obj("date", d));
			return rows;
		}
		}
		return NONE;
	}

	private static final String[][] WINDOWS = { { "day", "1" }, { "week", "7" }, { "month", "30" }, { "year", "365" } };

	// ---- H. cases, consultations, prescriptions, medicines ----
	private Object cases(String key, Call c) {
		JsonObject me = c.me;
		switch (key) {
		case "GET patients/{}/anamneses":
			patient(c.id(0));
			return views("case", page(newest(s.where("anamneses", "patient_id", c.id(0)), "timestamp"), c.qi("page", 1), 10), me);
		case "POST patients/{}/anamneses": {
			JsonObject p = patient(c.id(0));
			JsonArray images = new JsonArray();
			for (JsonElement e : c.ba("anamnesis_images"))
				for (JsonObject img : s.where("case_images", "indentifier", e.getAsString()))
					images.add(out(img));
			if (empty(c.b("content")) && images.size() == 0)
				throw new Fail(1001, "请填写病历内容或上传图片");
			return view("case", s.insert("anamneses", obj("patient_id", n(p, "uid"), "doctor_id", c.meId(), "author", str(me, "name"), "type",
					"doctor", "content", c.b("content"), "timestamp", Store.now(), "anamnesis_images", images)), me);
		}
		case "DELETE patients/{}/anamneses/{}":
			s.remove("anamneses", n(mine("anamneses", c.id(1), me), "id"));
			return obj();
		case "POST patients/{}/anamneses/images": {
			JsonObject p = patient(c.id(0));
			Multipart.Part part = c.part("image");
			String name = s.saveFile(part.data, part.type, part.filename);
			JsonObject img = s.insert("case_images", obj("patient_id", n(p, "uid"), "indentifier", name, "image_identifier", name));
			String url = s.base + "/dapi/v3/patients/" + n(p, "uid") + "/anamneses/images/" + n(img, "id");
			put(img, "thumb_url", url + "?type=thumb&method=plain");
			put(img, "full_url", url + "?type=full&method=plain");
			return out(img);
		}
		case "GET patients/{}/anamneses/images/{}": {
			JsonObject img = s.get("case_images", c.id(1));
			if (img == null || n(img, "patient_id") != c.id(0))
				throw new Fail(1004, "图片不存在");
			return new Reply(200, s.fileType(str(img, "indentifier")), s.file(str(img, "indentifier")));
		}
		case "GET patients/{}/illness_discourse_opinions": {
			long before = c.ql("limit_id", Long.MAX_VALUE);
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject o : newest(s.where("opinions", "patient_id", c.id(0)), "id"))
				if (n(o, "id") < before && rows.size() < c.qi("limit_size", 10))
					rows.add(o);
			return views("opinion", rows);
		}
		case "POST patients/{}/illness_discourse_opinions": {
			JsonObject p = patient(c.id(0));
			JsonArray images = new JsonArray();
			for (JsonElement e : c.ba("discourse_images"))
				images.add(obj("thumb_url", s.url(e.getAsString()), "image_url", s.url(e.getAsString())));
			if (empty(c.b("opinion")))
				throw new Fail(1001, "请填写会诊意见");
			return view("opinion", s.insert("opinions", obj("patient_id", n(p, "uid"), "doctor_id", c.meId(), "opinion", c.b("opinion"),
					"illness_discourse_opinion_images", images, "timestamp", Store.now())));
		}
		case "GET patients/{}/prescriptions":
			patient(c.id(0));
			return views("prescription", page(newest(s.where("prescriptions", "patient_id", c.id(0)), "id"), c.qi("page", 1), 10));
		case "POST patients/{}/prescriptions/new": {
			patient(c.id(0));
			JsonObject same = samePrescription(c.id(0), c.b("name"), -1);
			if (same != null)
				return obj("exists", true, "id", n(same, "id"));
			return obj("exists", false, "form", c.b("form"), "name", c.b("name"), "items", fill(form(), obj("name", c.b("name"))));
		}
		case "GET patients/{}/prescriptions/{}": {
			JsonObject row = prescription(c);
			return obj("id", n(row, "id"), "items", fill(form(), row.getAsJsonObject("values")));
		}
		case "POST patients/{}/prescriptions": {
			JsonObject p = patient(c.id(0));
			JsonObject in = c.bo("prescription");
			if (empty(str(in, "name")))
				throw new Fail(1001, "请选择药品");
			JsonObject same = samePrescription(c.id(0), str(in, "name"), -1);
			if (same != null)
				return obj("id", n(same, "id"), "exists", true);
			JsonObject row = s.insert("prescriptions", obj("patient_id", n(p, "uid"), "name", str(in, "name"), "form", str(in, "form"), "values", in));
			history(row, "add");
			touch(p);
			return obj("id", n(row, "id"), "exists", false);
		}
		case "POST patients/{}/prescriptions/{}": {
			JsonObject row = prescription(c);
			JsonObject in = c.bo("prescription");
			String name = empty(str(in, "name")) ? str(row, "name") : str(in, "name");
			JsonObject same = samePrescription(c.id(0), name, c.id(1));
			if (same != null)
				return obj("id", n(same, "id"), "exists", true);
			put(in, "name", name);
			put(row, "name", name);
			row.add("values", in);
			history(row, "edit");
			return obj("id", n(row, "id"), "exists", false);
		}
		case "DELETE patients/{}/prescriptions/{}": {
			JsonObject row = prescription(c);
			history(row, "delete");
			s.remove("prescriptions", n(row, "id"));
			return obj();
		}
		case "GET patients/{}/prescription_histories":
			return views("out", page(newest(s.where("prescription_histories", "patient_id", c.id(0)), "id"), c.qi("page", 1), 10));
		case "GET medicines/catalog": {
			JsonObject p = c.q("patient_id") == null ? null : s.get("patients", c.ql("patient_id", 0));
			Map<String, JsonArray> byType = new LinkedHashMap<String, JsonArray>();
			for (JsonObject m : s.table("medicines")) {
				if (p != null && m.has("disease") && !contains(arr(p, "disease"), str(m, "disease")))
					continue;
				if (!byType.containsKey(str(m, "medicine_type")))
					byType.put(str(m, "medicine_type"), new JsonArray());
				byType.get(str(m, "medicine_type")).add(out(m));
			}
			JsonArray rows = new JsonArray();
			for (Entry<String, JsonArray> e : byType.entrySet())
				rows.add(obj("name", e.getKey(), "medicine_type", e.getKey(), "items", e.getValue()));
			return rows;
		}
		case "GET medicines/sub_types": {
			Set<String> types = new java.util.LinkedHashSet<String>();
			for (JsonObject m : s.table("medicines"))
				if (c.q("medicine_type") == null || c.q("medicine_type").equals(str(m, "medicine_type")))
					types.add(str(m, "sub_type"));
			JsonArray rows = new JsonArray();
			for (String t : types)
				rows.add(t);
			return rows;
		}
		case "GET medicines": {
			List<JsonObject> hits = medicines(null, null, c.q("medicine_type"), c.q("sub_type"));
			int size = c.qi("page_size", 10), from = c.qi("page", 0) * size;
			return views("out", hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())));
		}
		case "POST medicines/search":
			return views("out", medicines(c.b("query"), c.b("disease"), c.b("medicine_type"), c.b("sub_type")));
		}
		return NONE;
	}

	// ---- views ----

	JsonArray views(String kind, List<JsonObject> rows) {
		return views(kind, rows, null);
	}

	JsonArray views(String kind, List<JsonObject> rows, JsonObject me) {
		JsonArray a = new JsonArray();
		for (JsonObject o : rows)
			a.add(view(kind, o, me));
		return a;
	}

	JsonObject view(String kind, JsonObject o) {
		return view(kind, o, null);
	}

	JsonObject view(String kind, JsonObject o, JsonObject me) {
		JsonObject v = out(o);
		switch (kind) {
		case "patient":
			for (String k : new String[] { "yyid", "name", "service_level", "comment" })
				if (!v.has(k) || v.get(k).isJsonNull())
					put(v, k, "");
			v.add("sources", s.config.get("patient_sources"));
			put(v, "status_types", join(arr(o, "disease")));
			break;
		case "group":
			put(v, "patients_num", arr(o, "patient_ids").size());
			break;
		case "small":
			return obj("id", n(o, "id"), "name", str(o, "name"), "avatar_url", str(o, "avatar_url"), "level", str(o, "title"), "hospital",
					str(o, "hospital"), "patients_count", patientsOf(o).size(), "monthly_patients_count", monthly(patientsOf(o)), "type", 0);
		case "expert":
			return obj("id", n(o, "id"), "db_id", n(o, "id"), "easemob_account", str(o, "easemob_account"), "name", str(o, "name"), "role",
					str(o, "role"), "title", str(o, "title"), "level", str(o, "title"), "level_enum", str(o, "level_enum"), "hospital",
					str(o, "hospital"), "department", str(o, "department"), "speciality", str(o, "speciality"), "description",
					str(o, "description"), "avatar_url", str(o, "avatar_url"), "im_price", price(o, "im"), "phone_price", price(o, "phone"),
					"patient_count", patientsOf(o).size(), "likes_count", n(o, "likes_count"));
		case "bulletin": {
			JsonObject d = s.get("doctors", n(o, "doctor_id"));
			put(v, "name", d == null ? "" : str(d, "name"));
			put(v, "avatar_url", d == null ? "" : str(d, "avatar_url"));
			break;
		}
		case "case":
			put(v, "can_delete", me != null && n(o, "doctor_id") == n(me, "id"));
			break;
		case "opinion": {
			JsonObject d = s.get("doctors", n(o, "doctor_id"));
			v.add("doctor", d == null ? new JsonObject() : view("expert", d));
			break;
		}
		case "prescription":
			return obj("id", n(o, "id"), "name", str(o, "name"), "form", str(o, "form"), "details", details(o.getAsJsonObject("values")));
		}
		return v;
	}

	/** The whole UserProfileInfo of a doctor, counters computed. */
	JsonObject profile(JsonObject d) {
		JsonObject v = out(d);
		long id = n(d, "id");
		List<JsonObject> patients = patientsOf(d);
		put(v, "tweets_count", s.where("tweets", "author_id", id).size());
		put(v, "following_doctors_count", s.where("follows", "follower_id", id).size());
		put(v, "count_doctor_followers", s.where("follows", "followee_id", id).size());
		int writings = s.where("courses", "doctor_id", id).size();
		for (JsonObject a : s.where("articles", "doctor_id", id))
			writings += "draft".equals(str(a, "workflow_state")) ? 0 : 1;
		put(v, "writings_count", writings);
		put(v, "patients_count", patients.size());
		put(v, "monthly_patients_count", monthly(patients));
		int active = 0, glucose = 0, glucoseOk = 0, pressure = 0, pressureOk = 0;
		long week = Store.now() - 7 * DAY, month = Store.now() - 30 * DAY;
		for (JsonObject p : patients) {
			boolean recent = false;
			for (String t : new String[] { "glucose", "hypertension", "blood_fats", "steps", "respirator" })
				for (JsonObject r : s.where(t, "patient_id", n(p, "uid")))
					recent |= Math.max(n(r, "timestamp"), n(r, "start_time")) > week;
			active += recent ? 1 : 0;
			for (JsonObject g : s.where("glucose", "patient_id", n(p, "uid")))
				if (n(g, "timestamp") > month) {
					glucose++;
					glucoseOk += abnormal("glucose", g) ? 0 : 1;
				}
			for (JsonObject b : s.where("hypertension", "patient_id", n(p, "uid")))
				if (n(b, "timestamp") > month) {
					pressure++;
					pressureOk += abnormal("hypertension", b) ? 0 : 1;
				}
		}
		put(v, "active_patients_count", active);
		put(v, "monthly_satisfied_glucose_records_rate", glucose == 0 ? 0f : (float) glucoseOk / glucose);
		put(v, "monthly_satisfied_hypertension_records_rate", pressure == 0 ? 0f : (float) pressureOk / pressure);
		for (String k : new String[] { "tooltips", "enabled_modules", "dashboard_banners" })
			v.add(k, s.config.get(k));
		for (String k : new String[] { "live_rooms_url", "follow_ups_url", "doctor_live_rooms_url", "monthly_satisfied_glucose_records_rate_url",
				"monthly_satisfied_hypertension_records_rate_url", "easemob_key" })
			put(v, k, str(s.config, k));
		v.add("auth_info", authInfo(d));
		if (!v.has("favourite_queries"))
			v.add("favourite_queries", new JsonArray());
		JsonArray assistants = new JsonArray();
		for (JsonObject a : s.where("assistants", "clinic_id", n(d, "clinic_id")))
			assistants.add(obj("id", n(a, "id"), "name", str(a, "name"), "level", str(a, "level"), "avatar_url", str(a, "avatar_url")));
		v.add("cloudoc_assistants", obj("im_all", s.where("assistant_messages", "clinic_id", n(d, "clinic_id")).size(), "doctors", assistants));
		JsonObject projects = feed.projects(d);
		v.add("joined_projects", projects.get("joined_projects"));
		v.add("recommend_projects", projects.get("recommend_projects"));
		int invitations = 0;
		for (JsonObject i : s.where("invitations", "invitee_mobile_num", str(d, "mobile_num")))
			invitations += "init".equals(str(i, "status")) ? 1 : 0;
		put(v, "clinic_new_msg_num", invitations);
		if (n(d, "clinic_id") > 0)
			v.add("announcements", views("bulletin", newest(s.where("bulletins", "clinic_id", n(d, "clinic_id")), "created_at")));
		if ("authenticated".equals(str(d, "state")))
			v.add("boardMessage", obj("name", "患者留言板"));
		return v;
	}

	/** An open online consultation as the app reads it: "id" is the patient's uid. */
	private JsonObject consultation(JsonObject order) {
		JsonObject v = out(order);
		put(v, "id", n(order, "patient_id"));
		return v;
	}

	JsonObject doctorDetail(JsonObject d, JsonObject me) {
		JsonObject v = view("expert", d);
		put(v, "level", str(d, "title"));
		put(v, "im_price", "" + price(d, "im"));
		put(v, "phone_price", "" + price(d, "phone"));
		put(v, "name_py", "");
		put(v, "ci_memo", str(d, "ci_memo"));
		put(v, "ci_memo_change_log", str(d, "ci_memo_change_log"));
		v.add("call_informations", views("out", s.where("call_informations", "doctor_id", n(d, "id"))));
		v.add("services_status", d.has("_services") ? d.get("_services") : s.config.get("services"));
		put(v, "has_bookings", !s.where("time_slots", "doctor_id", n(d, "id")).isEmpty());
		put(v, "friend", feed.follows(n(me, "id"), n(d, "id")) && feed.follows(n(d, "id"), n(me, "id")));
		put(v, "project_url", s.base + "/pages/doctors/" + n(d, "id"));
		return v;
	}

	JsonObject clinicView(JsonObject clinic) {
		JsonObject v = out(clinic);
		List<JsonObject> doctors = clinicDoctors(n(clinic, "id"));
		int patients = 0, services = 0;
		JsonArray members = new JsonArray();
		for (JsonObject d : doctors) {
			patients += s.where("patients", "doctor_id", n(d, "id")).size();
			JsonArray list = d.has("_services") ? d.getAsJsonArray("_services") : s.config.getAsJsonArray("services");
			for (JsonElement e : list)
				services += bool(e.getAsJsonObject(), "enable") ? 1 : 0;
			members.add(obj("id", n(d, "id"), "name", str(d, "name"), "avatar_url", str(d, "avatar_url")));
		}
		put(v, "doctors_count", doctors.size());
		put(v, "patients_count", patients);
		put(v, "services_count", services);
		v.add("doctors", members);
		return v;
	}

	// ---- domain helpers ----

	JsonObject doctorByMobile(String mobile) {
		return mobile == null ? null : first(s.where("doctors", "mobile_num", mobile));
	}

	/** The patients a doctor sees: own ones and those shared with him (_team). */
	List<JsonObject> patientsOf(JsonObject d) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		long id = n(d, "id");
		for (JsonObject p : s.table("patients"))
			if (!bool(p, "_unbound") && (n(p, "doctor_id") == id || contains(arr(p, "_team"), String.valueOf(id))))
				out.add(p);
		return out;
	}

	/** A patient by uid, or 2008 when he is gone or unbound. */
	JsonObject patient(long uid) {
		JsonObject p = s.get("patients", uid);
		if (p == null || bool(p, "_unbound"))
			throw new Fail(2008, "该患者已与您解除绑定");
		return p;
	}

	List<JsonObject> clinicDoctors(long clinicId) {
		return clinicId <= 0 ? new ArrayList<JsonObject>() : s.where("doctors", "clinic_id", clinicId);
	}

	JsonObject myClinic(JsonObject me) {
		JsonObject clinic = s.get("clinics", n(me, "clinic_id"));
		if (clinic == null)
			throw new Fail(1004, "您还没有诊所");
		return clinic;
	}

	int monthly(List<JsonObject> patients) {
		int count = 0;
		for (JsonObject p : patients)
			count += n(p, "created_at") > Store.now() - 30 * DAY ? 1 : 0;
		return count;
	}

	long price(JsonObject d, String type) {
		return d.has("_price") ? n(d.getAsJsonObject("_price"), type) : n(s.config.getAsJsonObject("price"), type);
	}

	JsonObject authInfo(JsonObject d) {
		if (!d.has("auth_info"))
			d.add("auth_info", obj("avatar", str(d, "avatar_url"), "can_update", true, "auth_image", ""));
		return d.getAsJsonObject("auth_info");
	}

	/** A row of the table that belongs to the caller (doctor_id), or a refusal. */
	JsonObject mine(String table, long id, JsonObject me) {
		JsonObject row = s.get(table, id);
		if (row == null)
			throw new Fail(1004, "记录不存在");
		if (n(row, "doctor_id") != n(me, "id"))
			throw new Fail(1007, "没有权限操作这条记录");
		return row;
	}

	JsonObject need(String table, long id) {
		JsonObject row = s.get(table, id);
		if (row == null)
			throw new Fail(1004, "记录不存在");
		return row;
	}

	void touch(JsonObject row) {
		put(row, "updated_at", s.tick());
	}

	private Object setPassword(JsonObject d, String password) {
		if (d == null)
			throw new Fail(1004, "账号不存在");
		if (empty(password) || password.length() < 6)
			throw new Fail(1001, "密码至少6位");
		put(d, "_password", password);
		put(d, "authentication_token", newToken());
		return obj("authentication_token", str(d, "authentication_token"));
	}

	private void checkCode(String mobile, String code) {
		if (mobile == null || code == null || !code.equals(smsCodes.get(mobile)))
			throw new Fail(1002, "验证码错误");
	}

	private String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private String pickName(String list, String value) {
		for (JsonElement e : s.config.getAsJsonArray(list))
			if (value.equals(str(e.getAsJsonObject(), "value")))
				return str(e.getAsJsonObject(), "name");
		return value;
	}

	private String upload(Call c, String field) {
		Multipart.Part p = c.part(field);
		return s.url(s.saveFile(p.data, p.type, p.filename));
	}

	private JsonArray members(List<JsonObject> doctors, JsonObject p) {
		JsonArray a = new JsonArray();
		for (JsonObject d : doctors)
			a.add(obj("id", n(d, "id"), "name", str(d, "name"), "avatar_url", str(d, "avatar_url"), "reason", str(d, "speciality"), "checked",
					contains(arr(p, "_recommended"), String.valueOf(n(d, "id")))));
		return a;
	}

	/** Doctors (not the caller) whose name, clinic name or hospital holds q, as DoctorDetail with <em> marks. */
	private List<JsonObject> searchDoctors(String type, String q, JsonObject me) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		if (empty(q))
			return hits;
		for (JsonObject d : s.table("doctors")) {
			if (n(d, "id") == n(me, "id") || "init".equals(str(d, "state")))
				continue;
			JsonObject clinic = s.get("clinics", n(d, "clinic_id"));
			String field = "clinic_name".equals(type) ? (clinic == null ? "" : str(clinic, "name"))
					: "doctor_hospital".equals(type) ? str(d, "hospital") : str(d, "name");
			if (!has(field, q))
				continue;
			JsonObject v = doctorDetail(d, me);
			put(v, "highlight", em(field, q));
			if ("doctor_name".equals(type))
				put(v, "name", em(str(d, "name"), q));
			if ("doctor_hospital".equals(type))
				put(v, "hospital", em(str(d, "hospital"), q));
			hits.add(v);
		}
		return hits;
	}

	/** The caller's patients matching q in one field, as SearchInfo with <em> marks. */
	private List<JsonObject> searchPatients(String type, String q, JsonObject me) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		if (empty(q))
			return hits;
		for (JsonObject p : patientsOf(me)) {
			JsonObject d = s.get("doctors", n(p, "doctor_id"));
			String field = "comment".equals(type) ? str(p, "comment") : "disease_text".equals(type) ? str(p, "disease_text")
					: "doctors_name".equals(type) ? (d == null ? "" : str(d, "name")) : str(p, "name");
			if (!has(field, q))
				continue;
			hits.add(obj("id", n(p, "uid"), "name", "patients_name".equals(type) ? em(str(p, "name"), q) : str(p, "name"), "avatar",
					str(p, "avatar_url"), "comment", "comment".equals(type) ? em(str(p, "comment"), q) : str(p, "comment"), "highlight", em(field, q)));
		}
		return hits;
	}

	/** True when the patient satisfies every {name,value} filter, by field or by tag; "a-b" values are numeric ranges. */
	private boolean matchesTags(JsonObject p, JsonArray filters) {
		for (JsonElement e : filters) {
			JsonObject f = e.getAsJsonObject();
			String name = str(f, "name"), value = str(f, "value");
			if (empty(name) || empty(value))
				continue;
			boolean ok = false;
			for (JsonElement t : arr(p, "tags_list"))
				ok |= name.equals(str(t.getAsJsonObject(), "name")) && value.equals(str(t.getAsJsonObject(), "value"));
			JsonElement field = p.get(name);
			if (field != null && field.isJsonArray())
				ok |= contains(field.getAsJsonArray(), value);
			else if (field != null && !field.isJsonNull() && value.matches("\\d+(\\.\\d+)?-\\d+(\\.\\d+)?")) {
				String[] range = value.split("-");
				ok |= d(p, name) >= Double.parseDouble(range[0]) && d(p, name) <= Double.parseDouble(range[1]);
			} else if (field != null && !field.isJsonNull())
				ok |= value.equals(field.getAsString());
			if (!ok)
				return false;
		}
		return true;
	}

	private JsonArray records(String table, Call c, int limit) {
		patient(c.id(0));
		String stamp = "respirator".equals(table) ? "start_time" : "timestamp";
		return views("out", page(newest(s.where(table, "patient_id", c.id(0)), stamp), c.qi("page", 1), limit));
	}

	private List<JsonObject> between(String table, long pid, long from, long to) {
		patient(pid);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject r : oldest(s.where(table, "patient_id", pid), "timestamp"))
			if (n(r, "timestamp") >= from && n(r, "timestamp") <= to)
				rows.add(r);
		return rows;
	}

	private List<JsonObject> pressure(Call c, long days) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject b : between("hypertension", c.id(0), Store.now() - days * DAY, Long.MAX_VALUE))
			if (c.q("acktype") == null || c.q("acktype").equals(str(b, "acktype")))
				rows.add(b);
		return rows;
	}

	/** Glucose level 3 and blood pressure level 4 are normal. */
	static boolean abnormal(String device, JsonObject r) {
		return "glucose".equals(device) ? n(r, "level") != 3 : n(r, "level") != 4;
	}

	/** How many days (months for the year window) before today the stamp lies. */
	static int ago(String window, long seconds) {
		java.util.Calendar now = java.util.Calendar.getInstance(), then = java.util.Calendar.getInstance();
		then.setTimeInMillis(seconds * 1000);
		if ("year".equals(window))
			return (now.get(java.util.Calendar.YEAR) - then.get(java.util.Calendar.YEAR)) * 12 + now.get(java.util.Calendar.MONTH)
					- then.get(java.util.Calendar.MONTH);
		return (int) Math.round((startOfDay(Store.now()) - startOfDay(seconds)) / (double) DAY);
	}

	static long startOfDay(long seconds) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(seconds * 1000);
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	private JsonObject section(String name) {
		for (JsonElement e : s.config.getAsJsonArray("profile_sections"))
			if (name.equals(str(e.getAsJsonObject(), "name")))
				return e.getAsJsonObject();
		throw new Fail(1004, "没有这个档案栏目");
	}

	/** Form items (ContentInfo) with the stored values filled in. */
	private JsonArray fill(JsonArray items, JsonObject values) {
		JsonArray out = new JsonArray();
		for (JsonElement e : items) {
			JsonObject item = e.getAsJsonObject().deepCopy();
			if (values != null && values.has(str(item, "name")))
				item.add("value", values.get(str(item, "name")));
			out.add(item);
		}
		return out;
	}

	private JsonArray form() {
		return s.config.getAsJsonArray("prescription_form");
	}

	private JsonArray details(JsonObject values) {
		JsonArray out = new JsonArray();
		for (JsonElement e : form()) {
			JsonObject item = e.getAsJsonObject();
			if (values != null && values.has(str(item, "name")) && !"name".equals(str(item, "name")))
				out.add(obj("title", str(item, "title"), "value", values.get(str(item, "name")), "surfix", str(item, "surfix")));
		}
		return out;
	}

	private JsonObject prescription(Call c) {
		JsonObject row = s.get("prescriptions", c.id(1));
		if (row == null || n(row, "patient_id") != c.id(0))
			throw new Fail(1004, "用药方案不存在");
		return row;
	}

	private JsonObject samePrescription(long pid, String name, long except) {
		for (JsonObject row : s.where("prescriptions", "patient_id", pid))
			if (n(row, "id") != except && name != null && name.equals(str(row, "name")))
				return row;
		return null;
	}

	private void history(JsonObject row, String action) {
		s.insert("prescription_histories", obj("patient_id", n(row, "patient_id"), "name", str(row, "name"), "action", action, "date",
				Store.time(Store.now(), "yyyy-MM-dd HH:mm"), "details", details(row.getAsJsonObject("values"))));
	}

	private List<JsonObject> medicines(String query, String disease, String type, String subType) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		for (JsonObject m : s.table("medicines"))
			if ((empty(query) || has(str(m, "name"), query)) && (empty(disease) || disease.equals(str(m, "disease")))
					&& (empty(type) || type.equals(str(m, "medicine_type"))) && (empty(subType) || subType.equals(str(m, "sub_type"))))
				hits.add(m);
		return hits;
	}

	// ---- generic JSON helpers ----

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v == null)
			o.add(k, JsonNull.INSTANCE);
		else if (v instanceof JsonElement)
			o.add(k, (JsonElement) v);
		else if (v instanceof Number)
			o.addProperty(k, (Number) v);
		else if (v instanceof Boolean)
			o.addProperty(k, (Boolean) v);
		else
			o.addProperty(k, v.toString());
	}

	/** A copy without the internal keys (those starting with "_"). */
	static JsonObject out(JsonObject o) {
		JsonObject v = new JsonObject();
		for (Entry<String, JsonElement> e : o.entrySet())
			if (!e.getKey().startsWith("_"))
				v.add(e.getKey(), e.getValue().deepCopy());
		return v;
	}

	static String str(JsonObject o, String k) {
		if (o == null || !o.has(k) || o.get(k).isJsonNull())
			return null;
		return o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString();
	}

	static long n(JsonObject o, String k) {
		return (long) d(o, k);
	}

	static double d(JsonObject o, String k) {
		try {
			return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean bool(JsonObject o, String k) {
		return o != null && o.has(k) && o.get(k).isJsonPrimitive()
				&& (o.get(k).getAsJsonPrimitive().isBoolean() ? o.get(k).getAsBoolean() : "true".equals(o.get(k).getAsString()));
	}

	/** The array under k, created (and stored) when missing. */
	static JsonArray arr(JsonObject o, String k) {
		if (!o.has(k) || !o.get(k).isJsonArray())
			o.add(k, new JsonArray());
		return o.getAsJsonArray(k);
	}

	static boolean contains(JsonArray a, String value) {
		for (JsonElement e : a)
			if (e.isJsonPrimitive() && e.getAsString().equals(value))
				return true;
		return false;
	}

	static String join(JsonArray a) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : a)
			sb.append(sb.length() > 0 ? "," : "").append(e.getAsString());
		return sb.toString();
	}

	static JsonArray toArray(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject o : rows)
			a.add(o);
		return a;
	}

	static JsonObject first(List<JsonObject> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static boolean has(String text, String q) {
		return text != null && q != null && text.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT));
	}

	/** Wraps every occurrence of q (ignoring case) in <em>...</em>. */
	static String em(String text, String q) {
		if (text == null || empty(q))
			return text;
		String needle = q.trim().toLowerCase(Locale.ROOT);
		String lower = text.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder();
		int from = 0, at;
		while ((at = lower.indexOf(needle, from)) >= 0) {
			sb.append(text, from, at).append("<em>").append(text, at, at + needle.length()).append("</em>");
			from = at + needle.length();
		}
		return sb.append(text.substring(from)).toString();
	}

	/** Page of a list: page is 1-based (0 counts as 1). */
	static List<JsonObject> page(List<JsonObject> rows, int page, int limit) {
		int from = (Math.max(page, 1) - 1) * limit;
		return new ArrayList<JsonObject>(rows.subList(Math.min(from, rows.size()), Math.min(from + limit, rows.size())));
	}

	static int limit(JsonObject body) {
		long l = n(body, "limit");
		return l > 0 ? (int) l : 10;
	}

	static List<JsonObject> newest(List<JsonObject> rows, String key) {
		List<JsonObject> sorted = oldest(rows, key);
		Collections.reverse(sorted);
		return sorted;
	}

	static List<JsonObject> oldest(List<JsonObject> rows, final String key) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(rows);
		Collections.sort(sorted, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int c = Double.compare(d(a, key), d(b, key));
				return c != 0 ? c : Long.compare(n(a, "id"), n(b, "id"));
			}
		});
		return sorted;
	}
}
